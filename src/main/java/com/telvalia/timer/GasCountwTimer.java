/*
 * Once a day, asks the logic service to run changeGasCountw and sends today's date as begindate in
 * a JSON string built by hand.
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
@EnableScheduling
@Lazy(false)
public class GasCountwTimer {

	// 逻辑服务
	@Autowired
	private LogicService logicService;

	/**
	 * Fires every day at 00:00:00 server time.
	 */
	@Scheduled(cron = "0 0 0 * * ?")
	public void doJob() throws Exception{
		LocalDateTime date = LocalDateTime.now();
		// This day-before value is only printed and is never sent.
		LocalDateTime date1 = date.plusDays(-1); //减1天
		System.out.println("定时器执行+++++");
		System.out.println(date1.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		// Keeps characters 0 to 10 of the formatted time, which are the ten date characters and
		// the space after them, so begindate ends with a space.
		String datastring = date.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).substring(0,11);
		logicService.xtSave("changeGasCountw",
				"{\"data\": {" +
						"\"begindate\": \""+datastring+"\"" +
						"" +
						"}" +
						"}");
	}

}
