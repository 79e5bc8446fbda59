/*
 * Tests the plan diffing, the meter splicing, the date shifting and the Redis helpers. The Redis
 * tests use the shared `RedisUtil` instance against a live server, with fixed keys prefixed
 * `util_test`. They clean up their own keys, so they can be run again.
 */
package com.telvalia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.telvalia.rs.mapper.WebException;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UtilTest {

    /**
     * The ids are sorted, so the assertions do not depend on the order the utilities emit elements
     * in.
     */
    private static String ids(JSONArray array) {
        String[] ids = new String[array.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = array.getJSONObject(i).getString("id");
        }
        Arrays.sort(ids);
        return String.join(",", ids);
    }

    @Test
    public void compAndroidPcSplitsIntoInsertUpdateAndDelete() {
        // Worked case: id 1 exists only on Android, so it goes to delete. Id 2 moves from version
        // 1 to 2, and id 3 keeps version 2 but changes `f_state`, so both go to update. Id 4 is
        // identical on both sides and appears nowhere. Id 5 exists only on PC, so it goes to
        // insert.
        JSONArray androids = new JSONArray("[{id:'1', version:1, f_state:'未检'}, {id:'2', version:1, f_state:'未检'},"
                + "{id:'3', version:2, f_state:'未检'}, {id:'4', version:1, f_state:'已检'}]");
        JSONArray pcs = new JSONArray("[{id:'2', version:2, f_state:'未检'}, {id:'3', version:2, f_state:'已检'},"
                + "{id:'4', version:1, f_state:'已检'}, {id:'5', version:1, f_state:'未检'}]");

        JSONObject changed = new SharePlanComp().compAndroidPc(androids, pcs);

        assertEquals("5", ids(changed.getJSONArray("insert")));
        assertEquals("2,3", ids(changed.getJSONArray("update")));
        assertEquals("1", ids(changed.getJSONArray("delete")));
    }

    @Test
    public void splicingDataAttachesEachMeterToItsItem() {
        JSONArray meters = new JSONArray("[{f_plan_item_id:'b', f_meter_no:'M2'}]");
        // Item `b` matches meter `M2` through `f_plan_item_id`. Item `a` has no meter, yet the
        // assertions expect it to get `f_check_version` from `check_version`. They also expect the
        // matched meter to be removed from the input array.
        JSONArray result = SplicingCheckPlanData.splicingData(new JSONArray("[{id:'a', check_version:1}, {id:'b', check_version:2}]"), meters);

        assertEquals(2, result.length());
        assertFalse(result.getJSONObject(0).has("f_plan_meters"));
        assertEquals(1, result.getJSONObject(0).getInt("f_check_version"));
        assertEquals("M2", result.getJSONObject(1).getJSONObject("f_plan_meters").getString("f_meter_no"));
        assertEquals(0, meters.length());

        JSONArray noMeter = SplicingCheckPlanData.splicingData(new JSONArray("[{id:'a', check_version:1}]"), new JSONArray());
        // With an empty meter array the items are expected to come back without `f_check_version`,
        // unlike item `a` above.
        assertFalse(noMeter.getJSONObject(0).has("f_check_version"));
    }

    @Test
    public void dateShifts() {
        // Each expectation reads the clock again, so a run that crosses midnight can fail.
        assertEquals(LocalDate.now().toString(), DateUtil.getNow());
        assertEquals(LocalDate.now().plusYears(-1).toString(), DateUtil.getNowAdd("年", "-1"));
        assertEquals(LocalDate.now().plusMonths(18).toString(), DateUtil.getNowAdd("月", "18"));
        assertEquals(LocalDate.now().plusDays(40).toString(), DateUtil.getNowAdd("日", "40"));
        // The unit `周` is expected to leave today's date unchanged, whatever the amount.
        assertEquals(LocalDate.now().toString(), DateUtil.getNowAdd("周", "3"));
    }

    @Test
    public void redisValuesHashesListsAndDelete() {
        RedisUtil redis = RedisUtil.getInstance();
        // The list is deleted first, so anything left over from an earlier run cannot change its
        // expected contents.
        redis.delete("util_test_list");
        redis.set("util_test_value", "值");
        redis.setHash("util_test_hash", new JSONObject("{a:1, b:'二'}"));
        redis.setList("util_test_list", Arrays.asList("x", "y"));

        assertEquals("值", redis.get("util_test_value"));
        assertEquals("二", redis.getHash("util_test_hash", "b"));
        assertEquals(2, redis.getHash("util_test_hash").size());
        assertEquals(Arrays.asList("x", "y"), redis.getList("util_test_list"));
        redis.delete("util_test_value");
        redis.deleteHash("util_test_hash");
        assertNull(redis.get("util_test_value"));
        // After `deleteHash`, `getHash` is expected to return an empty map, not null.
        assertEquals(0, redis.getHash("util_test_hash").size());
    }

    @Test
    public void lockRunsTheWorkAndRefusesWhileHeldElsewhere() {
        RedisUtil redis = RedisUtil.getInstance();
        AtomicReference<Throwable> refused = new AtomicReference<>();
        // While the outer lock holds `util_test`, a second attempt on the same key runs on another
        // thread. `join` keeps the outer lock held until that attempt ends. The thrown error is
        // captured instead of being allowed to fail the future.
        redis.lock("util_test", () -> CompletableFuture.runAsync(() -> {
            try {
                redis.lock("util_test", () -> fail("ran while held"));
            } catch (Throwable e) {
                refused.set(e);
            }
        }).join());

        // If nothing was refused, `refused.get()` is null and the assertion fails. Otherwise the
        // refusal must be a `WebException` with status 505.
        assertEquals(505, ((WebException) refused.get()).getResponse().getStatus());
        AtomicReference<String> ran = new AtomicReference<>();
        // The outer `lock` call has returned, so the key must be free again and the work must run.
        redis.lock("util_test", () -> ran.set("ran"));
        assertEquals("ran", ran.get());
    }
}
