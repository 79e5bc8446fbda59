/*
 * Tests TencentFileService.sendToTencent and TecentFileTimer against a local Listener that stands
 * in for the upload endpoint. Files are chosen from t_files by upload-date window, an empty
 * defname and an optional condition. Each chosen file is posted as JSON, and a success stores the
 * endpoint's answer in defname. Each run also writes a row to t_files_upload_logs.
 */
package com.telvalia.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvalia.ContextTest;
import com.telvalia.job.TecentFileTimer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class TencentFileServiceTest extends ContextTest {

    @Autowired
    private TencentFileService service;

    @Autowired
    private TecentFileTimer timer;

    @Before
    public void clean() throws Exception {
        sql("delete from t_files", "delete from t_files_upload_logs");
    }

    @Test
    public void uploadsTheSelectedFilesAndLogsTheRun() throws Exception {
        // Of the four rows only 1 and 2 qualify: 3 already has a defname, and 4 falls after the
        // window.
        sql("insert into t_files (id, f_filename, f_realpath, f_uploaddate, defname) values "
                + "(1, 'f1.jpg', 'D:\\pics\\f1.jpg', '2024-01-05 10:00', null), (2, 'f2.jpg', 'pics/f2.jpg', '2024-01-06 10:00', null), "
                + "(3, 'f3.jpg', 'pics/f3.jpg', '2024-01-05 10:00', 'done'), (4, 'f4.jpg', 'pics/f4.jpg', '2024-01-09 10:00', null)");
        // The listener fails any upload whose body names f2.jpg, so one file succeeds and one
        // fails.
        try (Listener cloud = new Listener(body -> body.contains("f2.jpg") ? 500 : 200, "https://cloud/f1.jpg")) {
            // With days 1 and a start day given, the logged window runs from the start day's
            // midnight to 23:59:59 two days later.
            String answer = service.sendToTencent(new JSONObject().put("tentcentUrl", cloud.url()).put("serviceUrl", "http://files")
                    .put("module", "safecheck").put("condition", new JSONObject()).put("days", 1).put("startDate", "2024-01-05").toString());

            assertEquals("上传成功：1,上传失败1", answer);
            assertEquals(2, cloud.bodies.size());
            JSONObject photo = new JSONObject(cloud.bodies.get(0)).getJSONObject("data");
            // A drive-letter path with backslashes becomes the doubled-slash path shown here,
            // while the relative pics/f2.jpg below is joined with a single slash.
            assertEquals("http://files//pics//f1.jpg", photo.getString("path"));
            // webpath is images/ followed by the module.
            assertEquals("images/safecheck", photo.getString("webpath"));
            assertEquals("f1.jpg", photo.getString("android_file"));
            assertEquals("http://files/pics/f2.jpg", new JSONObject(cloud.bodies.get(1)).getJSONObject("data").getString("path"));
        }
        JSONArray files = sqlServer.query("select id, defname from t_files where id < 3 order by id");
        assertEquals("https://cloud/f1.jpg", files.getJSONObject(0).getString("defname"));
        // A failed upload leaves defname null, so the file still matches the selection on a later
        // run.
        assertTrue(files.getJSONObject(1).isNull("defname"));
        JSONObject log = sqlServer.query("select * from t_files_upload_logs").getJSONObject(0);
        assertEquals("上传成功：1,上传失败1", log.getString("f_result"));
        assertEquals("正常", log.getString("f_state"));
        assertEquals("2024-01-05 00:00:00", log.getString("f_upload_start_date"));
        assertEquals("2024-01-07 23:59:59", log.getString("f_upload_end_date"));
    }

    @Test
    public void theConditionSelectsTheFilesWhoseColumnsEqualItsValues() throws Exception {
        // The two names differ only by the quote; the doubled quote is the SQL escape for
        // it's.jpg.
        sql("insert into t_files (id, f_filename, f_realpath, f_uploaddate) values "
                + "(1, 'it''s.jpg', 'pics/1.jpg', '2024-01-05 10:00'), (2, 'its.jpg', 'pics/2.jpg', '2024-01-05 10:00')");
        try (Listener cloud = new Listener(body -> 200, "https://cloud/1.jpg")) {
            // Here the condition is given as JSON text instead of an object; both forms are
            // accepted.
            String answer = service.sendToTencent(new JSONObject().put("tentcentUrl", cloud.url()).put("serviceUrl", "http://files")
                    .put("module", "safecheck").put("condition", "{\"f_filename\":\"it's.jpg\"}").put("days", 1)
                    .put("startDate", "2024-01-05").toString());

            // Only it's.jpg matches, so the quote in the value does not break the lookup.
            assertEquals("上传成功：1,上传失败0", answer);
            assertEquals("it's.jpg", new JSONObject(cloud.bodies.get(0)).getJSONObject("data").getString("android_file"));
        }
    }

    @Test
    public void withoutStartDateTheTimerCarriesOnFromTheLastLog() throws Exception {
        // l2 has the later end date, so it decides where the next run starts.
        sql("insert into t_files_upload_logs (id, f_upload_end_date) values ('l1', '2024-01-31 23:59:59'), ('l2', '2024-02-01 23:59:59')",
                "insert into t_files (id, f_filename, f_realpath, f_uploaddate) values "
                        + "(1, 'f1.jpg', 'pics/f1.jpg', '2024-01-31 10:00'), (2, 'f2.jpg', 'pics/f2.jpg', '2024-02-02 10:00')");
        // The timer is a shared bean, so its URL is saved here and restored in finally.
        String tentcentUrl = timer.getTentcentUrl();
        try (Listener cloud = new Listener(body -> 200, "https://cloud/f2.jpg")) {
            timer.setTentcentUrl(cloud.url());

            // With no start date, the run begins at midnight of the day of the latest
            // f_upload_end_date. So f1, from the day before, is left out and only f2 is sent.
            timer.work();

            assertEquals(1, cloud.bodies.size());
            assertTrue(cloud.bodies.get(0).contains("f2.jpg"));
        } finally {
            timer.setTentcentUrl(tentcentUrl);
        }
        // The new log's start is that same midnight.
        assertEquals(1, sqlServer.query("select id from t_files_upload_logs where f_upload_start_date = '2024-02-01 00:00:00'").length());
    }
}
