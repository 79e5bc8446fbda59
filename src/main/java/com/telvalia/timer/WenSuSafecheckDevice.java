/*
 * Job that runs the SafecheckDeviceSynchronization logic with empty data, catching, logging and
 * printing any exception instead of rethrowing it.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class WenSuSafecheckDevice {
    private static final Logger log = Logger.getLogger(WenSuSafecheckDevice.class);
    @Autowired
    private LogicService logicService;

    public void sendWorkTimer(){
        try {
            // Same logic name and payload as WenXiDeviceSafecheckTimer; only the log messages
            // differ.
            logicService.xtSave("SafecheckDeviceSynchronization", "{data:{}}");
            log.debug("执行安检系统定时器向第三方推送安检隐患等级结束");
        } catch (Exception e) {
            log.error("安检系统向第三方推送安检隐患等级，执行错误，错误原因：\n", e);
            e.printStackTrace();
        }
    }
}
