/*
 * Reads settings from a classpath properties file once, when the class loads, and answers lookups
 * in which a -D system property of the same key wins over the file. Redis groups the redis.* keys,
 * with has-methods that test for a non-blank value.
 */
package com.telvalia.util.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 系统配置：读取类路径下的telvalia.properties，同名的-D系统属性优先
 */
public class SystemConfig {

    private static final Properties SETTINGS = new Properties();

    static {
        try (InputStream in = SystemConfig.class.getClassLoader().getResourceAsStream("telvalia.properties")) {
            // A missing file leaves SETTINGS empty, so only system properties give values.
            if (in != null) {
                SETTINGS.load(in);
            }
        } catch (IOException e) {
            throw new RuntimeException("读取telvalia.properties失败", e);
        }
    }

    /**
     * 取配置值，没有配置或为空时返回null
     */
    public static String get(String key) {
        // The file value is only the fallback of System.getProperty, so the system property wins
        // even when the file also has the key.
        String value = System.getProperty(key, SETTINGS.getProperty(key));
        // Values are trimmed: "  host " gives "host", and "   " gives null.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /**
     * redis配置
     */
    public static class Redis {
        /**
         * Blank settings count as absent here too, since getHostName returns null for them.
         */
        public static boolean hasHostName() {
            return getHostName() != null;
        }

        public static String getHostName() {
            return get("redis.hostName");
        }

        public static boolean hasCodecType() {
            return getCodecType() != null;
        }

        public static String getCodecType() {
            return get("redis.codecType");
        }

        public static boolean hasPassword() {
            return getPassword() != null;
        }

        public static String getPassword() {
            return get("redis.password");
        }
    }
}
