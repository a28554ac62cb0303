/*
 * Turns tab-separated GBK request logs into one text sample line per mid with Spark. getTT_Text
 * keeps "req" rows whose field 23 contains 北京, whose field 3 is "6" and whose mid and product are
 * set, and returns (mid, action, product). main reduces these to distinct mid values and hands
 * them to Get_hour_action_v2.mapfun per partition. It then writes mid, segmented history words and
 * two keyword lists as tab-separated lines under args(1).
 */
package com.quaritix.sogo

import org.apache.spark.rdd.RDD
import org.apache.spark.{SparkConf, SparkContext}
import org.apache.hadoop.fs.Path

object Get_user_action{

  def getTT_Text(sc : SparkContext, inPath : String,col_number:Int, minSize : Int = 32) : RDD[(String,Int,String)] = {
    val hadoopConf = sc.hadoopConfiguration
    val inputPath = new Path(inPath)
    val fs = inputPath.getFileSystem(hadoopConf)
    // Only the first getLength bytes are decoded because the buffer returned by getBytes can be
    // longer than the current line.
    val gbk_input= sc.hadoopFile(inPath,classOf[org.apache.hadoop.mapred.TextInputFormat],classOf[org.apache.hadoop.io.LongWritable],classOf[org.apache.hadoop.io.Text],1).map(p => new String(p._2.getBytes,0, p._2.getLength, "GBK"))
    // Requiring more than 39 fields keeps every fixed index used below, up to 35, in range.
    val TT_content = gbk_input.filter(_.split("\t").length > 39).map{ f =>
      val line = f.split("\t")
      val req_resp = if (line(0) == "req")  line(0) else "-1"
      val action =  if (line(0) == "req")
        {
          // action is 6 only when field 3 is "6" and -1 otherwise, so the later `> 0` filter keeps
          // only those rows.
          if  (line(3) == "6") line(3).toInt else -1
        } else -1

      val channel_id = if (line(0) == "req" )  {
        if (line(33) == "1") line(33) else "-1"
      } else {
        "-1"
      }
      val product =   if (line(0) == "req")  line(35) else "-1"
      val title =  if (line(0) == "req")  line(6)  else "-1"
      val doc_id =  if (line(0) == "req")  line(34)  else  "-1"
      val mid =   if (line(0) == "req")  line(1) else "-1"
      val rec_reason =  if (line(0) == "req")
      {
        if (line(25) == "978") line(25) else "-1"
      }
      else {
        "-1"
      }

      val user_location =   if (line(0) == "req")  line(23) else "-1"

      (req_resp,mid,user_location,action,product)
    }.filter(_._1 !="-1").filter(_._2 != "-1").filter(_._3.contains("北京")).filter(_._4 > 0).filter(_._5 != "-1").map(f => ( f._2,f._4,f._5))
    TT_content

  }

  def main(args: Array[String]) {

    val sparkConf: SparkConf = new SparkConf().setAppName("get action users")
    val sc = new SparkContext(sparkConf)
    // groupByKey followed by keeping only the key leaves one row per distinct mid; the action and
    // product values are discarded.
    var input = getTT_Text(sc, args(0), 10, 10).map( f => ( f._1,(f._2,f._3))).groupByKey().map(f => (f._1))
    val base_data = input.repartition(200).mapPartitions(iter => Get_hour_action_v2.mapfun(iter)).cache()

    val samples = base_data.filter(_._2.split(" ").length > 15).map{ f =>
      val mid = f._1
      var history_list: scala.collection.mutable.ListBuffer[String] = scala.collection.mutable.ListBuffer[String]()
      val history = f._2.split(" ")
      for (w <- history) {
        // Each history entry keeps its text before "##", so "abc##123" gives "abc". The entries
        // are then joined with no separator before segmentation.
        history_list.append(w.split("##")(0))
      }
      val history_fea = Get_hour_action_v2.segmentFunc_ner(history_list.mkString("").replaceAll("[~!@#$%^&*()_+<>?:,./;’，”。、 ‘：“《》？~！@#￥%……（]", "").trim())
      var kw_list: scala.collection.mutable.ListBuffer[String] = scala.collection.mutable.ListBuffer[String]()
      var rkw_list: scala.collection.mutable.ListBuffer[String] = scala.collection.mutable.ListBuffer[String]()

      // The "-1" placeholder that mapfun writes for no keywords stays the single token "-1".
      if (f._3 == "-1") {
          kw_list.append("-1")
        } else {
            val kw_tmp = f._3.split(" ")
            for( w <-  kw_tmp) {
              // Each keyword keeps its part before "=", so "a=0.5 b=0.3" becomes "a b".
              kw_list.append(w.split("=")(0))
            }
        }

      if (f._6 == "-1") {
        rkw_list.append("-1")
      } else {
        val rkw_tmp = f._6.split(" ")
        for( w <-  rkw_tmp) {
          rkw_list.append(w.split("=")(0))
        }
      }

      val kw_fea = kw_list.mkString(" ")
      val rkw_fea =  rkw_list.mkString(" ")
      mid + "\t" + history_fea.mkString(" ") + "\t" + kw_fea + "\t" + rkw_fea
    }

    samples.saveAsTextFile(args(1))



  }}
