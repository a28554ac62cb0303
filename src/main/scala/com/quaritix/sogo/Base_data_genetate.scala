/*
 * Builds tab-separated training samples from GBK-encoded text logs with Spark. getgbk_Text decodes
 * each input line from GBK and keeps only lines with enough tab-separated columns. main maps each
 * kept line to a 12-field tuple by parsing the user-profile JSON (column 4) and the document JSON
 * (column 6). It then drops rows that have a missing interest or history section, a "0" title, an
 * app other than "sgsapp", or a click value other than 1. The remaining rows are reordered into
 * one tab-joined line each and saved.
 */
package com.quaritix.sogo

import com.alibaba.fastjson.JSON
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapred.TextInputFormat
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.rdd.RDD

import scala.collection.mutable.ListBuffer

object Base_data_genetate {
  /**
     * 获取GBK编码的原始文本
     */
    def getgbk_Text(sc: SparkContext, inPath: String, column_check: Int, minSize: Int = 32): RDD[String] = {
  
      val hadoopConf = sc.hadoopConfiguration
  
      val inputPath = new Path(inPath)
      val fs = inputPath.getFileSystem(hadoopConf)
  
      // Only the first getLength bytes are decoded, because the byte array behind a Text value can
      // be longer than its content.
      val gbk_input = sc.hadoopFile(inPath, classOf[TextInputFormat], classOf[LongWritable],
        classOf[Text], 1)
        .map(p => new String(p._2.getBytes, 0, p._2.getLength, "GBK"))
  
      // A line survives only with more than column_check fields; main passes 9, which guarantees
      // index 9 exists. String.split drops trailing empty fields, so empty trailing columns lower
      // the count.
      val TT_content: RDD[String] = gbk_input.repartition(2000)
        .filter(_.split("\t").length > column_check)
  
      TT_content
    }
  
  
    /**
     * args(0) is the input path and args(1) is the output directory.
     */
    def main(args: Array[String]) {
  
      val sparkConf = new SparkConf().setAppName("dssm_samples_prepare")
      val sc = new SparkContext(sparkConf)
  
      /**
        * input =>(title,l_kw_list,r_kw_list,history_title,doc_keyword,mid,accound_open_id,lda,video_sig,doc_id)
        *          标题\t用户长期兴趣关键词\t用户短期兴趣关键词\t用户阅读历史\t文章关键词\t用户ID\t文章作者\tlda文档主题index\t视频标记\t文章ID
      */
  
  
        val input = Base_data_genetate.getgbk_Text(sc,args(0), 9)
          .map(f => {
            //原始数据
            val mid = f.split("\t")(0)
            val doc_id = f.split("\t")(1)
            val user_profile = f.split("\t")(4)
            val doc_info = f.split("\t")(6)
  
            val json = JSON.parseObject(doc_info)
            val app = f.split("\t")(9)
  
            val upjson = JSON.parseObject(user_profile)
            //原始数据处理
  
            var l_kw_listbuffer = new ListBuffer[String]()
            // The key test is a substring check on the raw JSON text, and then a lookup of the
            // parsed key.
            if (user_profile.contains("long_interest") && upjson.containsKey("long_interest")) {
              val long_interest = upjson.get("long_interest").toString
              val long_interest_json = JSON.parseObject(long_interest)
              // The kw_map object text is stripped of braces and split on commas, so each entry
              // stays as raw pair text. For example, {"a":1,"b":2} becomes `"a":1` and `"b":2`,
              // while {} becomes an empty list and the marker "-1".
              val l_kw_map = long_interest_json.get("kw_map").toString.replace("{", "").replace("}", "")
              val l_kw_list = l_kw_map.split(",").filter(_.nonEmpty)
              if (l_kw_list.isEmpty) {
                l_kw_listbuffer.append("-1")
              }
              else {
                for (w <- l_kw_list) {
                  l_kw_listbuffer.append(w)
                }
              }
            } else {
              // "-2" marks a missing section, and rows carrying it are filtered out later; "-1"
              // marks a present but empty one and is kept.
              l_kw_listbuffer.append("-2")
            }
  
            var r_kw_listbuffer: ListBuffer[String] = new ListBuffer[String]
            if (user_profile.contains("recent_interest") && upjson.containsKey("recent_interest")) {
              val recent_interest = upjson.get("recent_interest").toString
              val recent_interest_json = JSON.parseObject(recent_interest)
              val r_kw_map = recent_interest_json.get("kw_map").toString.replace("{", "").replace("}", "")
              val r_kw_list = r_kw_map.split(",").filter(_.nonEmpty)
              if (r_kw_list.isEmpty)
                r_kw_listbuffer.append("-1")
              else {
                for (w <- r_kw_list) {
                  r_kw_listbuffer.append(w)
                }
              }
            }
            else {
              r_kw_listbuffer.append("-2")
            }
  
            var history_buffer: ListBuffer[String] = new ListBuffer[String]
            if (user_profile.contains("user_read_history")) {
              // Presence is judged only by the substring test. Each history entry is parsed as
              // JSON, and its title is stripped of tabs and spaces so it cannot split the
              // tab-separated output or the space-joined list.
              val read_history = upjson.getJSONArray("user_read_history").toArray().map(_.toString).toList
              if (read_history.isEmpty)
                history_buffer.append("-1")
              else
              for (w <- read_history) {
                val w_json = JSON.parseObject(w)
                val title = w_json.get("title").toString.replace("\t", "").replace(" ", "")
                history_buffer.append(title)
              }
            } else {
              history_buffer.append("-2")
            }
  
            // When the key text is absent, video_sig defaults to 1.
            val video_sig = if (doc_info.contains("video_sig")) json.get("video_sig").toString().toInt else 1
            val title = if (doc_info.contains("title")) json.getOrDefault("title", "0").toString() else "0"
  
            var str: ListBuffer[String] = new ListBuffer[String]
            // Content and secondary keywords share one buffer. Each missing array adds its own
            // "-1", so the joined string can be "-1 -1".
            if (doc_info.contains("keywords_content")) {
              var kw_c = json.getJSONArray("keywords_content")
              for (w <- 0 to kw_c.size() - 1)
                str.append(kw_c.get(w).toString)
            }
            else
              str.append("-1")
  
            if (doc_info.contains("keywords_secondary")) {
              var kw_s = json.getJSONArray("keywords_secondary")
              for (w <- 0 to kw_s.size() - 1)
                str.append(kw_s.get(w).toString)
            }
            else
              str.append("-1")
  
            // Only the first lda500 element is used: the text before its first comma, with "["
            // removed. For example, [12,0.3] yields "lda_12".
            val lda = if (doc_info.contains("lda500") && json.getJSONArray("lda500").size() > 0) {
              "lda_" + json.getJSONArray("lda500").get(0).toString.split(",")(0).replace("[", "")
            }
            else
              "-1"
  
            val openid = if (doc_info.contains("account_openid")) json.get("account_openid").toString else "-1"
            // Column 8 must parse as an Int, and only rows where it equals 1 pass the later
            // filter.
            val click = f.split("\t")(8).toInt
  
            (mid, doc_id, click, video_sig, title, app, str.mkString(" ").trim, l_kw_listbuffer.mkString(" ").trim,
              r_kw_listbuffer.mkString(" ").trim, history_buffer.mkString(" ").trim, openid, lda)
          })
          .filter(_._8 != "-2")
          .filter(_._9 != "-2")
          .filter(_._10 != "-2")
          .filter(_._5 != "0")
          .filter(_._6 == "sgsapp")
          .filter(_._3 == 1)
          .map(f => f._5 + "\t" + f._8 + "\t" + f._9 + "\t" + f._10 + "\t" + f._7 + "\t" + f._1 + "\t" + f._11 + "\t" + f._12 + "\t" + f._4 + "\t" + f._2)
  
      // Each output line holds title, long keywords, recent keywords, history, document keywords,
      // mid, openid, lda, video_sig and doc_id, joined by tabs.
      input.saveAsTextFile(args(1))
  
    }
  }
