/*
 * Receives a JSON batch of device positions and stores each one as a row in t_device_state.
 * saveDeviceState takes the locations array and stamps each entry with a fresh UUID id, the upload
 * time, a fixed state, and an f_datetime in epoch seconds derived from f_realtime. It then saves
 * the rows one by one through entityServer.partialSave and answers "200".
 */
package com.telvalia.rs;

import com.af.plugins.DateTools;
import com.telvalia.entity.EntityServer;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import javax.inject.Singleton;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Path("deviceState")
@Singleton
@Component
public class SafedeviceState {
    private static final Logger LOGGER = LoggerFactory.getLogger(SafedeviceState.class);

    @Autowired
    private EntityServer entityServer;

    @Autowired
    private LogicService logicService;

    @POST
    @Path("saveDeviceState")
    public String saveDeviceState(String value) throws Exception {
        LOGGER.info("收到的定位数据是:"+value);
        JSONObject jsonObject=new JSONObject(value);
        // locations is read via toString and reparsed, so it must be present and serialize as a
        // JSON array. A missing key makes get throw a JSONException.
        JSONArray position=new JSONArray(jsonObject.get("locations").toString());
        JSONArray params=new JSONArray();
        for (Object o : position) {
            JSONObject p=new JSONObject(o.toString());
            p.put("id", UUID.randomUUID());
            p.put("f_up_time", DateTools.getNow2());
            // convertToSeconds reads the wall-clock time as UTC whatever the server zone, so a
            // value 90 seconds past the epoch yields "90". An f_realtime that is missing or not in
            // yyyy-MM-dd HH:mm:ss form throws here.
            p.put("f_datetime", convertToSeconds(p.get("f_realtime").toString()));
            p.put("f_state","已上传");
            params.put(p);
        }
        // Saving starts only after every entry has been built and converted, so a malformed entry
        // stops the batch before any save is attempted.
        for (int i = 0; i < params.length(); i++) {
            JSONObject rowData = params.getJSONObject(i);
            LOGGER.info("保存定位数据是:"+rowData);
            entityServer.partialSave("t_device_state", rowData);
        }
        return "200";
    }

    /**
     * 返回秒数
     */
    public String convertToSeconds(String timeString)  {
        // 创建 DateTimeFormatter 对象来定义时间字符串的格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // 将时间字符串转换为 LocalDateTime 对象
        LocalDateTime dateTime = LocalDateTime.parse(timeString, formatter);
        // 将 LocalDateTime 对象转换为时间戳（秒）
        return dateTime.toEpochSecond(ZoneOffset.UTC)+"";
    }

}
