/*
 * Holds a string-to-bucket hash and a main that turns an "mm:ss"-style string into a count of
 * seconds and prints it.
 */
package com.quaritix.sogo

import org.apache.spark.SparkContext._

object Test {
  /**
   * Builds h as 5*h plus each character code, then maps it to one of 20 buckets; for "ab", 5*97+98
   * = 583 and 583 % 20 = 3.
   */
  def stl_hash_string (hash_str:String)={
    var h:Long = 0
    hash_str.foreach{f=>
      h = 5*h +f.toLong
    }
    if (h < 0) h = 0 - h
    val bucket_count = 20
    // Masking to the low 32 bits makes the value non-negative even if h overflowed, so the bucket
    // is always between 0 and 19.
    val bucket = (h  & 0xFFFFFFFFL) % bucket_count
    bucket.toInt
  }

  def main(args: Array[String]) {
    val a="{\"user_read_history\":[{\"rcr\":1.0,\"dur\":24,\"rr\":\"955\",\"account_openid\":\"sf_9083660\",\"ty\":0,\"op_time\":1566905403,\"action\":0,\"topic\":\"电影\",\"finished\":0,\"_id\":\"sf_347461112125595648\",\"keywords_content\":\"爱情公寓,科幻大片,\",\"title\":\"爱情公寓“史诗级”科幻大片!全员守护青铜们，技能特效秀翻天\"},{\"rcr\":0.6896552,\"dur\":100,\"rr\":\"955\",\"account_openid\":\"sf_343191463384842240\",\"ty\":0,\"op_time\":1566905367,\"action\":0,\"topic\":\"动漫\",\"finished\":0,\"_id\":\"sf_349230034042626048\",\"keywords_content\":\"假面骑士,爱情公寓,TAG_喜剧,\",\"title\":\"用爱情公寓的视角来看假面骑士是什么感觉!\"},{\"rcr\":1.1234568,\"dur\":182,\"rr\":\"954\",\"account_openid\":\"sf_316839176652505088\",\"ty\":0,\"op_time\":1566905248,\"action\":0,\"topic\":\"电影\",\"finished\":1,\"_id\":\"sf_348381619503112192\",\"keywords_content\":\"达叔,星爷,\",\"title\":\"破坏之王：达叔拿棍，星爷直接拿刀，霸气的星爷回来了!\"},{\"rcr\":1.0053763,\"dur\":187,\"rr\":\"955\",\"account_openid\":\"v.qq.com_a6a8a1bd8ade43c9c516585819f8a493\",\"ty\":0,\"op_time\":1566905038,\"action\":0,\"topic\":\"电影\",\"finished\":1,\"_id\":\"198166043NOJ5W\",\"keywords_content\":\"爱情公寓,KS_电影剪辑,KS_影片混剪,TAG_喜剧,\",\"title\":\"爱情公寓主角光环生效，一出手就把敌人打爆，原来他们是最强者!\"}]}"
    val b = "03:04"
    // "03:04" gives 3*60 + 4 = 184; a string without a colon would throw on index 1.
    val c = b.split(":")(0).toInt*60 + b.split(":")(1).toInt
    println(c)
  }
}
