/*
 * Checks the helper classes under plugins and the GetOrgs job, mostly without the database. One
 * test calls AddressPlugin and DateUtil from a logic script, to show that scripts can reach Java
 * classes. Others call AddressPlugin, EmptyJSONIds and GetDefectCenterConfig directly and check
 * their output. The last one points GetOrgs at a local Listener.
 */
package com.telvalia.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvalia.ContextTest;
import com.telvalia.job.GetOrgs;
import com.telvalia.rs.LogicService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class PluginsTest extends ContextTest {

    @Autowired
    private LogicService logicService;

    @Test
    public void aLogicFileCallsThePlugins() throws Exception {
        // The script ends with a parenthesised object literal, so that object is the last value,
        // and LogicServer turns it into a JSONObject.
        logic("plugins", "var address = new (Java.type('com.telvalia.plugins.AddressPlugin'))().createAddress(data);\n"
                + "var today = Java.type('com.telvalia.util.DateUtil').getNow();\n"
                + "({count: address.length(), today: today})");

        JSONObject result = new JSONObject(logicService.xtSave("plugins", "{data:{f_building_min:1, f_building_max:1, f_unit_min:1, "
                + "f_unit_max:2, f_floor_min:1, f_floor_max:1, f_room_min:1, f_room_max:3, f_street:'', f_area_id:1, f_residential_area:'', "
                + "f_create_time:''}}"));

        // 1 building × 2 units × 1 floor × 3 rooms gives 6 addresses.
        assertEquals(6, result.getInt("count"));
        // getNow is expected to give today's date in ISO form.
        assertEquals(java.time.LocalDate.now().toString(), result.getString("today"));
    }

    @Test
    public void createAddressGivesEveryBuildingUnitFloorAndRoomInTheRanges() {
        JSONArray result = new AddressPlugin().createAddress(new JSONObject("{f_building_min:1, f_building_max:2, f_unit_min:3, "
                + "f_unit_max:3, f_floor_min:1, f_floor_max:2, f_room_min:5, f_room_max:6, f_street:'文化路', f_area_id:9, "
                + "f_residential_area:'阳光小区', f_create_time:'2024-01-01'}"));

        // 2 buildings × 1 unit × 2 floors × 2 rooms gives 8 entries.
        assertEquals(8, result.length());
        // The first entry holds every minimum and the last every maximum; only the four number
        // fields are compared.
        assertTrue(new JSONObject("{f_building:1, f_unit:3, f_floor:1, f_room:5}")
                .similar(new JSONObject(result.getJSONObject(0), "f_building", "f_unit", "f_floor", "f_room")));
        assertTrue(new JSONObject("{f_building:2, f_unit:3, f_floor:2, f_room:6}")
                .similar(new JSONObject(result.getJSONObject(7), "f_building", "f_unit", "f_floor", "f_room")));
        // The shared fields such as street and residential area are copied onto every entry.
        assertEquals("文化路", result.getJSONObject(7).getString("f_street"));
        assertEquals("阳光小区", result.getJSONObject(7).getString("f_residential_area"));
    }

    @Test
    public void emptyBacksUpEveryIdAndRestoreBringsThemBack() throws Exception {
        JSONObject paper = new JSONObject("{id:1, f_name:'a', devices:[{id:2, items:[{id:3}]}], user:{id:4}, none:null}");
        EmptyJSONIds ids = new EmptyJSONIds();

        // empty renames each id key to id_back at every depth, both in nested objects and in
        // objects inside arrays. It leaves null values and other keys alone.
        ids.empty(paper);
        assertTrue(new JSONObject("{id_back:1, f_name:'a', devices:[{id_back:2, items:[{id_back:3}]}], user:{id_back:4}, none:null}")
                .similar(paper));
        // restore renames id_back back to id at the same depth.
        ids.restore(paper);
        assertEquals(3, paper.getJSONArray("devices").getJSONObject(0).getJSONArray("items").getJSONObject(0).getInt("id"));
        assertEquals(4, paper.getJSONObject("user").getInt("id"));
        assertEquals(1, paper.getInt("id"));

        JSONObject fresh = new JSONObject("{id:5, f_name:'b'}");
        // An object without id_back loses its id on restore, which is also why {id:8} ends up
        // empty below.
        ids.restore(fresh);
        assertFalse(fresh.has("id"));

        JSONObject plain = new JSONObject("{ID:6, extra:{}, tags:[1, 'a', {id:7}]}");
        // Upper-case ID is matched too and comes back as lower-case id_back. Numbers and strings
        // inside arrays are left as they are.
        ids.empty(plain);
        assertTrue(new JSONObject("{id_back:6, extra:{}, tags:[1, 'a', {id_back:7}]}").similar(plain));
        ids.restore(plain);
        assertEquals(7, plain.getJSONArray("tags").getJSONObject(2).getInt("id"));
        JSONObject onlyId = new JSONObject("{id:8}");
        ids.restore(onlyId);
        assertTrue(onlyId.isEmpty());
    }

    /**
     * Four defect rows, each of a different type, used as input for the filter checks.
     */
    private static final JSONArray DEFECTS = new JSONArray("[{f_defect_type:'燃气表', f_defect_name:'表具', f_defect_value:'漏气'},"
            + "{f_defect_type:'灶具', f_defect_name:'熄火保护', f_defect_value:'无'},"
            + "{f_defect_type:'胶管', f_defect_name:'胶管', f_defect_value:'老化'},"
            + "{f_defect_type:'阀门', f_defect_name:'阀门', f_defect_value:'锈蚀'}]");

    @Test
    public void defectCenterConfigFiltersBySourceAndCurtail() {
        // The source string selects a subset: 2 rows for 营收, 3 for 安检, and for 微信 the second
        // selected row is 熄火保护.
        assertEquals(2, GetDefectCenterConfig.getDefectCenterCompareSource(DEFECTS, "营收").length());
        assertEquals("熄火保护", GetDefectCenterConfig.getDefectCenterCompareSource(DEFECTS, "微信").getJSONObject(1).getString("f_defect_name"));
        assertEquals(3, GetDefectCenterConfig.getDefectCenterCompareSource(DEFECTS, "安检").length());
        // The check is true for all four rows and false for the pair made of only the second and
        // third rows.
        assertTrue(GetDefectCenterConfig.getDefectCenterCompareConfigIsTrue(DEFECTS));
        assertFalse(GetDefectCenterConfig.getDefectCenterCompareConfigIsTrue(new JSONArray().put(DEFECTS.get(1)).put(DEFECTS.get(2))));
    }

    @Test
    public void getOrgsPostsItsSearchToTheSetAddress() throws Exception {
        // The listener answers every request with 200 and a one-element array.
        try (Listener search = new Listener(body -> 200, "[{\"id\":1,\"name\":\"总公司\"}]")) {
            // GetOrgs is expected to take its search address from the search.url system property.
            System.setProperty("search.url", search.url());

            JSONArray orgs = GetOrgs.getOrgs();

            assertEquals("总公司", orgs.getJSONObject(0).getString("name"));
            // The posted search body is expected to carry userid "15".
            assertEquals("15", new JSONObject(search.bodies.get(0)).getString("userid"));
        } finally {
            // Clearing the property in finally keeps the local address from leaking into other
            // tests.
            System.clearProperty("search.url");
        }
    }
}
