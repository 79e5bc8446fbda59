/*
 * Walks a tree of JSON objects and arrays. On the way down, empty moves each object's id value
 * into id_back, and restore later writes id_back back into id. empty and restore accept either
 * container type, and hand each object to nullify or reload for the per-object work. Values that
 * are neither objects nor arrays are ignored.
 */
package com.telvalia.plugins;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理JSON中的id字段：置空时备份到id_back，还原时从id_back取回。
 */
public class EmptyJSONIds {

    /**
     * 递归子对象，将其中的id字段置空
     */
    public void empty(Object unknown) throws Exception {
        if (unknown instanceof JSONObject) {
            nullify((JSONObject) unknown);
        }
        else if (unknown instanceof JSONArray) {
            JSONArray array = (JSONArray) unknown;
            for (int i = 0; i < array.length(); i++) {
                empty(array.get(i));
            }
        }
    }

    /**
     * 需要还原被置空的id字段
     */
    public void restore(Object unknown) throws Exception {
        if (unknown instanceof JSONObject) {
            reload((JSONObject) unknown);
        }
        else if (unknown instanceof JSONArray) {
            JSONArray array = (JSONArray) unknown;
            for (int i = 0; i < array.length(); i++) {
                restore(array.get(i));
            }
        }
    }

    private void reload(JSONObject unknown) throws Exception {
        // 将被置空的id字段重新赋值，没有备份则移除id
        if(unknown.has("id_back")) {
            // An object without id_back loses its id, so an id added after empty is dropped.
            // id_back itself stays in the object.
            unknown.put("id", unknown.get("id_back"));
        }
        else {
            unknown.remove("id");
        }

        // 递归对象，还原id
        String[] keys = unknown.keySet().toArray(new String[0]);
        for(String key: keys) {
            if (!unknown.isNull(key)) {
                Object obj = unknown.get(key);
                if (obj instanceof JSONObject || obj instanceof JSONArray) {
                    restore(obj);
                }
            }
        }
    }

    private void nullify(JSONObject unknown) throws Exception {
        // The keys are copied first because remove and put change the object while the loop runs.
        String[] keys = unknown.keySet().toArray(new String[0]);
        for(String key: keys) {
            // The match ignores case, so keys such as ID or Id are moved too. All of them land
            // under the single key id_back, the last one wins, and restore writes the value back
            // as lowercase id.
            if ("id".equalsIgnoreCase(key)) {
                // JSONObject里的id字段需要备份
                Object obj = unknown.get(key);
                unknown.remove(key);
                // 备份，用id_back保存它
                unknown.put("id_back", obj);
            }
            else if(!unknown.isNull(key)) {
                // 不是id字段了，就递归这个对象
                Object obj = unknown.get(key);
                // 判断对象是否为JSONObject或JSONArray
                if (obj instanceof JSONObject || obj instanceof JSONArray) {
                    empty(obj);
                }
            }
        }
    }
}
