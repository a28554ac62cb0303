package com.quaritix.sogo

/**
  * STRING <strings>
  * LIST <lists>
  * SET <sets>
  * ZSET <sorted sets>
  * HASH <hashes>
  */
import java.io.UnsupportedEncodingException
import java.util

import redis.clients.jedis._

import scala.collection.JavaConversions._

object Redis_util extends Serializable{
  private var pool: JedisPool = null

     def redisUtil(): Jedis = {
    if (pool == null) {
      val config = new JedisPoolConfig
      config.setMaxTotal(2000)
      config.setMaxIdle(200)
      config.setMaxWaitMillis(200000)
      config.setTestOnBorrow(false)
      // The first call builds the pool; every call borrows one connection from it.
      pool = new JedisPool(config, "redis-host.example", 10042, 3000, "REDIS_PASSWORD")
    }
    val jedis: Jedis = pool.getResource
    jedis
  }

  def get_history(jedis: Jedis, mid: String): util.ArrayList[String] = {
    var contents: util.ArrayList[String] = new util.ArrayList[String]
    // The end index is inclusive, so this reads at most 101 elements from the list head.
    val bytes: util.List[Array[Byte]] = jedis.lrange(mid.getBytes, 0, 100)
    var str: String = ""
    for (dat <- bytes) {
      try {
        str = new String(dat, "GBK")
        contents.add(str)
      }
      catch {
        // An element that cannot be decoded is skipped, and the rest are still returned.
        case e: UnsupportedEncodingException => {
          e.printStackTrace
        }
      }
    }
    contents
  }
}
