/*
 * Exposes LogicServer over HTTP: a POST to logic/{name} parses the body as a JSONObject, runs the
 * logic of that name and answers with the result's text.
 */
package com.telvalia.rs;

import com.telvalia.logic.LogicServer;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 执行命名逻辑，请求体为逻辑参数，如 {data:{}}
 */
@Path("logic")
@Component
public class LogicService {

    @Autowired
    private LogicServer logicServer;

    @POST
    @Path("{name}")
    public String xtSave(@PathParam("name") String logicName, String values) throws Exception {
        // String.valueOf turns a JSONObject or JSONArray result into its JSON text and a null
        // result into "null". A body that is not a JSON object fails in the JSONObject
        // constructor.
        return String.valueOf(logicServer.run(logicName, new JSONObject(values)));
    }
}
