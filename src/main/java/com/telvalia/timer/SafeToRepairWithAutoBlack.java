package com.telvalia.timer;

import com.telvalia.rs.LogService;
import com.telvalia.rs.LogicService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SafeToRepairWithAutoBlack {

    /**
     * The logger is named after LogService, so entries appear under that category.
     */
    static Logger log=Logger.getLogger(LogService.class);

    @Autowired
    private LogicService logicService;

    public void autoToRepairWithBlack() throws Exception{
        try {
            logicService.xtSave("autoToRepairWithBlack","{data:{}}");
            // Runs only if the first call succeeded; a failure in either is logged as an error.
            logicService.xtSave("SafecheckWithBlack","{data:{}}");
        }catch (Exception e){
            log.error("定时器执行异常===>", e);
        }


    }
}
