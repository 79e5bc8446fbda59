package com.telvalia.rs;

/**
 * 日志分类，定时器的日志记在此名下
 */
public class LogService {
}
