/*
 * Saves under rc_UpdateDeviceInformation with an empty data object through LogicService, then
 * prints two console lines.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.springframework.beans.factory.annotation.Autowired;

public class SafeCheckResultTimer {
    @Autowired
    private LogicService logicService;
    /**
     * The prints run only if xtSave returns without throwing.
     */
    public void UpdateDeviceInformation() throws Exception {
        logicService.xtSave("rc_UpdateDeviceInformation", "{data:{}}");

        System.out.println("更新设备信息定时器执行");

        System.out.println("我走了2222222222222");
    }
}
