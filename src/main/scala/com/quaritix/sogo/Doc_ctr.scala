/*
 * Reads tab-separated GBK log lines from HDFS and keeps request and response rows that pass fixed
 * field checks. getTT_Text turns each kept row into a (kind, docid, reason) triple. main counts
 * the triples, regroups them by (docid, reason) and writes each pair's request and response
 * counts.
 */
package com.quaritix.sogo

import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.{LongWritable, Text}
import org.apache.hadoop.mapred.TextInputFormat
import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}

class Doc_ctr

object Doc_ctr {
  /**
   * get semantic doc-tt from hdfs
   */

  def getTT_Text(sc: SparkContext, inPath: String, col_number: Int, minSize: Int = 32): (RDD[(String, String, String)]) = {

    val hadoopConf = sc.hadoopConfiguration
    val path = new Path(inPath)
    val inFS = path.getFileSystem(hadoopConf)

    // Only the first getLength bytes are decoded, because the Text backing array can hold stale
    // bytes past that length.
    val gbk_input = sc.hadoopFile(inPath,
      classOf[TextInputFormat], classOf[LongWritable], classOf[Text], 1).map(p =>  new String(p._2.getBytes, 0, p._2.getLength, "GBK"))

    // Rows with fewer than 40 fields are dropped first, so indexes up to 36 stay in range.
    val TT_content = gbk_input.filter(x=>x.split("\t").length>39).map{ f =>
      val line = f.split("\t")
      val req_resp =
        (line(0) match {
          case "req" => line(0)
          case "resp" => line(0)
          case _ => "-1"})

      // Request rows pass only when field 3 is "6"; response rows get 999, so the later action > 0
      // filter keeps them.
      val action =
        (line(0) match {
          case "req" => (line(3) match {
            case "6" => line(3).toInt
            case _=> -1
          })
          case "resp" => 999
          case _ => -1
        })

      // Response fields sit one column after request fields: channel at 33/34, product at 35/36
      // and docid at 34/35. Any check yielding "-1" discards the row.
      val channel_id =
        (line(0) match {
          case "req" => (line(33) match {
            case "1"  => line(33)
            case _ => "-1"
          })
          case "resp" => (line(34) match {
            case "1"  => line(34)
            case _ => "-1"
          })
          case _=> "-1"
        })

      val product =
        (line(0) match {
          case "req" => (line(35) match {
            case "sgsapp" => line(35)
            case _ => "-1"
          })
          case "resp" => (line(36) match {
            case "sgsapp" => line(36)
            case _ => "-1"
          })
          case _ => "-1"
        })

      val docid =
        (line(0) match {
          case "req" => line(34)
          case "resp" => line(35)
          case _ => "-1"
        })

      // Any reason other than "956" becomes "1000".
      val rec_reason =
        (line(0) match {
          case "resp" => (line(27) match {
            case "956" => "956"
            case _ => "1000"
          })
          case "req" => (line(25) match {
            case "956" => "956"
            case _ => "1000"
          })
          case _ => "1000"
        })
      (req_resp, action, channel_id, product, docid, rec_reason)}.filter(x=> !(x._1 == "-1")).filter(_._2 >0 ).filter(x=> !(x._3 == "-1")).filter(x=> !(x._4 == "-1")).filter(x=> !(x._5 == "-1")).map(f => (f._1, f._5,f._6))
    TT_content
  }

  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("get semantic docs")
    val sc = new SparkContext(sparkConf)

    val input = getTT_Text(sc, args(0), 10, 10).map(f => ((f._1, (f._2, f._3)), 1)).cache()

    // Moving kind into the value leaves at most one "req" and one "resp" count per (docid,
    // reason).
    val sum_rdd = input.reduceByKey(_+_).map(f => (f._1._2, (f._1._1, f._2)))

    val wordgroup = sum_rdd.groupByKey(500)

    val ctr_cal = wordgroup.map { f =>
      val docid = f._1._1
      val reason = f._1._2
      var fenzi = 0.0
      // small non-zero start value keeps the ratio defined when no resp count exists
      var fenmu = 0.00001

      // If docid A with reason 956 has 3 request rows and 10 response rows, the result is fenzi
      // 3.0 and fenmu 10.0.
      f._2.foreach{w =>
        if (w._1 == "req"){
          fenzi = w._2
        }else {
          fenmu = w._2.toDouble
        }
      }

      docid+"\t"+reason+"\t"+fenzi+"\t"+fenmu
    }

    ctr_cal.saveAsTextFile(args(1))

  }

}
