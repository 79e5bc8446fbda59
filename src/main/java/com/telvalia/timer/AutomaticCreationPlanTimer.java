/*
 * Calls LogicService.xtSave once with a fixed key and an empty data object, then prints two
 * console lines.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.springframework.beans.factory.annotation.Autowired;

public class AutomaticCreationPlanTimer {


    @Autowired
    //自动注入 就是将 spring 容器中的 logicservice类 成员变量复制给这个类的成员变量

    private LogicService logicService;


    /**
     * Any exception from xtSave propagates to the caller and skips both prints.
     */
    public void AutomaticCreationPlan() throws Exception {
        logicService.xtSave("AutomaticCreationPlan", "{data:{}}");
        System.out.println("自动下发定时器");
        System.out.println("我走了2222222222222");
    }
}
