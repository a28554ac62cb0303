/*
 * Filters GBK-encoded tab-separated logs down to records whose document info marks a titled video
 * from the sgsapp app, and writes selected fields as tab-separated lines. getgbk_Text decodes the
 * input and drops lines with too few columns. main then parses the JSON columns of each line into
 * a tuple, filters on that tuple, and saves the reformatted lines to args(1).
 */
package com.quaritix.sogo

import com.alibaba.fastjson.{JSON, JSONObject}
import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapred.TextInputFormat
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable.ListBuffer

object Completion_video_base_data {

  // Reads GBK-encoded text and keeps lines with more than column_check tab-separated fields
  def getgbk_Text(sc :SparkContext, inPath:String, column_check:Int ,minSize: Int = 32):RDD[String] = {
    val hadoopConf = sc.hadoopConfiguration
    val path = new Path(inPath)
    val fs = path.getFileSystem(hadoopConf)
    // Text.getBytes returns the backing buffer, which can be longer than the record, so only
    // getLength bytes are decoded.
    val gbk_input = sc.hadoopFile(inPath, classOf[TextInputFormat], classOf[LongWritable],classOf[Text],1).map(p => new String(p._2.getBytes, 0, p._2.getLength, "GBK"))
    // With column_check 9, a kept line has at least 10 fields, so main can safely read index 9.
    val TT_content = gbk_input.repartition(200).filter(x => x.split("\t").length>column_check )
    return TT_content
  }

  def main(args: Array[String]) {

    val sparkConf = new SparkConf().setAppName("video_samples_prepare")

    val sc = new SparkContext(sparkConf)

    val input=  getgbk_Text(sc,args(0),9)
        .map{f=>
        val mid=f.split("\t")(0)
        val doc_id=f.split("\t")(1)
        val action_info=f.split("\t")(3)
        val user_profile=f.split("\t")(4)
        val doc_info=f.split("\t")(6)
        val json:JSONObject=JSON.parseObject(doc_info)
        val json_action:JSONObject=JSON.parseObject(action_info)
        val app=f.split("\t")(9)
        val user_profile_json = JSON.parseObject(user_profile)

        // Key presence is tested on the raw JSON text rather than on the parsed object, and the
        // value must parse as an Int or the task fails.
        val video_sig = if (doc_info.contains("video_sig"))json.get("video_sig").toString.toInt else -1

        val title = if(doc_info.contains("title"))json.getOrDefault("title","0").toString else "0"
        var str = new ListBuffer[String]()
        if(doc_info.contains("keywords_content")) {
          var kw_c = json.getJSONArray("keywords_content")
          for (w <- 0 to kw_c.size() - 1) {
            str.append(kw_c.get(w).toString)
          }
        }else
          str.append("-1")
        if(doc_info.contains("keywords_secondary")) {
            var kw_s = json.getJSONArray("keywords_secondary")
            for (w <- 0 to kw_s.size() - 1) {
              str.append(kw_s.get(w).toString)
            }
        }else
          str.append("-1")
        val openid = if(doc_info.contains("account_openid")) json.get("account_openid").toString else "-1"
        val duration = if(action_info.contains("read_duration")) json_action.get("read_duration").toString else "0"
        val completion_rate = if(action_info.contains("read_completion_rate")) json_action.get("read_completion_rate").toString else "0"
        val click = f.split("\t")(8).toInt

          (mid, doc_id,click, video_sig,title, app ,openid,duration,completion_rate)

      }.filter(x=> (x._5!="0")).filter(x=> (x._6=="sgsapp")).filter(x=> (x._4==1)).map{
          // Only records with a real title, app sgsapp and video_sig 1 reach this point, and each
          // becomes seven tab-separated fields.
          case(mid, docid,click,video_sig,title, app ,openid,duration,c_r )=>
            (mid + "\t" + docid + "\t" + title+ "\t" +openid+"\t"+duration+"\t"+c_r+"\t"+click)

      }

    // Repartitioning to 200 makes the output 200 part files.
    input.repartition(200).saveAsTextFile(args(1))
  }
}
