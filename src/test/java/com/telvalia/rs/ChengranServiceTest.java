/*
 * Integration tests of ChengranService against the test database. They cover saving a file into a
 * named entity, importing users and meters from a spreadsheet, and sending stored images and zips
 * of a paper's images. Each test starts from emptied tables plus one user, and builds its input
 * with the row, workbook and image helpers. It then calls the service and reads the outcome back
 * with sqlServer.query or from a mock servlet response.
 */
package com.telvalia.rs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telvalia.ContextTest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.WebApplicationException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

public class ChengranServiceTest extends ContextTest {

    /**
     * The 26 spreadsheet headings in column order. row() gives one value for each, and the bad-row
     * cases address columns by index (2 user name, 12 check time, 13 checker).
     */
    private static final String[] HEADINGS = {"所属分公司", "用户编号", "用户名", "电话", "小区", "楼号", "单元", "楼层", "房号",
            "地址", "安检状态", "建档时间", "安检时间", "安检负责人", "用户类型", "档案状态", "卡号", "表号", "表品牌", "表计量类型",
            "表径", "基表读数", "剩余气量", "总用气量", "总购气量", "备注"};

    @Autowired
    private ChengranService service;

    @Before
    public void clean() throws Exception {
        // The deletes run before each test so that counts start at zero. The user u7 named 李四 is
        // what lets the checker column of row() resolve to f_checker_id u7.
        sql("delete from t_userfiles", "delete from t_meterfiles", "delete from t_files", "delete from t_devices_items",
                "delete from t_paper_devices", "delete from t_paper_overall_imgs", "delete from t_check_paper",
                "delete from t_blob", "delete from t_user", "insert into t_user (id, name) values ('u7', '李四')");
    }

    private static String[] row(String userinfoid) {
        // The two dates use the two accepted forms, year-month-day and month/day/year. Card and
        // meter numbers are derived from the user number so that each row stays distinct.
        return new String[]{"一分公司", userinfoid, "王五", "13800000000", "阳光小区", "1", "2", "3", "301", "阳光小区1-2-301",
                "入户", "2020-5-30", "5/30/2021", "李四", "居民", "正常", "C" + userinfoid, "M" + userinfoid, "金卡", "膜式表",
                "G2.5", "10", "20", "30", "40", ""};
    }

    private static ByteArrayInputStream workbook(String[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            // Row 0 of the sheet is the heading row, so data rows start at index 1; every cell is
            // written as text.
            String[][] all = new String[rows.length + 1][];
            all[0] = HEADINGS;
            System.arraycopy(rows, 0, all, 1, rows.length);
            for (int r = 0; r < all.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < all[r].length; c++) {
                    row.createCell(c).setCellValue(all[r][c]);
                }
            }
            wb.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    @Test
    public void savefileInsertsThenReplacesTheBlob() throws Exception {
        // The same id blob1 is saved twice, to check that the second call replaces the first row
        // instead of adding one.
        service.savefile("one".getBytes(), "a.txt", "blob1", "t_blob");
        service.savefile("two".getBytes(), "b.txt", "blob1", "t_blob");

        // lo_get reads the large object and encode(..., 'escape') turns its bytes into text, so
        // content reads back as "two".
        JSONArray rows = sqlServer.query("select filename, encode(lo_get(blob), 'escape') as content from t_blob");
        assertEquals(1, rows.length());
        assertEquals("b.txt", rows.getJSONObject(0).getString("filename"));
        assertEquals("two", rows.getJSONObject(0).getString("content"));
        try {
            // An unknown entity name has to fail with status 500.
            service.savefile("three".getBytes(), "c.txt", "blob2", "t_unknown");
            fail("an entity that is not there must fail the request");
        } catch (WebApplicationException e) {
            assertEquals(500, e.getResponse().getStatus());
        }
    }

    @Test
    public void importExcelSavesEachRowAsUserAndMeter() throws Exception {
        String answer = service.importExcel(workbook(row("1001"), row("1002")), null);

        assertEquals(200, new JSONObject(answer).getInt("code"));
        JSONArray rows = sqlServer.query("select u.f_userinfoid, u.f_checker_id, u.f_last_check_date, m.f_meter_reading "
                + "from t_userfiles u join t_meterfiles m on m.f_userfile_id = u.id order by u.f_userinfoid");
        assertEquals(2, rows.length());
        assertEquals("1002", rows.getJSONObject(1).getString("f_userinfoid"));
        // f_checker_id holds the user id found for the checker's name, not the name itself.
        assertEquals("u7", rows.getJSONObject(0).getString("f_checker_id"));
        // The month/day/year check time in row() is stored in year-month-day form with a two-digit
        // month.
        assertEquals("2021-05-30", rows.getJSONObject(0).getString("f_last_check_date"));
        // f_meter_reading comes from the 基表读数 column, which is 10 in row().
        assertEquals(10, rows.getJSONObject(0).getInt("f_meter_reading"));
    }

    @Test
    public void aBadRowAnswersItsMessageAndSavesNothingOfTheFile() throws Exception {
        // Each case is {column index, new value, expected message}. The messages name row 3
        // because the heading is row 1 and the bad row follows the row for 1001.
        String[][] cases = {{"2", "", "第3行没有用户名"}, {"13", "赵六", "第3行找不到安检员赵六"},
                {"12", "2021.5.30", "第3行安检日期格式出错，必须类似2015-5-30或5/30/2015"}};
        for (String[] c : cases) {
            String[] bad = row("1002");
            // Only one cell is changed per case, so each message comes from a single bad value.
            bad[Integer.parseInt(c[0])] = c[1];

            JSONObject answer = new JSONObject(service.importExcel(workbook(row("1001"), bad, row("1003")), null));

            assertEquals(500, answer.getInt("code"));
            assertEquals(c[2], answer.getString("result"));
            // Not even the row for 1001, which comes before the bad row, is kept: the import saves
            // nothing of the file when any row fails.
            assertEquals(0, sqlServer.query("select id from t_userfiles union all select id from t_meterfiles").length());
        }
    }

    private Path image(String name, String content) throws Exception {
        // createTempFile adds random characters to the prefix, so the file on disk is named
        // differently from the f_filename stored with it.
        Path file = Files.createTempFile(name, ".jpg");
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
        // t_files maps the stored name to the real path, which is where getimage and the zip
        // methods read the bytes from.
        sql("insert into t_files (f_filename, f_realpath) values ('" + name + "', '" + file + "')");
        return file;
    }

    @Test
    public void fileSendsTheFileAtItsRealPath() throws Exception {
        image("a.jpg", "image a");
        MockHttpServletResponse response = new MockHttpServletResponse();

        service.getimage(response, "a.jpg");

        assertEquals("image a", response.getContentAsString());
    }

    private static Set<String> zipNames(MockHttpServletResponse response) throws Exception {
        Set<String> names = new TreeSet<>();
        // A TreeSet sorts the entry names, so the expected arrays list them in sorted order.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(response.getContentAsByteArray()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    @Test
    public void zipsTheImagesOfAPaper() throws Exception {
        // Zip entries are named after the real files on disk, so the test keeps those names. Their
        // prefixes device, overall and sign fix the sorted order.
        String device = image("device.jpg", "d").getFileName().toString();
        String overall = image("overall.jpg", "o").getFileName().toString();
        String sign = image("sign.jpg", "s").getFileName().toString();
        // The paper p1 is linked to one image by each route: a device item through
        // t_paper_devices, an overall image, and the paper's own sign path. Each stores the
        // f_filename of a t_files row.
        sql("insert into t_paper_devices (id, f_paper_id) values ('dev1', 'p1')",
                "insert into t_devices_items (f_device_id, f_path) values ('dev1', 'device.jpg')",
                "insert into t_paper_overall_imgs (f_paper_id, f_overall_path) values ('p1', 'overall.jpg')",
                "insert into t_check_paper (id, f_sign_path) values ('p1', 'sign.jpg')");

        // Temp zip files that already exist are noted, so the check at the end only catches new
        // ones.
        Set<Path> tempFiles = zipTempFiles();
        MockHttpServletResponse all = new MockHttpServletResponse();
        service.getImageAll(all, "p1");
        MockHttpServletResponse devices = new MockHttpServletResponse();
        service.getImageDevices(devices, "p1");
        MockHttpServletResponse overalls = new MockHttpServletResponse();
        service.getImageOverall(overalls, "p1");

        assertArrayEquals(new String[]{device, overall, sign}, zipNames(all).toArray());
        assertArrayEquals(new String[]{device}, zipNames(devices).toArray());
        assertArrayEquals(new String[]{overall}, zipNames(overalls).toArray());
        // A paper with no images gives 404.
        assertEquals(404, service.getImageAll(new MockHttpServletResponse(), "p2").getStatus());
        // No tempImages file may be left behind after the three downloads.
        assertEquals(tempFiles, zipTempFiles());
    }

    private static Set<Path> zipTempFiles() throws Exception {
        try (Stream<Path> files = Files.list(Paths.get(System.getProperty("java.io.tmpdir")))) {
            return files.filter(f -> f.getFileName().toString().startsWith("tempImages")).collect(Collectors.toSet());
        }
    }
}
