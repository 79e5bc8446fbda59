/*
 * Runs raw SQL on the JDBC connection of the current Hibernate session, so the work shares the
 * caller's transaction. query binds positional parameters and turns each result row into a
 * JSONObject keyed by column label. run executes an update statement and returns its count.
 */
package com.telvalia.sql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 在调用者的事务中执行sql，没有事务时自开一个
 */
@Component
@Transactional(rollbackFor = Exception.class)
public class SqlServer {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * 查询，每行为一个以列名为键的对象，空值的列不出现；params依次代入sql中的?
     */
    public JSONArray query(String sql, Object... params) throws Exception {
        return sessionFactory.getCurrentSession().doReturningWork(connection -> {
            JSONArray rows = new JSONArray();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++) {
                    // JDBC parameters count from 1, so params[0] fills the first ?.
                    statement.setObject(i + 1, params[i]);
                }
                // The result set closes together with the statement at the end of the try block.
                ResultSet rs = statement.executeQuery();
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        // The label honours SQL aliases, so "as content" gives the key content.
                        // When two columns share a label, only the later value is kept.
                        row.put(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.put(row);
                }
            }
            return rows;
        });
    }

    /**
     * 执行，返回影响的行数
     */
    public int run(String sql) throws Exception {
        return sessionFactory.getCurrentSession().doReturningWork(connection -> {
            try (Statement statement = connection.createStatement()) {
                // Statements that return nothing, such as DDL, give 0.
                return statement.executeUpdate(sql);
            }
        });
    }
}
