/*
 * Reads tab-separated GBK text from a Hadoop path, keeps request rows whose fixed fields match set
 * values, and saves each distinct mid as a line of text. getTT_Text builds the filtered RDD of
 * (mid, title, doc_id, position). main keys it by mid, groups, and writes the keys to args(1).
 */
package com.quaritix.sogo

import org.apache.hadoop.fs.Path
import org.apache.hadoop.io.Text
import org.apache.hadoop.mapred.TextInputFormat
import org.apache.hadoop.io.LongWritable
import org.apache.spark.SparkConf, org.apache.spark.SparkContext
import org.apache.spark.SparkContext._

object Sta_user_num {
def getTT_Text(sc: SparkContext,inPath: String, col_number: Int,minSize: Int = 32) = {

    val hadoopConf = sc.hadoopConfiguration
    val inputPath = new Path(inPath)
    val fs = inputPath.getFileSystem(hadoopConf)

    // read the input as GBK-encoded text lines
    val gbk_input = sc.hadoopFile(inPath,classOf[TextInputFormat],classOf[LongWritable],classOf[Text],1).map(p => new String(p._2.getBytes, 0, p._2.getLength, "GBK"))

    // Rows with 39 or fewer fields are dropped first, so indexes up to 35 are always in range.
    val TT_content  = gbk_input.filter( f => f.split("\t").size > 39 )
      .map{ f => 
      val line = f.split("\t")
      // Each field turns into "-1" when the row is not "req" or a field lacks its fixed value; the
      // chained filters then drop any such row, but position is never checked.
      val req_resp = if (line(0) == "req") line(0) else "-1"
val action = if (line(0) == "req") (if (line(3) == "6") line(3).toInt else -1) else -1
val channel_id = if (line(0) == "req") (if ( line(33) == "1") line(33) else "-1") else "-1"
val product = if (line(0) == "req") (if ( line(35) == "sgsapp" ) line(35) else "-1") else "-1"
      val title = if ( line(0) == "req" ) line(6) else "-1"
      val doc_id = if ( line(0) == "req" ) line(34) else "-1"
      val mid = if ( line(0) == "req" ) line(1) else "-1"
val rec_reason = if (line(0) == "req") (if ( line(25) == "956" ) line(25) else "-1") else "-1"
val position = if (line(0) == "req") line(20) else "-1"
      (req_resp,channel_id,product,mid,title,rec_reason,action,doc_id,position)
      }.filter( _._1 != "-1" ).filter( _._2 != "-1" ).filter( _._3 != "-1" ).filter( _._4 != "-1").filter( _._5 != "-1" ).filter( _._6 != "-1" ).filter( _._7 > 0 ).filter( _._8 != "-1" ).map(f=>(f._4,f._5,f._8,f._9))

  TT_content

  }

def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("get semantic users")
    val sc = new SparkContext(sparkConf)
val input = getTT_Text(sc,args(0),10,10).map(f=>(f._1,(f._2,f._3,f._4)))

                // Grouping by mid into 1000 partitions collapses duplicate mids, so each mid is
                // written once.
                val sum_rdd = input.groupByKey(1000).flatMap(f => {
                val mid = f._1
                List(mid)
        })

                sum_rdd.saveAsTextFile(args(1))

}
}
