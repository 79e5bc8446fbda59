/*
 * Collects the job settings held in its fields into one JSON object and hands that text to the
 * file service's upload method, so each call of work starts one upload run with these settings.
 * The settings come in through the setters, and tencentFileService comes from Spring injection or
 * its setter.
 */
package com.telvalia.job;

import com.telvalia.rs.TencentFileService;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

public class TecentFileTimer {

	private String startDate;
	private Integer days;
	private String condition;
	private String tentcentUrl;
	private String serviceUrl;
	private String module;
	@Autowired
	private TencentFileService tencentFileService;
	

	public void work(){
		JSONObject json = new JSONObject();
		// org.json's put drops a key whose value is null. An unset startDate therefore leaves the
		// key out, and the service then starts from the end date of the last logged upload. days
		// must be set, because the service reads it with getInt.
		json.put("days", days);
		// condition must be the text of a JSON object, such as {"f_type":"a"}, because the service
		// parses it into column and value pairs.
		json.put("condition", condition);
		json.put("startDate", startDate);
		json.put("tentcentUrl", tentcentUrl);
		json.put("serviceUrl", serviceUrl);
		json.put("module", module);
		tencentFileService.sendToTencent(json.toString());
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public Integer getDays() {
		return days;
	}

	public void setDays(Integer days) {
		this.days = days;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getTentcentUrl() {
		return tentcentUrl;
	}

	public void setTentcentUrl(String tentcentUrl) {
		this.tentcentUrl = tentcentUrl;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public TencentFileService getTencentFileService() {
		return tencentFileService;
	}

	public void setTencentFileService(TencentFileService tencentFileService) {
		this.tencentFileService = tencentFileService;
	}
}
