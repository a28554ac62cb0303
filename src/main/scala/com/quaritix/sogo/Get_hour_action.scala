/*
 * Spark job that selects ids from tab-separated input logs and builds two text outputs from them.
 * main keeps lines whose fifth field is "6" and reduces them to distinct first-field ids. It
 * spreads the ids over 200 partitions and passes each partition through mapfun. mapfun emits the
 * id, a space-joined history of "title##_id" entries, and filtered "name=score" keyword, topic and
 * tag strings. main saves those five columns, then splits the same strings on "##" and "=" to
 * build segmented title samples with keyword names.
 */
package com.quaritix.sogo

import com.alibaba.fastjson.JSON
import com.quaritix.sogo.user_kv.GetLongInterest
import com.hankcs.hanlp.seg.common.Term
import com.hankcs.hanlp.tokenizer.StandardTokenizer
import org.apache.spark.{SparkConf, SparkContext}
import scala.collection.mutable.ListBuffer
import org.apache.spark.SparkContext._

import scala.collection.JavaConversions._

class Get_hour_action

object Get_hour_action {
  // Segments the line and keeps only words whose part of speech is not in natureRemoveSet
  def segmentFunc_ner(line: String): List[String] = {
    // Matched against the first letter of each HanLP part-of-speech tag, so a noun tagged "ns"
    // survives while a verb tagged "v" is dropped.
    val natureRemoveSet = Set('a', 'h', 'k', 'l', 'm', 't', 'v', 'b', 'c', 'e', 'o', 'p', 'q', 'u', 'y', 'z', 'r', 'w', 'd', 'f', 'g', 'i', 's')
    var terms: Seq[Term] = Seq[Term]()
    terms = StandardTokenizer.segment(line)

    val termSeq = (terms flatMap { term =>
      val word = term.word.trim
      val nature = term.nature
      if (natureRemoveSet.contains(nature.firstChar)) None
      else Some(word)
    }).toList
    termSeq
  }

  def segment(line: String): List[String] = {
    // Returns every trimmed word in tokenizer order; no part-of-speech check is applied in this
    // method.
    val natureRemoveSet = Set('a', 'h', 'k', 'l', 'm', 't', 'b', 'c', 'e', 'o', 'p', 'q', 'u', 'y', 'z', 'r', 'w', 'd', 'f', 'g', 'i', 's')
    var terms: Seq[Term] = Seq[Term]()
    terms = StandardTokenizer.segment(line)

    val termSeq = (terms flatMap { term =>
      val word = term.word.trim
      val nature = term.nature
      Some(word)
    }).toList
    termSeq
  }

  // For each user id: read history from Redis and long-term interests (keywords, topics, tags) above a score threshold
  def mapfun(iter: Iterator[(String)]) = {
    var res = List[(String, String, String,String,String)]()
    val je=Redis_util.redisUtil()
    if (iter != null) {
      while (iter.hasNext) {
        val f = iter.next()
        val mid = f
        val result = Redis_util.get_history(je,mid).toArray
        var list_buffer = ListBuffer[String]()
        for (w <- result) {
          val json = JSON.parseObject(w.toString)
          val title = json.getString("title")
          val _id = json.getString("_id")
          val op_time = json.getLong("op_time")
          // main later recovers the title with split("##")(0), so any text after a "##" inside a
          // title is cut off.
          list_buffer.append(title + "##" + _id)
        }
        var list_buffer_kw=ListBuffer[String]()
        var list_buffer_topic=ListBuffer[String]()
        var list_buffer_tag=ListBuffer[String]()
        val Gi = new GetLongInterest
       val content = Gi.getInterest(mid)
       if(content!=null&&content.getPos_info.kw_map!=null&&content.getPos_info.topic_map!=null&&content.getPos_info.tag_map!=null){
         val keyword = content.getPos_info.kw_map.entrySet().toArray()
         val topic = content.getPos_info.topic_map.entrySet().toArray()
         val tag = content.getPos_info.tag_map.entrySet().toArray()
         for (w <- keyword) {
           val kw_score=w.toString
           // Relies on each entry printing as key=value and takes the text after the first "=";
           // for example "basketball=0.35" gives 0.35, which passes the keyword threshold of 0.1.
           val score=kw_score.split("=")(1).toDouble
           if(score>0.1){
             list_buffer_kw.append(w.toString)
           }
         }
         for (w <- topic) {
           val topic_score=w.toString
           val score=topic_score.split("=")(1).toDouble
           // Topics and tags use the lower threshold 0.01, so a topic scored 0.05 is kept while a
           // keyword scored 0.05 is not.
           if(score>0.01){
             list_buffer_topic.append(w.toString)
           }
         }
         for (w <- tag) {
           val tag_score=w.toString
           val score=tag_score.split("=")(1).toDouble
           if(score>0.01){
             list_buffer_tag.append(w.toString)
           }
         }
       }
        // A "-1" placeholder keeps each column non-empty; main tests f._3 against it before
        // parsing keywords.
        if(list_buffer_kw.isEmpty){
          list_buffer_kw.append("-1")
        }
        if(list_buffer_topic.isEmpty){
          list_buffer_topic.append("-1")
        }
        if(list_buffer_tag.isEmpty){
          list_buffer_tag.append("-1")
        }
        // Prepending reverses the order of ids within a partition.
        res ::= ((mid, list_buffer.mkString(" "), list_buffer_kw.mkString(" "),list_buffer_topic.mkString(" "),list_buffer_tag.mkString(" ")))

      }
    }
    je.close()
    res.iterator
  }

  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("get hour users")
    val sc = new SparkContext(sparkConf)
    // A line "a\tb\tc\td\t6\tx" yields key "a". groupByKey then keeping only the key leaves one
    // record per distinct id.
    val input = sc.textFile(args(0)).filter(x=>x.split("\t").length>5).map(f => (f.split("\t")(0),(f.split("\t")(4),f.split("\t")(5)))).filter(_._2._1=="6").groupByKey().
      map(f => (f._1))
    // mapfun borrows one Redis connection per partition and hands it back when the partition is
    // done.
    // Cached because two outputs are built from it. Without it, mapfun and its Redis reads would
    // run once per save.
    val base_data= input.repartition(200).mapPartitions(mapfun).cache()
    base_data.map(f=>f._1+"\t"+f._2+"\t"+f._3+"\t"+f._4+"\t"+f._5).saveAsTextFile(args(1))
    val samples=base_data.map{
      f=>
        val mid=f._1
        val history_list= new ListBuffer[String]()
        val history=f._2.split(" ")
        for(w<-history){
          history_list.append(w.split("##")(0))
        }
        // Titles are joined with no separator and the listed punctuation is stripped before
        // segmenting, so adjacent titles can merge into one token.
        val history_fea=segmentFunc_ner(history_list.mkString("").replaceAll("[~!@#$%^&*()_+<>?:,./;’，”。、 ‘：“《》？~！@#￥%……（]", "").trim())
        val kw_list=new ListBuffer[String]()
        if(f._3 != "-1"){
          var kw_tmp=f._3.split(" ")
          for(w<-kw_tmp){
            // Keeps only the keyword name before "=", dropping its score.
            kw_list.append(w.split("=")(0))
          }
        }else{
          kw_list.append("-1")
        }
        val kw_fea=kw_list.mkString(" ")
        // Each sample is id, segmented title words and keyword names, tab-separated.
        mid+"\t"+history_fea.mkString(" ")+"\t"+kw_fea
    }
    samples.saveAsTextFile(args(2))
  }
}
