/*
 * Posts a query expression for organization-type rights, with user id 15, to the configured
 * search.url and parses the reply as a JSON array tree.
 */
package com.telvalia.job;

import com.af.plugins.RestTools;
import com.telvalia.util.config.SystemConfig;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取组织机构树
 *
 */
public class GetOrgs {
	static private Logger log = Logger.getLogger(GetOrgs.class);
	private static RestTools rest = new RestTools();


	public static JSONArray getOrgs() {
		System.out.println("开始自动生成年度计划");
		JSONObject obj=new JSONObject();
		obj.put("source", "tool.getFullTree(this.getRights().where(row.getType() ==$organization$))");
		obj.put("userid", "15");
		System.out.println("发送请求--"+obj.getString("source"));
		String s=rest.post(SystemConfig.get("search.url"), obj);
		log.debug(s);
		// The JSONArray constructor throws if the reply text is not a JSON array.
		return new JSONArray(s);
	}

}
