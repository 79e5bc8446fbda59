/*
 * Prints the current time, then runs the LogicServer logic named sendPosition with a JSON object
 * that carries a data entry, once for each call of run.
 */
package com.telvalia.plugins;

import com.telvalia.logic.LogicServer;

import java.util.Date;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SendPosition {

	@Autowired
	private LogicServer logicServer;

	/**
	 * 定时执行sendPosition业务逻辑
	 */
	public void run() throws Exception {
		System.out.println("定时器执行" + new Date());
		JSONObject jsonObject = new JSONObject();
		jsonObject.append("data",null);
		logicServer.run("sendPosition", jsonObject);
	}

}
