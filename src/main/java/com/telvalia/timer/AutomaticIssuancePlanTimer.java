/*
 * Calls LogicService.xtSave with the fixed key Aaaceshi666 and an empty data object, then prints
 * two console lines.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.springframework.beans.factory.annotation.Autowired;

//自动下发定时器

public class AutomaticIssuancePlanTimer {


    @Autowired
    //自动注入 就是将 spring 容器中的 logicservice类 成员变量复制给这个类的成员变量

    private LogicService logicService;


    /**
     * Spring must inject logicService first; otherwise the field is null and the call throws
     * NullPointerException.
     */
    public void AutomaticIssuancePlan() throws Exception {
        logicService.xtSave("Aaaceshi666", "{data:{}}");
        System.out.println("自动下发定时器");
        System.out.println("我走了2222222222222");
    }
}
