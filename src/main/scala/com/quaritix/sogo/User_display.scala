/*
 * Pulls response-log records out of GBK-encoded, tab-separated text and writes them out grouped by
 * the mid field. getTT_Text decodes the lines and filters them into five-field tuples. main keys
 * those tuples by their first field, groups them, and saves one tab-joined line per record.
 */
package com.quaritix.sogo

import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.SparkContext._

import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapred.TextInputFormat

object User_display {
  // get user tab
  def getTT_Text(sc: SparkContext,inPath: String, col_number: Int, minSize: Int = 32): org.apache.spark.rdd.RDD[(String,String,String,String,String)]= {
    val hadoopConf = sc.hadoopConfiguration

    val inputPathObj = new org.apache.hadoop.fs.Path(inPath)

    val fileSystem = inputPathObj.getFileSystem(hadoopConf)

    // Text reuses a buffer that can be longer than the record, so only the first getLength bytes
    // are decoded as GBK.
    val gbk_input = sc.hadoopFile[LongWritable, Text, TextInputFormat](inPath,1).map(p => new String(p._2.getBytes, 0, p._2.getLength, "GBK"))

    // split drops trailing empty fields, so a line needs more than 39 fields up to its last
    // non-empty one; this guard keeps indices up to 36 in range.
    val TT_content = gbk_input.filter(_.split("\t").length > 39).map(f => {
      val line = f.split("\t")
      // A non-resp line gets -1 in every slot and is dropped by the filters below. A resp line
      // survives only with field 34 equal to 1, field 36 equal to newmse and field 27 equal to
      // 956, and it is dropped if its mid, title, doc_id or recall_word is literally -1.
      val req_resp = if(line(0) == "resp") line(0) else "-1"
      val channel_id = if(line(0) == "resp") {if (line(34) == "1") line(34) else "-1"} else "-1"
      val product = if(line(0) == "resp") {if (line(36) == "newmse" ) line(36) else "-1"} else "-1"

      val title = if(line(0) == "resp") line(6) else "-1"
      val doc_id = if(line(0) == "resp") line(35) else "-1"
      val mid = if(line(0) == "resp") line(1) else "-1"

      val recall_word = if(line(0) == "resp") line(32) else "-1"
      val rec_reason = if(line(0) == "resp") {if (line(27) == "956") line(27) else "-1"} else "-1"
      // position is never filtered, so a -1 here still reaches the output.
      val position = if(line(0) == "resp") line(22) else "-1"
      
      (req_resp,channel_id,product, mid, title, rec_reason,doc_id,recall_word,position,product)
    }
    ).filter(_._1 != "-1").filter(_._2 != "-1").filter(_._3 != "-1").filter(_._4 != "-1").filter(_._5 != "-1").filter(_._6 != "-1").filter(_._7 != "-1").filter(_._8 != "-1").filter(_._10 != "-1")
      .map(f=>(f._4,f._5,f._7,f._8,f._9))

    return TT_content
  }

  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("get semantic users")
    val sc = new SparkContext(sparkConf)

    val input = getTT_Text(sc, args(0), 10, 10).map(f => (f._1,(f._2,f._3,f._4,f._5)))

    // Grouping into 100 partitions puts all rows of one mid next to each other. For example, two
    // rows for mid m become two adjacent lines that start with m.
    val sum_rdd = input.groupByKey(100).flatMap(f => f._2.map(w => f._1 + "\t" + w._1 + "\t" + w._2 + "\t" + w._3 + "\t" + w._4))
    
    sum_rdd.saveAsTextFile(args(1))

  }
}
