package com.telvalia.util;

import com.telvalia.rs.mapper.WebException;
import com.telvalia.util.config.SystemConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.redisson.Redisson;
import org.redisson.api.RBucket;
import org.redisson.api.RList;
import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.redisson.client.codec.StringCodec;
import org.redisson.codec.FstCodec;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.codec.KryoCodec;
import org.redisson.codec.SerializationCodec;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;

/**
 * Wraps one Redisson client created once in the static block. Every instance method uses it.
 */
public class RedisUtil {
    /**
     * 单例模式
     */
    private volatile static RedisUtil redisUtil;

    //redisson
    private static RedissonClient REDISSON_CLIENT;

    //日志
    private final static Logger log = Logger.getLogger(RedisUtil.class);

    /**
     * val和key的默认序列化方式
     */
    private static Codec codec;

    /**
     * 静态块只执行一次，用于初始化redisson客户端
     */
    static {
        //如果redis地址没有配置，则skpi
        if (SystemConfig.Redis.hasHostName()) {
            //redisson配置
            Config config = new Config();
            //序列化方式
            if (SystemConfig.Redis.hasCodecType()) {
                // The codec is picked from its configured name. An unknown name throws during
                // class initialisation, so the class fails to load.
                switch (SystemConfig.Redis.getCodecType()) {
                    case "Jackson":
                        codec = new JsonJacksonCodec();
                        break;
                    case "Serialization":
                        codec = new SerializationCodec();
                        break;
                    case "String":
                        codec = new StringCodec();
                        break;
                    case "Fst":
                        codec = new FstCodec();
                        break;
                    case "Kryo":
                        codec = new KryoCodec();
                        break;
                    default:
                        throw new RuntimeException("不支持的序列化方式：" + SystemConfig.Redis.getCodecType());
                }
            } else {
                // Jackson is the codec when none is configured.
                codec = new JsonJacksonCodec();
            }
            // The same codec is set as the client default and passed explicitly by most methods
            // here. Data written with one codec must be read back with the same one.
            config.setCodec(codec);
            //redisson的地址:实例化
            SingleServerConfig singleServerConfig = config.useSingleServer();
            singleServerConfig.setAddress("redis://" + SystemConfig.Redis.getHostName());
            if (SystemConfig.Redis.hasPassword()) {
                singleServerConfig.setPassword(SystemConfig.Redis.getPassword());
            }
            REDISSON_CLIENT = Redisson.create(config);
            log.info("***redis实例已加载完成***");
        } else {
            // With no host configured the client stays null, and getInstance then returns null.
            codec = null;
            REDISSON_CLIENT = null;
            log.warn("***redis实例未配置***");
        }


    }

    /**
     * 私有构造器，避免被外部new
     */
    private RedisUtil() {
    }


    /**
     * 对redis的操作
     *
     * @return
     */
    public static RedisUtil getInstance() {
        //并发的情况，漏洞--双重检查
        if (null == redisUtil) {
            // Double-checked locking on the volatile field. While Redis is unconfigured the field
            // stays null, so every call enters the synchronized block.
            synchronized (RedisUtil.class) {
                if (null == redisUtil) {
                    //判断实例有没有配置，如果有配置才能调用redis
                    if (REDISSON_CLIENT != null) {
                        redisUtil = new RedisUtil();
                    }
                }
            }
        }
        // Null when no Redis host is configured. Callers must check before use.
        return redisUtil;
    }

    /**
     * 用指定的序列化方式添加值到redis
     *
     * @param key   键
     * @param value 值
     * @param codec 序列化方式
     * @param <T>   val类型
     */
    public <T> void set(String key, T value, Codec codec) {
        // The explicit codec applies to this call only. Reads of this key must pass the same
        // codec.
        RBucket<T> rBucket = REDISSON_CLIENT.getBucket(key, codec);
        rBucket.set(value);
    }

    /**
     * 添加值到redis，永不过期
     *
     * @param key   键
     * @param value 值
     * @param <T>   val类型
     */
    public <T> void set(String key, T value) {
        set(key, value, -1);
    }

    /**
     * 添加值到redis
     * 可以指定过期时间
     *
     * @param key        键
     * @param value      值
     * @param timeoutSec 过期时间,单位：秒，不大于0的时候表示永不过期
     * @param <T>        val类型
     */
    public <T> void set(String key, T value, long timeoutSec) {
        RBucket<T> rBucket = REDISSON_CLIENT.getBucket(key, codec);
        // A timeout of zero or less stores the value without expiry.
        if (timeoutSec > 0) {
            rBucket.set(value, timeoutSec, TimeUnit.SECONDS);
        } else {
            rBucket.set(value);
        }
    }

    /**
     * 得到一个List
     *
     * @param key 键
     * @param <T> 泛型
     * @return 从redis从取得出一个List
     */
    public <T> RList<T> getRedisList(String key) {
        // Uses the client default codec, which is the same one set in the static block.
        return REDISSON_CLIENT.getList(key);
    }

    /**
     * 得到一个Map
     *
     * @param key 键
     * @param <K> 泛型
     * @param <V> 泛型
     * @return 从redis从取得出一个Map
     */
    public <K, V> RMap<K, V> getRedisMap(String key) {
        return REDISSON_CLIENT.getMap(key);
    }

    /**
     * 通过key得到一个list，批量数据
     *
     * @param key
     * @return 返回一个List，里面的数据类型是Object
     */
    public List<Object> getList(String key) {
        return REDISSON_CLIENT.getList(key, codec).readAll();
    }

    /**
     * 添加一个List到redis
     *
     * @param key 键
     * @param <T> 泛型
     */
    public <T> void setList(String key, List<T> value) {
        setList(key, value, -1);
    }

    /**
     * 添加一个List到redis中，并设置过期时间
     *
     * @param key        键
     * @param value      值
     * @param timeoutSec 过期时间，单位：秒，不大于0的时候表示永不过期，用setList(String key, List<T> value)代替
     * @param <T>        泛型
     */
    public <T> void setList(String key, List<T> value, long timeoutSec) {
        RList<T> rList = REDISSON_CLIENT.getList(key, codec);
        // Appends to any existing list rather than replacing it.
        rList.addAll(value);
        //设置过期时间
        if (timeoutSec > 0) {
            // The expiry applies to the whole list, including earlier elements. It is set only
            // after adding, because Redis has no key for an empty list.
            rList.expire(timeoutSec, TimeUnit.SECONDS);
        }
    }

    /**
     * 往redis的list里面添加数据
     *
     * @param key   键
     * @param value 值
     * @param <T>   泛型
     */
    public <T> void setListKey(String key, T value) {
        List<T> list = REDISSON_CLIENT.getList(key, codec);
        list.add(value);
    }

    /**
     * 往目标redis的list里面添加多条数据
     *
     * @param key   键
     * @param value 值
     * @param <T>   泛型
     */
    public <T> void setAllListKey(String key, List<T> value) {
        List<T> list = REDISSON_CLIENT.getList(key, codec);
        list.addAll(value);
    }

    /**
     * 删除list
     *
     * @param key
     */
    public void deleteList(String key) {
        REDISSON_CLIENT.getList(key, codec).delete();
    }

    /**
     * 清空list
     *
     * @param key
     */
    public void clearList(String key) {
        REDISSON_CLIENT.getList(key, codec).clear();
    }

    /**
     * list根据下标删除元素
     *
     * @param key
     */
    public void deleteListKeyByIndex(String key, Integer index) {
        REDISSON_CLIENT.getList(key, codec).remove(index);
    }

    /**
     * list根据名字删除元素
     *
     * @param key
     */
    public void deleteListKeyByObject(String key, Object object) {
        REDISSON_CLIENT.getList(key, codec).remove(object);
    }

    /**
     * 添加一个Map到redis
     *
     * @param hashKey Map名
     * @param value   JSONObject，多个键值对的值
     */
    public void setHash(String hashKey, JSONObject value) {
        // toMap converts nested JSON objects and arrays to Maps and Lists before storing.
        setHash(hashKey, value.toMap());
    }

    /**
     * 添加一个Map到redis
     *
     * @param hashKey Map名
     * @param value   多个键值对的值
     * @param <T>     val类型
     */
    public <T> void setHash(String hashKey, Map<String, T> value) {
        setHash(hashKey, value, -1);
    }

    /**
     * 添加一个Map到redis，并设置过期时间
     *
     * @param hashKey    Map名
     * @param value      多个键值对的值
     * @param timeoutSec 过期时间，单位:秒，不大于0的时候表示永不过期，使用setHash(String hashKey, Map<String, T> value)代替
     * @param <T>        val类型
     */
    public <T> void setHash(String hashKey, Map<String, T> value, long timeoutSec) {
        RMap<String, T> rMap = REDISSON_CLIENT.getMap(hashKey, codec);
        // Merges into the existing hash. Fields absent from value are kept.
        rMap.putAll(value);
        if (timeoutSec > 0) {
            rMap.expire(timeoutSec, TimeUnit.SECONDS);
        }
    }

    /**
     * 得到一个redis的Map
     *
     * @param hashKey Map名
     * @return
     */
    public Map<Object, Object> getHash(String hashKey) {
        // val是map，其他类型不可以
        return REDISSON_CLIENT.getMap(hashKey, codec).readAllMap();
    }


    /**
     * 通过key(hashKey)和key(mapKey)来获取值
     *
     * @param hashKey Map名
     * @param key     键
     * @param <T>     val类型
     * @return 得到的val
     */
    public <T> T getHash(String hashKey, String key) {
        Map<String, T> map = REDISSON_CLIENT.getMap(hashKey, codec);
        return map.get(key);
    }

    /**
     * 往hash中存入数据,支持String类型的key
     *
     * @param hashKey Map名
     * @param key     键
     * @param <T>     val类型
     */
    public <T> void setHashKey(String hashKey, String key, T value) {
        Map<String, T> map = REDISSON_CLIENT.getMap(hashKey, codec);
        //如果该key存在，则返回之前的值value，没有则返回空
        map.put(key, value);
    }

    /**
     * 删除redisMap
     *
     * @param hashKey Map名
     */
    public void deleteHash(String hashKey) {
        REDISSON_CLIENT.getMap(hashKey, codec).delete();
    }

    /**
     * 清空map
     *
     * @param hashKey Map名
     */
    public void clearHash(String hashKey) {
        REDISSON_CLIENT.getMap(hashKey, codec).clear();
    }

    /**
     * 删除键值对
     *
     * @param hashKey Map名
     * @param key     键
     */
    public void deleteHashKey(String hashKey, String key) {
        REDISSON_CLIENT.getMap(hashKey, codec).remove(key);
    }

    /**
     * 判断键值对是否存在
     *
     * @param hashKey Map名
     * @param key     键
     */
    public Boolean hasHashKey(String hashKey, String key) {
        return REDISSON_CLIENT.getMap(hashKey, codec).containsKey(key);
    }

    /**
     * 加锁添加功能
     */
    public void lock(String key, Runnable runnable) {
        // The "LOCK-" prefix keeps the lock key apart from a data key of the same name.
        RLock lock = REDISSON_CLIENT.getLock("LOCK-" + key);
        try {
            // Waits up to 10 s to acquire. The lease expires after 20 s even if the runnable is
            // still running.
            boolean isLock = lock.tryLock(10, 20, TimeUnit.SECONDS);
            if (!isLock) {
                // Thrown inside try, so the finally block still runs. There the unlock is skipped
                // because the lock is not held.
                throw new WebException(505, "修改失败，该数据受锁保护中。");
            } else {
                runnable.success();
            }
        } catch (InterruptedException e) {
            // When interrupted, the runnable is not run: the interrupt status is kept and the caller
            // receives the failure.
            log.error("分布式锁" + lock.getName() + "获取失败");
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new WebException(500, "分布式锁" + lock.getName() + "获取失败");
        } finally {
            //解锁
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * 从redis取出一个值
     * key是否存在要自己在后面判断
     *
     * @param key
     * @param <T>
     * @return
     */
    public <T> T get(String key) {

        RBucket<T> bucket = REDISSON_CLIENT.getBucket(key, codec);
        // Returns null when the key does not exist.
        return bucket.get();
    }

    /**
     * 删除指定的值
     *
     * @param key
     */
    public void delete(String key) {
        REDISSON_CLIENT.getBucket(key, codec).delete();
    }

    /**
     * 删除批量数据
     *
     * @param keys
     */
    public void deleteList(Iterable<Object> keys) {
        // Each element is turned into a key with String.valueOf and deleted as a separate bucket.
        keys.forEach(item -> delete(String.valueOf(item)));
    }

    /**
     * Only the JSON object's keys are used as Redis keys; its values are ignored.
     */
    public void deleteList(JSONObject keys) {
        deleteList(new ArrayList<>(keys.keySet()));
    }

    /**
     * 发布/订阅特征，获取消息通道
     *
     * @param topicName 消息的主题
     * @return
     */
    public RTopic getTopic(String topicName) {
        // Publishers and subscribers must share this codec to decode messages.
        return REDISSON_CLIENT.getTopic(topicName, codec);
    }

    /**
     * A local interface, distinct from java.lang.Runnable. Its single method is success.
     */
    @FunctionalInterface
    public interface Runnable {
        /**
         * 功能执行
         */
        public void success();
    }

}
