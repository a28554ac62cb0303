package com.quaritix.sogo.user_readhistory;

import java.util.List;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Each method borrows one pooled Jedis connection for a single command and hands it back with
 * close().
 */
public class RedisClient {

    private JedisPool pool;

    /**
     * @param hostname redis hostname or ip
     * @param port     redis port
     * @param passwd   redis passwd
     */
    public RedisClient(String hostname, int port,
                           String passwd) {
        // Connect and read timeout defaults to 2000 ms.
        this(hostname, port, passwd, 2000);
    }

    /**
     * @param hostname redis hostname or ip
     * @param port     redis port
     * @param passwd   redis passwd
     * @param timeout  redis connect/read timeout
     */
    public RedisClient(String hostname, int port,
                           String passwd, int timeout) {
        JedisPoolConfig config = new JedisPoolConfig();
        // At most 1000 connections and 100 idle ones, with 50 kept open; a caller waits up to 100
        // s for a free connection before the borrow fails.
        config.setMaxTotal(1000);
        config.setMaxIdle(100);
        config.setMaxWaitMillis(100000);
        config.setMinIdle(50);
        // Connections are validated when borrowed, so a dead one is dropped rather than handed
        // out.
        config.setTestOnBorrow(true);
        pool = new JedisPool(config, hostname, port, timeout, passwd);
    }

    /**
     * @param key redis key
     * @return String content
     */
    public String get(String key) {
        // close() on a pooled Jedis returns it to the pool instead of closing the socket; the
        // try hands it back when the command throws too.
        try (Jedis client = pool.getResource()) {
            return client.get(key);
        }
    }

    /**
     * @param key   redis key
     * @param start start index
     * @param end   end index (inclusive)
     * @return list elements in the range
     */
    public List<String> lrange(String key, long start, long end) {
        try (Jedis client = pool.getResource()) {
            return client.lrange(key, start, end);
        }
    }

    /**
     * @param key redis key
     * @return content bytes
     */
    public byte[] get(byte[] key) {
        try (Jedis client = pool.getResource()) {
            // Returns null when the key does not exist.
            return client.get(key);
        }
    }

    /**
     * @param key     redis key
     * @param content content to set to redis
     * @return set reply
     */
    public String set(byte[] key, byte[] content) {
        try (Jedis client = pool.getResource()) {
            return client.set(key, content);
        }
    }

    /**
     * @param key   redis key
     * @param start start index
     * @param end   end index (inclusive)
     * @return list elements in the range
     */
    public List<byte[]> lrange(byte[] key, long start, long end) {
        try (Jedis client = pool.getResource()) {
            // Indices past the end give a shorter or empty list, not an error.
            return client.lrange(key, start, end);
        }
    }

    /**
     * @param key redis key
     * @param value content
     * @return length of the list after lpush
     */
    public long lpush(byte[] key, byte[] value) {
        try (Jedis client = pool.getResource()) {
            // LPUSH always replies with an integer, so the unboxing has a value.
            return client.lpush(key, value);
        }
    }

    /**
     * @param key redis key
     * @param start start index
     * @param end   end index (inclusive)
     */
    public void ltrim(byte[] key, long start, long end) {
        try (Jedis client = pool.getResource()) {
            client.ltrim(key, start, end);
        }
    }

    /**
     * @param key redis key
     * @param seconds expire seconds
     */
    public void expire(byte[] key, int seconds) {
        try (Jedis client = pool.getResource()) {
            client.expire(key, seconds);
        }
    }


    /**
     * @param keys for mget
     * @return values of the keys
     */
    public List<byte[]> mget(byte[][] keys) {
        try (Jedis client = pool.getResource()) {
            // One entry per key in the same order, null for each missing key.
            return client.mget(keys);
        }
    }

}
