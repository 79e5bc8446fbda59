/*
 * Checks that the timer beans, fired by direct calls instead of by their schedules, pass their
 * payloads on to logics, remove Redis keys and post blacklist requests, and that the context
 * schedules exactly the expected set of timer methods. Logics registered through the inherited
 * `logic` helper can write into the static `calls` list. The timer's output is then compared with
 * that list in call order. `calls` is shared by every test, so it is emptied before each one. The
 * blacklist test also needs table rows from `sql` and a system property that points the timer at a
 * local listener.
 */
package com.telvalia.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telvalia.ContextTest;
import com.telvalia.util.RedisUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.config.ScheduledTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;
import org.springframework.util.ClassUtils;

public class TimersTest extends ContextTest {

    /** What the logics below were handed, in order. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    @Autowired
    private ApplicationContext context;

    @Before
    public void clean() {
        // `calls` is static, so without this step entries from an earlier test would stay in the
        // list and break the exact-list assertions.
        calls.clear();
    }

    private static void recordingLogic(String name) throws Exception {
        // The script reaches the static list through `Java.type`, appends the logic name and its
        // params, and returns 0. For example, with name `clearPlanId` and params
        // `{"data":{"month":1}}` it records `clearPlanId {"data":{"month":1}}`. The name is
        // spliced into a quoted string literal, so it must not contain a single quote.
        logic(name, "Java.type('com.telvalia.timer.TimersTest').calls.add('" + name + " ' + params); 0");
    }

    @Test
    public void aTimerHandsItsPayloadToItsLogic() throws Exception {
        recordingLogic("clearPlanId");

        // The trigger method is called directly, so the test does not wait for the schedule.
        context.getBean(ClearMonthPlanTimer.class).clearMonthPlan();

        assertEquals(Arrays.asList("clearPlanId {\"data\":{\"month\":1}}"), calls);
    }

    @Test
    public void planTimerCreatesAPlanForEachQueriedElement() throws Exception {
        // `onlyQuery` returns two rows. The assertion below expects one `TimeCreatePlan` call per
        // row, in row order, with each row wrapped as `data`.
        logic("onlyQuery", "[{f_plan_id: 'p1'}, {f_plan_id: 'p2'}]");
        recordingLogic("TimeCreatePlan");

        context.getBean(PlanTimer.class).queryAndCreatePlan();

        assertEquals(Arrays.asList("TimeCreatePlan {\"data\":{\"f_plan_id\":\"p1\"}}",
                "TimeCreatePlan {\"data\":{\"f_plan_id\":\"p2\"}}"), calls);
    }

    @Test
    public void clearPositionTimerDeletesTheKey() throws Exception {
        // The key is set first, so the null check below proves that the timer removed it.
        RedisUtil.getInstance().set("safe_position", "someone");

        context.getBean(ClearPositionTimer.class).ClearPosition();

        assertNull(RedisUtil.getInstance().get("safe_position"));
    }

    @Test
    public void addBlackTimerPostsBlacklistAndUnblacklist() throws Exception {
        // The assertions expect user 1 (latest paper on 2024-01-02 is 到访不遇, not on the list) to be
        // blacklisted with version 4. They expect user 2 (listed, latest paper 入户 with a normal
        // result) to be released. User 3 (listed, still 到访不遇) should produce no request, which is
        // why exactly two bodies are expected.
        sql("delete from t_check_plan_item", "delete from t_check_paper", "delete from t_userproperties", "delete from t_userinfo",
                "insert into t_check_plan_item (id, f_check_version) values ('i3', '3')",
                "insert into t_check_paper (id, f_userinfoid, f_check_item_id, f_entry_status, f_defect_content, f_upload_date) values "
                        + "('a0', 1, 'i3', '入户', '', '2024-01-01'), ('a1', 1, 'i3', '到访不遇', '', '2024-01-02'), "
                        + "('b1', 2, 'i3', '入户', '{\"result\":\"正常\",\"data\":[]}', '2024-01-02'), "
                        + "('c1', 3, 'i3', '到访不遇', '', '2024-01-02')",
                "insert into t_userproperties (f_userinfo_id, f_parameter_key, f_state) values (2, 'blackList', '有效'), (3, 'blackList', '有效')",
                "insert into t_userinfo (f_userinfo_id, version, f_user_name, f_user_state, f_orgid, f_orgname, f_depid, f_depname) values "
                        + "(1, 4, '甲', '正常', 10, '公司', 11, '部门'), (2, 5, '乙', '正常', 10, '公司', 11, '部门'), (3, 6, '丙', '正常', 10, '公司', 11, '部门')");
        // Every posted body is kept in `listener.bodies` in arrival order. `body -> 200` gives the
        // same answer to every request, whatever its content.
        try (Listener listener = new Listener(body -> 200, "ok")) {
            // The property is removed in `finally`, so later tests never post to a listener that
            // is already closed.
            System.setProperty("backlistOperate.url", listener.url());

            context.getBean(AddBlackTimer.class).doJob();

            // Order matters: the blacklist post must come before the unblacklist post.
            assertEquals(2, listener.bodies.size());
            JSONObject black = new JSONObject(listener.bodies.get(0));
            assertEquals("拉黑", black.getString("f_operat_type"));
            assertEquals(1, black.getJSONObject("f_userinfo_id").getInt("f_userinfo_id"));
            assertEquals(4, black.getJSONObject("f_userinfo_id").getInt("version"));
            assertEquals("1", black.getString("f_limit_times"));
            JSONObject unblack = new JSONObject(listener.bodies.get(1));
            assertEquals("取消拉黑", unblack.getString("f_operat_type"));
            assertEquals(2, unblack.getJSONObject("f_userinfo_id").getInt("f_userinfo_id"));
            assertEquals("", unblack.getString("f_limit_times"));
        } finally {
            System.clearProperty("backlistOperate.url");
        }
    }

    @Test
    public void theContextSchedulesEveryTimer() {
        Set<String> scheduled = new TreeSet<>();
        // Each `ScheduledTaskHolder` bean reports the tasks it registered. The cast assumes that
        // every task comes from an annotated method, so any other `Runnable` would throw
        // `ClassCastException`.
        for (ScheduledTaskHolder holder : context.getBeansOfType(ScheduledTaskHolder.class).values()) {
            for (ScheduledTask task : holder.getScheduledTasks()) {
                ScheduledMethodRunnable runnable = (ScheduledMethodRunnable) task.getTask().getRunnable();
                // `getUserClass` strips a CGLIB proxy subclass, so the name is the declared timer
                // class. The `TreeSet` makes order irrelevant, and a method scheduled twice counts
                // once.
                scheduled.add(ClassUtils.getUserClass(runnable.getTarget()).getSimpleName() + "." + runnable.getMethod().getName());
            }
        }
        // The match is exact, so adding, renaming or removing a scheduled timer method means this
        // list must change too.
        assertEquals(new TreeSet<>(Arrays.asList("AddBlackTimer.doJob", "GasCountTimer.doJob", "GasCountwTimer.doJob",
                "AutomaticCreationPlanTimer.AutomaticCreationPlan", "AutomaticIssuancePlanTimer.AutomaticIssuancePlan",
                "CheckPlanTimer.checkPlanTimer", "ClearMonthPlanTimer.clearMonthPlan", "ClearPositionTimer.ClearPosition",
                "ClearYearPlanTimer.clearYearPlan", "CommonTimer.runLogic", "HiddenDangerBlocked.hiddenDanger",
                "IgnitionSynchronizationTimer.sendWorkTimer", "QjWxSafecheckTimer.sendWorkTimer",
                "SafeAutoBlackWithSaveInstruct.autoToRepairWithBlack", "SafeCheckResultTimer.UpdateDeviceInformation",
                "SafeToRepairWithAutoBlack.autoToRepairWithBlack", "ShieldingTimer.sendWorkTimer", "TCsmsSafecheckTimer.sendWorkTimer",
                "WenSuSafecheckDevice.sendWorkTimer", "WenXiDeviceSafecheckTimer.sendWorkTimer", "TecentFileTimer.work",
                "SendPosition.run", "CreateYearPlanTimer.timeOutToClearPlan", "MessageTimer.TimerSendMessage",
                "PlanTimer.queryAndCreatePlan", "ReadMeterTimer.timeOutToReadMeter", "ToRepairTimer.timeOutToRepair")), scheduled);
    }
}
