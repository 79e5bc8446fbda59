/*
 * Job that runs EntryStatus and then EntryStatusNoMeet, both with empty data, and swallows any
 * exception after logging it.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ShieldingTimer {

    private static final Logger log = Logger.getLogger(ShieldingTimer.class);

    @Autowired
    private LogicService logicService;

    public void sendWorkTimer(){
        try {
            logicService.xtSave("EntryStatus", "{data:{}}");
            // Skipped when EntryStatus throws, because both calls share one try block.
            logicService.xtSave("EntryStatusNoMeet", "{data:{}}");
            log.debug("执行安检系统定时器拉黑逻辑结束");
        } catch (Exception e) {
            log.error("安检系统定时器拉黑，执行错误，错误原因：\n", e);
            e.printStackTrace();
        }
    }
}
