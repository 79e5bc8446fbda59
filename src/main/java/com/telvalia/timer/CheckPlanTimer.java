/*
 * Job body that runs the checkPlanTimer logic through LogicService with an empty data object,
 * letting any exception propagate to its caller.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;
import com.telvalia.rs.SqlService;

import org.springframework.beans.factory.annotation.Autowired;

public class CheckPlanTimer {

    @Autowired
    private SqlService sqlService;

    @Autowired
    private LogicService logicService;

    public void checkPlanTimer() throws Exception{
        logicService.xtSave("checkPlanTimer","{data:{}}");
    }
}
