/*
 * Compares two JSON record arrays matched by their "id" field, androids and pcs, and sorts them
 * into three lists. Ids only in pcs go to insert, and ids only in androids go to delete. Ids in
 * both go to update when the pcs copy should win. Both arrays are first indexed into hash maps.
 * Shared ids are then collected and removed from both maps, so whatever is left in each map
 * becomes the delete and insert lists. The main method builds two test arrays of about ten
 * thousand records and prints the result between two timestamps.
 */
package com.telvalia.util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharePlanComp {
    public JSONObject compAndroidPc(JSONArray androids, JSONArray pcs) {
        //new 出来存储结果数组对象
        JSONArray delete = new JSONArray();
        JSONArray insert = new JSONArray();
        JSONArray update = new JSONArray();
        JSONObject changed = new JSONObject();

        // 创建两个映射来存储android和pc数据
        Map<String, JSONObject> androidMap = new HashMap<>(androids.length());
        Map<String, JSONObject> pcMap = new HashMap<>(pcs.length());

        // 将android和pc数据存入对应的映射
        for (int i = 0; i < androids.length(); i++) {
            JSONObject android = androids.getJSONObject(i);
            androidMap.put(android.getString("id"), android);
        }
        for (int i = 0; i < pcs.length(); i++) {
            JSONObject pc = pcs.getJSONObject(i);
            pcMap.put(pc.getString("id"), pc);
        }

        // 遍历android数据，处理更新
        Set<String> processedIds = new HashSet<>();
        for (Map.Entry<String, JSONObject> entry : androidMap.entrySet()) {
            String id = entry.getKey();
            JSONObject android = entry.getValue();

            if (pcMap.containsKey(id)) {
                JSONObject pc = pcMap.get(id);
                // The pcs copy wins if its version is higher, or if it is 已检 while the androids
                // copy is 未检. For example, versions 5 against 3 give an update. Equal versions
                // with the same state give neither an update nor an insert or delete.
                if (pc.getInt("version") > android.getInt("version")||(pc.getString("f_state").equals("已检")&&android.getString("f_state").equals("未检"))) {
                    update.put(pc);
                }
                processedIds.add(id);
            }
        }

        // 排除已处理的id，剩下的android数据为删除，pc数据为新增
        for (String id : processedIds) {
            androidMap.remove(id);
            pcMap.remove(id);
        }

        // The delete and insert lists follow HashMap iteration order, not the input order.
        for (JSONObject obj : androidMap.values()) {
            delete.put(obj);
        }

        for (JSONObject obj : pcMap.values()) {
            insert.put(obj);
        }
        changed.put("insert", insert);
        changed.put("update", update);
        changed.put("delete", delete);
        return changed;
    }

    public static void main(String[] args) {
        JSONArray object1 = new JSONArray();
        JSONArray object2 = new JSONArray();
        // Traced through compAndroidPc, the pc id ending 77777 becomes an insert and the android
        // id ending 10000 becomes a delete. The five ids with 77778 against 77777 become updates,
        // and all other ids have equal versions, so they produce no change.
        for (int i = 1; i < 10001; i++) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("f_state", "已检");
            jsonObject.put("id", "52s4d12s1d2sd12s" + i);
            if (i != 502 && i != 909 && i != 77 && i != 1314 && i != 9528) {
                jsonObject.put("version", i);
            } else {
                jsonObject.put("version",  77777);
            }
            object1.put(jsonObject);

        }
        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("f_state", "已检");
        jsonObject1.put("id", "52s4d12s1d2sd12s"+77777);
        jsonObject1.put("version", 7777);
        object2.put(jsonObject1);
        for (int i = 1; i < 10000; i++) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("f_state", "已检");
            jsonObject.put("id", "52s4d12s1d2sd12s" + i);
            if (i != 502 && i != 909 && i != 77 && i != 1314 && i != 9528) {
                jsonObject.put("version", i);
            } else {
                jsonObject.put("version", 77778);
            }
            object2.put(jsonObject);
        }

        // 使用示例
        SharePlanComp sharePlanComp = new SharePlanComp();
        System.out.println(new Date().toString());
        JSONObject jsonObject = sharePlanComp.compAndroidPc(object1, object2);
        System.out.println(jsonObject);
        System.out.println(new Date().toString());
    }
}
