/*
 * Each call to timeOutToRepair runs the rc_timeOutToRepair logic with an empty data object.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 维修单定时器
 *
 */
public class ToRepairTimer {

    // 逻辑服务
    @Autowired
    private LogicService logicService;

    /**
     * 执行维修单超时处理的逻辑
     *
     * @throws Exception
     */
    public void timeOutToRepair() throws Exception {
        logicService.xtSave("rc_timeOutToRepair", "{data:{}}");
        // This is printed only after xtSave returns without throwing.
        System.out.println("维修单定时器执行");
    }

}
