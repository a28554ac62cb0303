/*
 * Builds one tab-separated feature line per record for a context model, for each tab-separated
 * input record. The job first reads a word-to-vector file from args(2) into a driver-side map and
 * broadcasts it. It then loads args(0) through Get_base_data.getgbk_Text and, per line, compares
 * the current item with the user's last click, with the clicks listed in upper_info and with the
 * interest JSON in user_interest. It writes the result to args(1). The numeric helpers verify,
 * module, innerProduct and cosvec are plain functions with no shared state.
 */
package com.quaritix.sogo.context_dnn

import com.alibaba.fastjson.JSON
import com.quaritix.sogo.{Base_data_genetate => Get_base_data}
import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable.ListBuffer
import scala.collection.mutable.HashMap
import scala.util
import scala.util.control.Breaks

//context_dnn 特征处理
class feature_extract

object feature_extract {
  //检测字符串能否转为 double / int
  def verify(str: String,dtype:String): Boolean = {
    // c stays null when dtype is neither "double" nor "int"; a null reference fails isInstanceOf,
    // so any other dtype returns false.
    var c: util.Try[Any] = null
    if(dtype=="double"){
      // Try turns a parse exception into Failure, so verify("abc","double") returns false instead
      // of throwing.
      c  = util.Try(str.toDouble)
    }else if(dtype=="int"){
      c  = util.Try(str.toInt)
    }
    c.isInstanceOf[util.Success[_]]
  }
  //向量求模长
  def module(vec: Vector[Double]): Double = {
    // Euclidean length: the square root of the sum of squares, so an empty vector gives 0.0 and
    // (3,4) gives 5.0.
    math.sqrt(vec.map(x => math.pow(x, 2)).sum)
  }
  //向量对应元素积之和
  def innerProduct(v1: Vector[Double], v2: Vector[Double]) = {
    val listBuffer = ListBuffer[Double]()
    // Only the pair j == i passes the guard, so the result is the sum of v1(i)*v2(i) for i below
    // v1.length. v2 must be at least as long as v1, and extra v2 elements are ignored; for
    // example, (1,2) with (3,4,5) gives 3+8 = 11.
    for (i <- 0 until v1.length) {
      for (j <- 0 to v2.length if i == j) {
        listBuffer.append(v1(i) * v2(j))
      }
    }
    listBuffer.sum
  }
  //求夹角
  def cosvec(v1: Vector[Double], v2: Vector[Double]) = {
    // The 0.001 added to the denominator makes a zero vector give 0 rather than NaN, and abs keeps
    // the result non-negative; for example, (1,0) with (1,0) gives 1/1.001 ≈ 0.999.
    val cos =math.abs(innerProduct(v1, v2) / (module(v1) * module(v2) + 0.001) )
    cos
  }

  def main(args: Array[String]): Unit = {
    val sparkConf = new SparkConf().setAppName("context_dnn")
    val sc = new SparkContext(sparkConf)

    // Each line must hold a tab, with the word before it and the vector text after it; the vector
    // is kept as an unparsed string. collectAsMap pulls everything to the driver, and a repeated
    // word keeps only one of its vectors.
    val word_vec = sc.textFile(args(2)).map(f=>{
      val word = f.split("\t")(0)
      val vec = f.split("\t")(1)
      (word,vec)
    }).collectAsMap()
    val word_vec_bc = sc.broadcast(word_vec)

    // Each record is trimmed and split on tabs and must yield at least 18 fields, indices 0 to 17.
    // A missing field throws and fails the task, and Java's split drops trailing empty fields.
    val input = Get_base_data.getgbk_Text(sc, args(0), 10).map(f => {
      val line = f.trim().split("\t")
      val mid = line(0)
      val docid = line(1)
      val time = line(2)
      val recall_desp = line(3)
      val user_interest = line(4)
      val behavior = line(5)
      val doc_info = line(6)
      val hot_info = line(7)
      val index_position = line(8)
      val click = line(9)
      val last_docid = line(10)
      val upper_docid = line(11)
      val video_type = line(12)
      val last_info = line(13)
      val upper_info = line(14)
      val lrscore = line(15)
      val max_score = line(16)
      val index_number = line(17)
      // Relative score; the 0.001 keeps a zero max_score finite, so 0.8 and 1.0 give about 0.7992.
      // Non-numeric text in either field throws.
      val qscore = lrscore.toDouble / (max_score.toDouble + 0.001)
      val last_split = last_info.split(",")
      // last_info is comma-separated, with the type at index 1 and space-separated keywords at
      // index 4. A value with no comma gives the "-1" placeholders, but a value with two to four
      // parts throws at index 4.
      val last_type = if(last_split.length>1){last_split(1)}else{"-1"}
      var last_attention = if(last_split.length>1){last_split(4).split(" ").take(3).toList}else{List("-1")}
      if(last_type=="2"){last_attention = List("sv_kw")}

      // The current item's topic, first three keywords and first tag come from doc_info's JSON.
      // When video_type is "2", each is replaced by a fixed sv_ marker, and these markers let
      // short videos match each other below.
      val doc_info_json = JSON.parseObject(doc_info)
      var current_topic = doc_info_json.getOrDefault("topic1", "-1").toString
      if (video_type == "2") {
        current_topic = "sv_topic"
      }
      var current_attention = doc_info_json.getJSONArray("keywords_content").toArray().map(f=>f.toString).toList.take(3)
      if (video_type == "2") {
        current_attention = List("sv_kw")
      }
      var current_tag = doc_info_json.getJSONArray("tag_list").toArray().map(f=>f.toString).toList.take(1)
      if (video_type == "2") {
        current_tag = List("sv_tag")
      }

      //本次点击item attention 跟 用户上一次点击attention 的相似度
      var current_attention_and_last_attention_sim = 0.0
      var current_attention_and_last_attention_sim_fenzi = 0.0
      var current_attention_and_last_attention_sim_fenmu = 0.0
      // Overlap over union between the current keywords and the last-click keywords. Current
      // [a,b,c] and last [b,c,d] give 2 / (3+3-2+0.0001) ≈ 0.5. A duplicate in current_attention
      // counts each time. The value stays 0.0 when either side is a short-video marker, "-1" or
      // empty.
      if(!(current_attention.contains("sv_kw")) && !(last_attention.contains("sv_kw")) && !(last_attention.contains("-1")) && current_attention.nonEmpty && last_attention.nonEmpty){
        current_attention.foreach(w=>{
          if(last_attention.contains(w)){
            current_attention_and_last_attention_sim_fenzi += 1.0
        }})

        current_attention_and_last_attention_sim_fenmu = current_attention.size + last_attention.size - current_attention_and_last_attention_sim_fenzi
        current_attention_and_last_attention_sim = current_attention_and_last_attention_sim_fenzi / (current_attention_and_last_attention_sim_fenmu + 0.0001)
      }
      //用户连续点击主题apttention 的个数 ranked_continuous_attention_count
      var ranked_continuous_attention_count = 0
      // upper_info lists preceding clicks separated by ";", each in the same comma layout as
      // last_info. A first element of "0" means there are none, and every block below is then
      // skipped.
      val upper_info_list = upper_info.split(";")
      if(upper_info_list(0)!="0" && upper_info_list.nonEmpty){
        // Counts over every entry, not only a trailing run: each of an entry's first three
        // keywords found in current_attention adds one. For example, entries [a,b] and [b,x] with
        // current [a,b,c] give 3.
        upper_info_list.foreach(w=>{
          val cur_splist = w.split(",")
          val cur_attention = if(cur_splist.length>1){cur_splist(4).split(" ").take(3).toList}else{List("-1")}
          cur_attention.foreach(att=>{if(current_attention.contains(att)){if(!att.equals("-1")){ranked_continuous_attention_count += 1}}})
        })
      }
      //用户连续点击item type的个数  ranked_continuous_type_count
      var ranked_continuous_type_count = 0
      //用户连续点击一级类目的个数 ranked_continuous_category_count
      var ranked_continuous_category_count = 0
      //用户连续点击二级类目的个数 ranked_continuous_sub_category_count
      var ranked_continuous_sub_category_count = 0
      var ranked_type_ratio = 0.0
      var ranked_type_ratio_fenzi = 0.0
      var ranked_type_ratio_fenmu = 0.0
      // Share of entries whose type, at index 1, equals video_type; three matching entries out of
      // four give 0.75.
      if(upper_info_list(0)!="0" && upper_info_list.nonEmpty){
        upper_info_list.foreach(w=>{
          val cur_splist = w.split(",")
          val cur_videotype = if(cur_splist.length>1){cur_splist(1)}else{"-1"}
          ranked_type_ratio_fenmu += 1
          if(cur_videotype.equals(video_type)){ranked_type_ratio_fenzi +=1}
        })
      }
      if(ranked_type_ratio_fenmu>0){ranked_type_ratio= ranked_type_ratio_fenzi/ranked_type_ratio_fenmu}
      //用户点击attention占比  ranked_attention_ratio
      var ranked_attention_ratio = 0.0
      var ranked_attention_ratio_fenzi = 0.0
      var ranked_attention_ratio_fenmu = 0.0
      // The denominator also counts "-1" placeholders from one-field entries. With entries [a,b,x]
      // and a one-field entry, and current [a], the result is 1/4 = 0.25.
      if(upper_info_list(0)!="0" && upper_info_list.nonEmpty){
        upper_info_list.foreach(w=>{
          val cur_splist = w.split(",")
          val cur_attention = if(cur_splist.length>1){cur_splist(4).split(" ").take(3).toList}else{List("-1")}
          ranked_attention_ratio_fenmu += cur_attention.size
          cur_attention.foreach(att=>{if(current_attention.contains(att)){if(!att.equals("-1")){ranked_attention_ratio_fenzi += 1}}})
        })
      }
      if(ranked_attention_ratio_fenmu>0){ranked_attention_ratio = ranked_attention_ratio_fenzi/ ranked_attention_ratio_fenmu}
      //用户一级类目点击占比  ranked_category_ratio
      var ranked_category_ratio = 0.0
      var ranked_category_ratio_fenzi = 0.0
      var ranked_category_ratio_fenmu = 0.0
      if(upper_info_list(0)!="0" && upper_info_list.nonEmpty){
        // Reversing the order does not change the sum. A topic of "-1" never counts as a match,
        // but it still enlarges the denominator.
        upper_info_list.reverse.foreach(w=>{
          val cur_splist = w.split(",")
          val cur_topic = if(cur_splist.length>1){cur_splist(2)}else{"-1"}
          ranked_category_ratio_fenmu +=1
          if(cur_topic.equals(current_topic)){if(!cur_topic.equals("-1")){ranked_category_ratio_fenzi +=1}}
        })
      }
      if(ranked_category_ratio_fenmu>0){ranked_category_ratio = ranked_category_ratio_fenzi / ranked_category_ratio_fenmu}
      //用户二级类目点击占比  ranked_sub_category_ratio
      var ranked_sub_category_ratio = 0.0
      var ranked_sub_category_ratio_fenzi = 0.0
      var ranked_sub_category_ratio_fenmu = 0.0
      // Unlike the category ratio, a "-1" tag is not excluded from matching. At this point
      // current_tag may still be empty, because placeholders are only filled in near the end, and
      // an empty current_tag matches nothing.
      if(upper_info_list(0)!="0"){
        upper_info_list.foreach(w=>{
          val cur_splist = w.split(",")
          val cur_tag = if(cur_splist.length>1){cur_splist(3)}else{"-1"}
          ranked_sub_category_ratio_fenmu += 1
          if(current_tag.contains(cur_tag)){ranked_sub_category_ratio_fenzi += 1}
        })
      }
      if(ranked_sub_category_ratio_fenmu>0){ranked_sub_category_ratio = ranked_sub_category_ratio_fenzi/ranked_sub_category_ratio_fenmu}


      //统计连续个数（break写法）
      val loop = new Breaks
      if(upper_info_list(0)!="0" && upper_info_list.nonEmpty){
        loop.breakable{
          upper_info_list.reverse.foreach(w=>{
            val cur_splist = w.split(",")
            // A one-field entry yields "-1", which ends the run unless video_type itself is "-1".
            val cur_videotype = if(cur_splist.length>1){cur_splist(1)}else{"-1"}
            if(cur_videotype.equals(video_type)){ranked_continuous_type_count +=1}else{loop.break()}
          })
        }
      }

      if(upper_info_list(0)!="0" && upper_info_list.nonEmpty){
        loop.breakable{
          upper_info_list.reverse.foreach(w=>{
            val cur_splist = w.split(",")
            val cur_topic = if(cur_splist.length>1){cur_splist(2)}else{"-1"}
            if(cur_topic.equals(current_topic)){ranked_continuous_category_count +=1}else{loop.break()}
          })
        }
      }
      if(upper_info_list(0)!="0"){
        loop.breakable{
          // Like the two loops above, this walks from the end, so it counts the trailing run of
          // matching tags.
          upper_info_list.reverse.foreach(w => {
            val cur_splist = w.split(",")
            val cur_tag = if(cur_splist.length>1){cur_splist(3)}else{"-1"}
            if(current_tag.contains(cur_tag)){ranked_continuous_sub_category_count += 1}else{loop.break()}
          })
        }
      }

      //本次阅读item type 与上一次阅读type的组合
      val current_item_type_and_last_item_type = "current_item_type_and_last_item_type" + "_" + video_type + "_" + last_type
      //用户本次阅读的item attention 与 his_attention_need
      var recent_click_attention_need = 0
      //用户本次阅读的item type 与 his_type_need
      var recent_click_type_need = 0
      //用户本次阅读的item topic 与 his_category_need
      var recent_click_category_need = 0
      //用户本次阅读的item tag 与 his_sub_category_need
      var recent_click_sub_category_need = 0
      //用户最近浏览分类偏好分布 category_name:浏览次数 recent_click_category_dist
      var recent_click_category_dist = "-1:0"
      //用户最近浏览类型偏好分布 item_type:浏览次数 recent_click_item_type_dist
      var recent_click_item_type_dist = "-1:0"

      // The sections below are chosen by a substring test on the raw JSON text, not by a key
      // lookup, so a matching quoted string anywhere in user_interest also enables them.
      val his_info_json = JSON.parseObject(user_interest)
      //用户长期attention偏好 user_attention_count_long
      var l_kw_listbuffer = new ListBuffer[String]
      if (user_interest.contains("\"long_interest\"")){
        val long_interest = his_info_json.get("long_interest").toString
        val long_interest_json = JSON.parseObject(long_interest)
        // The kw_map object is rendered as text, stripped of braces and split on commas, so each
        // entry keeps its raw key:score form. A missing kw_map becomes "-1", which has no colon,
        // so the buffer ends up empty rather than holding "-1".
        val l_kw_map = long_interest_json.getOrDefault("kw_map","-1").toString.replace("{","").replace("}","")
        val l_kw_list = l_kw_map.split(",")
        if(l_kw_list.isEmpty){l_kw_listbuffer.append("-1")}else{
          l_kw_list.foreach(w=>{
            if(w.contains(":")){
              //防止出现 “     ”  ，分割后的数组长度为1 的情况
              val score = if(verify(w.split(":")(1),"double")){w.split(":")(1).toDouble}else{0.0}
              // Only scores strictly above 0.05 are kept, so an entry scored exactly 0.05 is
              // dropped.
              if(score>0.05){l_kw_listbuffer.append(w)}
            }
          })
        }
      }else{l_kw_listbuffer.append("-1")}

      //用户最近点击 attention偏好
      var r_kw_listbuffer = new ListBuffer[String]
      if (user_interest.contains("\"recent_interest\"")){
        // The recent map is parsed the same way as the long one, but entries that contain an ASCII
        // or full-width question mark are also dropped.
        val recent_interest = his_info_json.getOrDefault("recent_interest","{}").toString

        val recent_interest_json = JSON.parseObject(recent_interest)
        val r_kw_map = recent_interest_json.getOrDefault("kw_map","-1").toString.replace("{","").replace("}","")
        val r_kw_list = r_kw_map.split(",")
        if(r_kw_list.isEmpty){r_kw_listbuffer.append("-1")}else{
          r_kw_list.foreach(w=>{
            if(w.contains(":") && (!w.contains("?")) && !w.contains("？")){
              val score = if(verify(w.split(":")(1),"double")){w.split(":")(1).toDouble}else{0.0}

              if(score>0.05){r_kw_listbuffer.append(w)}
            }
        })  }
      }else{r_kw_listbuffer.append("-1")}
      //用户长期attention偏好的个数  user_attention_count_long
      val user_attention_count_long = l_kw_listbuffer.count(_ != "-1")
      //用户最近attention偏好的个数  user_attention_count_recent
      val user_attention_count_recent = r_kw_listbuffer.count(_ != "-1")

        //用户长期主题偏好 user_topic_long
        var l_topic_listbuffer = new ListBuffer[String]
        if (user_interest.contains("\"long_interest\"")) {
          val long_interest = his_info_json.get("long_interest").toString
          val long_interest_json = JSON.parseObject(long_interest)
          val l_topic_map = long_interest_json.getOrDefault("topic_map","-1").toString.replace("{", "").replace("}", "")
          val l_topic_list = l_topic_map.split(",")
          if (l_topic_list.isEmpty) {
            l_topic_listbuffer.append("-1")
          } else {
            l_topic_list.foreach(w => {
              // Entries containing "id" are skipped, and so are scores that do not parse.
              if (w.contains(":") && !w.contains("id") && verify(w.split(":")(1),"double") && w.split(":")(1).toDouble > 0.05) {
                l_topic_listbuffer.append(w)
              }
            })
          }
        } else {
          l_topic_listbuffer.append("-1")
        }
        //用户短期主题偏好 user_topic_recent
        var r_topic_listbuffer = new ListBuffer[String]
        if (user_interest.contains("\"recent_interest\"")) {
          val recent_interest = his_info_json.get("recent_interest").toString
          val recent_interest_json = JSON.parseObject(recent_interest)
          val r_topic_map = recent_interest_json.getOrDefault("topic_map","-1").toString.replace("{", "").replace("}", "")
          val r_topic_list = r_topic_map.split(",")
          if (r_topic_list.isEmpty) {
            r_topic_listbuffer.append("-1")
          } else {
            r_topic_list.foreach(w => {
              if (w.contains(":") && !w.contains("id") && verify(w.split(":")(1),"double") && w.split(":")(1).toDouble > 0.05) {
                r_topic_listbuffer.append(w)
              }
            })
          }
        } else {
          r_topic_listbuffer.append("-1")
        }
        //用户长期二级类主题偏好 user_sub_category_long
        var l_tag_listbuffer = new ListBuffer[String]
        if (user_interest.contains("\"long_interest\"")) {
          val long_interest = his_info_json.get("long_interest").toString
          val long_interest_json = JSON.parseObject(long_interest)
          val l_tag_map = long_interest_json.getOrDefault("tag_map","-1").toString.replace("{", "").replace("}", "")
          val l_tag_list = l_tag_map.split(",")
          if (l_tag_list.isEmpty) {
            l_tag_listbuffer.append("-1")
          } else {
            l_tag_list.foreach(w => {
              // The tag maps get no "id" filter; otherwise they follow the topic rules, keeping
              // entries scored above 0.05.
              if (w.contains(":") && verify(w.split(":")(1),"double") && w.split(":")(1).toDouble > 0.05) {
                l_tag_listbuffer.append(w)
              }
            })
          }
        } else {
          l_tag_listbuffer.append("-1")
        }
        //用户短期二级类主题偏好 user_sub_category_recent
        var r_tag_listbuffer = new ListBuffer[String]
        if (user_interest.contains("\"recent_interest\"")) {
          val recent_interest = his_info_json.get("recent_interest").toString
          val recent_interest_json = JSON.parseObject(recent_interest)
          val r_tag_map = recent_interest_json.getOrDefault("tag_map","-1").toString.replace("{", "").replace("}", "")
          val r_tag_list = r_tag_map.split(",")
          if (r_tag_list.isEmpty) {
            r_tag_listbuffer.append("-1")
          } else {
            r_tag_list.foreach(w => {
              if (w.contains(":") && verify(w.split(":")(1),"double") && w.split(":")(1).toDouble > 0.05) {
                r_tag_listbuffer.append(w)
              }
            })
          }
        } else {
          r_tag_listbuffer.append("-1")
        }

      // Each tuple holds the type, the topic, op_time, the tags and up to three keywords of one
      // past read, taken from both history arrays.
      val his_buffer = new ListBuffer[(String, String, Int, List[String], List[String])]()
      if (user_interest.contains("user_read_history")){
        val split = his_info_json.getJSONArray("user_read_history").toArray().map(f=>f.toString)
        split.foreach(w=>{
          val item_json = JSON.parseObject(w)
          val his_action = item_json.getOrDefault("action", "-1").toString
          // An action of "0" maps to type "1" and every other action maps to "0", so normal reads
          // never carry type "2".
          val his_type = if (his_action.equals("0")) {"1"} else {"0"}
          var his_topic = item_json.getOrDefault("topic", "-1").toString
          if (his_topic.trim.length<1){ his_topic = "-1"}
          var his_kw_list = new ListBuffer[String]
          var his_tag_list = new ListBuffer[String]

          val his_kw_tag = item_json.getOrDefault("keywords_content", "-1").toString
          // A missing op_time becomes -1; any other value that is not an integer throws.
          val his_optime = item_json.getOrDefault("op_time", "-1").toString.toInt
          // Tokens containing KS_ or TAG_ are kept out of the keywords, and a TAG_ token adds the
          // text after its first underscore as a tag, so "TAG_x_y" gives "x_y".
          his_kw_tag.split(",").foreach(kw => {
            if (!kw.contains("KS_") && !kw.contains("TAG_")) {
              his_kw_list.append(kw);}
            if (kw.contains("TAG_")) {
              his_tag_list.append(kw.split("_", 2)(1))}})
          if (his_kw_list.size<1){his_kw_list.append("-1")}
          if (his_tag_list.size<1){his_tag_list.append("-1")}
          val res = (his_type,his_topic,his_optime,his_tag_list.toList,his_kw_list.toList.take(3))
          his_buffer.append(res)}
        )}
      if (user_interest.contains("small_video_read_history")){
        // Short-video reads only contribute op_time; their type, topic, tag and keyword are the
        // fixed markers that the current item uses when video_type is "2".
        var s_split = his_info_json.getJSONArray("small_video_read_history").toArray().map(f=>f.toString)
        s_split.foreach(w=>{
          val item_json = JSON.parseObject(w)
          val his_topic = "sv_topic"
          val his_type = "2"
          val his_kw_list = new ListBuffer[String]
          val his_tag_list = new ListBuffer[String]
          val his_optime = item_json.getOrDefault("op_time", "-1").toString.toInt
          his_kw_list.append("sv_kw")
          his_tag_list.append("sv_tag")
          his_buffer.append((his_type,his_topic,his_optime,his_tag_list.toList,his_kw_list.toList))
        })}

      if (his_buffer.nonEmpty){
        // sortWith is stable, so ties keep their insertion order. Only the 40 newest reads by
        // op_time feed the distributions and the need counts.
        val sorted_history = his_buffer.sortWith(_._3 > _._3).take(40)
        var Distrib = HashMap[String,Int]()
        sorted_history.foreach(w => {
          val histype = w._1
          val his_topic = w._2
          val his_optime = w._3
          val his_tag_list = w._4
          val his_kw_list = w._5

          // The increment must run before the insert. In the opposite order, a key inserted as 1
          // would at once be raised to 2. A "-1" topic is never inserted, so it is never counted.
          if(Distrib.contains("topicdist#"+his_topic)){Distrib("topicdist#"+his_topic) +=1}
          if( !Distrib.contains("topicdist#"+his_topic)){ if(!his_topic.equals("-1")){Distrib("topicdist#"+his_topic) =1} }

          if (Distrib.contains("typedist_"+histype)) {Distrib("typedist_"+histype) += 1}
          if (!Distrib.contains("typedist_"+histype)) {if (!histype.equals("-1")) {Distrib("typedist_"+histype) = 1}}

          // Each history item adds one for every current keyword in its keyword list; for example,
          // current [a,b] against two items that both hold a gives 2.
          if(current_attention.nonEmpty){
            current_attention.foreach(w=>{
              if(his_kw_list.contains(w)){recent_click_attention_need +=1}})}
          if(video_type.equals(histype)){ recent_click_type_need +=1 }
          if(!current_topic.equals("-1")){if(current_topic.equals(his_topic)){recent_click_category_need +=1}}
          // Only the first current tag is compared, which is the only one, because of take(1)
          // earlier.
          if(current_tag.nonEmpty){if(his_tag_list.contains(current_tag(0))){recent_click_sub_category_need +=1}}
        })

        var topic_dist = new ListBuffer[String]()
        var type_dist = new ListBuffer[String]()
        // HashMap iteration order is unspecified, so the pairs, such as "topicdist#x:3", appear in
        // no fixed order. With no history the fields stay "-1:0", and history whose topics are all
        // "-1" gives an empty topic field.
        for ((key,value) <- Distrib){
          if(key.contains("topicdist#")){ topic_dist.append(key+":"+value)}
          if(key.contains("typedist_")){ type_dist.append(key+":"+value)}}
        recent_click_category_dist = topic_dist.mkString(" ")
        recent_click_item_type_dist = type_dist.mkString(" ")
      }
       //-----------------------------------补缺失值--------------------------------------
       if(current_attention.isEmpty) {
         current_attention = List("-1")
       }
       if (current_tag.isEmpty) {
         current_tag = List("-1")
       }
       if (current_topic.trim.length <1) {
        current_topic = "-1"
      }
      // The output line has 32 tab-separated columns; list-valued features are joined by spaces
      // inside their column. Doubles print in Scala's default form, such as 0.75.
      mid + "\t" +
      docid + "\t" +
      l_topic_listbuffer.mkString(" ") + "\t" + //用户长 topic 偏好
      l_tag_listbuffer.mkString(" ") + "\t" + //用户长 二级类 topic 偏好
      l_kw_listbuffer.mkString(" ") + "\t" + //用户长attention偏好
      r_topic_listbuffer.mkString(" ") + "\t" + //用户短 topic 偏好
      r_tag_listbuffer.mkString(" ") + "\t" + //用户短 二级类 topic 偏好
      r_kw_listbuffer.mkString(" ") + "\t" + //用户短attention偏好
      current_topic + "\t" + current_tag.head +"\t" + current_attention.mkString(" ")+ "\t" + //当前item 、topic、二级类、attention
      current_item_type_and_last_item_type+"\t"+// 本次item type 与 上一次点击的type组合特征
      current_attention_and_last_attention_sim+"\t"+ //本次点击item attention 跟 用户上一次点击attention 的相似度
      user_attention_count_long+ "\t" + //用户长期attention偏好的个数
      user_attention_count_recent + "\t" + //用户最近attention偏好的个数  见 r_kw_listbuffer
      recent_click_category_dist + "\t" + //用户最近浏览分类偏好分布 category_name:浏览次数
      recent_click_item_type_dist + "\t" +//用户最近浏览类型偏好分布 item_type:浏览次数
      recent_click_attention_need + "\t" +//用户本次阅读的item attention 与 his_attention_need
      recent_click_type_need + "\t"+ //用户本次阅读的item type 与 his_type_need
      recent_click_category_need + "\t"+ //用户本次阅读的item topic 与 his_category_need
      recent_click_sub_category_need + "\t"+ //用户本次阅读的item tag 与 his_sub_category_need
      ranked_continuous_attention_count + "\t"+ //用户连续点击主题apttention 的个数
      ranked_continuous_type_count + "\t" +//用户连续点击item type的个数
      ranked_continuous_category_count + "\t"+ //用户连续点击一级类目的个数
      ranked_continuous_sub_category_count + "\t"+//用户连续点击二级类目的个数
      ranked_attention_ratio + "\t"+ //用户点击attention占比
      ranked_category_ratio + "\t"+ //用户一级类目点击占比
      ranked_sub_category_ratio + "\t" +//用户二级类目点击占比
      ranked_type_ratio+"\t"+//用户视频播报item type点击占比
      qscore + "\t" + index_number+ "\t" +
      click
    })
    // Nothing above runs until this action. saveAsTextFile writes one part file per partition, and
    // the output directory must not already exist.
    input.saveAsTextFile(args(1))
  }
}
