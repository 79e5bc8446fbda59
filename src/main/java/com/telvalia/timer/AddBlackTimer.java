/*
 * Runs every hour and brings a customer blacklist in line with each customer's newest check-paper
 * record. One query finds blacklisted customers whose newest record is a normal home entry. A
 * second finds customers not yet blacklisted whose newest record is '到访不遇'. For each hit it loads
 * the t_userinfo row, builds an operation JSON and posts it to the URL held under
 * backlistOperate.url: '拉黑' for the second set, '取消拉黑' for the first. Additions are posted before
 * removals, and every post in one run shares one timestamp.
 */
package com.telvalia.timer;

import com.af.plugins.RestTools;
import com.telvalia.rs.LogicService;
import com.telvalia.sql.SqlServer;
import com.telvalia.util.config.SystemConfig;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 到访不遇拉黑、正常入户取消拉黑
 */
@Component
@EnableScheduling
@Lazy(false)
public class AddBlackTimer {
    @Autowired
    private LogicService logicService;
    /**
     * Runs all SQL here; each result comes back as a JSONArray whose elements are cast to
     * JSONObject rows.
     */
    @Autowired
    private SqlServer sqlServer;
    /**
     * The cron fields are second, minute, hour, so it fires at minute 0, second 0 of every hour,
     * for example 13:00:00 and then 14:00:00.
     */
    @Scheduled(cron="0 0 * * * ?")
    @Transactional(readOnly = true)
    public void doJob() throws Exception {
        System.out.println("定时器执行+++++");
        // Taken once per run, so all operations posted in that run carry the same operate date.
        LocalDateTime now=LocalDateTime.now();
        // The inner query ranks each customer's papers by upload date, newest first, keeping only
        // version-3 plan items or entry records. rn=1 keeps just the newest. The outer filter
        // requires entry status, a defect result that matches the normal, empty-data JSON text
        // exactly, and an active blackList property.
        JSONArray deleteblack = sqlServer.query("SELECT\n" +
                "\t* \n" +
                "FROM\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\tf_entry_status,\n" +
                "\t\tcp.f_userinfoid,\n" +
                "\t\tf_defect_content,\n" +
                "\t\tROW_NUMBER ( ) OVER ( partition BY cp.f_userinfoid ORDER BY cp.f_upload_date DESC ) AS rn \n" +
                "\tFROM\n" +
                "\t\tt_check_paper cp\n" +
                "\t\tLEFT JOIN t_check_plan_item cpi ON cp.f_check_item_id= cpi.id \n" +
                "\tWHERE\n" +
                "\t\tcpi.f_check_version= '3' \n" +
                "\t\tOR f_entry_status = '入户' \n" +
                "\t) AS u \n" +
                "WHERE\n" +
                "\tu.rn=1  \n" +
                "\tand f_entry_status = '入户'\n" +
                "\tand f_defect_content='{\"result\":\"正常\",\"data\":[]}'\n" +
                "\tand f_userinfoid in (select f_userinfo_id from t_userproperties where f_state='有效' and f_parameter_key='blackList')");
        // Uses the same newest-record ranking as the query above, but keeps customers whose latest
        // status is '到访不遇' and who have no active blackList property. Only the single newest
        // record is checked here.
        JSONArray addblack = sqlServer.query("SELECT\n" +
                "\t* \n" +
                "FROM\n" +
                "\t(\n" +
                "\tSELECT\n" +
                "\t\tf_entry_status,\n" +
                "\t\tcp.f_userinfoid,\n" +
                "\t\tf_defect_content,\n" +
                "\t\tROW_NUMBER ( ) OVER ( partition BY cp.f_userinfoid ORDER BY cp.f_upload_date DESC ) AS rn \n" +
                "\tFROM\n" +
                "\t\tt_check_paper cp\n" +
                "\t\tLEFT JOIN t_check_plan_item cpi ON cp.f_check_item_id= cpi.id \n" +
                "\tWHERE\n" +
                "\t\tcpi.f_check_version= '3' \n" +
                "\t\tOR f_entry_status = '入户' \n" +
                "\t) AS u \n" +
                "WHERE\n" +
                "\tu.rn=1  \n" +
                "\tand f_entry_status = '到访不遇'\n" +
                "\tand f_userinfoid not in (select f_userinfo_id from t_userproperties where f_state='有效' and f_parameter_key='blackList')");
        System.out.println(addblack);
        // Posts one blacklist operation per matching customer.
        addblack.forEach(res->{
            JSONObject ress=(JSONObject) res;
            JSONArray users = null;
            try {
                // The id is read as an int and concatenated into the SQL text. A failed query
                // prints the trace, and return ends only this lambda call, so the loop moves on to
                // the next customer.
                users = sqlServer.query("select * from t_userinfo where f_userinfo_id='"+ress.getInt("f_userinfoid")+"'");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            System.out.println(users.toString());
            // Only the first returned row is used to fill the request.
            JSONObject jsonObject=(JSONObject)users.get(0);

            // Nested object sent under f_userinfo_id (see the put below), carrying the user's id,
            // version and state rather than a bare id.
            JSONObject userinfo=new JSONObject();
            userinfo.put("f_userinfo_id",jsonObject.getInt("f_userinfo_id"));
            userinfo.put("version",jsonObject.getInt("version"));
            userinfo.put("f_user_state",jsonObject.getString("f_user_state"));

            JSONObject black=new JSONObject();
            black.put("f_operat_type","拉黑");
            black.put("f_state","有效");
            black.put("f_user_name",jsonObject.getString("f_user_name"));
            black.put("f_comments","三次到访自动拉黑");
            black.put("f_operator","admin");
            black.put("f_operatorid","");
            black.put("f_orgid",jsonObject.getInt("f_orgid"));
            black.put("f_orgname",jsonObject.getString("f_orgname"));
            black.put("f_depid",jsonObject.getInt("f_depid"));
            black.put("f_depname",jsonObject.getString("f_depname"));
            // Formatted as year-month-day hour:minute:second in 24-hour time.
            black.put("f_operate_date",now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            black.put("f_describe","admin对客户"+jsonObject.getString("f_user_name")+"进行拉黑");
            black.put("f_userinfo_id",userinfo);
            // Blacklisting sends "1" for both limit fields. The cancel request below sends empty
            // strings instead.
            black.put("f_limit_times","1");
            black.put("f_limit_value","1");
            try {
                // The response is only printed. A failed post is printed and skipped, so one
                // failure does not stop the other customers.
                String result=RestTools.post(SystemConfig.get("backlistOperate.url"),black.toString());
                System.out.println(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Mirrors the blacklist loop. Only the operation type, comments, description and empty
        // limit fields differ.
        deleteblack.forEach(res->{
            System.out.println(res);
            JSONObject ress=(JSONObject) res;
            JSONArray users = null;
            try {
                users = sqlServer.query("select * from t_userinfo where f_userinfo_id='"+ress.getInt("f_userinfoid")+"'");
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            JSONObject jsonObject=(JSONObject)users.get(0);

            JSONObject userinfo=new JSONObject();
            userinfo.put("f_userinfo_id",jsonObject.getInt("f_userinfo_id"));
            userinfo.put("version",jsonObject.getInt("version"));
            userinfo.put("f_user_state",jsonObject.getString("f_user_state"));

            JSONObject black=new JSONObject();
            black.put("f_operat_type","取消拉黑");
            black.put("f_state","有效");
            black.put("f_user_name",jsonObject.getString("f_user_name"));
            black.put("f_comments","正常入户取消拉黑");
            black.put("f_operator","admin");
            black.put("f_operatorid","");
            black.put("f_orgid",jsonObject.getInt("f_orgid"));
            black.put("f_orgname",jsonObject.getString("f_orgname"));
            black.put("f_depid",jsonObject.getInt("f_depid"));
            black.put("f_depname",jsonObject.getString("f_depname"));
            black.put("f_operate_date",now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            black.put("f_describe","admin对客户"+jsonObject.getString("f_user_name")+"进行取消拉黑");
            black.put("f_userinfo_id",userinfo);
            black.put("f_limit_times","");
            black.put("f_limit_value","");
            try {
                String result=RestTools.post(SystemConfig.get("backlistOperate.url"),black.toString());
                System.out.println(result);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
