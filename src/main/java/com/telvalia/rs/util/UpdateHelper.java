/*
 * Runs one caller-supplied SQL statement through the injected SqlServer, committing or rolling
 * back on its own, apart from any caller transaction.
 */
package com.telvalia.rs.util;

import com.telvalia.sql.SqlServer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Call it through the Spring bean, since the transactional settings take effect only through
 * Spring's proxy.
 */
@Component
public class UpdateHelper {
    @Autowired
    private SqlServer sqlServer;
    // 在独立的新事务中执行sql
    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public void updateRunSql(String sql) throws Exception {
        // Any exception, checked ones included, rolls back this inner transaction and then
        // propagates to the caller.
        sqlServer.run(sql);
    }



}
