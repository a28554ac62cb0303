/*
 * Extracts the title from each JSON record in LZO-compressed text input and strips the listed
 * punctuation. It passes the result to Get_hour_action.segment and writes the returned words
 * joined by spaces, repartitioned into 1000 output files.
 */
package com.quaritix.sogo

import com.alibaba.fastjson.JSON
import com.hadoop.mapreduce.LzoTextInputFormat
import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.spark.{SparkConf, SparkContext}

object Get_all_title {
  // Reads LZO-compressed JSON lines and writes each title segmented into space-separated words
  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("get_all_title")
    val sc = new SparkContext(sparkConf)
    val files = sc.newAPIHadoopFile(args(0),classOf[LzoTextInputFormat],classOf[LongWritable],classOf[Text]).map{
      line => line._2.toString
    }.map{
      case str =>
        val json_line = JSON.parseObject(str)
        // Every record needs _id, title, video_sig and locate keys, since toString on a missing
        // key's null throws, and video_sig must parse as an Int.
        val _id: String = json_line.get("_id").toString
        val title = json_line.get("title").toString
        val video_sig = json_line.get("video_sig").toString.toInt
        val locate = json_line.get("locate").toString
        val seg_title: List[String] = Get_hour_action.segment(title.replaceAll("[~!@#$%^&*()_+<>?:,./;\u2019\uff0c\u201d\u3002\u3001 \u2018\uff1a\u201c\u300a\u300b\uff1f~\uff01@#\uffe5%\u2026\u2026\uff08]","").trim())
       seg_title.mkString(" ")
    }.repartition(1000)
    files.saveAsTextFile(args(1))
  }

}
