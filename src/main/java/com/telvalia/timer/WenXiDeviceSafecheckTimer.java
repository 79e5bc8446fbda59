/*
 * Job that runs the SafecheckDeviceSynchronization logic with empty data, catching, logging and
 * printing any exception instead of rethrowing it.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class WenXiDeviceSafecheckTimer {

    private static final Logger log = Logger.getLogger(WenXiDeviceSafecheckTimer.class);
    @Autowired
    private LogicService logicService;

    public void sendWorkTimer(){
        try {
            // Identical call to the one in WenSuSafecheckDevice; the two jobs differ only in their
            // log text.
            logicService.xtSave("SafecheckDeviceSynchronization", "{data:{}}");
            log.debug("执行安检系统定时器闻喜数据同步逻辑结束");
        } catch (Exception e) {
            log.error("安检系统定时器闻喜数据同步，执行错误，错误原因：\n", e);
            e.printStackTrace();
        }
    }
}
