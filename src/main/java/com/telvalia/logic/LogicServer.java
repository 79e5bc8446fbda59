/*
 * Runs a named JavaScript file from the configured logic directory and returns its last value as
 * JSON data. run checks that the file sits directly in that directory. It then evaluates the file
 * on the one shared Nashorn engine, with fresh bindings for params, data and the SqlServer bean,
 * and passes the result through toJson. The method is transactional, so SQL the script issues
 * through SqlServer joins one transaction, and an exception from the script rolls all of it back.
 */
package com.telvalia.logic;

import com.telvalia.rs.mapper.WebException;
import com.telvalia.sql.SqlServer;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.script.Bindings;
import javax.script.ScriptEngine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 执行逻辑：逻辑目录下的 逻辑名.js，脚本中可用 params（全部参数）、data（params.data）和 sql（SqlServer）
 */
@Component
public class LogicServer {

    /**
     * One engine serves every call; each run makes its own bindings so that variables a script
     * defines don't carry into the next run.
     */
    private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

    @Autowired
    private SqlServer sqlServer;

    @Value("${logic.dir}")
    private String logicDir;

    /**
     * 返回脚本最后一个表达式的值，脚本中的对象和数组转为JSONObject、JSONArray
     */
    @Transactional(rollbackFor = Exception.class)
    public Object run(String name, JSONObject params) throws Exception {
        Path dir = Paths.get(logicDir);
        Path file = dir.resolve(name + ".js");
        // 只执行逻辑目录里的文件
        if (!dir.equals(file.getParent()) || !Files.isRegularFile(file)) {
            throw new WebException(404, "逻辑不存在：" + name);
        }
        Bindings bindings = engine.createBindings();
        bindings.put("params", params);
        // data is null when params has no data key.
        bindings.put("data", params.opt("data"));
        bindings.put("sql", sqlServer);
        Object result;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            result = engine.eval(reader, bindings);
        }
        return toJson(result);
    }

    /**
     * Converts recursively: script arrays become JSONArray, other script objects become
     * JSONObject. Anything else, such as a string or the JSONArray returned by sql.query, is
     * returned as it is.
     */
    private static Object toJson(Object value) {
        if (!(value instanceof ScriptObjectMirror)) {
            return value;
        }
        ScriptObjectMirror mirror = (ScriptObjectMirror) value;
        if (mirror.isArray()) {
            JSONArray array = new JSONArray();
            // values() follows the array order, so [1,'a'] becomes [1,"a"].
            mirror.values().forEach(item -> array.put(toJson(item)));
            return array;
        }
        JSONObject object = new JSONObject();
        mirror.forEach((key, item) -> object.put(key, toJson(item)));
        return object;
    }
}
