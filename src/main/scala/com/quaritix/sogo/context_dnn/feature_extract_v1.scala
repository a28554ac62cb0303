/*
 * Builds context features for ranking from tab-separated impression logs in a Spark job, writing
 * one tab-joined feature line per input record. The main method parses each record's JSON columns:
 * recall description, item info, user interest, and recent read histories. It then compares the
 * current item with the last clicked item, with the items listed above it in upper_info, and with
 * the user's timestamped history. Counts come from three windows: the 40 newest history entries,
 * the last 30 minutes and the last day. The small helpers parse-check numbers and compute vector
 * norms, inner products and cosine similarity; `verify` is the one the feature code calls.
 */
package com.quaritix.sogo.context_dnn

import com.alibaba.fastjson.JSON
import org.apache.spark.{SparkConf, SparkContext}
import com.quaritix.sogo.{Base_data_genetate => Get_base_data}

import scala.util.control.Breaks
import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
 * Empty class sharing the object's name; all the logic lives in the companion object below.
 */
class feature_extract_v1

/**
 * Holds the vector helpers and the Spark entry point; nothing here keeps state between calls.
 */
object feature_extract_v1 {
      def verify (str : String , dtype : String ) : Boolean = {
            var c : scala.util.Try[AnyVal] = null
            if (dtype =="double"){
              c = scala.util.Try(str.toDouble)
            } else if (dtype =="int"){
              c = scala.util.Try(str.toInt)
            }
            val result = c match {
              case scala.util.Success(value)=>true
              case _ => false
            }
            result
      }
      /**
       * Euclidean length of the vector: the square root of the sum of squares, so Vector(3.0, 4.0)
       * gives 5.0 and an empty vector gives 0.0.
       */
      def module(vec:Vector[Double]) = {
        math.sqrt(vec.map(math.pow(_,2)).sum)
      }

      /**
       * Sums v1(i) * v2(i) over the indices of v1; the inner loop runs over v2 but its guard keeps
       * only j == i. For example Vector(1,2) with Vector(3,4) gives 3 + 8 = 11.
       */
      def innerProduct(v1:Vector[Double], v2:Vector[Double]) = {
        val listBuffer = ListBuffer[Double]()
        for (i <- 0 until v1.length){
          for (j <- 0 to v2.length if i == j){
            listBuffer.append(v1(i) * v2(j))
          }
        }
        listBuffer.sum
      }

      /**
       * Absolute cosine similarity. The 0.001 added to the product of lengths keeps a zero vector
       * from dividing by zero, giving 0 instead of NaN. It also pulls results slightly under 1:
       * Vector(1,0) with itself gives 1 / 1.001 ≈ 0.999.
       */
      def cosvec(v1:Vector[Double], v2:Vector[Double]) = {
        val cos = math.abs(innerProduct(v1,v2) / (module(v1) * module(v2) + 0.001))
        cos
      }
      /**
       * Reads args(0) as input and writes to args(1). The word-vector file at args(2) has lines of
       * the form word, tab, vector text.
       */
      def main(args: Array[String]) {
        val sparkConf = new SparkConf().setAppName("context_dnn")
        val sc = new SparkContext(sparkConf)
        // Pulls the whole word-to-vector table to the driver; collectAsMap keeps a single value
        // per word when a word appears more than once.
        val word_vec = sc.textFile(args(2)).map(f => {
          val word = f.split("\t")(0)
          val vec = f.split("\t")(1)
          (word,vec)
        }).collectAsMap()

        sc.broadcast(word_vec)
        // Loads args(0) through the aliased helper with 10 as its third argument; each record
        // becomes one output line.
        val input = Get_base_data.getgbk_Text(sc, args(0), 10).map(f => {
          // Each trimmed line must split into at least 18 tab-separated columns, or the indexing
          // below throws and the Spark task fails.
          val line = f.trim.split("\t")
          val mid  = line(0)
          val docid  = line(1)
          val time  = line(2)
          val recall_desp  = line(3)
          val user_interest  = line(4)
          val behavior  = line(5)
          val doc_info  = line(6)
          val hot_info  = line(7)
          val index_position  = line(8)
          val click  = line(9)
          val last_docid  = line(10)
          val upper_docid  = line(11)
          val video_type  = line(12)
          val last_info  = line(13)
          val upper_info  = line(14)
          val lrscore  = line(15)
          val max_score  = line(16)
          val index_number  = line(17)

          // Normalises the model score by the maximum score, with 0.001 guarding against a zero
          // maximum; lrscore 0.8 and max_score 1.0 give about 0.7992. Both columns must parse as
          // doubles.
          val qscore = lrscore.toDouble / (max_score.toDouble + 0.001)
          // last_info is comma-separated with the type at index 1 and space-separated attention
          // keywords at index 4. A value with more than one field must have at least five, or
          // index 4 throws.
          val last_split = last_info.split(",")
          //上次点击的item type
          val last_type = if (last_split.size>1) last_split(1) else "-1"
          //上次点击item attention
          var last_attention = if (last_split.size>1) last_split(4).split(" ").take(3).toList else List("-1")
          // Items of type "2" carry no real keywords, so a sentinel stands in and keeps them out
          // of the similarity below.
          if (last_type == "2") last_attention = List("sv_kw")

          val doc_related = JSON.parseObject(recall_desp)
          val read_duration = doc_related.getOrDefault("read_duration", "0").toString

          // doc_info is parsed as a JSON object; a missing topic1 yields "-1".
          val doc_info_json = JSON.parseObject(doc_info)
          var current_topic = doc_info_json.getOrDefault("topic1","-1").toString
          var video_len = "-1"
          var article_len = "-1"
          // Type "0" reads its length from c_len, while types "1" and "2" read video_time. Any
          // other type leaves both lengths at "-1".
          if (video_type == "0"){
            article_len = doc_info_json.getOrDefault("c_len","0").toString
          }
          if (video_type == "1" || video_type == "2"){
            val video_len_ori = doc_info_json.getOrDefault("video_time","0").toString
            if (video_len_ori == "0"){
              video_len = "0"
            } else{
              // Converts mm:ss or hh:mm:ss to seconds: "3:25" gives 205 and "1:02:03" gives 3723.
              // Any other number of parts leaves video_len at "-1".
              val video_len_list = video_len_ori.split(":")
              if (video_len_list.size == 2)
                video_len = (video_len_list(0).toInt * 60 + video_len_list(1).toInt).toString

              if (video_len_list.size == 3)
                video_len = (video_len_list(0).toInt * 3600 + video_len_list(1).toInt * 60 + video_len_list(2).toInt).toString

            }
          }
          // Buckets video length into 10-second steps capped at 99: 205 seconds becomes "20", and
          // 1200 seconds becomes 120, capped to "99".
          if (video_len != "-1"){
            if (video_len.toInt / 10 >99)
              video_len = "99"
            else
              video_len = (video_len.toInt / 10).toString
          }
          // Buckets article length into steps of 100 capped at 99, so 2350 becomes "23". c_len
          // must parse as an int.
          if (article_len != "-1"){
            if (article_len.toInt / 100 >99)
              article_len = "99"
            else
              article_len = (article_len.toInt / 100 ).toString
          }

          if (video_type == "2") current_topic = "sv_topic"
          //当前item attention和上次点击 item-attention的相似度
          var current_attention = doc_info_json.getJSONArray("keywords_content").toArray.map(_.toString).toList.take(3)
          if (video_type == "2") current_attention = List("sv_kw")

          var current_tag = doc_info_json.getJSONArray("tag_list").toArray.map(_.toString).toList.take(1)
          if (video_type == "2") current_tag = List("sv_tag")

          // Set overlap divided by union size, computed only when both keyword lists are real and
          // non-empty. The 0.0001 keeps the division finite. For example current [a,b,c] and last
          // [b,c,d] give 2 / (3 + 3 - 2 + 0.0001) ≈ 0.49999; otherwise the value stays 0.0.
          var current_attention_and_last_attention_sim = 0.0
          var current_attention_and_last_attention_sim_fenzi = 0.0
          var current_attention_and_last_attention_sim_fenmu = 0.0
          if ((!current_attention.contains("sv_kw")) && (!last_attention.contains("sv_kw")) && (!last_attention.contains("-1")) && current_attention.nonEmpty && last_attention.nonEmpty){
            current_attention.foreach(w => {
              if (last_attention.contains(w)) {
                current_attention_and_last_attention_sim_fenzi += 1.0
              }
            })
            current_attention_and_last_attention_sim_fenmu = current_attention.size + last_attention.size - current_attention_and_last_attention_sim_fenzi
            current_attention_and_last_attention_sim = current_attention_and_last_attention_sim_fenzi / (current_attention_and_last_attention_sim_fenmu + 0.0001)
          }

          // upper_info holds semicolon-separated items in the same comma layout as last_info, with
          // the type at 1, topic at 2, tag at 3 and keywords at 4; "0" marks that there are none.
          // This count adds one for every keyword of an upper item that the current item also has.
          var ranked_continuous_attention_count = 0
          val upper_info_list = upper_info.split(";")
          if (upper_info_list(0) != "0" && upper_info_list.nonEmpty){
            upper_info_list.foreach(w => {
              val cur_splist = w.split(",")
              val cur_attention = if (cur_splist.size >1 ) cur_splist(4).split(" ").take(3).toList else List("-1")
              cur_attention.foreach(att => {
                if (current_attention.contains(att) && !(att == "-1")){
                  ranked_continuous_attention_count += 1
                }
              })
            })
          }

          // The three continuous counts are declared here but filled by the tail-first runs
          // further down.
          var ranked_continuous_type_count = 0
          var ranked_continuous_category_count = 0
          var ranked_continuous_sub_category_count = 0
          var ranked_type_ratio = 0.0
          var ranked_type_ratio_fenzi = 0.0
          var ranked_type_ratio_fenmu = 0.0
          // Fraction of upper items whose type equals the current item's type; upper types "1,1,0"
          // with video_type "1" give 2/3.
          if (upper_info_list(0) != "0" && upper_info_list.nonEmpty){
            upper_info_list.foreach(w => {
              val cur_splist = w.split(",")
              val cur_videotype = if (cur_splist.size >1 ) cur_splist(1) else "-1"
              ranked_type_ratio_fenmu += 1
              if (cur_videotype == video_type){
                ranked_type_ratio_fenzi += 1
              }
            })
          }
          if (ranked_type_ratio_fenmu >0)
            ranked_type_ratio = ranked_type_ratio_fenzi / ranked_type_ratio_fenmu

          // The denominator counts every keyword slot of every upper item, so an item with no
          // fields adds one "-1" slot that can never match. Two items with three keywords each and
          // two matches give 2/6.
          var ranked_attention_ratio = 0.0
          var ranked_attention_ratio_fenzi = 0.0
          var ranked_attention_ratio_fenmu = 0.0
          if (upper_info_list(0) != "0" && upper_info_list.nonEmpty){
            upper_info_list.foreach(w => {
              val cur_splist = w.split(",")
              val cur_attention = if (cur_splist.size >1 ) cur_splist(4).split(" ").take(3).toList else List("-1")
              ranked_attention_ratio_fenmu += cur_attention.size
              cur_attention.foreach(att => {
                if (current_attention.contains(att) && !(att == "-1")){
                  ranked_attention_ratio_fenzi += 1
                }
              })
            })
          }
          if (ranked_attention_ratio_fenmu >0)
            ranked_attention_ratio = ranked_attention_ratio_fenzi / ranked_attention_ratio_fenmu

          // Fraction of upper items sharing the current topic, where a "-1" topic never matches.
          // Walking the list in reverse does not change the count.
          var ranked_category_ratio = 0.0
          var ranked_category_ratio_fenzi = 0.0
          var ranked_category_ratio_fenmu = 0.0
          if (upper_info_list(0) != "0" && upper_info_list.nonEmpty){
            upper_info_list.reverse.foreach(w => {
              val cur_splist = w.split(",")
              val cur_topic = if (cur_splist.size >1 ) cur_splist(2) else "-1"
              ranked_category_ratio_fenmu += 1
              if (cur_topic == current_topic && (cur_topic!="-1") ){
                ranked_category_ratio_fenzi += 1
              }
            })
          }
          if (ranked_category_ratio_fenmu >0)
            ranked_category_ratio = ranked_category_ratio_fenzi / ranked_category_ratio_fenmu

          // Matches each upper item's tag at index 3 against current_tag, which holds at most the
          // current item's first tag.
          var ranked_sub_category_ratio = 0.0
          var ranked_sub_category_ratio_fenzi = 0.0
          var ranked_sub_category_ratio_fenmu = 0.0
          if (upper_info_list(0) != "0"){
            upper_info_list.foreach(w => {
              val cur_splist = w.split(",")
              val cur_tag = if (cur_splist.size >1 ) cur_splist(3) else "-1"
              ranked_sub_category_ratio_fenmu += 1
              if (current_tag.contains(cur_tag)){
                ranked_sub_category_ratio_fenzi += 1
              }
            })
          }
          if (ranked_sub_category_ratio_fenmu >0)
            ranked_sub_category_ratio = ranked_sub_category_ratio_fenzi / ranked_sub_category_ratio_fenmu
          // One Breaks instance serves all three runs below; each breakable block catches only the
          // break thrown inside it, so one run stopping does not stop the next.
          val loop = new Breaks
          // Counts how many upper items, starting from the last entry and moving backward, share
          // the current type before the first mismatch. For example types "0;1;1" with video_type
          // "1" reverse to 1,1,0 and give 2.
          if (upper_info_list(0) != "0" && upper_info_list.nonEmpty) {
            loop.breakable({
              upper_info_list.reverse.foreach(w => {
                val cur_splist = w.split(",")
                val cur_videotype = if (cur_splist.size > 1) cur_splist(1) else "-1"
                if (cur_videotype == video_type) {
                  ranked_continuous_type_count += 1
                } else {
                  loop.break()
                }
              })
            })
          }
          // Same tail-first run for topic; unlike the ratio above, a "-1" topic on both sides
          // counts as a match here.
          if (upper_info_list(0) != "0" && upper_info_list.nonEmpty) {
            loop.breakable({
              upper_info_list.reverse.foreach(w => {
                val cur_splist = w.split(",")
                val cur_topic = if (cur_splist.size > 1) cur_splist(2) else "-1"
                if (cur_topic == current_topic ) {
                  ranked_continuous_category_count += 1
                } else {
                  loop.break()
                }
              })
            })
          }
          if (upper_info_list(0) != "0") {
            loop.breakable({
              // This run is counted from the tail too.
              upper_info_list.reverse.foreach(w => {
                // The run stops at the first item whose tag is not in current_tag; an empty
                // current_tag stops it at once.
                val cur_splist = w.split(",")
                val cur_tag = if (cur_splist.size > 1) cur_splist(3) else "-1"
                if (current_tag.contains(cur_tag) ) {
                  ranked_continuous_sub_category_count += 1
                } else {
                  loop.break()
                }
              })
            })
          }

          // Crosses the current type with the last clicked type into one categorical token, for
          // example type "1" after "2" gives a token ending in "_1_2".
          val current_item_type_and_last_item_type = "current_item_type_and_last_item_type_" + video_type + "_" + last_type

          var recent_click_attention_need = 0
          var recent_click_type_need = 0
          var recent_click_category_need = 0
          var recent_click_sub_category_need = 0
          // These defaults are written only when the user has no read history at all.
          var recent_click_category_dist = "-1:0"
          var recent_click_item_type_dist = "-1:0"

          // The key checks below search the raw user_interest text for the quoted key before
          // reading it from the parsed object.
          val his_info_json = JSON.parseObject(user_interest)

          val l_kw_listbuffer = ListBuffer[String]()
          if (user_interest.contains("\"long_interest\"")){
            val long_interest = his_info_json.get("long_interest").toString
            val long_interest_json = JSON.parseObject(long_interest)
            // kw_map is rendered back to JSON text, its braces are stripped and it is split on
            // commas, so each entry keeps its key-colon-score form. Only entries whose score
            // parses and exceeds 0.05 are kept. For example 0.3 is kept and 0.01 dropped. A
            // missing map gives "-1", which has no colon, so the buffer ends up empty rather than
            // holding "-1".
            val l_kw_map = long_interest_json.getOrDefault("kw_map","-1").toString.replace("{","").replace("}","")
            val l_kw_list = l_kw_map.split(",")
            if (l_kw_list.isEmpty) l_kw_listbuffer.append("-1")
            else {
              l_kw_list.foreach(w =>{
                if (w.contains(":")){
                  val score = if (verify(w.split(":")(1),"double")) w.split(":")(1).toDouble else 0.0
                  if (score > 0.05)
                    l_kw_listbuffer.append(w)
                }
              })
            }
          } else {
            l_kw_listbuffer.append("-1")
          }

          val r_kw_listbuffer = ListBuffer[String]()
          if (user_interest.contains("\"recent_interest\"")){
            val recent_interest = his_info_json.getOrDefault("recent_interest", "{}").toString
            val recent_interest_json = JSON.parseObject(recent_interest)
            val r_kw_map = recent_interest_json.getOrDefault("kw_map","-1").toString.replace("{","").replace("}","")
            val r_kw_list = r_kw_map.split(",")
            if (r_kw_list.isEmpty) r_kw_listbuffer.append("-1")
            else {
              r_kw_list.foreach(w =>{
                // Recent keywords additionally drop entries containing an ASCII or full-width
                // question mark.
                if (w.contains(":") && !w.contains("?") && !w.contains("？")){
                  val score = if (verify(w.split(":")(1), "double")) w.split(":")(1).toDouble else 0.0
                  if (score > 0.05)
                    r_kw_listbuffer.append(w)
                }
              })
            }
          } else {
            r_kw_listbuffer.append("-1")
          }

          // Counts kept interest entries, ignoring the "-1" placeholder; an empty or
          // placeholder-only buffer gives 0.
          val user_attention_count_long = l_kw_listbuffer.count(_ != "-1")
          val user_attention_count_recent = r_kw_listbuffer.count(_ != "-1")

          val l_topic_listbuffer = ListBuffer[String]()
          if (user_interest.contains("\"long_interest\"")){
            val long_interest = his_info_json.get("long_interest").toString
            val long_interest_json = JSON.parseObject(long_interest)
            val l_topic_map = long_interest_json.getOrDefault("topic_map","-1").toString.replace("{","").replace("}","")
            val l_topic_list = l_topic_map.split(",")
            if (l_topic_list.isEmpty) l_topic_listbuffer.append("-1")
            else {
              l_topic_list.foreach(w =>{
                // Topic entries whose text contains "id" are skipped along with those lacking a
                // colon.
                if (w.contains(":") && !w.contains("id")){
                  // As in the keyword maps, a non-numeric score is skipped.
                  if(verify(w.split(":")(1),"double") && w.split(":")(1).toDouble > 0.05)
                    l_topic_listbuffer.append(w)
                }
              })
            }
          } else {
            l_topic_listbuffer.append("-1")
          }

          val r_topic_listbuffer = ListBuffer[String]()
          if (user_interest.contains("\"recent_interest\"")){
            val recent_interest = his_info_json.get("recent_interest").toString
            val recent_interest_json = JSON.parseObject(recent_interest)
            val r_topic_map = recent_interest_json.getOrDefault("topic_map","-1").toString.replace("{","").replace("}","")
            val r_topic_list = r_topic_map.split(",")
            if (r_topic_list.isEmpty) r_topic_listbuffer.append("-1")
            else {
              r_topic_list.foreach(w =>{
                if (w.contains(":") && !w.contains("id")){
                  if(verify(w.split(":")(1),"double") && w.split(":")(1).toDouble > 0.05)
                    r_topic_listbuffer.append(w)
                }
              })
            }
          } else {
            r_topic_listbuffer.append("-1")
          }

          val l_tag_listbuffer = ListBuffer[String]()
          if (user_interest.contains("\"long_interest\"")){
            val long_interest = his_info_json.get("long_interest").toString
            val long_interest_json = JSON.parseObject(long_interest)
            val l_tag_map = long_interest_json.getOrDefault("tag_map","-1").toString.replace("{","").replace("}","")
            val l_tag_list = l_tag_map.split(",")
            if (l_tag_list.isEmpty) l_tag_listbuffer.append("-1")
            else {
              l_tag_list.foreach(w =>{
                if (w.contains(":")){
                  if(verify(w.split(":")(1),"double") && w.split(":")(1).toDouble > 0.05)
                    l_tag_listbuffer.append(w)
                }
              })
            }
          } else {
            l_tag_listbuffer.append("-1")
          }

          val r_tag_listbuffer = ListBuffer[String]()
          if (user_interest.contains("\"recent_interest\"")){
            val recent_interest = his_info_json.get("recent_interest").toString
            val recent_interest_json = JSON.parseObject(recent_interest)
            val r_tag_map = recent_interest_json.getOrDefault("tag_map","-1").toString.replace("{","").replace("}","")
            val r_tag_list = r_tag_map.split(",")
            if (r_tag_list.isEmpty) r_tag_listbuffer.append("-1")
            else {
              r_tag_list.foreach(w =>{
                if (w.contains(":")){
                  if(verify(w.split(":")(1),"double") && w.split(":")(1).toDouble > 0.05)
                    r_tag_listbuffer.append(w)
                }
              })
            }
          } else {
            r_tag_listbuffer.append("-1")
          }

          // Each history entry becomes a tuple of item type, topic, op_time as an int, tag list
          // and up to three keywords. Both history arrays feed the same buffer.
          val his_buffer = new ListBuffer[(String,String,Int,List[String],List[String])]()
          if (user_interest.contains("user_read_history")){
            val split : Array[String] = his_info_json.getJSONArray("user_read_history").toArray.map(_.toString)
            split.foreach(w =>{
              val item_json = JSON.parseObject(w)
              val his_action = item_json.getOrDefault("action","-1").toString
              // Action "0" maps to type "1" and every other action to "0", so history types line
              // up with video_type codes.
              val his_type = if (his_action == "0") "1" else "0"
              var his_topic = item_json.getOrDefault("topic","-1").toString
              if (his_topic.trim.size < 1) his_topic = "-1"
              val his_kw_list = ListBuffer[String]()
              val his_tag_list = ListBuffer[String]()
              val his_kw_tag = item_json.getOrDefault("keywords_content","-1").toString
              // op_time must parse as an int; the "-1" default parses, but a non-numeric value
              // throws.
              val his_optime = item_json.getOrDefault("op_time","-1").toString.toInt
              // A token containing "TAG_" becomes a tag with everything up to the first underscore
              // removed, so "TAG_a_b" yields "a_b". A token with neither "KS_" nor "TAG_" becomes
              // a keyword.
              his_kw_tag.split(",").foreach(kw =>{
                if (!kw.contains("KS_") && !kw.contains("TAG_"))
                  his_kw_list.append(kw)
                if (kw.contains("TAG_"))
                  his_tag_list.append(kw.split("_", 2)(1))
              })
              if (his_kw_list.size < 1){his_kw_list.append("-1")}
              if (his_tag_list.size < 1){his_tag_list.append("-1")}
              val res = (his_type,his_topic,his_optime,his_tag_list.toList,his_kw_list.toList.take(3))
              his_buffer.append(res)
            })
          }
          // Small-video history items get type "2" and fixed sentinel topic, keyword and tag, so
          // they only ever match on type.
          if (user_interest.contains("small_video_read_history")){
            val s_split : Array[String] = his_info_json.getJSONArray("small_video_read_history").toArray.map(_.toString)
            s_split.foreach(w =>{
              val item_json = JSON.parseObject(w)
              val his_topic = "sv_topic"
              val his_type = "2"
              val his_kw_list = ListBuffer[String]()
              val his_tag_list = ListBuffer[String]()
              val his_optime = item_json.getOrDefault("op_time","-1").toString.toInt
              his_kw_list.append("sv_kw")
              his_tag_list.append("sv_tag")
              val res = (his_type,his_topic,his_optime,his_tag_list.toList,his_kw_list.toList)
              his_buffer.append(res)
            })
          }

          var recent_30m_click_attention_need = 0
          var recent_30m_click_type_need = 0
          var recent_30m_click_category_need = 0
          var recent_1day_click_attention_need = 0
          var recent_1day_click_type_need = 0
          var recent_1day_click_category_need = 0

          // time must parse as integer seconds; both windows are measured back from it.
          val m_30 = time.toInt - 1800
          val d_1 = time.toInt - 86400
          if (his_buffer.nonEmpty){
            // The overall recent-click features use the 40 newest entries by op_time. The
            // 30-minute and one-day windows further down filter the full buffer instead.
            val sorted_history = his_buffer.sortWith(_._3 > _._3).take(40)

            // recent_click  类别分布   体裁分布
            val Distrib = mutable.HashMap[String,Int]()
            sorted_history.foreach(f => {
              val (histype,his_topic,his_optime,his_tag_list,his_kw_list) = f
              // Builds counts keyed by "topicdist#" plus the topic and "typedist_" plus the type.
              // A key is created only for a value other than "-1" and incremented afterwards, so
              // "-1" is never counted.
              if (Distrib.contains("topicdist#" + his_topic)){
                val beforeval = Distrib("topicdist#" + his_topic)
                Distrib.update("topicdist#" + his_topic,beforeval+1)
              }
              if (!Distrib.contains("topicdist#" + his_topic) && !(his_topic =="-1")){
                Distrib.update("topicdist#" + his_topic,1)
              }

              if (Distrib.contains("typedist_" + histype)){
                val beforeval = Distrib("typedist_" + histype)
                Distrib.update("typedist_" + histype,beforeval+1)
              }
              if (!Distrib.contains("typedist_" + histype) && !(histype =="-1")){
                Distrib.update("typedist_" + histype , 1)
              }

              // Adds one per current keyword found in each history item's keywords, so three
              // matching items with two shared keywords each give 6.
              if (current_attention.nonEmpty){
                current_attention.foreach(att => {
                  if (his_kw_list.contains(att)){
                    recent_click_attention_need += 1
                  }
                })
              }
              if (video_type == histype){
                recent_click_type_need += 1
              }
              if ((current_topic != "-1") && (current_topic == his_topic)){
                recent_click_category_need += 1
              }
              if (current_tag.nonEmpty){
                if (his_tag_list.contains(current_tag(0))){
                  recent_click_sub_category_need += 1
                }
              }
            })
            // Each distribution becomes space-joined key:count pairs in the map's iteration order,
            // which is not sorted. History whose topics are all "-1" yields an empty string, not
            // "-1:0".
            val topic_dist = ListBuffer[String]()
            val type_dist = ListBuffer[String]()
            for ((key,value) <- Distrib) {
              if (key.contains("topicdist#")){
                topic_dist.append(key + ":" + value)
              }
              if (key.contains("typedist_")){
                type_dist.append(key + ":" + value)
              }
            }
            recent_click_category_dist = topic_dist.mkString(" ")
            recent_click_item_type_dist = type_dist.mkString(" ")

            // Keeps entries strictly newer than 30 minutes before the record's time; equal op_time
            // is excluded.
            val m30_history = his_buffer.filter(_._3 > m_30)
            if (m30_history.nonEmpty){
              m30_history.foreach(f => {
                val (histype,his_topic,his_optime,his_tag_list,his_kw_list) = f
                // recent_30m_click  attention need  type need  category need
                if (current_attention.nonEmpty){
                  current_attention.foreach(att => {
                    if (his_kw_list.contains(att)){
                      recent_30m_click_attention_need += 1
                    }
                  })
                }
                if (video_type == histype){
                  recent_30m_click_type_need += 1
                }
                if ((current_topic != "-1") && (current_topic == his_topic)){
                  recent_30m_click_category_need += 1
                }
              })
            }

            val d1_history = his_buffer.filter(_._3 > d_1)
            if (d1_history.nonEmpty){
              d1_history.foreach(f => {
                val (histype,his_topic,his_optime,his_tag_list,his_kw_list) = f
                // recent_1day_click  attention need  type need  category need
                if (current_attention.nonEmpty){
                  current_attention.foreach(att => {
                    if (his_kw_list.contains(att)){
                      recent_1day_click_attention_need += 1
                    }
                  })
                }
                if (video_type == histype){
                  recent_1day_click_type_need += 1
                }
                if ((current_topic != "-1") && (current_topic == his_topic)){
                  recent_1day_click_category_need += 1
                }
              })
            }
          }

          // Placeholders are filled only after all matching is done, so an empty keyword or tag
          // list never matched anything above.
          if (current_attention.isEmpty) current_attention = List("-1")
          if (current_tag.isEmpty) current_tag = List("-1")
          if (current_topic.trim.size < 1) current_topic = "-1"

          //分桶
          if (recent_30m_click_attention_need > 10) recent_30m_click_attention_need = 10
          if (recent_30m_click_type_need > 10) recent_30m_click_type_need = 10
          if (recent_30m_click_category_need > 10) recent_30m_click_category_need = 10

          if (recent_1day_click_attention_need > 50) recent_1day_click_attention_need = 50
          if (recent_1day_click_type_need > 50) recent_1day_click_type_need = 50
          if (recent_1day_click_category_need > 50) recent_1day_click_category_need = 50

          // Hour of day taken from a seconds timestamp: 90000 % 86400 = 3600, which gives hour 1.
          val current_hour = time.toInt % 86400 / 3600

          // Output columns are positional and tab-separated, starting with mid and docid and
          // ending with current_hour. Inserting or moving a field shifts every later column for
          // whatever reads this output.
          mid + "\t" + docid + "\t" + l_topic_listbuffer.mkString(" ") + "\t" + l_tag_listbuffer.mkString(" ") + "\t" + l_kw_listbuffer.mkString(" ") + "\t" + r_topic_listbuffer.mkString(" ") + "\t" + r_tag_listbuffer.mkString(" ") + "\t" + r_kw_listbuffer.mkString(" ") + "\t" + current_topic + "\t" + current_tag.head + "\t" + current_attention.mkString(" ") + "\t" + current_item_type_and_last_item_type + "\t" + current_attention_and_last_attention_sim + "\t" + user_attention_count_long + "\t" + user_attention_count_recent +
            "\t" + recent_click_category_dist + "\t" + recent_click_item_type_dist + "\t" + recent_click_attention_need + "\t" + recent_click_type_need + "\t" + recent_click_category_need + "\t" + recent_click_sub_category_need + "\t" +  ranked_continuous_attention_count + "\t" + ranked_continuous_type_count + "\t" + ranked_continuous_category_count + "\t" + ranked_continuous_sub_category_count + "\t" + ranked_attention_ratio + "\t" + ranked_category_ratio + "\t" + ranked_sub_category_ratio + "\t" + ranked_type_ratio + "\t" + qscore + "\t" + index_number + "\t" + click + "\t" + video_type + "\t" + recent_30m_click_attention_need + "\t" + recent_30m_click_type_need + "\t" + recent_30m_click_category_need + "\t" + recent_1day_click_attention_need + "\t" + recent_1day_click_type_need + "\t" + recent_1day_click_category_need + "\t" + video_len + "\t" + article_len + "\t" + read_duration + "\t" + current_hour
        })
        // Writes one text line per input record to args(1); Spark refuses to write if that output
        // path already exists.
        input.saveAsTextFile(args(1))
      }
}
