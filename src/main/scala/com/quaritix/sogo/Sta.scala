/*
 * Splits Chinese text into words with HanLP, checks whether strings parse as numbers, and builds
 * one interest summary per user id. mapfun is shaped for a Spark partition: it reads each id,
 * pulls that id's history from Redis plus its long- and recent-term interest profiles, and emits a
 * six-string tuple. The Spark job in main does something separate: it only filters and reshapes
 * tab-separated log lines and saves them.
 */
package com.quaritix.sogo

import com.alibaba.fastjson.JSON
import com.quaritix.sogo.user_kv.{GetLongInterest, GetRecentInterest}

import com.hankcs.hanlp.corpus.tag.Nature
import com.hankcs.hanlp.tokenizer.StandardTokenizer

import scala.collection.mutable.ListBuffer
import scala.util.{Success, Try}
import org.apache.spark.{SparkConf, SparkContext}
import com.quaritix.sogo.user_kv.LongTermUserProfile
import com.quaritix.sogo.user_kv.RecentTermUserProfile

class Sta{

}

object Sta{
  /**
   * Keeps a term's trimmed word only when the first character of its part-of-speech tag is outside
   * natureRemoveSet. Tags starting with 'n' or 'v' show the effect: 'n' is not in the set, so
   * those words survive, while 'v' is, so those words are dropped.
   */
  def segmentFunc_ner(line: String): List[String] = {

    val natureRemoveSet = Set('a','h','k','l','m','t','v','b','c','e','o','p','q','u','y','z','r','w','d','f','g','i','s')

    import com.hankcs.hanlp.seg.common.Term
    var terms = Seq[Term]()
    import scala.collection.JavaConverters._
    terms = StandardTokenizer.segment(line).asScala

    val termSeq = terms.flatMap { term =>
      val word: String = term.word.trim()
      val nature: Nature = term.nature

      nature.firstChar() match {
        case in if(natureRemoveSet.contains(in)) => None
        case _ => Some(word)
      }
    }.toList
    termSeq
  }
  /**
   * Any dtype other than "double" or "int" leaves c null, which matches no Success case, so the
   * result is false. Otherwise the result is whether parsing succeeded: verify("0.5","double") is
   * true and verify("abc","int") is false.
   */
  def verify(str:String,dtype:String):Boolean={
    var c:Try[Any]=null
    if (dtype == "double"){
      c = Try(str.toDouble)
    }else if (dtype == "int"){
      c = Try(str.toInt)
    }

    val result =   c match {
      case Success(s) => true
      case _ => false
    }
    result
  }
  /**
   * The single catch-all case means every token's trimmed word is returned, in tokenizer order,
   * whatever its tag.
   */
  def segment(line: String): List[String] = {

    //去除的词性
    val natureRemoveSet = Set('a','h','k','l','m','t','b','c','e','o','p','q','u','y','z','r','w','d','f','g','i','s')

    import com.hankcs.hanlp.seg.common.Term
    var terms = Seq[Term]()
    import scala.collection.JavaConverters._
    terms = StandardTokenizer.segment(line).asScala

    val termSeq = terms.flatMap { term =>
      val word: String = term.word.trim()
      val nature: Nature = term.nature

      nature.firstChar() match {
        case in => Some(word)
      }
    }.toList
    termSeq
  }
  /**
   * Opens one Redis connection for the whole partition rather than one per id.
   */
  def mapfun(iter: Iterator[String]): Iterator[(String,String,String,String,String,String)] = {
    var result_list : List[(String,String,String,String,String,String)] = Nil
    val je = Redis_util.redisUtil()
    if (iter != null) {
      while (iter.hasNext) {
        val f = iter.next()
        val mid = f
        // Each history record is JSON. Its title and _id are joined as "title##_id", and the
        // records are space-separated in the output.
        val result = Redis_util.get_history(je,mid).toArray
        var list_buffer:ListBuffer[String] = new ListBuffer[String]
        result.foreach(w => {
          val json = JSON.parseObject(w.toString)
          val title = json.getString("title")
          val _id = json.getString("_id")
          val op_time = json.getLong("op_time")
          list_buffer.append(title+"##"+_id)
        })

        var list_buffer_kw:ListBuffer[String] = new ListBuffer[String]
        var list_buffer_topic:ListBuffer[String] = new ListBuffer[String]
        var list_buffer_tag:ListBuffer[String] = new ListBuffer[String]
        var list_buffer_rkw:ListBuffer[String] = new ListBuffer[String]

        val gi = new GetLongInterest()
        val gs = new GetRecentInterest()

        val content: LongTermUserProfile = gi.getInterest(mid)
        val content_recent: RecentTermUserProfile = gs.getInterest(mid)

        if (content != null){
          // All three long-term maps must be non-null. If any one is null, the keyword, topic and
          // tag lists all stay empty.
          if (content.getPos_info.kw_map!=null && content.getPos_info.topic_map!=null && content.getPos_info.tag_map!=null){
            val keyword = content.getPos_info.kw_map.entrySet().toArray()
            val topic = content.getPos_info.topic_map.entrySet().toArray()
            val tag = content.getPos_info.tag_map.entrySet().toArray()

            keyword.foreach(w => {
              val kw_score = w.toString
              // Map entries stringify as "key=value", and the text after the first "=" is the
              // score; an unparsable score counts as 0.0. For example, "football=0.25" scores
              // 0.25, which passes the 0.1 keyword cut.
              val score = if (verify(kw_score.split("=")(1),"double")) kw_score.split("=")(1).toDouble else 0.0
              if (score > 0.1) list_buffer_kw.append(w.toString)
            })


            topic.foreach(w => {
              val topic_score = w.toString
              val score = if (verify(topic_score.split("=")(1),"double")) topic_score.split("=")(1).toDouble else 0.0
              // Topics and tags use a lower 0.01 cut, so "sports=0.05" would be kept here but
              // dropped as a keyword.
              if (score > 0.01) list_buffer_topic.append(w.toString)
            })
            tag.foreach(w => {
              val tag_score = w.toString
              val score = if (verify(tag_score.split("=")(1),"double")) tag_score.split("=")(1).toDouble else 0.0
              if (score > 0.01) list_buffer_tag.append(w.toString)
            })

          }
        }

        if(content_recent != null){
          if (content_recent.getPos_info.kw_map!=null ){
            val keyword_r = content_recent.getPos_info.kw_map.entrySet().toArray
            keyword_r.foreach(w => {
              val kw_score = w.toString
              val score = if (verify(kw_score.split("=")(1),"double")) kw_score.split("=")(1).toDouble else 0.0
              if (score > 0.1) list_buffer_rkw.append(w.toString)
            })
          }
        }

        // "-1" marks an empty list, so none of the interest fields in the output is ever blank.
        if (list_buffer_kw.isEmpty){list_buffer_kw.append("-1")}
        if (list_buffer_rkw.isEmpty){list_buffer_rkw.append("-1")}
        if (list_buffer_topic.isEmpty){list_buffer_topic.append("-1")}
        if (list_buffer_tag.isEmpty){list_buffer_tag.append("-1")}

          // Prepending means the output lists ids in the reverse of their input order.
          result_list = (mid,list_buffer.mkString(" "),list_buffer_kw.mkString(" "),list_buffer_topic.mkString(" "),list_buffer_tag.mkString(" "),list_buffer_rkw.mkString(" ")) ::result_list

      }
    }
    // Closing here is safe because result_list is fully built before the connection closes; the
    // returned iterator does no further Redis reads.
    je.close()
    result_list.iterator
  }
  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("get hour users")
    val sc = new SparkContext(sparkConf)

    // Keeps lines with more than five tab fields and keys each by column 0 with columns 4 and 5.
    // Only action "8" passes: "u1\tx\tx\tx\t8\tappA" becomes (u1,(8,appA)).
    val input = sc.textFile(args(0)).filter(f=>f.split("\t").length>5).map(f =>{
      val mid = f.split("\t")(0)
      val action = f.split("\t")(4)
      val app = f.split("\t")(5)
      (mid,(action,app))
    }).filter(f=>f._2._1 == "8")

    input.saveAsTextFile(args(1))
  }
}
