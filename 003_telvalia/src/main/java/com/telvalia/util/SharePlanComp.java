/*
 * Compares two JSON arrays of plan records matched by id and splits them into lists of records to
 * insert, update and delete.
 */
package com.telvalia.util;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 计划转换工具,适用前端和后台计划的对比
 *
 */
public class SharePlanComp {

	//传入安卓计划和pc计划，返回需插入、更新、删除的集合
	public JSONObject compAndroidPc(JSONArray androids, JSONArray pcs) {
		JSONArray deleteArray = new JSONArray(); //删除的集合
		JSONArray insertArray = new JSONArray();
		JSONArray updateArray = new JSONArray();
		JSONObject changeObj=new JSONObject();
		// Each pair with the same id is removed from both input arrays, so the caller's arrays are
		// changed; what is left in androids becomes delete and what is left in pcs becomes insert.
		for (int i = 1; i <= androids.length(); i++)//android
		{
			for (int j = 1; j <= pcs.length(); j++)//pc
			{
				JSONObject androidT = androids.getJSONObject(i - 1);//提前取出对象
				JSONObject pcT = pcs.getJSONObject(j - 1);//提前取出对象
				if (pcT.getString("id").equals(androidT.getString("id")))
				{
					//删除在两个数组里都有的数据
					androids.remove(i - 1);
					pcs.remove(j - 1);
					// After the removal, the next android element moves into index i-1, and the
					// decrement makes the outer loop check that index again.
					i--;//两者都有相应删减，因为要连续比较
					// A matched pc record goes to update when its version is higher, or when it is
					// 已检 while the android copy is 未检.
					if (pcT.getInt("version")>androidT.getInt("version")
							|| (pcT.getString("f_state").equals("已检") && androidT.getString("f_state").equals("未检"))) {
						updateArray.put(pcT);
					}
					break;
				}
			}
		}
		deleteArray=androids;
		insertArray=pcs;
		changeObj.put("insert",insertArray);
		changeObj.put("update",updateArray);
		changeObj.put("delete",deleteArray);

		return changeObj;
	}


	public static void main(String[] args) {
		JSONArray object1 = new JSONArray();
		JSONArray object2= new JSONArray();
		for(int i=1;i<10001;i++){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("f_state", "已检");
			jsonObject.put("id", "52s4d12s1d2sd12s"+i);
			// With 10000 android records and 10000 pc records, the five listed ids differ only in
			// version (77778 against 77777). This gives 5 updates, one delete (the id ending
			// 10000) and one insert (the id ending 77777).
			if(i==502||i==909||i==77||i==1314||i==9528) {
				jsonObject.put("version", 77777);
			}
			else {
				jsonObject.put("version",i);
			}
			object1.put(jsonObject);
		}
		JSONObject jsonObject1 = new JSONObject();
		jsonObject1.put("f_state", "已检");
		jsonObject1.put("id", "52s4d12s1d2sd12s"+77777);
		jsonObject1.put("version",7777);
		object2.put(jsonObject1);
		for(int i=1;i<10000;i++){
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("f_state", "已检");
			jsonObject.put("id", "52s4d12s1d2sd12s"+i);
			if(i==502||i==909||i==77||i==1314||i==9528) {
				jsonObject.put("version", 77778);
			}
			else {
				jsonObject.put("version",i);
			}
			object2.put(jsonObject);
		}

		SharePlanComp sharePlanComp = new SharePlanComp();
		System.out.println(new Date().toString());
		JSONObject jsonObject = sharePlanComp.compAndroidPc(object1, object2);
		System.out.println(jsonObject);
		System.out.println(new Date().toString());
	}
}
