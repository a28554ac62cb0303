/*
 * Turns tab-separated click samples into lines of feature ids for a DNN, as a Spark batch job. Two
 * tab-separated name-to-id dictionaries are read from the first two arguments, collected to the
 * driver and broadcast. Each sample row from the third argument is then mapped by building keys
 * from a feature prefix plus the row's raw or bucketed value, and looking them up in one of the
 * two dictionaries. A missed lookup falls back to a per-feature default key ending in "_-1" or to
 * the literal "-1". The map is lazy, so no sample is read until the final save writes one
 * 43-column line per input row to the fourth argument.
 */
package com.quaritix.sogo.context_dnn

import org.apache.spark.{SparkContext, SparkConf}
import scala.collection.mutable.ListBuffer

object feature_id_map_v1 {

  /**
   * Expects four paths in order: first dictionary, second dictionary, sample input, output
   * directory. A missing argument raises an index error at the point it is first read.
   */
  def main(args: Array[String]) {

    // set up environment
    val sparkConf = new SparkConf().setAppName("context_dnn")
    val sc = new SparkContext(sparkConf)

    // broadcast parameter map
    val id_map1 = sc.textFile(args(0)).map{f =>
      // Each dictionary line needs at least two tab-separated columns, name then id; extra columns
      // are ignored and a shorter line fails the job. collectAsMap pulls the whole dictionary into
      // driver memory and keeps only one id for a repeated name.
      val name = f.split("\t")(0)
      val id = f.split("\t")(1)
      (name, id)
    }.collectAsMap()

    // Broadcasting ships one read-only copy of the map to each executor instead of serializing it
    // into every task closure.
    val br_id_map1 = sc.broadcast(id_map1)
    // This second dictionary serves the l_kw, r_kw and item_kw groups plus
    // recent_click_attention_need, ranked_continuous_attention_count and qscore. Every other key
    // is looked up in the first, so a key placed in the wrong file always misses.
    val id_map2 = sc.textFile(args(1)).map{f =>
      val name = f.split("\t")(0)
      val id = f.split("\t")(1)
      (name, id)
    }.collectAsMap()
    val br_id_map2 = sc.broadcast(id_map2)

    // generate dnn format feature
    val base_feature = sc.textFile(args(2)).map{f =>

      // Fields are read by fixed position up to index 42, so each row needs at least 43
      // tab-separated fields. String.split drops trailing empty fields, so a row ending in empty
      // columns also fails with an index error. Columns 13 and 14 are never read.
      val line = f.split("\t")
      val mid = line(0)
      val docid = line(1)

      // left features
      val l_topic_list = line(2)
      var l_topic_feature = ListBuffer[String]()
      val l_topic_default = br_id_map1.value.getOrElse("l_topic_-1", "-1")
      // A "-1" substring anywhere in the field, or a field with no colon, sends the whole group to
      // its default id and skips token parsing.
      if (l_topic_list.contains("-1") || !l_topic_list.contains(":")) {
        val id = l_topic_default
        l_topic_feature.append(id)
      }
      else {
        // Tokens are space-separated name:score pairs. Quotes are stripped from the name, and the
        // score is multiplied by 10 and truncated, so "sports":0.45 becomes key l_topic_sports_4.
        // Tokens are not checked for shape here, so a token without a colon or with a non-numeric
        // score throws and fails the task.
        val spl = l_topic_list.split(" ")
        for (w <- spl) {
          val k = w.split(":")(0).replace("\"", "")
          val score = (w.split(":")(1).toDouble*10).toInt
          val key = "l_topic_" + k + "_" + score
          // A token whose key is not in the dictionary is dropped rather than replaced by the
          // default.
          val id = br_id_map1.value.getOrElse(key, "-1")
          if (id != "-1") {
            l_topic_feature.append(id)
          }
        }
      }
      // Keeps the column non-empty: if every token missed, the default id is used, or "-1" when
      // the dictionary has no default key.
      if (l_topic_feature.size < 1) {
        l_topic_feature.append(br_id_map1.value.getOrElse("l_topic_-1", "-1"))
      }

      val l_tag_list = line(3)
      var l_tag_feature = ListBuffer[String]()
      var l_tag_feature_rank = ListBuffer[Tuple2[String,Int]]()
      val l_tag_default = br_id_map1.value.getOrElse("l_tag_-1", "-1")
      if (l_tag_list.contains("-1") || !l_tag_list.contains(":")) {
        val id = l_tag_default
        l_tag_feature.append(id)
      }
      else {
        val spl = l_tag_list.split(" ")
        for (w <- spl) {
          // Tokens that do not split on ':' into exactly two parts are skipped.
          if (w.split(":").length == 2) {
            val k = w.split(":")(0).replace("\"", "")
            val score = (w.split(":")(1).toDouble*10).toInt
            val key = "l_tag_" + k + "_" + score
            val id = br_id_map1.value.getOrElse(key, "-1")
            if (id != "-1") {
              // The id is kept together with its bucketed score so the list can be ranked below.
              l_tag_feature_rank.append(new Tuple2(id, score))
            }
          }
        }
        // Keeps the 50 ids with the highest bucketed score. sortWith is stable, so equal scores
        // keep input order: scores 7, 9, 7 emit the 9 first, then the two 7s as they appeared.
        l_tag_feature = l_tag_feature_rank.sortWith(_._2 > _._2).take(50).map(_._1)

      }
      if (l_tag_feature.size < 1) {
        l_tag_feature.append(br_id_map1.value.getOrElse("l_tag_-1", "-1"))
      }

      val l_kw_list = line(4)
      var l_kw_feature = ListBuffer[String]()
      var l_kw_feature_rank = ListBuffer[Tuple2[String,Int]]()
      // Parsing is the same as for tags, but against the second dictionary and capped at 80. The
      // final list size also feeds user_attention_count_l below.
      val l_kw_default = br_id_map2.value.getOrElse("l_kw_-1", "-1")
      if (l_kw_list.contains("-1") || !l_kw_list.contains(":")) {
        val id = l_kw_default
        l_kw_feature.append(id)
      }
      else {
        val spl = l_kw_list.split(" ")
        for (w <- spl) {
          if (w.split(":").length == 2) {
            val k = w.split(":")(0).replace("\"", "")
            val score = (w.split(":")(1).toDouble*10).toInt
            val key = "l_kw_" + k + "_" + score
            val id = br_id_map2.value.getOrElse(key, "-1")
            if (id != "-1") {
              l_kw_feature_rank.append(new Tuple2(id, score))
            }
          }
        }
        l_kw_feature = l_kw_feature_rank.sortWith(_._2 > _._2).take(80).map(_._1)
      }
      if (l_kw_feature.size < 1) {
        l_kw_feature.append(br_id_map2.value.getOrElse("l_kw_-1", "-1"))
      }

      // right features
      val r_topic_list = line(5)
      // The right-side groups repeat the left-side logic with r_ prefixes and the same caps of 50
      // tags and 80 keywords.
      var r_topic_feature = ListBuffer[String]()
      val r_topic_default = br_id_map1.value.getOrElse("r_topic_-1", "-1")
      if (r_topic_list.contains("-1") || !r_topic_list.contains(":")) {
        val id = r_topic_default
        r_topic_feature.append(id)
      }
      else {
        val spl = r_topic_list.split(" ")
        for (w <- spl) {
          val k = w.split(":")(0).replace("\"", "")
          val score = (w.split(":")(1).toDouble*10).toInt
          val key = "r_topic_" + k + "_" + score
          val id = br_id_map1.value.getOrElse(key, "-1")
          if (id != "-1") {
            r_topic_feature.append(id)
          }
        }
      }
      if (r_topic_feature.size < 1) {
        r_topic_feature.append(br_id_map1.value.getOrElse("r_topic_-1", "-1"))
      }

      val r_tag_list = line(6)
      var r_tag_feature = ListBuffer[String]()
      var r_tag_feature_rank = ListBuffer[Tuple2[String,Int]]()
      val r_tag_default = br_id_map1.value.getOrElse("r_tag_-1", "-1")
      if (r_tag_list.contains("-1") || !r_tag_list.contains(":")) {
        val id = r_tag_default
        r_tag_feature.append(id)
      }
      else {
        val spl = r_tag_list.split(" ")

        // As in the topic loops, tokens are not checked for shape here, so a malformed token
        // throws instead of being skipped.
        for (w <- spl) {
          val k = w.split(":")(0).replace("\"", "")
          val score = (w.split(":")(1).toDouble*10).toInt
          val key = "r_tag_" + k + "_" + score
          val id = br_id_map1.value.getOrElse(key, "-1")
          if (id != "-1") {
            r_tag_feature_rank.append(new Tuple2(id, score))
          }
        }
        r_tag_feature = r_tag_feature_rank.sortWith(_._2 > _._2).take(50).map(_._1)
      }
      if (r_tag_feature.size < 1) {
        r_tag_feature.append(br_id_map1.value.getOrElse("r_tag_-1", "-1"))
      }

      val r_kw_list = line(7)
      var r_kw_feature = ListBuffer[String]()
      var r_kw_feature_rank = ListBuffer[Tuple2[String,Int]]()
      val r_kw_default = br_id_map2.value.getOrElse("r_kw_-1", "-1")
      if (r_kw_list.contains("-1") || !r_kw_list.contains(":")) {
        val id = r_kw_default
        r_kw_feature.append(id)
      }
      else {
        val spl = r_kw_list.split(" ")
        for (w <- spl) {
          if (w.split(":").length == 2) {
            val k = w.split(":")(0).replace("\"", "")
            val score = (w.split(":")(1).toDouble*10).toInt
            val key = "r_kw_" + k + "_" + score
            val id = br_id_map2.value.getOrElse(key, "-1")
            if (id != "-1") {
              r_kw_feature_rank.append(new Tuple2(id, score))
            }
          }
        }
        r_kw_feature = r_kw_feature_rank.sortWith(_._2 > _._2).take(80).map(_._1)
      }
      if (r_kw_feature.size < 1) {
        r_kw_feature.append(br_id_map2.value.getOrElse("r_kw_-1", "-1"))
      }

      // item features
      val current_topic = line(8)
      // The topic is looked up as given. A miss falls back to item_topic_-1, and if that key is
      // also absent the column holds "-1".
      val item_topic_k = "item_topic_" + current_topic
      var item_topic_feature = ""
      item_topic_feature = br_id_map1.value.getOrElse(item_topic_k, "-1")
      if (item_topic_feature == "-1") {
        item_topic_feature = br_id_map1.value.getOrElse("item_topic_-1", "-1")
      }

      val item_tag_default = br_id_map1.value.getOrElse("item_tag_-1", "-1")
      // The tag is trimmed before the key is formed; the other single-value columns are used
      // untrimmed.
      var current_tag = line(9).trim
      val item_tag_k = "item_tag_" + current_tag
      val item_tag_feature = br_id_map1.value.getOrElse(item_tag_k, item_tag_default)

      val item_kw_default = br_id_map2.value.getOrElse("item_kw_-1", "-1")
      var item_kw_feature = ListBuffer[String]()
      val current_kw = line(10)
      // Each space-separated keyword is looked up without a score bucket. A miss contributes the
      // default instead of being dropped, so this column has one id per token.
      for (w <- current_kw.split(" ")){
        val item_kw_k = "item_kw_" + w
        val item_kw_id = br_id_map2.value.getOrElse(item_kw_k, item_kw_default)
        item_kw_feature.append(item_kw_id)
      }

      val current_item_type_and_last_item_type = line(11)
      // The raw column value is itself the dictionary key, with no prefix added.
      val current_item_type_and_last_item_type_feature = br_id_map1.value.getOrElse(current_item_type_and_last_item_type, "-1")

      // click history features
      val current_attention_and_last_attention_sim = line(12).toDouble
      // The similarity is multiplied by 100 and truncated: 0.257 gives key
      // current_attention_and_last_attention_sim_25. A non-numeric value fails the task.
      val current_attention_and_last_attention_sim_k = "current_attention_and_last_attention_sim_" + (current_attention_and_last_attention_sim*100).toInt
      val current_attention_and_last_attention_sim_feature = br_id_map1.value.getOrElse(current_attention_and_last_attention_sim_k,"-1").toString

      // The count comes from the final keyword list, not from a row column. Eighty kept keywords
      // give 79, while a single real match and the default fallback both give 0.
      val user_attention_count_l = l_kw_feature.size - 1
      val user_attention_count_l_k = "user_attention_count_l_" + user_attention_count_l.toString
      val user_attention_count_l_feature = br_id_map1.value.getOrElse(user_attention_count_l_k, "-1")

      val user_attention_count_r = r_kw_feature.size - 1
      val user_attention_count_r_k = "user_attention_count_r_" + user_attention_count_r.toString
      val user_attention_count_r_feature = br_id_map1.value.getOrElse(user_attention_count_r_k, "-1")

      val recent_click_category_dist = line(15)

      var recent_click_category_dist_feature = ListBuffer[String]()
      val recent_click_category_dist_default = br_id_map1.value.getOrElse("recent_click_category_dist_topic_-1", "-1")
      if (recent_click_category_dist.contains("-1")) {
        val id = recent_click_category_dist_default
        recent_click_category_dist_feature.append(id)
      }
      else {
        for (w <- recent_click_category_dist.split(" ")) {
          // Tokens look like prefix#category:weight. Only tokens whose part before ':' splits on
          // '#' into exactly two pieces are used, and the weight string goes into the key
          // unscaled.
          if (w.split(":")(0).split("#").length == 2) {
            val k = w.split(":")(0).split("#")(1)
            val weight = w.split(":")(1)
            val key = "recent_click_category_dist_topic_" + k + "_" + weight
            // Here a missed key yields the group default rather than being dropped; a token is
            // removed only when that default is itself absent and comes back as "-1".
            val id = br_id_map1.value.getOrElse(key, recent_click_category_dist_default)
            if (id != "-1") {
              recent_click_category_dist_feature.append(id)
            }
          }
        }
      }
      if (recent_click_category_dist_feature.size < 1) {
        recent_click_category_dist_feature.append(br_id_map1.value.getOrElse("recent_click_category_dist_topic_-1", "-1"))
      }

      val recent_click_type_dist = line(16)
      var recent_click_type_dist_feature = ListBuffer[String]()
      // Only a "-1" substring selects the default here, with no colon check, so every token must
      // contain both '_' and ':' or the task fails.
      if (recent_click_type_dist.contains("-1")) {
        val id = br_id_map1.value.getOrElse("recent_click_item_type_dist_type_-1", "-1")
        recent_click_type_dist_feature.append(id)
      }
      else {
        for (w <- recent_click_type_dist.split(" ")) {
          val k = w.split(":")(0).split("_")(1)
          val weight = w.split(":")(1)
          val key = "recent_click_item_type_dist_type_" + k + "_" + weight
          val id = br_id_map1.value.getOrElse(key, "-1")
          // A miss appends the literal "-1" rather than dropping the token or using the default.
          // The size check below fires only when the split yields no tokens at all.
          recent_click_type_dist_feature.append(id)
        }
      }
      if (recent_click_type_dist_feature.size < 1) {
        recent_click_type_dist_feature.append(br_id_map1.value.getOrElse("recent_click_item_type_dist_type_-1", "-1"))
      }

      val recent_click_attention = line(17)
      val recent_click_attention_k = "recent_click_attention_need_" + recent_click_attention
      // This lookup and ranked_continuous_attention_count use the second dictionary; the other
      // recent_click and ranked_continuous lookups use the first.
      val recent_click_attention_need_feature = br_id_map2.value.getOrElse(recent_click_attention_k, "-1")
      val recent_click_type = line(18)
      val recent_click_type_k = "recent_click_type_need_" + recent_click_type
      val recent_click_type_need_feature = br_id_map1.value.getOrElse(recent_click_type_k, "-1")

      val recent_click_category = line(19)
      val recent_click_category_k = "recent_click_category_need_" + recent_click_category
      val recent_click_category_need_feature = br_id_map1.value.getOrElse(recent_click_category_k, "-1")

      val recent_click_sub_category = line(20)
      val recent_click_sub_category_k = "recent_click_sub_category_need_" + recent_click_sub_category
      val recent_click_sub_category_need_feature = br_id_map1.value.getOrElse(recent_click_sub_category_k, "-1")

      val ranked_continuous_attention_count = line(21)
      val ranked_continuous_attention_count_k = "ranked_continuous_attention_count_" + ranked_continuous_attention_count
      val ranked_continuous_attention_count_feature = br_id_map2.value.getOrElse(ranked_continuous_attention_count_k, "-1")

      val ranked_continuous_type_count = line(22)
      val ranked_continuous_type_count_k = "ranked_continuous_type_count_" + ranked_continuous_type_count
      val ranked_continuous_type_count_feature = br_id_map1.value.getOrElse(ranked_continuous_type_count_k, "-1")

      val ranked_continuous_category_count = line(23)
      val ranked_continuous_category_count_bucket_k = "ranked_continuous_category_count_" + ranked_continuous_category_count
      val ranked_continuous_category_count_feature = br_id_map1.value.getOrElse(ranked_continuous_category_count_bucket_k, "-1")

      val ranked_continuous_sub_category_count = line(24)
      val ranked_continuous_sub_category_count_k = "ranked_continuous_sub_category_count_" + ranked_continuous_sub_category_count
      val ranked_continuous_sub_category_count_feature = br_id_map1.value.getOrElse(ranked_continuous_sub_category_count_k, "-1")

      // Ratios are multiplied by 100 and truncated, so 0.5 gives ranked_attention_ratio_50.
      val ranked_attention_ratio = (line(25).toDouble*100).toInt
      val ranked_attention_ratio_k = "ranked_attention_ratio_" + ranked_attention_ratio
      val ranked_attention_ratio_feature = br_id_map1.value.getOrElse(ranked_attention_ratio_k, "-1")

      val ranked_category_ratio = (line(26).toDouble*100).toInt
      val ranked_category_ratio_k = "ranked_category_ratio_" + ranked_category_ratio
      val ranked_category_ratio_feature = br_id_map1.value.getOrElse(ranked_category_ratio_k, "-1")

      val ranked_sub_category_ratio = (line(27).toDouble*100).toInt
      val ranked_sub_category_ratio_k = "ranked_sub_category_ratio_" + ranked_sub_category_ratio
      val ranked_sub_category_ratio_feature = br_id_map1.value.getOrElse(ranked_sub_category_ratio_k, "-1")

      val ranked_type_ratio = (line(28).toDouble*100).toInt
      val ranked_type_ratio_k = "ranked_type_ratio_" + ranked_type_ratio
      val ranked_type_ratio_feature = br_id_map1.value.getOrElse(ranked_type_ratio_k, "-1")

      // position / q score
      val qscore = (line(29).toDouble*100).toInt
      val qscore_k = "qscore_" + qscore
      val qscore_feature = br_id_map2.value.getOrElse(qscore_k, "-1")

      val position = line(30)
      val position_k = "position_" + position
      val position_feature = br_id_map1.value.getOrElse(position_k, "-1")

      // label
      val click = line(31)

      val video_type = line(32)
      val item_type = "item_type_" + video_type
      val item_type_feature = br_id_map1.value.getOrElse(item_type, "-1")

      val recent_30m_click_attention = line(33)
      val recent_30m_click_attention_k = "recent_30m_click_attention_need_" + recent_30m_click_attention
      val recent_30m_click_attention_need_feature = br_id_map1.value.getOrElse(recent_30m_click_attention_k, "-1")

      val recent_30m_click_type = line(34)
      val recent_30m_click_type_k = "recent_30m_click_type_need_" + recent_30m_click_type
      val recent_30m_click_type_need_feature = br_id_map1.value.getOrElse(recent_30m_click_type_k, "-1")

      val recent_30m_click_category = line(35)
      val recent_30m_click_category_k = "recent_30m_click_category_need_" + recent_30m_click_category
      val recent_30m_click_category_need_feature = br_id_map1.value.getOrElse(recent_30m_click_category_k, "-1")


      // recent 1 day
      val recent_1day_click_attention = line(36)
      val recent_1day_click_attention_k = "recent_1day_click_attention_need_" + recent_1day_click_attention
      val recent_1day_click_attention_need_feature = br_id_map1.value.getOrElse(recent_1day_click_attention_k, "-1")

      val recent_1day_click_type = line(37)
      val recent_1day_click_type_k = "recent_1day_click_type_need_" + recent_1day_click_type
      val recent_1day_click_type_need_feature = br_id_map1.value.getOrElse(recent_1day_click_type_k, "-1")

      val recent_1day_click_category = line(38)
      val recent_1day_click_category_k = "recent_1day_click_category_need_" + recent_1day_click_category
      val recent_1day_click_category_need_feature = br_id_map1.value.getOrElse(recent_1day_click_category_k, "-1")

      // video len / article len
      val video_len = line(39)
      val video_len_k = "video_len_" + video_len
      val video_len_feature = br_id_map1.value.getOrElse(video_len_k, "-1")

      val article_len = line(40)
      val article_len_k = "article_len_" + article_len
      val article_len_feature = br_id_map1.value.getOrElse(article_len_k, "-1")

      // current hour
      val current_hour = line(42)
      val current_hour_k = "current_hour_" + current_hour
      val current_hour_feature = br_id_map1.value.getOrElse(current_hour_k, "-1")

      // reading duration
      val read_duration = line(41)
      // Downstream readers depend on this column order, which differs from the order of
      // computation: the type ratio comes before the attention ratio, and position comes before
      // qscore. Multi-valued groups are space-joined inside one column, giving 43 tab-separated
      // columns, with click at index 31 and the raw reading duration last.
      mid + "\t" + docid + "\t" +  //  doc info
        l_topic_feature.mkString(" ") + "\t" + l_tag_feature.mkString(" ") + "\t" + l_kw_feature.mkString(" ") + "\t" +   // l feature
        r_topic_feature.mkString(" ") + "\t" + r_tag_feature.mkString(" ") + "\t" + r_kw_feature.mkString(" ") + "\t" +  // r feature
        item_topic_feature + "\t" + item_tag_feature + "\t" + item_kw_feature.mkString(" ") + "\t" +           // item feature
        current_item_type_and_last_item_type_feature + "\t" +                                                  // context history
        current_attention_and_last_attention_sim_feature + "\t" +
        user_attention_count_l_feature + "\t" + user_attention_count_r_feature + "\t" +
        recent_click_category_dist_feature.mkString(" ") + "\t" +
        recent_click_type_dist_feature.mkString(" ") + "\t" +
        recent_click_attention_need_feature + "\t" +
        recent_click_type_need_feature + "\t" +
        recent_click_category_need_feature + "\t" +
        recent_click_sub_category_need_feature + "\t" +
        ranked_continuous_attention_count_feature + "\t" +
        ranked_continuous_type_count_feature + "\t" +
        ranked_continuous_category_count_feature + "\t" +
        ranked_continuous_sub_category_count_feature + "\t" +
        ranked_type_ratio_feature + "\t" +
        ranked_attention_ratio_feature + "\t" +
        ranked_category_ratio_feature + "\t" +
        ranked_sub_category_ratio_feature + "\t" +
        position_feature + "\t" +
        qscore_feature + "\t" +                                                                                // position / q score
        click + "\t" +                                                                                         // label
        item_type_feature + "\t" +                                                                             // video type
        recent_30m_click_attention_need_feature + "\t" +                                                              // recent 30m click
        recent_30m_click_type_need_feature + "\t" +
        recent_30m_click_category_need_feature + "\t" +
        recent_1day_click_attention_need_feature + "\t" +                                                             // recent 1 day click
        recent_1day_click_type_need_feature + "\t" +
        recent_1day_click_category_need_feature + "\t" +
        video_len_feature + "\t" +                                                                             // video len / article len
        article_len_feature + "\t" +
        current_hour_feature + "\t" +
        read_duration                                                                                          // reading duration
    }
    // save result to hdfs for dnn input
    base_feature.saveAsTextFile(args(3))
  }
}
