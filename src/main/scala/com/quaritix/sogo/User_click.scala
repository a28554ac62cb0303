/*
 * Decodes a tab-separated log as GBK, keeps the "req" records that pass fixed field checks, and
 * writes selected fields back out as tab-joined lines. getTT_Text builds an RDD of (mid, title,
 * doc_id, recall_word, position) tuples. main keys that RDD by mid, groups it, and saves the lines
 * to the second argument's path.
 */
package com.quaritix.sogo

import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapred.TextInputFormat
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.spark.rdd.RDD

class User_click

object User_click {
  def getTT_Text(sc: SparkContext, inPath: String, col_number: Int, minSize: Int = 32) = {
    val hadoopConf = sc.hadoopConfiguration
    val inputPath = new Path(inPath)

    val fs = inputPath.getFileSystem(hadoopConf)

    // Text.getBytes returns a backing buffer that can be longer than the record, so only getLength
    // bytes are decoded, and they are decoded as GBK instead of the UTF-8 that toString assumes.
    val gbk_input = sc.hadoopFile(inPath, classOf[TextInputFormat], classOf[LongWritable], classOf[Text], 1).
      map(p => new String(p._2.getBytes(), 0, p._2.getLength(), "GBK"))

    // The length check keeps only lines with at least 40 fields, so reading index 35 below cannot
    // go out of range.
    val TT_content = gbk_input.filter(f => f.split("\t").length > 39)
      .map(f => {
        val line = f.split("\t")

        /**
          * 返回各条件
          */
        val req_resp = if (line(0) == "req") line(0) else "-1"

        // Action becomes 6 only when field 3 is exactly "6". Any other value gives -1, which the
        // later filter drops.
        val action = if (line(0) == "req") (if (line(3) == "6")
          line(3).toInt else -1)
        else -1

        val channel_id = if (line(0) == "req") (if (line(33) == "1") line(33) else "-1") else "-1"
        val product = if (line(0) == "req") (if (line(35) == "newmse") line(35) else "-1") else "-1"
        val title = if (line(0) == "req") line(6) else "-1"
        val doc_id = if (line(0) == "req") line(34) else "-1"
        val mid = if (line(0) == "req") line(1) else "-1"
        val rec_reason = if (line(0) == "req") (if (line(25) == "956") line(25) else "-1") else "-1"
        val position = if (line(0) == "req") line(20) else "-1"
        val recall_word = if (line(0) == "req") line(31) else "-1"

        (req_resp, channel_id, product, mid, title, rec_reason, doc_id, recall_word, position, action)

      }).
      filter(f => f._1 != "-1").filter(f => f._2 != "-1").filter(f => f._3 != "-1").
      filter(f => f._4 != "-1").filter(f => f._5 != "-1").filter(f => f._6 != "-1").filter(f => f._7 != "-1").
      filter(f => f._8 != "-1").filter(f => f._10 != -1).
      map(f => (f._4, f._5, f._7, f._8, f._9))
    TT_content
  }

  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("get semantic users")
    val sc = new SparkContext(sparkConf)

    val input = getTT_Text(sc, args(0), 10, 10).map(f => {
      (f._1, (f._2, f._3, f._4, f._5))
    })

    // Each group is flattened back to one line per record. Grouping only places all lines for one
    // mid in one of 100 partitions.
    val sum_rdd = input.groupByKey(100).flatMap(f => {
      val mid = f._1

      f._2.map(w =>
        mid + "\t" + w._1 + "\t" + w._2 + "\t" + w._3 + "\t" + w._4)
    })

    sum_rdd.saveAsTextFile(args(1))
  }
}
