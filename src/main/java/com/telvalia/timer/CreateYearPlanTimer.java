/*
 * Each call to timeOutToClearPlan runs the createYearPlan logic with an empty data object.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 生成年度计划定时器
 *
 */
public class CreateYearPlanTimer {

    // 逻辑服务
    @Autowired
    private LogicService logicService;

    /**
     * 执行生成年度计划的逻辑
     *
     * @throws Exception
     */
    public void timeOutToClearPlan() throws Exception {
        logicService.xtSave("createYearPlan", "{data:{}}");
        // This is printed only after xtSave returns without throwing.
        System.out.println("年度计划生成定时器执行");
    }

}
