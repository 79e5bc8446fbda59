/*
 * Uploads file records to a remote endpoint one at a time and logs each run. sendToTencent is
 * reachable as POST tencentfile/sendToTencent and from the timer job. It reads its settings from a
 * JSON string, works out a date window, selects the t_files rows in that window whose defname is
 * null, and posts each file's path and name. On HTTP 200 it stores the response body in defname,
 * so the row is skipped next time. A finally block writes a summary row to t_files_upload_logs,
 * and the latest f_upload_end_date there seeds the next run's start.
 */
package com.telvalia.rs;

import com.telvalia.rs.util.UpdateHelper;
import com.telvalia.sql.SqlServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.WebApplicationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Path("tencentfile")
@Component
@Transactional
public class TencentFileService {
	static Logger log = Logger.getLogger(TencentFileService.class);
	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private SqlServer sqlServer;
	@Autowired
	private UpdateHelper updateHelper;

	@Path("sendToTencent")
	@POST
	public String sendToTencent(String param) {
		// success and error count the outcome for each file. state records the worst stage
		// reached, and the finally block uses it to decide whether to write the log row.
		int error = 0;
		int success = 0;
		String sql = null;
		String rStartDate = null;
		String rEndDate =null;
		String state ="正常";
		JSONArray errorArray = new JSONArray();
		SimpleDateFormat smdhms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat smd = new SimpleDateFormat("yyyy-MM-dd");
		try{
			JSONObject params = new JSONObject(param);
			//上传地址
			String tentcentUrl = params.getString("tentcentUrl");
			//服务器地址
			String serviceUrl = params.getString("serviceUrl");
			//腾讯云中位置
			String module = params.getString("module");
			//查询条件：{列名:值,...}，值作为参数代入查询
			JSONObject condition = new JSONObject(params.get("condition").toString());
			//需要传送的时间区间
			Integer days = params.getInt("days");
			//需要多传一天
			days= days+1;
			//起始时间，YYYY-MM-DD格式
			String startDateStr = "";
			//有起始时间的使用用户输入的，否则从上次上传的结束日期开始
			if(params.has("startDate")){
				startDateStr = params.getString("startDate");
			}else{
				String uploadLogSql = " SELECT f_upload_end_date FROM (SELECT  f_upload_end_date,ROW_NUMBER() OVER (ORDER BY f_upload_end_date DESC) rn FROM t_files_upload_logs) tt WHERE rn = 1";
				JSONArray uploadLogs = sqlServer.query(uploadLogSql);
				if(!uploadLogs.isEmpty()){
					startDateStr = uploadLogs.getJSONObject(0).getString("f_upload_end_date");
				}else{
					// With no log rows the start is the current moment. smd.parse below reads only
					// the leading yyyy-MM-dd, so date-time text like this, and the stored end
					// dates, still parse.
					startDateStr = smdhms.format(new Date());
				}
			}
			Date startDate = smd.parse(startDateStr);
			log.debug("上传从" + smd.format(startDate) +"开始，后" + days +"天的数据");
			Calendar instance = Calendar.getInstance();
			instance.setTime(startDate);
			// days has already been raised by one. So days 3 from start day D moves the end to
			// D+4, and the window runs from 00:00:00 on D to 23:59:59 on D+4, which is five
			// calendar days.
			instance.add(Calendar.DATE, days);
			Date endDate = instance.getTime();
			rStartDate = smd.format(startDate) +" 00:00:00";
			rEndDate = smd.format(endDate) +" 23:59:59";
			List<Object> values = new ArrayList<>();
			sql = "select * from t_files where defname is null";
			for (String column : condition.keySet()) {
				// Column names are limited to word characters because they are written into the
				// SQL text. The values are passed as bound parameters, in key order.
				if (!column.matches("\\w+")) {
					throw new IllegalArgumentException("查询条件的列名不合法：" + column);
				}
				sql += " and " + column + " = ?";
				values.add(condition.get(column));
			}
			sql += " and f_uploaddate >= to_date('"+rStartDate+"','yyyy-MM-dd hh24:mi:ss')"
					+" and f_uploaddate <= to_date('"+rEndDate +"','yyyy-MM-dd hh24:mi:ss')";
			JSONArray array = sqlServer.query(sql, values.toArray());
			for(int i =0;i<array.length();i++){
				try{
					log.debug("开始遍历。。。。。。。");
					JSONObject photo = new JSONObject();
					int id = array.getJSONObject(i).getInt("id");
					log.debug("id........" + id);
					photo.put("id",id);
					// Backslashes become //. A path with a colon after its first character loses
					// its first two characters before serviceUrl is prefixed, so C:\img\a.jpg
					// becomes serviceUrl + //img//a.jpg. Any other path becomes serviceUrl + / +
					// path.
					String filename = array.getJSONObject(i).getString("f_realpath").replace("\\","//");
					if(filename.indexOf(":")>0){
						filename = serviceUrl + filename.substring(2);
					}else{
						filename = serviceUrl +"/"+ filename;
					}
					photo.put("path",filename);
					photo.put("webpath", "images/"+module);
					photo.put("android_file", array.getJSONObject(i).getString("f_filename"));
					photo.put("update", "false");
					JSONObject postdata = new JSONObject();
					postdata.put("data", photo);
					log.debug("发送到云" + postdata);
					// A new client is created for each file, and its connection manager is shut
					// down after the one-second pause.
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(tentcentUrl);
					log.debug(tentcentUrl);
					StringEntity stringEntity = new StringEntity(postdata.toString(), "utf-8");
					post.setEntity(stringEntity);
					HttpResponse response = client.execute(post);
					// 返回的请求地址
					String returnUrl = EntityUtils.toString(response.getEntity());
					// Only status 200 counts as success. The body is read before the check, so it
					// is available both as the stored address and in the error log.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {// 网络请求成功
						success++;
						log.debug("照片上传成功"+returnUrl);
						// 记录上传后的地址
						String updateSql = "update t_files set defname = '" + returnUrl.replace("'", "''") + "' where id=" + id;
						updateHelper.updateRunSql(updateSql);
					}else{
						error++;
						errorArray.put(id);
						log.debug("照片上传出错"+returnUrl+id);
					}
					//暂停1s
					Thread.sleep(1000);
					client.getConnectionManager().shutdown();
				}catch (Exception e){
					// A failure on one file is counted as an error, and the loop goes on with the
					// next file.
					log.error("上传异常"+e.getMessage());
					// state only moves away from its initial value, so the first problem stage
					// recorded is kept.
					if(state.equals("正常")){
						state = "存在错误数据";
					}
					error++;
				}
			}
		}catch (Exception e){
			log.error("图片转储，查询失败"+e.getMessage(), e);
			if(state.equals("正常")){
				state = "保存数据前异常";
			}
			// A failure before or during the query reaches the caller as WebApplicationException.
			// The log row is skipped because state is set before finally runs.
			throw new WebApplicationException("图片转储，查询失败"+e.getMessage(), e);
		}finally {
			if(!state.equals("保存数据前异常")){
				// Single quotes in the query text become |, so the text fits inside the quoted
				// literal of the log insert.
				String selSql = sql.replaceAll("'", "|");
				String insertSql = "insert into t_files_upload_logs (f_excute_date, f_upload_start_date, f_result, f_upload_sql, f_state, f_upload_end_date, id) values ("
						+"'" +smdhms.format(new Date())+"','"+rStartDate +"','上传成功："+success +",上传失败" +error + "','"+selSql+"','"+state+"','"+rEndDate+"','"+ CreateUUID.getUUID()+"')";
				try {
					// A failed log insert is only reported and never changes the summary that is
					// returned.
					updateHelper.updateRunSql(insertSql);
				}catch (Exception e){
					log.error("save table date to f_files_upload_logs error, params: 保存上传日志出错，参数为：" + insertSql);
					e.printStackTrace();
				}
			}
		}
		return "上传成功："+success +",上传失败" +error;
		
	}

}
