/*
 * Builds one tab-separated text line per distinct mid from a log file whose records have more than
 * five tab fields and whose fifth field is "8". The mids are spread over 500 partitions, and
 * mapfun opens one Redis connection per partition to read each mid's history. It also looks up the
 * mid's long-term keyword, topic and tag profiles and its recent keyword profile, keeping entries
 * whose scores pass fixed thresholds. main then turns the history titles into filtered tokens,
 * keeps only the key names of both keyword lists, and saves the lines to args(1).
 */
package com.quaritix.sogo

import com.alibaba.fastjson.JSON
import com.quaritix.sogo.user_kv.{GetLongInterest, GetRecentInterest, LongTermUserProfile, RecentTermUserProfile}
import org.apache.spark.SparkContext._
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable.ListBuffer
import com.hankcs.hanlp.seg.common.Term
import com.hankcs.hanlp.tokenizer.StandardTokenizer

import scala.collection.JavaConversions._
import scala.util.{Success, Try}

class Get_hour_action_v2

object Get_hour_action_v2 {

  /**
   * Tokenizes with StandardTokenizer and drops every term whose nature tag starts with a character
   * in natureRemoveSet, so a term tagged "n..." is kept. Kept words are trimmed.
   */
  def segmentFunc_ner(line: String): List[String] ={
    val natureRemoveSet = Set[Char]('a','h','k','l','m','t','v','b','c','e','o','p','q','u','y','z','r','w','d','f','g','i','s')
    var terms = Seq[Term]()
    terms = StandardTokenizer.segment(line)
    val termSeq = terms.flatMap(term => {
      val word = term.word.trim()
      val nature = term.nature
      if(natureRemoveSet.contains(nature.firstChar())) None else Some(word)
    }).toList
    (termSeq)
  }

  /**
   * Returns true only if str parses as the named type. For any dtype other than "double" or "int",
   * c stays null, the match falls to the wildcard, and the result is false.
   */
  def verify(str: String, dtype: String): Boolean = {
    var c: Try[Any] = null
    if (dtype == "double")
      c = Try(str.toDouble)
    else if (dtype == "int")
      c = Try(str.toInt)

    val result = c match {
      case Success(_) => true
      case _ => false
    }
    return result
  }

  /**
    * 分词
    */

  def segment(line: String): List[String] = {
    val natureRemoveSet = Set[Char]('a', 'h', 'k', 'l', 'm', 't', 'b', 'c', 'e', 'o', 'p', 'q', 'u', 'y', 'z', 'r', 'w', 'd', 'f', 'g', 'i', 's')
    var terms = Seq[Term]()
    terms = StandardTokenizer.segment(line)
    // Every token's trimmed word is kept whatever its nature, so the result is the full
    // segmentation.
    val termSeq = terms.flatMap(term => {
      val word = term.word.trim()
      val nature = term.nature
      Some(word)
    }).toList
    (termSeq)
  }

  /**
   * Turns each mid into (mid, history, long keywords, topics, tags, recent keywords) and reuses
   * one Redis connection for the whole partition. Results are prepended, so output order is the
   * reverse of input order.
   */
  def mapfun(iter: Iterator[(String)]): Iterator[(String, String, String,String,String,String)] = {
    var res = List[(String, String, String,String, String, String)]()
    val je = Redis_util.redisUtil()

    if (iter != null) {
      while (iter.hasNext) {
        val f = iter.next()

        val mid = f
        //查询用户的历史记录
        val result = Redis_util.get_history(je,mid).toArray
        val list_buffer = new ListBuffer[String]()
        for (w <- result){
          val json = JSON.parseObject(w.toString)
          val title = json.getString("title")
          val _id = json.getString("_id")//infoid
          val op_time = json.getLong("op_time")
          // Title and id are joined with "##", which main later splits to recover the title.
          list_buffer.append(title+"##"+_id)
        }
        //长兴趣分类标签以及分数
        val list_buffer_kw = new ListBuffer[String]()
        val list_buffer_topic = new ListBuffer[String]()
        val list_buffer_tag = new ListBuffer[String]()

        //短兴趣分类标签以及分数
        val list_buffer_rkw = new ListBuffer[String]()


        val Gi:GetLongInterest = new GetLongInterest()
        val Gs:GetRecentInterest = new GetRecentInterest()

        val content: LongTermUserProfile = Gi.getInterest(mid)
        val content_recent: RecentTermUserProfile = Gs.getInterest(mid)

        //长特征
        if(content != null && content.getPos_info().kw_map!=null && content.getPos_info().topic_map!=null && content.getPos_info().tag_map!=null){

          // Runs only when all three long-term maps are non-null; otherwise all three lists stay
          // empty.
          val keyword = content.getPos_info().kw_map.entrySet().toArray
          val topic = content.getPos_info().topic_map.entrySet().toArray
          val tag = content.getPos_info().tag_map.entrySet().toArray

          //长兴趣分类标签以及分数
          for (w<-keyword){
            // The score is the text after "=" in the entry's string. Text that does not parse
            // gives 0.0, so the entry is dropped. Keywords need a score above 0.1, topics and tags
            // above 0.01; for example "x=0.05" passes as a topic but not as a keyword.
            val kw_score = w.toString
            val score = if(verify(kw_score.split("=")(1),"double")) kw_score.split("=")(1).toDouble else 0.0
            if(score>0.1){
              list_buffer_kw.append(w.toString)
            }

          }
          for (w<-topic){
            val topic_score = w.toString
            val score = if(verify(topic_score.split("=")(1),"double")) topic_score.split("=")(1).toDouble else 0.0
            if(score>0.01){
              list_buffer_topic.append(w.toString)
            }
          }
          for (w<-tag){
            val tag_score = w.toString
            val score = if(verify(tag_score.split("=")(1),"double")) tag_score.split("=")(1).toDouble else 0.0
            if(score>0.01){
              list_buffer_tag.append(w.toString)
            }
          }

        }
        //短特征
        if(content_recent != null && content_recent.getPos_info().kw_map!=null ){
          val keyword_r = content_recent.getPos_info().kw_map.entrySet().toArray
          //短兴趣分类标签以及分数
          for (w<-keyword_r){
            val kw_score = w.toString
            val score = if(verify(kw_score.split("=")(1),"double")) kw_score.split("=")(1).toDouble else 0.0
            if(score>0.1){
              list_buffer_rkw.append(w.toString)
            }
          }

        }

        // An empty list becomes the sentinel "-1", which main checks on the keyword fields instead
        // of splitting them.
        if(list_buffer_kw.isEmpty){
          list_buffer_kw.append("-1")
        }
        if(list_buffer_rkw.isEmpty){
          list_buffer_rkw.append("-1")
        }
        if(list_buffer_topic.isEmpty){
          list_buffer_topic.append("-1")
        }
        if(list_buffer_tag.isEmpty){
          list_buffer_tag.append("-1")
        }


        res.::=(mid,list_buffer.mkString(" "),list_buffer_kw.mkString(" "),list_buffer_topic.mkString(" "),list_buffer_tag.mkString(" "),list_buffer_rkw.mkString(" "))

      }
    }
    je.close()
    res.iterator
  }

  def main(args: Array[String]) {

    val sparkConf = new SparkConf().setAppName("get hour users")
    val sc = new SparkContext(sparkConf)
    //以w为\t切分是为了后面应用group
    val input = sc.textFile(args(0))
      .filter(_.split("\t").length>5)
      .map(f => {
        // The earlier length check ensures indexes 0, 4 and 5 exist.
        val mid = f.split("\t")(0)
        val action = f.split("\t")(4)
        val app = f.split("\t")(5)
        (mid, (action, app))
      })
      .filter(x => {
        // Grouping by mid and keeping only the key leaves each mid once.
        x._2._1 == "8"
      })
      .groupByKey()
      .map(_._1)//用户去重

    // The partition count also sets how many Redis connections mapfun opens.
    val base_data = input.repartition(500).mapPartitions(mapfun).cache()

    val samples = base_data.map(f=>{
      val mid = f._1
      val history_list = new ListBuffer[String]()
      val history = f._2.split(" ")
      for (w<-history){
        history_list.append(w.split("##")(0))
      }
      // Titles are concatenated with no separator, the listed punctuation is stripped, and the
      // result goes through the nature filter.
      val history_fea = segmentFunc_ner(history_list.mkString("").replaceAll("[~!@#$%^&*()_+<>?:,./;’，”。、 ‘：“《》？~！@#￥%……（]","").trim())
      val kw_list = new ListBuffer[String]()
      val rkw_list = new ListBuffer[String]()

      if(f._3 == "-1"){
        kw_list.append("-1")
      }else{
        // Keeps the key before "=", so "a=0.5 b=0.2" becomes "a b".
        val kw_tmp = f._3.split(" ")
        for (w<-kw_tmp){
          kw_list.append(w.split("=")(0))
        }
      }

      if(f._6 == "-1"){
        rkw_list.append("-1")
      }else{
        val rkw_tmp = f._6.split(" ")
        for (w<-rkw_tmp){
          rkw_list.append(w.split("=")(0))
        }
      }
      val kw_fea = kw_list.mkString(" ")
      val rkw_fea = rkw_list.mkString(" ")

      // The output has four fields: mid, history tokens, long keywords and recent keywords, with
      // "-1" standing for an empty keyword list.
      mid+"\t"+history_fea.mkString(" ")+"\t"+kw_fea+"\t"+rkw_fea
    })

    samples.saveAsTextFile(args(1))
  }

}
