/*
 * Tests LogicService end to end with a script file written by the test. One run reads a user
 * through sql and returns mixed values; the other asks for a name that has no file.
 */
package com.telvalia.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telvalia.ContextTest;
import com.telvalia.rs.mapper.WebException;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class LogicServiceTest extends ContextTest {

    @Autowired
    private LogicService logicService;

    @Test
    public void runsTheLogicFileWithItsDataAndTheDatabase() throws Exception {
        sql("delete from t_user where id = 'logic-u1'", "insert into t_user (id, name) values ('logic-u1', '张三')");
        // The script builds its SQL from data and returns an object that mixes a string, an int,
        // the JSONArray from sql.query and a script array.
        logic("readUser", "var rows = sql.query(\"select name from t_user where id = '\" + data.getString('id') + \"'\");\n"
                + "({name: rows.getJSONObject(0).getString('name'), x: data.getInt('x'), rows: rows, list: [1, 'a']})");

        JSONObject result = new JSONObject(logicService.xtSave("readUser", "{data:{id:'logic-u1', x:1}}"));

        assertEquals("张三", result.getString("name"));
        assertEquals(1, result.getInt("x"));
        // rows passes through unchanged as a JSONArray, while list is a script array that toJson
        // converts into one.
        assertEquals("张三", result.getJSONArray("rows").getJSONObject(0).getString("name"));
        assertEquals("[1,\"a\"]", result.getJSONArray("list").toString());
    }

    @Test
    public void aLogicWithNoFileIsAnErrorNamingIt() throws Exception {
        try {
            // The bean is called directly, so the WebException reaches the test as a thrown
            // exception rather than as an HTTP answer.
            logicService.xtSave("noSuchLogic", "{data:{}}");
            fail();
        } catch (WebException e) {
            assertEquals(404, e.getResponse().getStatus());
            assertTrue(e.getMessage().contains("noSuchLogic"));
        }
    }
}
