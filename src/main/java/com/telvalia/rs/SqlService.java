package com.telvalia.rs;

import org.springframework.stereotype.Component;

/**
 * sql服务，定时器中注入，不调用其成员
 */
@Component
public class SqlService {
}
