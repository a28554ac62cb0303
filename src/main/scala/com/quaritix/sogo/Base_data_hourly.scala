/*
 * Reads tab-separated GBK-encoded lines, pulls user-profile and document fields out of their JSON
 * columns, keeps only clicked rows from one app, and writes them back as tab-separated text.
 * getgbk_Text decodes the input and drops rows with too few columns. main then builds a tuple per
 * row, filters it, and formats it. args(0) is the input path and args(1) the output directory.
 */
package com.quaritix.sogo

import com.alibaba.fastjson.JSON
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapred.TextInputFormat
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.rdd.RDD

import scala.collection.mutable.ListBuffer

class Base_data_hourly {}

object Base_data_hourly{
  /**
   * Decodes each record with GBK, using only the first getLength bytes, since the Text buffer can
   * be longer than its content. A row survives only if its tab split yields more than column_check
   * fields, so column_check 9 guarantees indexes 0 to 9 exist.
   */
  def getgbk_Text(sc: SparkContext, inPath: String, column_check: Int, minSize: Int = 32): RDD[String] = {
    val hadoopConf: Configuration = sc.hadoopConfiguration
    val inputPath: Path = new Path(inPath)
    val inputFS = inputPath.getFileSystem(hadoopConf)
    // decode GBK-encoded input lines
    val gbk_input = sc.hadoopFile(inPath,
      classOf[TextInputFormat], classOf[LongWritable], classOf[Text], 1)
      .map(
        p => new String(p._2.getBytes, 0, p._2.getLength, "GBK")
      )
    // The file is read with a minimum of one partition, so repartitioning to 2000 spreads the JSON
    // parsing that follows across the cluster.
    val TT_content = gbk_input.repartition(2000).filter(_.split("\t").length > column_check)
    TT_content
  }

  def main(args: Array[String]): Unit = {
    val sparkConf = new SparkConf().setAppName("dssm_samples_prepare")
    val sc = new SparkContext(sparkConf)
    // Column 8 is parsed with toInt further down, so a row whose column 8 is not a whole number
    // makes the task throw.
    val input = getgbk_Text(sc,args(0),9).map{
      f=>
        val mid = f.split("\t")(0)
        val doc_id = f.split("\t")(1)
        val user_profile = f.split("\t")(4)
        val doc_info = f.split("\t")(6)
        val json = JSON.parseObject(doc_info)
        val app = f.split("\t")(9)
        val upjson = JSON.parseObject(user_profile)
        val l_kw_listbuffer = ListBuffer[String]()
        // Checks the raw JSON text, and for the long interest the parsed key too. A missing section
        // becomes "-2", and those rows are dropped by the filters below.
        if (user_profile.contains("long_interest") && upjson.containsKey("long_interest")){
          val long_interest = upjson.get("long_interest").toString
          val long_interest_json = JSON.parseObject(long_interest)
          // The kw_map object is turned into text and its braces are stripped, so each comma piece
          // stays a key:value text pair. For example {"a":1,"b":2} gives "a":1 and "b":2, while an
          // empty map gives "-1".
          val l_kw_map = long_interest_json.get("kw_map").toString.replace("{","").replace("}","")
          val l_kw_list = l_kw_map.split(",").filter(_.nonEmpty)
          if (l_kw_list.isEmpty){
            l_kw_listbuffer.append("-1")
          }
          else {
            for (w <- l_kw_list)
              l_kw_listbuffer.append(w)
          }
        }
        else l_kw_listbuffer.append("-2")
        val r_kw_listbuffer = ListBuffer[String]()
        // Only the raw text is checked here, so a parsed profile without the key falls back to
        // "{}", then to kw_map "-1", and the field ends as "-1".
        if (user_profile.contains("recent_interest")){
          val recent_interest = upjson.getOrDefault("recent_interest", "{}").toString
          val recent_interest_json = JSON.parseObject(recent_interest)

          val r_kw_map = recent_interest_json.getOrDefault("kw_map", "-1").toString.replace("{","").replace("}","")
          val r_kw_list = r_kw_map.split(",").filter(_.nonEmpty)
          if (r_kw_list.isEmpty){
            r_kw_listbuffer.append("-1")
          }
          else {
            for (w <- r_kw_list)
              r_kw_listbuffer.append(w)
          }
        }
        else r_kw_listbuffer.append("-2")//用来过滤

        val history_buffer = ListBuffer[String]()
        if (user_profile.contains("user_read_history")){
          val read_history = upjson.getJSONArray("user_read_history").toArray().map(_.toString).toList
          if (read_history.isEmpty){
            history_buffer.append("-1")
          }
          else {
            for (w <- read_history){
              val w_json = JSON.parseObject(w)
              // Tabs and spaces are removed from titles because titles are joined with spaces and
              // written into a tab-separated line.
              val title = w_json.get("title").toString.replace("\t","").replace(" ","")
              history_buffer.append(title)
            }
          }
        }
        else history_buffer.append("-2")
        // A document without video_sig counts as 1, and a missing title becomes "0", which the
        // filters below drop.
        val video_sig = {if (doc_info.contains("video_sig")) json.get("video_sig").toString.toInt else 1}
        val title = {if (doc_info.contains("title")) json.getOrDefault("title","0").toString else "0"}
        val str = ListBuffer[String]()
        // Content and secondary keywords share one buffer, and each missing array adds its own
        // "-1".
        if (doc_info.contains("keywords_content")) {
          val kw_c = json.getJSONArray("keywords_content")
          for (w <- 0 to kw_c.size() - 1) {
            str.append(kw_c.get(w).toString)
          }
        }
        else str.append("-1")
        if (doc_info.contains("keywords_secondary")) {
          val kw_s = json.getJSONArray("keywords_secondary")
          for (w <- 0 to kw_s.size() - 1)
            str.append(kw_s.get(w).toString)
        }
        else str.append("-1")
        // Takes the first lda500 entry, keeps the text before its first comma, and removes "[".
        // For example [12,0.3] gives "lda_12".
        val lda = {if (doc_info.contains("lda500") && json.getJSONArray("lda500").size()>0)
          "lda_" + json.getJSONArray("lda500").get(0).toString.split(",")(0).replace("[","")
        else "-1"}
        //获取公众号
        val openid = {if (doc_info.contains("account_openid"))
          json.get("account_openid").toString  else "-1"}
        val click = f.split("\t")(8).toInt
        (mid, doc_id, click, video_sig, title, app, str.mkString(" ").trim, l_kw_listbuffer.mkString(" ").trim,
          r_kw_listbuffer.mkString(" ").trim, history_buffer.mkString(" ").trim, openid, lda)
    }.filter(x=>x._8 != "-2")
      .filter(x=>x._9 != "-2")
      .filter(x=>x._10 != "-2").filter(x=>x._5 != "0" )
      .filter(x=>x._6 == "sgsapp")//only for an app
      .filter(x=>x._3 == 1)//only clicks
      .map{
      // Output column order: title, long, recent, history, doc keywords, mid, openid, lda,
      // video_sig, docid.
      x=>
        val mid = x._1
        val docid = x._2
        val title = x._5
        val doc_kw = x._7
        val l_kw = x._8
        val r_kw = x._9
        val history = x._10
        val openid = x._11
        val lda = x._12
        val vid_sig = x._4
        title + "\t" + l_kw + "\t" + r_kw + "\t" + history + "\t" + doc_kw + "\t" +
          mid + "\t" + openid + "\t" + lda + "\t" + vid_sig + "\t" + docid
    }
    // Hadoop's output check makes this fail if the output directory already exists.
    input.saveAsTextFile(args(1))

  }
}
