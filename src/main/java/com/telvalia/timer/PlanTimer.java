/*
 * Runs the onlyQuery logic and passes each element of the returned array to TimeCreatePlan, one
 * call per element, in array order.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;
import com.telvalia.rs.SqlService;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 查询并新建计划定时器
 *
 */
public class PlanTimer {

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

	/**
	 * 查询并新建计划
	 *
	 * @throws Exception
	 */
	public void queryAndCreatePlan() throws Exception {
		// The message prints only after every TimeCreatePlan call has returned without throwing.
		selectPlan();
		System.out.println("定时器执行++++++++++++++++++++++++++++++++++");
	}

	public void selectPlan() throws Exception {
		// 对查询结果逐条执行新建计划的逻辑
		JSONArray query = new JSONArray(logicService.xtSave("onlyQuery", "{data:{}}"));
		for (int i = 0; i < query.length(); i++) {
			System.out.println(query.get(i));
			System.out.println("data:" + query.get(i));
			// Each row is sent as the data field, so a row {"id":"7"} becomes {data:{"id":"7"}};
			// if a call throws, the later rows are not processed.
			logicService.xtSave("TimeCreatePlan", "{data:" + query.get(i) + "}");
		}
	}

}
