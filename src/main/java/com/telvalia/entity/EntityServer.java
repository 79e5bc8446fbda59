/*
 * Saves one JSON row into a Hibernate entity that is addressed by name and held as a map.
 * partialSave reads the entity's metadata, loads the existing map by the converted id, and copies
 * in only the keys that are both in the JSON and among the mapped properties. It calls save only
 * for a new row. Changes to a loaded map reach the database when the surrounding transaction
 * flushes. convert turns each JSON value into the property's Java type.
 */
package com.telvalia.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 按实体名保存JSON数据
 */
@Component
@Transactional(rollbackFor = Exception.class)
public class EntityServer {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * 部分保存：id对应的行不存在时新增，存在时只修改给出的字段；实体中没有的字段不保存
     */
    @SuppressWarnings("unchecked")
    public void partialSave(String entity, JSONObject row) {
        Session session = sessionFactory.getCurrentSession();
        ClassMetadata meta = sessionFactory.getClassMetadata(entity);
        String idName = meta.getIdentifierPropertyName();
        // The id is converted first so the lookup uses the mapped id type; with no id key the row
        // is always treated as new.
        Object id = row.has(idName) ? convert(row.get(idName), meta.getIdentifierType().getReturnedClass()) : null;
        Map<String, Object> map = id == null ? null : (Map<String, Object>) session.get(entity, (Serializable) id);
        boolean isNew = map == null;
        if (isNew) {
            map = new HashMap<>();
            // A new row keeps the JSON id, or null when none was given.
            map.put(idName, id);
        }
        String[] names = meta.getPropertyNames();
        for (int i = 0; i < names.length; i++) {
            if (row.has(names[i])) {
                // names[i] and getPropertyTypes()[i] share an index. Keys such as other:1 that are
                // not properties are ignored, and a key given as JSON null sets the property to
                // null.
                map.put(names[i], convert(row.get(names[i]), meta.getPropertyTypes()[i].getReturnedClass()));
            }
        }
        if (isNew) {
            // An existing row needs no save call, since the map loaded by session.get is already
            // managed by the session.
            session.save(entity, map);
        }
    }

    /**
     * JSON值转为映射中字段的类型
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == JSONObject.NULL) {
            return null;
        }
        // Integer properties accept numbers or numeric text, so 7 and "7" both give 7; "7.5"
        // throws NumberFormatException, which rolls the transaction back.
        if (type == Integer.class) {
            return Integer.valueOf(value.toString());
        }
        // String properties take the value's text, so 5 becomes "5"; every other type gets the
        // JSON value unchanged.
        return type == String.class ? value.toString() : value;
    }
}
