/*
 * Converts GBK text to UTF-8. get_Text decodes each line from GBK and repartitions the lines, and
 * main writes them back with saveAsTextFile, which stores strings as UTF-8.
 */
package com.quaritix.sogo
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.SparkContext._

import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapred.TextInputFormat

// gbk to utf8

object to_utf8 {
  def get_Text(sc: SparkContext,inPath: String, column_check: Int, finalpart: Int, minSize: Int = 32): org.apache.spark.rdd.RDD[String]= {
    val hadoopConf = sc.hadoopConfiguration

    val inputPathObj = new org.apache.hadoop.fs.Path(inPath)

    val fileSystem = inputPathObj.getFileSystem(hadoopConf)

    val gbk_input = sc.hadoopFile[LongWritable, Text, TextInputFormat](inPath,1).map(p => new String(p._2.getBytes, 0, p._2.getLength, "GBK"))

    // repartition shuffles the lines into finalpart partitions, which sets the number of output
    // part files; the original line order is not kept.
    val TT_content = gbk_input.repartition(finalpart)

    return TT_content
  }

  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("gbk to utf8")
    val sc = new SparkContext(sparkConf)

    // The args are input path, output path and partition count; a non-numeric third argument fails
    // in toInt before any job runs.
    val input = get_Text(sc, args(0),9,args(2).toInt)

    input.saveAsTextFile(args(1))
  }
}
