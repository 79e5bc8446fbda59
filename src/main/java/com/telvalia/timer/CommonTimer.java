/*
 * Generic job whose logic name is injected through setLogicName. runLogic sends that name to
 * LogicService.xtSave with a fixed payload.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 用来执行配置通用逻辑
 * logicName由setter注入
 */
public class CommonTimer {

    @Autowired
    private LogicService logicService;

    /**
     * Stays null until setLogicName is called, and runLogic passes it through without checking.
     */
    private String logicName;

    public void runLogic() throws Exception{
        System.out.println("开始执行 >>>>>> "+ logicName + " 定时器");
        JSONObject jsonObject=new JSONObject();
        // The payload never varies: an aoteEncrypt field set to AES plus a constant data string,
        // the same for every configured logic name.
        jsonObject.put("aoteEncrypt","AES");
        jsonObject.put("data","rp5PoNj4shopCFpZwfrm3w==");
        logicService.xtSave(logicName,jsonObject.toString());
    }

    public void setLogicName(String logicName) {
        this.logicName = logicName;
    }
}
