/*
 * Job that runs the clearPlanId logic through LogicService with month set to 1. Exceptions
 * propagate to the caller.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ClearMonthPlanTimer {

    @Autowired
    private LogicService logicService;

    private static Logger log =Logger.getLogger(ClearMonthPlanTimer.class);

    public void clearMonthPlan() throws Exception{
        log.debug("clearMonthPlan");
        // The month: 1 field is what separates this call from ClearYearPlanTimer, which runs the
        // same logic with empty data.
        logicService.xtSave("clearPlanId","{data:{month: 1}}");
    }
}
