/*
 * Each call to timeOutToReadMeter runs the rc_timeOutToReadMeter logic with an empty data object.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 抄表定时器
 *
 */
public class ReadMeterTimer {

    // 逻辑服务
    @Autowired
    private LogicService logicService;

    /**
     * 执行抄表超时处理的逻辑
     *
     * @throws Exception
     */
    public void timeOutToReadMeter() throws Exception {
        logicService.xtSave("rc_timeOutToReadMeter", "{data:{}}");
        // This is printed only after xtSave returns without throwing.
        System.out.println("抄表定时器执行");
    }

}
