/*
 * Attaches to each plan item the meter record whose f_plan_item_id equals the item's id, and
 * returns only the items that found one.
 */
package com.telvalia.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拼接检查计划，拼接计划和计划编号
 *
 */
public class SplicingCheckPlanData {

	/**
	 * 拼接计划和计划编号
	 * @param item
	 * @param meter
	 * @return
	 */
	public static JSONArray splicingData(JSONArray item, JSONArray meter) {

		// When either array is empty, the items come back unchanged and do not get the
		// f_check_version copy.
		if(item.length() == 0 || meter.length() == 0) {
			return item;
		}
		JSONArray result = new JSONArray();

		// 单个计划项
		JSONObject obj = null;
		// 单个计划编号
		JSONObject obj1 = null;

		System.out.println("item长度---"+item.length());
		for(int i = 0; i<item.length(); i++) {
			obj = (JSONObject) item.get(i);
			// 把复检版本号复制到 f_check_version
			obj.put("f_check_version", obj.get("check_version"));
			for(int j = 0; j<meter.length(); j++) {
				obj1 = (JSONObject) meter.get(j);
				System.out.println("obj1111:"+obj1.getString("f_plan_item_id"));
				if(obj.getString("id").equals(obj1.getString("f_plan_item_id"))) {

					// 把匹配好的计划编号对象放进计划值中
					obj.put("f_plan_meters",obj1);
					result.put(obj);
					// Removing the matched meter means each meter record is attached at most once
					// and the caller's array gets shorter; items with no match still get
					// f_check_version but are left out of the result.
					meter.remove(j);
					obj = null;
					obj1 = null;
					break;
				}
			}
		}
		System.out.println("result长度："+result.length());

		return result;
	}


}
