/*
 * Copies check_version into f_check_version on each plan item. It also attaches, under
 * f_plan_meters, the first meter whose f_plan_item_id equals the item's id.
 */
package com.telvalia.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拼接  要检的和拿出来的计划明细
 */
public class SplicingCheckPlanData {
    public static JSONArray splicingData(JSONArray item, JSONArray meter) {
        // If either array is empty, the items come back untouched, without f_check_version.
        if (item.length() == 0 || meter.length() == 0) {
            return item;
        }
        JSONArray result = new JSONArray();
        JSONObject obj = null;
        JSONObject obj1 = null;
        boolean hasMeter=false;
        for (int i = 0; i < item.length(); i++) {
            // The item objects are changed in place, so the caller's objects carry the new fields.
            obj = (JSONObject) item.get(i);
            obj.put("f_check_version", obj.get("check_version"));
            hasMeter = false;
            for (int j = 0; j < meter.length(); j++) {
                obj1 = (JSONObject) meter.get(j);
                if (obj.getString("id").equals(obj1.getString("f_plan_item_id"))) {
                    hasMeter = true;
                    obj.put("f_plan_meters", obj1);
                    result.put(obj);
                    // Removing the matched meter changes the caller's array, so each meter is
                    // attached to at most one item.
                    meter.remove(j);
                    obj=null;
                    obj1=null;
                    break;
                }
            }
            if (!hasMeter) {
                result.put(obj);
            }
        }
        return result;
    }
}
