/*
 * Job that deletes the whole safe_position Redis key through RedisUtil in one call. Any error
 * propagates to the caller.
 */
package com.telvalia.timer;

import com.telvalia.util.RedisUtil;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 清除当天安检员实时位置集合
 */
public class ClearPositionTimer {

    @Autowired
    private RedisUtil redisUtil;

    public void  ClearPosition() throws Exception{
        System.out.println("删除当天安检员实时位置集合");
        redisUtil.delete("safe_position");
    }
}
