/*
 * Job that runs the SafeUploadSenWx logic with empty data. Exceptions are logged and printed
 * rather than rethrown.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class QjWxSafecheckTimer {
    private static final Logger log = Logger.getLogger(QjWxSafecheckTimer.class);
    @Autowired
    private LogicService logicService;

    public void sendWorkTimer(){
        try {
            logicService.xtSave("SafeUploadSenWx", "{data:{}}");
            // Logged only after xtSave completes without throwing.
            log.debug("执行安检系统定时器微信推送逻辑结束");
        } catch (Exception e) {
            log.error("安检系统定时器微信推送，执行错误，错误原因：\n", e);
            e.printStackTrace();
        }
    }
}
