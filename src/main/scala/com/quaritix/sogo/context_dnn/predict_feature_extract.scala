/*
 * Builds prediction features for a context DNN model as a Spark job. The driver loads a
 * word-vector table and broadcasts it, then maps every input record to one tab-separated feature
 * line and saves the result. Each record's features come from four sources: the current item's
 * JSON (topic, keywords, tag), the previous item and the list of earlier ranked items, the user's
 * long- and recent-interest maps, and the 40 newest entries of the merged read histories. Small
 * helper functions for parse checks and cosine similarity are called inside the map closure, so
 * they run on executors. All state is per record; small-video items (type "2") are swapped for
 * fixed sv_ markers before any matching.
 */
package com.quaritix.sogo.context_dnn

import com.quaritix.sogo.{Base_data_genetate => Get_base_data}
import org.apache.spark.{SparkContext, SparkConf}
import com.alibaba.fastjson.JSON

import scala.collection.mutable.ListBuffer
import scala.util.{Success, Try}
import scala.util.control.Breaks

/**
  * context-dnn模型预测特征处理
  */
class predict_feature_extract()

/**
 * Companion of the empty class above: main is the driver entry point, and the other methods are
 * stateless helpers.
 */
object predict_feature_extract {

  /**
   * Returns true when str parses as the named type, by wrapping the parse in Try. The type
   * argument of isInstanceOf is erased at runtime, so the test is only whether the Try is a
   * Success, and a parsed Double passes too. Any other dtype leaves c null, and isInstanceOf on
   * null is false. Example: ("0.3", "double") gives true and ("abc", "double") gives false.
   */
  def verify(str: String, dtype: String): Boolean = {
    var c: Try[Any] = null
    if ("double".equals(dtype)) {
      c = Try(str.toDouble)
    } else if ("int".equals(dtype)) {
      c = Try(str.toInt)
    }
    var result = c.isInstanceOf[Success[Int]]
    return result
  }

  /**
   * Euclidean length: the square root of the sum of squares. For example, (3, 4) gives 5, and an
   * empty vector gives 0.
   */
  def module(vec: Vector[Double]): Double = {
    return math.sqrt(vec.map(math.pow(_, 2)).sum)
  }

  // 向量内积
  def innerProduct(v1: Vector[Double], v2: Vector[Double]): Double = {
    // Adds v1(i) * v2(j) only where i equals j, so the result is the dot product over the shorter
    // length and ignores the longer vector's extra entries. Example: (1, 2, 3) and (4, 5) give 1*4
    // + 2*5 = 14.
    val listBuffer = new ListBuffer[Double]
    for (i <- 0 until v1.length) {
      for (j <- 0 until v2.length) {
        if (i == j) {
          listBuffer.append(v1(i) * v2(j))
        }
      }
    }
    return listBuffer.sum
  }

  // 求两个向量的余弦
  def cosvec(v1: Vector[Double], v2: Vector[Double]): Double = {
    // Absolute cosine: the dot product over the product of lengths plus 0.001. The 0.001 makes a
    // zero vector give 0 instead of dividing by zero, and makes identical vectors score just under
    // 1; for example, (1, 0) with itself gives 1 / 1.001 ≈ 0.999. Because of abs, opposite vectors
    // score as high as equal ones.
    val cos = math.abs(innerProduct(v1, v2) / (module(v1) * module(v2)  + 0.001))
    return cos
  }

  /**
   * Takes three arguments: args(0) is the record input, args(1) the output directory for
   * saveAsTextFile, and args(2) the word-vector file.
   */
  def main(args: Array[String]): Unit = {
    val sparkConf = new SparkConf().setAppName("context_dnn")
    val sc = new SparkContext(sparkConf)
    // Each line is a word, a tab, then a space-separated vector. collectAsMap pulls the whole
    // table to the driver so it can be broadcast. A line without a tab throws on parts(1), and for
    // a repeated word only one vector is kept.
    val word_vec = sc.textFile(args(2)).map(f => {
      val parts = f.split("\t")
      (parts(0), parts(1))
    }).collectAsMap()
    // Fallback for words missing from the table: 100 zeros in the same text form, so it adds
    // nothing to a sum. The similarity code assumes 100-dimensional vectors.
    val zero_vec = Array.fill(100)(0.0).mkString(" ")
    // Broadcasting gives executors one shared read-only copy instead of shipping the map inside
    // every task closure.
    val br_wv = sc.broadcast(word_vec)
    // Each record must have at least 18 tab-separated fields, read by position below; a shorter
    // line throws.
    val input = Get_base_data.getgbk_Text(sc, args(0), 10).map(f => {
      val line = f.trim.split("\t")
      var mid = line(0)
      var docid = line(1)
      var time = line(2)
      var recall_desp = line(3)
      var user_interest = line(4)
      var behavior = line(5)
      var doc_info = line(6)
      var hot_info = line(7)
      var index_position = line(8)
      var click = line(9)
      var last_docid = line(10)
      var upper_docid = line(11)
      var video_type = line(12)
      var last_info = line(13)
      var upper_info = line(14)
      var lrscore = line(15)
      var max_score = line(16)
      var index_number = line(17)

      // Scales lrscore by max_score; the added 0.001 keeps a max_score of 0 from dividing by zero.
      // Example: lrscore 0.5 with max_score 1.0 gives 0.5 / 1.001 ≈ 0.4995. Non-numeric values
      // throw.
      val qscore: Double = lrscore.toDouble/(max_score.toDouble+0.001)

      /*********************1.当前上拉特征********************/

      val last_split = last_info.split(",")
      // last_info is comma-separated: field 1 is the previous item's type and field 4 its
      // space-separated keywords. With no comma, the previous item counts as absent and both
      // default to "-1".
      val last_type = {
        if (last_split.size > 1)
          last_split(1)
        else
          "-1"
      }
      var last_attention = {
        if (last_split.size > 1)
          // Only the first three keywords are kept, the same number kept for the current item.
          last_split(4).split(" ").take(3).toList
        else
          List("-1")
      }

      // A previous small video gets the "sv_kw" marker, which makes the similarity below skip it.
      if ("2".equals(last_type)) { // 小视频特殊处理
        last_attention = List("sv_kw")
      }

      // topic1 defaults to "-1" when absent. From the two arrays, the first three keywords and the
      // first tag are kept.
      val doc_info_json = JSON.parseObject(doc_info)
      var current_topic = doc_info_json.getOrDefault("topic1", "-1").toString
      // For a current small video, topic, keywords and tag all become sv_ markers. These match the
      // markers given to small-video history entries further down, so a small video counts as
      // matching earlier small videos in the recent-click counts.
      if ("2".equals(video_type)) { // 小视频特殊处理
        current_topic = "sv_topic"
      };
      var current_attention = doc_info_json.getJSONArray("keywords_content").toArray().map(f => f.toString).toList.take(3)
      if ("2".equals(video_type)) { // 小视频特殊处理
        current_attention = List("sv_kw")
      }
      var current_tag = doc_info_json.getJSONArray("tag_list").toArray().map(f => f.toString).toList.take(1)
      if ("2".equals(video_type)) { // 小视频特殊处理
        current_tag = List("sv_tag")
      }

      // Stays 0.0 unless both keyword lists hold real words: sv markers, a missing previous item
      // ("-1") or an empty keyword list skip the calculation.
      var current_attention_and_last_attention_sim = 0.0
      if (!current_attention.contains("sv_kw") && !last_attention.contains("sv_kw") && !last_attention.contains("-1") && current_attention.nonEmpty && last_attention.nonEmpty) { // 小视频和-1不计算
        // Each side's word vectors are summed element-wise; unknown words add zero_vec. zip
        // truncates to the shorter list, so a vector with fewer than 100 values shortens the sum.
        // Example: vectors (1, 0, …) and (0, 1, …) sum to (1, 1, 0, …).
        var last_attention_vec: List[Double] = List.fill(100)(0.0)
        var current_attention_vec: List[Double] = List.fill(100)(0.0)

        current_attention.foreach(w => {
          val vec = br_wv.value.getOrElse(w, zero_vec).split(" ").map(_.toDouble)
          current_attention_vec = current_attention_vec.zip(vec).map(pair => pair._1 + pair._2)
        })
        last_attention.foreach(w => {
          val vec = br_wv.value.getOrElse(w, zero_vec).split(" ").map(_.toDouble)
          last_attention_vec = last_attention_vec.zip(vec).map(pair => pair._1 + pair._2)
        })
        // If none of one side's words is in the table, its sum is all zeros and the cosine is 0.
        current_attention_and_last_attention_sim = cosvec(last_attention_vec.toVector, current_attention_vec.toVector)
      }

      // Counts, over all earlier ranked items, how many of each item's first three keywords appear
      // among the current keywords; "-1" placeholders never count. Example: items with "a b" and
      // "b c" against current keywords (b, c) give 1 + 2 = 3.
      var ranked_continuous_attention_count = 0
      // upper_info holds earlier ranked items separated by ";", each in the same comma layout as
      // last_info (1 type, 2 topic, 3 tag, 4 keywords). A first entry of "0" marks the list as
      // empty and skips all upper-item features.
      val upper_info_list = upper_info.split(";")
      if (upper_info_list(0) != "0" && upper_info_list.nonEmpty) {
        upper_info_list.foreach(w => {
          val cur_splist = w.split(",")
          val cur_attention = {
            if (cur_splist.size > 1)
              cur_splist(4).split(" ").take(3).toList
            else
              List("-1")
          }
          cur_attention.foreach(att => {
            if (current_attention.contains(att)) {
              if (!"-1".equals(att))
                ranked_continuous_attention_count += 1
            }
          })
        })
      }

      var ranked_continuous_type_count = 0
      var ranked_continuous_category_count = 0
      var ranked_continuous_sub_category_count = 0
      // ranked_type_ratio is the share of earlier items whose type equals video_type; an item with
      // no comma has type "-1". Example: types 1, 1, 2 with video_type 1 give 2 / 3. It stays 0.0
      // when the list is marked empty.
      var ranked_type_ratio = 0.0
      var ranked_type_ratio_fenzi = 0.0 // 占比分子
      var ranked_type_ratio_fenmu = 0.0 // 占比分母
      if (upper_info_list(0) != "0" && upper_info_list.nonEmpty) {
        upper_info_list.foreach(w => {
          val cur_splist = w.split(",")
          val cur_videotype = {
            if (cur_splist.size > 1)
              cur_splist(1)
            else
              "-1"
          }
          ranked_type_ratio_fenmu += 1
          if (video_type.equals(cur_videotype)) {
            ranked_type_ratio_fenzi += 1
          }
        })
      }
      if (ranked_type_ratio_fenmu > 0) {
        ranked_type_ratio = ranked_type_ratio_fenzi/ranked_type_ratio_fenmu
      }

      // Matching keywords over all keywords of earlier items. The "-1" placeholder of an item with
      // no comma counts in the denominator but never in the numerator. Example: items "a b c" and
      // one with no comma, against current keyword a, give 1 / 4.
      var ranked_attention_ratio = 0.0
      var ranked_attention_ratio_fenzi = 0.0
      var ranked_attention_ratio_fenmu = 0.0
      if (upper_info_list(0) != "0" && upper_info_list.nonEmpty) {
        upper_info_list.foreach(w => {
          val cur_splist = w.split(",")
          val cur_attention = {
            if (cur_splist.size > 1)
              cur_splist(4).split(" ").take(3).toList
            else
              List("-1")
          }
          ranked_attention_ratio_fenmu = ranked_attention_ratio_fenmu + cur_attention.size
          cur_attention.foreach(att => {
            if (current_attention.contains(att)) {
              if (!"-1".equals(att))
                ranked_attention_ratio_fenzi += 1
            }
          })
        })
      }
      if (ranked_attention_ratio_fenmu > 0)
        ranked_attention_ratio = ranked_attention_ratio_fenzi/ranked_attention_ratio_fenmu

      // Share of earlier items whose topic (field 2) equals current_topic, where "-1" topics never
      // count as a match. The list is walked in reverse, which does not change a ratio.
      var ranked_category_ratio = 0.0
      var ranked_category_ratio_fenzi = 0.0
      var ranked_category_ratio_fenmu = 0.0
      if (upper_info_list(0) != "0" && upper_info_list.nonEmpty) {
        upper_info_list.reverse.foreach(w => {
          val cur_splist = w.split(",")
          val cur_topic = {
            if (cur_splist.size > 1)
              cur_splist(2)
            else
              "-1"
          }
          ranked_category_ratio_fenmu += 1
          if (cur_topic.equals(current_topic)) {
            if (!"-1".equals(cur_topic))
              ranked_category_ratio_fenzi += 1
          }
        })
      }
      if (ranked_category_ratio_fenmu > 0)
        ranked_category_ratio = ranked_category_ratio_fenzi/ranked_category_ratio_fenmu

      // Share of earlier items whose tag (field 3) is the current item's single tag. If the item
      // had no tags, current_tag is still empty here, so nothing matches.
      var ranked_sub_category_ratio = 0.0
      var ranked_sub_category_ratio_fenzi = 0.0
      var ranked_sub_category_ratio_fenmu = 0.0
      if (upper_info_list(0) != "0") {
        upper_info_list.foreach(w => {
          val cur_splist = w.split(",")
          val cur_tag = {
            if (cur_splist.size > 1)
              cur_splist(3)
            else
              "-1"
          }
          ranked_sub_category_ratio_fenmu += 1
          if (current_tag.contains(cur_tag)) {
            ranked_sub_category_ratio_fenzi += 1
          }
        })
      }
      if (ranked_sub_category_ratio_fenmu > 0)
        ranked_sub_category_ratio = ranked_sub_category_ratio_fenzi/ranked_sub_category_ratio_fenmu
      // One Breaks instance serves the three scans below. Each breakable block catches only the
      // break thrown inside it, and the blocks run one after another, so each break ends only its
      // own scan.
      val loop = new Breaks
      // Walks the earlier items from the end of the list and counts how many in a row share
      // video_type, stopping at the first that differs. Example: types 1, 2, 1, 1 with video_type
      // 1 give 2.
      if (upper_info_list(0) != "0" && upper_info_list.nonEmpty) {
        loop.breakable(
          upper_info_list.reverse.foreach(w => {
            val cur_splist = w.split(",")
            val cur_videotype = {
              if (cur_splist.size > 1)
                cur_splist(1)
              else
                "-1"
            }
            if (video_type.equals(cur_videotype)) {
              ranked_continuous_type_count += 1
            } else {
              loop.break()
            }
          })
        )
      }
      // The same run count for topic. Unlike the category ratio, "-1" is not excluded, so a
      // current topic of "-1" counts a run of items without a topic.
      if (upper_info_list(0) != "0" && upper_info_list.nonEmpty) {
        loop.breakable(
          upper_info_list.reverse.foreach(w => {
            val cur_splist = w.split(",")
            val cur_topic = {
              if (cur_splist.size > 1)
                cur_splist(2)
              else
                "-1"
            }
            if (cur_topic.equals(current_topic)) {
              ranked_continuous_category_count += 1
            } else {
              loop.break()
            }
          })
        )
      }

      // The same run count for the current tag; an empty current_tag stops at the first item and
      // gives 0.
      if (upper_info_list(0) != "0") {
        loop.breakable(
          upper_info_list.reverse.foreach(w => {
            val cur_splist = w.split(",")
            val cur_tag = {
              if (cur_splist.size > 1)
                cur_splist(3)
              else
                "-1"
            }
            if (current_tag.contains(cur_tag)) {
              ranked_continuous_sub_category_count += 1
            } else {
              loop.break()
            }
          })
        )
      }


      /*********************2.当前物品特征********************/
      val current_item_type_and_last_item_type = "current_item_type_and_last_item_type_" + video_type + "_" + last_type

      /*********************3.最近点击行为特征,coldstart*********************/
      var recent_click_attention_need = 0 // 需要的attention次数
      // These counters start at 0 and the two distributions at "-1:0". The defaults are written
      // out unchanged when the user has no read history.
      var recent_click_type_need = 0 // 需要的type次数
      var recent_click_category_need = 0 // 需要的二级分类次数
      var recent_click_sub_category_need = 0 // 需要的三级分类次数
      var recent_click_category_dist = "-1:0"
      var recent_click_item_type_dist = "-1:0"

      /*********************4.用户偏好coldstart*********************/
      val his_info_json = JSON.parseObject(user_interest)

      /** *****kw兴趣特征***** */
      val l_kw_listbuffer = new ListBuffer[String]
      // Presence is tested on the raw JSON text containing the quoted key. kw_map is read as its
      // serialized text with braces removed and split on ",", so each entry is a key:score pair in
      // JSON text form. Only pairs whose score parses as a double above 0.05 are kept, as raw
      // text. A missing kw_map gives "-1", which has no ":" and is dropped, so the buffer can stay
      // empty and print as an empty field.
      if (user_interest.contains("\"long_interest\"")) {
        val long_interest = his_info_json.get("long_interest").toString
        val long_interest_json = JSON.parseObject(long_interest)
        val l_kw_map = long_interest_json.getOrDefault("kw_map", "-1").toString.replace("{", "").replace("}", "")
        val l_kw_list = l_kw_map.split(",")
        if (l_kw_list.isEmpty) {
          l_kw_listbuffer.append("-1")
        } else {
          l_kw_list.foreach(w => {
            if (w.contains(":")) {
              var score = 0.0
              if (verify(w.split(":")(1), "double")) {
                score = w.split(":")(1).toDouble
              }
              if (score > 0.05) {
                l_kw_listbuffer.append(w)
              }
            }
          })
        }
      } else {
        l_kw_listbuffer.append("-1")
      }

      val r_kw_listbuffer = new ListBuffer[String]
      // Same filtering as the long-term keywords, but pairs containing an ASCII or full-width
      // question mark are also dropped.
      if (user_interest.contains("\"recent_interest\"")) {
        val recent_interest = his_info_json.getOrDefault("recent_interest", "{}").toString
        val recent_interest_json = JSON.parseObject(recent_interest)
        val r_kw_map = recent_interest_json.getOrDefault("kw_map", "-1").toString.replace("{", "").replace("}", "")
        val r_kw_list = r_kw_map.split(",")

        if (r_kw_list.isEmpty) {
          r_kw_listbuffer.append("-1")
        } else {
          r_kw_list.foreach(w => {
            if (w.contains(":") && !w.contains("?") && !w.contains("？")) {
              var score = 0.0
              if (verify(w.split(":")(1), "double")) {
                score = w.split(":")(1).toDouble
              }
              if (score > 0.05) {
                r_kw_listbuffer.append(w)
              }
            }
          })
        }
      } else {
        r_kw_listbuffer.append("-1")
      }

      // The "-1" placeholder is not counted, so it alone gives 0.
      val user_attention_count_long = l_kw_listbuffer.count(_ != "-1") // 长期用户偏好attention数量
      val user_attention_count_recent = r_kw_listbuffer.count(_ != "-1") // 短期用户偏好attention数量

      /*********************5.用户偏好:topic********************/
      // 长期topic偏好
      val l_topic_listbuffer = new ListBuffer[String]
      // Parsed like the keyword map; pairs containing "id" are also dropped. That filter is a
      // substring test on the whole pair text.
      if (user_interest.contains("\"long_interest\"")) {
        val long_interest = his_info_json.get("long_interest").toString
        val long_interest_json = JSON.parseObject(long_interest)
        val l_topic_map = long_interest_json.getOrDefault("topic_map", "-1").toString.replace("{", "").replace("}", "")
        val l_topic_list = l_topic_map.split(",")

        if (l_topic_list.isEmpty) {
          l_topic_listbuffer.append("-1")
        } else {
          l_topic_list.foreach(w => {
            if (w.contains(":") && !w.contains("id")  && verify(w.split(":")(1), "double") && w.split(":")(1).toDouble > 0.05) {
              l_topic_listbuffer.append(w)
            }
          })
        }
      } else {
        l_topic_listbuffer.append("-1")
      }

      // 短期topic偏好
      val r_topic_listbuffer = new ListBuffer[String]
      // Recent topics use the same rules as long-term topics.
      if (user_interest.contains("\"recent_interest\"")) {
        val recent_interest = his_info_json.get("recent_interest").toString
        val recent_interest_json = JSON.parseObject(recent_interest)
        val r_topic_map = recent_interest_json.getOrDefault("topic_map", "-1").toString.replace("{", "").replace("}", "")
        val r_topic_list = r_topic_map.split(",")

        if (r_topic_list.isEmpty) {
          r_topic_listbuffer.append("-1")
        } else {
          r_topic_list.foreach(w => {
            if (w.contains(":") && !w.contains("id")  && verify(w.split(":")(1), "double") && w.split(":")(1).toDouble > 0.05) {
              r_topic_listbuffer.append(w)
            }
          })
        }
      } else {
        r_topic_listbuffer.append("-1")
      }

      /*********************6.用户偏好:tag********************/
      // 长期tag偏好
      val l_tag_listbuffer = new ListBuffer[String]
      // Tags use the topic rules without the "id" filter.
      if (user_interest.contains("\"long_interest\"")) {
        val long_interest = his_info_json.get("long_interest").toString
        val long_interest_json = JSON.parseObject(long_interest)
        val l_tag_map = long_interest_json.getOrDefault("tag_map", "-1").toString.replace("{", "").replace("}", "")
        val l_tag_list = l_tag_map.split(",")

        if (l_tag_list.isEmpty) {
          l_tag_listbuffer.append("-1")
        } else {
          l_tag_list.foreach(w => {
            if (w.contains(":")  && verify(w.split(":")(1), "double") && w.split(":")(1).toDouble > 0.05) {
              l_tag_listbuffer.append(w)
            }
          })
        }
      } else {
        l_tag_listbuffer.append("-1")
      }

      // 短期tag偏好
      val r_tag_listbuffer = new ListBuffer[String]
      if (user_interest.contains("\"recent_interest\"")) {
        val recent_interest = his_info_json.get("recent_interest").toString
        val recent_interest_json = JSON.parseObject(recent_interest)
        val r_tag_map = recent_interest_json.getOrDefault("tag_map", "-1").toString.replace("{", "").replace("}", "")
        val r_tag_list = r_tag_map.split(",")

        if (r_tag_list.isEmpty) {
          r_tag_listbuffer.append("-1")
        } else {
          r_tag_list.foreach(w => {
            if (w.contains(":")  && verify(w.split(":")(1), "double") && w.split(":")(1).toDouble > 0.05) {
              r_tag_listbuffer.append(w)
            }
          })
        }
      } else {
        r_tag_listbuffer.append("-1")
      }

      // 6.点击行为序列
      val his_buffer = new ListBuffer[Tuple5[String, String, Int, List[String], List[String]]]
      // Each read-history entry becomes a tuple of (type, topic, op_time, tags, keywords). An
      // action of "0" maps to type "1", and any other action, including a missing one, maps to
      // "0". A blank topic becomes "-1".
      if (user_interest.contains("user_read_history")) {
        val split = his_info_json.getJSONArray("user_read_history").toArray().map(f => f.toString)
        split.foreach(w => {
          val item_json = JSON.parseObject(w)
          val his_action = item_json.getOrDefault("action", "-1").toString
          val his_type = {
            if ("0".equals(his_action))
              "1"
            else
              "0"
          }

          var his_topic = item_json.getOrDefault("topic", "-1").toString
          if (his_topic.trim.length < 1) {
            his_topic = "-1"
          }

          val his_kw_list = new ListBuffer[String]
          val his_tag_list = new ListBuffer[String]
          val his_kw_tag = item_json.getOrDefault("keywords_content", "-1").toString
          // op_time must be an integer string; a missing value becomes -1, which sorts after every
          // non-negative time.
          val his_optime = item_json.getOrDefault("op_time", "-1").toString.toInt
          // Here keywords_content is read as a comma-separated string. A missing value gives the
          // single token "-1", which lands in the keyword list.
          his_kw_tag.split(",").foreach(kw => {
            if (!kw.contains("KS_") && !kw.contains("TAG_")) {
              his_kw_list.append(kw)
            }
            if (kw.contains("TAG_")) {
              // This keeps the text after the first underscore: "TAG_music" gives "music". "KS_"
              // tokens are dropped from both lists.
              his_tag_list.append(kw.split("_", 2)(1))
            }
          })
          // Empty lists get a "-1" placeholder, so every history tuple carries non-empty lists.
          if (his_kw_list.size < 1) {
            his_kw_list.append("-1")
          }
          if (his_tag_list.size < 1) {
            his_tag_list.append("-1")
          }
          val res = (his_type, his_topic, his_optime, his_tag_list.toList, his_kw_list.toList.take(3))
          his_buffer.append(res)
        })
      }
      // 6.2增加小视频点击行为序列
      if (user_interest.contains("small_video_read_history")) {
        val s_split = his_info_json.getJSONArray("small_video_read_history").toArray().map(f => f.toString)
        s_split.foreach(w => {
          val item_json = JSON.parseObject(w)
          val his_topic = "sv_topic"
          val his_type = "2"
          val his_kw_list = new ListBuffer[String]
          val his_tag_list = new ListBuffer[String]
          val his_optime = item_json.getOrDefault("op_time", "-1").toString.toInt
          his_kw_list.append("sv_kw")
          his_tag_list.append("sv_tag")

          val res = (his_type, his_topic, his_optime, his_tag_list.toList, his_kw_list.toList)
          his_buffer.append(res)
        })
      }

      if (his_buffer.nonEmpty) {
        // Both histories are merged, sorted by op_time from newest to oldest, and cut to the 40
        // newest entries.
        val sorted_history = his_buffer.sortWith((x, y) => x._3 > y._3).take(40)
        // Counts clicks per topic under "topicdist#<topic>" and per type under "typedist_<type>".
        // The first occurrence inserts 1 and later ones add 1, so each value is a count. "-1"
        // topics never get a key.
        val Distrib = new scala.collection.mutable.HashMap[String, Int]
        sorted_history.foreach(w => {
          val histype = w._1
          val his_topic = w._2
          val his_tag_list = w._4
          val his_kw_list = w._5

          if (Distrib.contains("topicdist#" + his_topic)) {
            Distrib.update("topicdist#" + his_topic, Distrib("topicdist#" + his_topic) + 1)
          }
          if (!Distrib.contains("topicdist#" + his_topic)) {
            if (!"-1".equals(his_topic))
              Distrib.update("topicdist#" + his_topic, 1)
          }

          if (Distrib.contains("typedist_" + histype)) {
            Distrib.update("typedist_" + histype, Distrib("typedist_" + histype) + 1)
          }
          if (!Distrib.contains("typedist_" + histype)) {
            if (!"-1".equals(histype))
              Distrib.update("typedist_" + histype, 1)
          }

          // For each history entry, adds one for every current keyword found among its keywords,
          // so a keyword is counted once per entry. Example: current keywords (a, b) with entries
          // (a) and (a, b) give 3.
          if (current_attention.nonEmpty) {
            // 需要的attention
            current_attention.foreach(att => {
              if (his_kw_list.contains(att)) {
                recent_click_attention_need += 1
              }
            })
          }

          // 需要的type
          if (video_type.equals(histype)) {
            // Counts entries of the same type; a current small video matches small-video history
            // entries.
            recent_click_type_need += 1
          }
          // 需要的二级分类
          if (!"-1".equals(current_topic)) {
            if (current_topic.equals(his_topic)) {
              recent_click_category_need += 1
            }
          }
          // 需要的三级分类
          if (current_tag.nonEmpty) {
            // Only the single current tag is looked up; an item with no tags adds nothing.
            if (his_tag_list.contains(current_tag(0)))
              recent_click_sub_category_need += 1
          }

        })

        // Turns the counts into space-joined key:count strings, such as "topicdist#a:2
        // topicdist#b:1". HashMap iteration order is not fixed, so the pair order may vary. If
        // every history topic was "-1", the topic string is empty instead of the "-1:0" default.
        val topic_dist = new ListBuffer[String]
        val type_dist = new ListBuffer[String]
        Distrib.foreach(w => {
          if (w._1.contains("topicdist#")) {
            topic_dist.append(w._1 + ":" + w._2)
          }
          if (w._1.contains("typedist_")) {
            type_dist.append(w._1 + ":" + w._2)
          }

        })
        recent_click_category_dist = topic_dist.mkString(" ")
        recent_click_item_type_dist = type_dist.mkString(" ")
      }

      // Placeholders are filled only now, after all features are computed, so they change the
      // output text but none of the matches above.
      if (current_attention.isEmpty) {
        current_attention = List("-1")
      }
      if (current_tag.isEmpty) {
        current_tag = List("-1")
      }
      if (current_topic.trim.length < 1) {
        current_topic = "-1"
      }

      (mid + "\t" + docid + "\t" +
        l_topic_listbuffer.mkString(" ") + "\t" +
        l_tag_listbuffer.mkString(" ") + "\t" +
        l_kw_listbuffer.mkString(" ") + "\t" +
        r_topic_listbuffer.mkString(" ") + "\t" +
        r_tag_listbuffer.mkString(" ") + "\t" +
        r_kw_listbuffer.mkString(" ") + "\t" +
        current_topic + "\t" +
        current_tag.head + "\t" +
        current_attention.mkString(" ") + "\t" +
        current_item_type_and_last_item_type + "\t" +
        current_attention_and_last_attention_sim + "\t" +
        user_attention_count_long + "\t" +
        user_attention_count_recent + "\t" +
        recent_click_category_dist + "\t" +
        recent_click_item_type_dist + "\t" +
        recent_click_attention_need + "\t" +
        recent_click_type_need + "\t" +
        recent_click_category_need + "\t" +
        recent_click_sub_category_need + "\t" +
        ranked_continuous_attention_count + "\t" +
        ranked_continuous_type_count + "\t" +
        ranked_continuous_category_count + "\t" +
        ranked_continuous_sub_category_count + "\t" +
        ranked_attention_ratio + "\t" +
        ranked_category_ratio + "\t" +
        ranked_sub_category_ratio + "\t" +
        ranked_type_ratio + "\t" +
        qscore + "\t" +
        index_number + "\t" +
        click + "\t" + time)
    })

    // Writes one line per input record with 33 tab-separated fields: the two ids, the six interest
    // lists, the current topic, tag and keywords, then the derived features, ending with
    // index_number, click and time.
    input.saveAsTextFile(args(1))
  }
}
