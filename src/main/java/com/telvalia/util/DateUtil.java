/*
 * Formats today's date, or today moved by a number of years, months or days, as a yyyy-MM-dd
 * string in the default time zone.
 */
package com.telvalia.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期相关的工具
 * 
 */
public class DateUtil {
	/**
	 * 格式化当前时间，yyyy-MM-dd
	 * 
	 * @return 当前时间
	 */
	public static String getNow() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(new Date());
	}

	/**
	 * type chooses the field (年, 月 or 日), and num is parsed only in the matching branch; any other
	 * type returns today unchanged. For example, ("月", "18") gives the date 18 months ahead.
	 */
	public static String getNowAdd(String type, String num) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		//时间操作
		if("年".equals(type)) {
			calendar.add(Calendar.YEAR,Integer.parseInt(num));
		}else if("月".equals(type)) {
			calendar.add(Calendar.MONTH, Integer.parseInt(num));
		}else if("日".equals(type)) {
			calendar.add(Calendar.DATE, Integer.parseInt(num));
		}
		return formatter.format(calendar.getTime());
	}

	/**
	 * 测试
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println("时间是"+getNowAdd("月",String.valueOf(18)));
	}
}
