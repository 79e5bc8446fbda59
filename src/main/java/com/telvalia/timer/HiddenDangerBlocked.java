/*
 * Job that logs at debug level, then runs the TaskTimer logic through LogicService with empty
 * data. Exceptions propagate to the caller.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class HiddenDangerBlocked {

    @Autowired
    private LogicService logicService;

    private static Logger log =Logger.getLogger(HiddenDangerBlocked.class);

    public void hiddenDanger() throws Exception{
        log.debug("隐患拉黑定时器");
        logicService.xtSave("TaskTimer","{data:{}}");
    }
}
