/*
 * Runs the queryMessPaper logic, then calls GeneratedMessage once for each element of its result;
 * TimerSendMessage wraps this and prints a line afterwards.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;
import com.telvalia.rs.SqlService;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;

public class MessageTimer {
	// sql服务
	@Autowired
	private SqlService sqlService;

	// 逻辑服务
	@Autowired
	private LogicService logicService;
	// 逻辑名
	private String logicName;

	// 所在包的位置
	private String logicPath;
	
	public String getLogicName() {
		return logicName;
	}

	public void setLogicName(String logicName) {
		this.logicName = logicName;
	}

	public String getLogicPath() {
		return logicPath;
	}

	public void setLogicPath(String logicPath) {
		this.logicPath = logicPath;
	}

	public void TimerSendMessage() throws Exception{
		selectCheckPaper();
		System.out.println("定时器执行++++++++++++++++++++++++++++++++++");
	}
	
	public void selectCheckPaper() throws Exception {
		// 查询需要发语音的复检工单
		String result = logicService.xtSave("queryMessPaper", "{data:{}}");
		// The result string must be a JSON array, or this constructor throws.
		JSONArray js = new JSONArray(result);
		for(int i = 0;i<js.length();i++) {
			System.out.println(js.get(i));
			// Each element is sent as the data field; if a call throws, the loop stops and later
			// elements are not sent.
			logicService.xtSave("GeneratedMessage", "{data:"+js.get(i)+"}");
		}
	}

}
