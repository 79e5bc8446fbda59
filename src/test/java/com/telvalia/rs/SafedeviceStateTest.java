/*
 * Tests SafedeviceState.saveDeviceState and EntityServer.partialSave on t_device_state, which is
 * emptied before each test. Saving turns each location's f_realtime into epoch seconds and adds an
 * id, a state and an upload time. A bad time aborts the whole request.
 */
package com.telvalia.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telvalia.ContextTest;
import com.telvalia.entity.EntityServer;

import java.time.format.DateTimeParseException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class SafedeviceStateTest extends ContextTest {

    @Autowired
    private SafedeviceState safedeviceState;

    @Autowired
    private EntityServer entityServer;

    @Before
    public void clean() throws Exception {
        sql("delete from t_device_state");
    }

    @Test
    public void savesEachLocation() throws Exception {
        assertEquals("200", safedeviceState.saveDeviceState("{\"locations\":[{\"f_realtime\":\"1970-01-01 00:01:00\"},"
                + "{\"f_realtime\":\"2024-03-01 08:00:00\"}]}"));

        JSONArray rows = sqlServer.query("select * from t_device_state order by f_datetime");
        assertEquals(2, rows.length());
        // f_datetime sorts as text, so "1709280000" comes before "60" and row 0 is the later
        // reading. Both values match the time read as UTC; for example, one minute after the epoch
        // gives 60.
        assertEquals("1709280000", rows.getJSONObject(0).getString("f_datetime"));
        assertEquals("60", rows.getJSONObject(1).getString("f_datetime"));
        assertEquals("已上传", rows.getJSONObject(1).getString("f_state"));
        // 36 characters matches a UUID's text, and 19 matches a date-time such as yyyy-MM-dd
        // HH:mm:ss.
        assertEquals(36, rows.getJSONObject(1).getString("id").length());
        assertEquals(19, rows.getJSONObject(1).getString("f_up_time").length());
    }

    @Test
    public void aBadRealtimeSavesNothingOfTheRequest() throws Exception {
        try {
            // The first location is valid and the second is not; the parse exception is expected
            // to reach the caller.
            safedeviceState.saveDeviceState("{\"locations\":[{\"f_realtime\":\"2024-03-01 08:00:00\"},{\"f_realtime\":\"2024/03/01\"}]}");
            fail();
        } catch (DateTimeParseException e) {
            // The valid first location is not kept either, because the whole request rolls back.
            assertEquals(0, sqlServer.query("select id from t_device_state").length());
        }
    }

    @Test
    public void partialSaveInsertsANewRowAndChangesOnlyTheGivenFieldsOfAnExistingOne() throws Exception {
        // other is not a property of the entity, so it is skipped.
        entityServer.partialSave("t_device_state", new JSONObject("{id:'d1', f_realtime:'2024-03-01 08:00:00', f_state:'未上传', other:1}"));
        // The second call gives only id and f_state, so f_realtime must survive it.
        entityServer.partialSave("t_device_state", new JSONObject("{id:'d1', f_state:'已上传'}"));

        JSONObject row = sqlServer.query("select * from t_device_state").getJSONObject(0);
        assertEquals("2024-03-01 08:00:00", row.getString("f_realtime"));
        assertEquals("已上传", row.getString("f_state"));
    }
}
