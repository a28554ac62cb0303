/*
 * Turns a tab-separated click log into per-user training samples with Spark. Each row keeps its
 * mid, doc_id, title, click label and doc_kw, and gains the user's browsing history from Redis
 * plus long-term keyword, topic and tag interests and recent keyword interests. Enrichment runs
 * per partition through addMapPartition, which opens one Redis handle, uses it for every row and
 * closes it after the loop. main parses and filters the input, enriches it and writes ten
 * tab-joined fields to args(1).
 */
package com.quaritix.sogo

import java.text.SimpleDateFormat
import java.time.LocalDate

import com.alibaba.fastjson.JSON
import com.quaritix.sogo.Redis_util.{get_history}
import com.quaritix.sogo.user_kv.{GetLongInterest, GetRecentInterest}
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable.ListBuffer

class Sample_prepare

object Sample_prepare {
  /**
   * The date string is parsed as midnight in the JVM default time zone, then 86400 seconds are
   * taken off; a parse giving 172800 s returns 86400.
   */
  def tranTimeToLong(tm:String) :Long ={
    val fm = new SimpleDateFormat("yyyy-MM-dd")
    val dt = fm.parse(tm)
    val tim: Long = dt.getTime()/1000 - 24 * 60 * 60 //得到前一天零点的秒数
    return tim
  }
  /**
   * Swaps the click and title positions from the input tuple into the output tuple. Rows are
   * prepended as they arrive, so the partition's output is in reverse input order and is held
   * fully in memory before it is returned.
   */
  def addMapPartition(iter: Iterator[(String,String,Int,String,String)]): Iterator[(String,String,String,Int,String,String,String,String,String,String)] ={
    var res_list = List[(String,String,String,Int,String,String,String,String,String,String)]()
    val je = Redis_util.redisUtil()
    val date = LocalDate.now().toString
    val yesterday = tranTimeToLong(date) //得到前一天零点的秒数
    if (iter!=null){
      while (iter.hasNext){
        val f = iter.next()
        val mid = f._1
        val doc_id = f._2
        val title = f._4
        val click = f._3
        val doc_kw = f._5
        val result = get_history(je,mid).toArray()
        var list_buffer = new ListBuffer[String]() //浏览历史
        for (w <- result){
          val json = JSON.parseObject(w.toString)
          val title = json.getString("title")
          val _id = json.getString("_id")
          val time = json.getLong("op_time")
          // op_time is compared in epoch seconds, the same unit tranTimeToLong returns.
          if (time < yesterday ){ //前一天零点之前
            list_buffer.append(title + "##" + _id)
          }
        }
        var list_buffer_kw = new ListBuffer[String]() //长期兴趣关键词
        var list_buffer_kw_recent = new ListBuffer[String]() //近期兴趣关键词
        var list_buffer_topic = new ListBuffer[String]() //长期兴趣主题
        var list_buffer_tag = new ListBuffer[String]() //长期兴趣标签
        val Gi = new GetLongInterest
        val Gr = new GetRecentInterest
        val content = Gi.getInterest(mid)
        // All three maps must be present; if any one is null, keyword, topic and tag all get the
        // "-1" fallback below.
        if (content != null && content.getPos_info().kw_map != null && content.getPos_info().topic_map != null && content.getPos_info().tag_map != null){ //有长期兴趣画像
          val keyword = content.getPos_info().kw_map.entrySet().toArray()
          val topic = content.getPos_info().topic_map.entrySet().toArray()
          val tag = content.getPos_info().tag_map.entrySet().toArray()
          for (w <- keyword){
            val kw_score = w.toString
            // Entries are stringified as key=value and the score is read after the first "=":
            // "news=0.35" gives 0.35, which passes the 0.1 keyword cut. Topics and tags use a 0.01
            // cut.
            val score = kw_score.split("=")(1).toDouble
            if (score > 0.1){
              list_buffer_kw.append(w.toString)
            }
          }
          for (w <- topic){
            val topic_score = w.toString
            val score = topic_score.split("=")(1).toDouble
            if (score > 0.01){
              list_buffer_topic.append(w.toString)
            }
          }
          for (w <- tag){
            val tag_score = w.toString
            val score = tag_score.split("=")(1).toDouble
            if (score > 0.01){
              list_buffer_tag.append(w.toString)
            }
          }
        }
        val content_recent = Gr.getInterest(mid)
        if (content_recent != null && content_recent.getPos_info().kw_map != null){ //有近期兴趣画像
          val keyword_recent = content_recent.getPos_info().kw_map.entrySet().toArray()
          for (w <- keyword_recent){
            val kw_score = w.toString
            val score = kw_score.split("=")(1).toDouble
            if (score > 0.1){
              list_buffer_kw_recent.append(w.toString)
            }
          }
        }
        // "-1" keeps the interest columns from being empty. The history column gets no fallback
        // and can be an empty string.
        if (list_buffer_kw_recent.isEmpty){
          list_buffer_kw_recent.append("-1")
        }
        if (list_buffer_kw.isEmpty){
          list_buffer_kw.append("-1")
        }
        if (list_buffer_topic.isEmpty){
          list_buffer_topic.append("-1")
        }
        if (list_buffer_tag.isEmpty){
          list_buffer_tag.append("-1")
        }
        res_list = (mid,doc_id,title,click,list_buffer.mkString(" "),list_buffer_kw.mkString(" "),list_buffer_topic.mkString(" "),list_buffer_tag.mkString(" "),doc_kw,list_buffer_kw_recent.mkString(" ")) :: res_list
      }
    }
    je.close()
    res_list.iterator
  }
  def main(args: Array[String]): Unit = {
    val sparkConf = new SparkConf().setAppName("dssm_samples_prepare")
    val sc = new SparkContext(sparkConf)
    //mid,doc_id,click,title,doc_kw
    val input = sc.textFile(args(0)).filter(_.split("\t").length>4).map(f => {
      // Only rows with at least five fields reach here. Field 2 is title and field 3 is click, and
      // later only click values "0" or "1" are kept.
      val mid = f.split("\t")(0)
      val doc_id = f.split("\t")(1)
      val title = f.split("\t")(2)
      val click = f.split("\t")(3)
      val doc_kw = f.split("\t")(4)
      (mid,doc_id,click,title,doc_kw)
    }).filter(f => f._3 == "0" || f._3 == "1").map(f => (f._1,f._2,f._3.toInt,f._4,f._5))
    //add user feature
    val add_feature = input.mapPartitions(f => addMapPartition(f))
    // Output columns are mid, doc_id, title, click, history, long keywords, topics, tags, doc_kw
    // and recent keywords.
    val result = add_feature.map(f => f._1 + "\t" + f._2 + "\t" + f._3 + "\t" + f._4 + "\t" + f._5 + "\t" + f._6 + "\t" + f._7 + "\t" + f._8 + "\t" + f._9 + "\t" + f._10)
    result.saveAsTextFile(args(1))
  }


}
