/*
 * Job that runs the clearPlanId logic with an empty data object, unlike ClearMonthPlanTimer, which
 * passes month 1. Exceptions propagate to the caller.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ClearYearPlanTimer {

    @Autowired
    private LogicService logicService;

    private static Logger log =Logger.getLogger(ClearMonthPlanTimer.class);

    public void clearYearPlan() throws Exception{
        log.debug("clearYearPlan");
        logicService.xtSave("clearPlanId","{data:{}}");
    }
}
