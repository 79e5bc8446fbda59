/*
 * The literal depends on the org.json parser accepting keys without quotes, such as data, paper
 * and f_check_item_id.
 */
package com.telvalia.rs;

import org.json.JSONObject;

public class UploadPic {


	// 返回固定的测试数据，不使用传入参数
	public JSONObject uploadPic(String url,JSONObject obj) {
		return new JSONObject("{data:{paper:{f_check_item_id:\"21D2C40E-167C-4960-B148-5F1448B6DF86\"," +
				"\"f_entry_status\": \"正常\",\"f_offsite_time\": \"2020-05-19 15:08:36\"," +
				"\"whetherrepair\": 0,\"f_userinfoid\": \"39\"}}}");
	}
}
