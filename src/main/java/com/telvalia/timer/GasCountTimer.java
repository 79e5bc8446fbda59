/*
 * Spring-scheduled job that runs changeGasCount and then changeGasCountTS once a day at 03:00
 * server time, passing the current date as begindate.
 */
package com.telvalia.timer;

import com.telvalia.rs.LogicService;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@EnableScheduling   // 1.开启定时任务
@Lazy(false)
public class GasCountTimer {

	@Autowired
	private LogicService logicService;

	// 每天凌晨三点执行一次
	@Scheduled(cron = "0 0 3 * * ?")
  	public void doJob() throws Exception {
  		LocalDateTime now=LocalDateTime.now();
  		// 2.往前推一天
		LocalDateTime before = now.plusDays(-1);
		System.out.println("定时器执行+++++");
		System.out.println(before.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		// substring(0,11) keeps the yyyy-MM-dd part plus the space after it, so begindate is
		// today's date with a trailing space. If this call throws, the second call is skipped.
		logicService.xtSave("changeGasCount","{\"data\": {\"begindate\": \""+now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).substring(0,11)+"\"}}");
		logicService.xtSave("changeGasCountTS","{\"data\": {\"begindate\": \""+now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).substring(0,11)+"\"}}");

  	}
}
