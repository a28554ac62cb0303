/*
 * Reads LZO-compressed JSON lines, strips punctuation from and segments each title, and merges its
 * two keyword arrays into one list. Only records whose "locate" is empty are kept, and each
 * becomes a tab-separated line of docid, segmented title and keywords.
 */
package com.quaritix.sogo

import com.alibaba.fastjson.JSON
import com.hadoop.mapreduce.LzoTextInputFormat
import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext

class Get_hour_doc {

}
/*
* 获取标题分词及关键词
*
*
* */
object Get_hour_doc {
  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("nature_feature")
    val sc = new SparkContext(sparkConf)

    val files = sc.newAPIHadoopFile(args(0), classOf[LzoTextInputFormat], classOf[LongWritable], classOf[Text])
      .map(_._2.toString).map(f => {
      val json = JSON.parseObject(f)
      val docid = json.get("_id").toString
      val title = json.get("title").toString
      val video_sig = json.get("video_sig").toString.toInt
      val locate = json.get("locate").toString

      val keywords_content = json.getJSONArray("keywords_content").toArray.map(_.toString).toList
      // An empty array becomes the placeholder "-1", so content [] with secondary [a, b] yields
      // "-1 a b".
      val kw_new = if (keywords_content.length < 1) List("-1") else keywords_content
      val keywords_secondary = json.getJSONArray("keywords_secondary").toArray.map(_.toString).toList
      val kw_sec = if (keywords_secondary.length < 1) List("-1") else keywords_secondary
      val kw_list = kw_new ++ kw_sec

      // Punctuation is removed before segmentation, and the resulting tokens are joined with
      // single spaces.
      val seg_title = Get_hour_action.segment(title.replaceAll("[~!@#$%^&*()_+<>?:,./;’，”。、 ‘：“《》？~！@#￥%……（]", "").trim)
      ( docid, seg_title.mkString(" "), video_sig, locate, kw_list.mkString(" ") )
    }).filter(_._4.length < 1).map(f => f._1 + "\t" + f._2 + "\t" + f._5) // docid , title , keywords

    // args(1) is the output directory.
    files.saveAsTextFile(args(1))
  }
}
