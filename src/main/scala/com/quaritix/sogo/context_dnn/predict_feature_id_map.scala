/*
 * Turns a tab-separated feature log into rows of feature ids, using two tab-separated name-to-id
 * dictionaries. Both dictionaries are collected to the driver and broadcast, then each log row is
 * mapped on its own. Each field's value, raw or bucketed, is turned into a prefixed key and looked
 * up. Absent keys fall back to a per-field default id or to "-1". Arguments are read in order:
 * first dictionary, second dictionary, log input, output directory.
 */
package com.quaritix.sogo.context_dnn

import org.apache.spark.{SparkConf, SparkContext}

import scala.collection.mutable.ListBuffer

object predict_feature_id_map {

  /**
   * Expects at least four arguments; an index past the end of args throws before any Spark work
   * starts.
   */
  def main(args: Array[String]) {

    // No master is set here, so it must come from the launch command.
    val sparkConf = new SparkConf()
      .setAppName("context_dnn")

    val sc = new SparkContext(sparkConf)

    // Each dictionary line must hold a tab; field 0 becomes the key and field 1 the id, and a line
    // without a tab throws. On duplicate names collectAsMap keeps only one of the ids.
    val id_map1 = sc.textFile(args(0)).map(f => {
      val name = f.split("\t")(0)
      val id = f.split("\t")(1)
      (name, id)
    }).collectAsMap()
    // Broadcasting ships one copy of the map to each executor instead of one with every task
    // closure.
    val br_id_map1 = sc.broadcast(id_map1)

    val id_map2 = sc.textFile(args(1)).map(f => {
      val name = f.split("\t")(0)
      val id = f.split("\t")(1)
      (name, id)
    }).collectAsMap()
    val br_id_map2 = sc.broadcast(id_map2)

    // Each row needs at least 33 tab fields (indexes 0 to 32) or the index lookup throws; fields
    // 13 and 14 are never read.
    val base_feature = sc.textFile(args(2)).map(f => {
      // Lookups return this string when a key is absent, so a dictionary id that is literally "-1"
      // is treated the same as a missing key.
      val missing = "-1"

      val line = f.split("\t")
      val mid = line(0)
      val docid = line(1)

      val l_topic_list = line(2)
      var l_topic_feature = new ListBuffer[String]()
      val l_topic_default = br_id_map1.value.getOrElse("l_topic_-1", "-1")
      // Any "-1" substring anywhere in the field, or a field with no colon, sends the whole field
      // to the default id.
      if (l_topic_list.contains("-1") || !l_topic_list.contains(":")) {
        val id = l_topic_default
        l_topic_feature.append(id)
      }
      else {
        val spl = l_topic_list.split(" ")
        for (w <- spl) {
          // A token such as "music:0.37" gives k = music and score = (3.7).toInt = 3, so the key
          // is l_topic_music_3. Unlike the tag fields, a token without a colon throws here.
          val k = w.split(":")(0).replace("\"", "")
          val score = (w.split(":")(1).toDouble * 10).toInt
          val key = s"l_topic_${k}_${score}"
          val id =  br_id_map1.value.getOrElse(key, "-1")
          if (id != missing) {
            l_topic_feature.append(id)
          }
        }
      }
      // Guarantees a non-empty list, so the output column is never blank.
      if (l_topic_feature.size < 1) {
        l_topic_feature.append(br_id_map1.value.getOrElse("l_topic_-1", "-1"))
      }

      val l_tag_list = line(3)
      var l_tag_feature = new ListBuffer[String]()
      var l_tag_feature_rank = new ListBuffer[(String, Int)]()
      val l_tag_default = br_id_map1.value.getOrElse("l_tag_-1", "-1")
      if (l_tag_list.contains("-1") || !l_tag_list.contains(":")) {
        val id = l_tag_default
        l_tag_feature.append(id)
      }
      else {
        val spl = l_tag_list.split(" ")
        for (w <- spl) {
          // Tokens that do not split into exactly two parts on ':' are skipped rather than
          // throwing.
          if (w.split(":").size == 2) {
            val k = w.split(":")(0).replace("\"", "")
            val score = (w.split(":")(1).toDouble * 10).toInt
            val key = s"l_tag_${k}_${score}"
            val id = br_id_map1.value.getOrElse(key, "-1")
            if (id != missing) {
              l_tag_feature_rank.append((id, score))
            }
          }
        }
        // Keeps the ids of the 50 highest score buckets. sortWith is stable, so ids with equal
        // buckets stay in input order.
        l_tag_feature = l_tag_feature_rank
          .sortWith(_._2 > _._2).take(50).map(r => r._1)
      }
      if (l_tag_feature.size < 1) {
        l_tag_feature.append(br_id_map1.value.getOrElse("l_tag_-1", "-1"))
      }

      val l_kw_list = line(4)
      var l_kw_feature = new ListBuffer[String]()
      var l_kw_feature_rank = new ListBuffer[(String, Int)]()
      val l_kw_default = br_id_map2.value.getOrElse("l_kw_-1", "-1")
      if (l_kw_list.contains("-1") || !l_kw_list.contains(":")) {
        val id = l_kw_default
        l_kw_feature.append(id)
      }
      else {
        // Same scheme as the tag field but looked up in the second dictionary and capped at 80
        // ids.
        val spl = l_kw_list.split(" ")
        for (w <- spl) {
          if (w.split(":").length == 2) {
            val k = w.split(":")(0).replace("\"", "")
            val score = (w.split(":")(1).toDouble * 10).toInt
            val key = s"l_kw_${k}_${score}"
            val id = br_id_map2.value.getOrElse(key, "-1")
            if (id != missing) {
              l_kw_feature_rank.append((id, score))
            }
          }
        }
        l_kw_feature = l_kw_feature_rank
          .sortWith(_._2 > _._2).take(80).map(r => r._1)
      }
      if (l_kw_feature.size < 1) {
        l_kw_feature.append(br_id_map2.value.getOrElse("l_kw_-1", "-1"))
      }

      val r_topic_list = line(5)
      var r_topic_feature = new ListBuffer[String]()
      val r_topic_default = br_id_map1.value.getOrElse("r_topic_-1", "-1")
      if (r_topic_list.contains("-1") || !r_topic_list.contains(":")) {
        val id = r_topic_default
        r_topic_feature.append(id)
      }
      else {
        val spl = r_topic_list.split(" ")
        for (w <- spl) {
          val k = w.split(":")(0).replace("\"", "")
          val score = (w.split(":")(1).toDouble * 10).toInt
          val key = s"r_topic_${k}_${score}"
          val id = br_id_map1.value.getOrElse(key, "-1")
          if (id != missing) {
            r_topic_feature.append(id)
          }
        }
      }
      if (r_topic_feature.size < 1) {
        r_topic_feature.append(br_id_map1.value.getOrElse("r_topic_-1", "-1"))
      }

      val r_tag_list = line(6)
      var r_tag_feature = new ListBuffer[String]()
      var r_tag_feature_rank = new ListBuffer[(String, Int)]()
      val r_tag_default = br_id_map1.value.getOrElse("r_tag_-1", "-1")
      if (r_tag_list.contains("-1") || !r_tag_list.contains(":")) {
        val id = r_tag_default
        r_tag_feature.append(id)
      }
      else {
        // This loop has no two-part check, so a token without a colon throws, unlike the left-side
        // tag loop.
        val spl = r_tag_list.split(" ")
        for (w <- spl) {
          val k = w.split(":")(0).replace("\"", "")
          val score = (w.split(":")(1).toDouble * 10).toInt
          val key = s"r_tag_${k}_${score}"
          val id = br_id_map1.value.getOrElse(key, "-1")
          if (id != missing) {
            r_tag_feature_rank.append((id, score))
          }
        }
        r_tag_feature = r_tag_feature_rank
          .sortWith(_._2 > _._2).take(50).map(r => r._1)
      }
      if (r_tag_feature.size < 1) {
        r_tag_feature.append(br_id_map1.value.getOrElse("r_tag_-1", "-1"))
      }

      val r_kw_list = line(7)
      var r_kw_feature = new ListBuffer[String]()
      var r_kw_feature_rank = new ListBuffer[(String, Int)]()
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
            val score = (w.split(":")(1).toDouble * 10).toInt
            val key = s"r_kw_${k}_${score}"
            val id = br_id_map2.value.getOrElse(key, "-1")
            if (id != missing) {
              r_kw_feature_rank.append((id, score))
            }
          }

        }
        // Keeps the top 80 ids by score bucket, as for the left-side keywords.
        r_kw_feature = r_kw_feature_rank
          .sortWith(_._2 > _._2).take(80).map(r => r._1)
      }
      if (r_kw_feature.size < 1) {
        r_kw_feature.append(br_id_map2.value.getOrElse("r_kw_-1", "-1"))
      }

      val current_topic = line(8)
      val item_topic_k = s"item_topic_${current_topic}"
      var item_topic_feature = br_id_map1.value.getOrElse(item_topic_k, "-1"
      )
      // A topic absent from the first dictionary falls back to the item_topic_-1 id.
      if (item_topic_feature == missing) {
        item_topic_feature = br_id_map1.value.getOrElse(s"item_topic_-1", "-1")
      }
      val item_tag_default = br_id_map1.value.getOrElse(s"item_tag_-1", "-1")
      // The tag is trimmed before forming the key, and an unknown tag maps straight to the
      // item_tag_-1 id.
      val current_tag = line(9).trim
      val item_tag_k = s"item_tag_${current_tag}"
      val item_tag_feature = br_id_map1.value.getOrElse(item_tag_k, item_tag_default)

      var item_kw_feature = new ListBuffer[String]
      val item_kw_default = br_id_map2.value.getOrElse(s"item_kw_-1", "-1")
      val current_kw = line(10)
      // One id is emitted per space-separated token, so the column's count matches the token
      // count. An empty field still yields one token "", which looks up "item_kw_" and usually
      // lands on the default.
      for (w <- current_kw.split(" ")) {
        val item_kw_k = s"item_kw_${w}"
        val item_kw_id = br_id_map2.value.getOrElse(item_kw_k, item_kw_default)
        item_kw_feature.append(item_kw_id)
      }

      val current_item_type_and_last_item_type = line(11)
      // The raw field value is the key itself, with no prefix added.
      val current_item_type_and_last_item_type_feature = br_id_map1.value.getOrElse(current_item_type_and_last_item_type, "-1")

      // A similarity of 0.734 becomes bucket 73 and key
      // current_attention_and_last_attention_sim_73; a non-numeric field throws.
      val current_attention_and_last_attention_sim = line(12).toDouble
      val current_attention_and_last_attention_sim_k = s"current_attention_and_last_attention_sim_${(current_attention_and_last_attention_sim*100).toInt}"
      val current_attention_and_last_attention_sim_feature =
        br_id_map1.value.getOrElse(current_attention_and_last_attention_sim_k, "-1").toString

      //bucket
      val user_attention_count_l_k = s"user_attention_count_l_${l_kw_feature.size-1}"
      // These buckets come from the kept keyword list sizes, not from a log field. The lists are
      // never empty and hold at most 80 ids, so the suffix runs from 0 to 79. A default-only list
      // gives 0.
      val user_attention_count_l_feature =
        br_id_map1.value.getOrElse(user_attention_count_l_k, "-1")
      val user_attention_count_r_k = s"user_attention_count_r_${r_kw_feature.size-1}"
      val user_attention_count_r_feature =
        br_id_map1.value.getOrElse(user_attention_count_r_k, "-1")

      val recent_click_category_dist = line(15)
      var recent_click_category_dist_feature = new ListBuffer[String]
      val recent_click_category_dist_default = br_id_map1.value.getOrElse(s"recent_click_category_dist_topic_-1", "-1")
      // Only a "-1" substring triggers the default here; there is no colon check as in the
      // attention fields.
      if (recent_click_category_dist.contains("-1")){
        val id = recent_click_category_dist_default
        recent_click_category_dist_feature.append(id)
      }
      else{
        val spl = recent_click_category_dist.split(" ")
        for (w <- spl){
          // A token like "c#sports:0.2" gives k = sports, and the weight "0.2" is used unbucketed,
          // giving key recent_click_category_dist_topic_sports_0.2. Tokens whose name part lacks
          // exactly one '#' are skipped. Unknown keys append the category default, not "-1".
          if (w.split(":")(0).split("#").size == 2) {
            val k = w.split(":")(0).split("#")(1)
            val weight = w.split(":")(1)
            val key = s"recent_click_category_dist_topic_${k}_${weight}"
            val id = br_id_map1.value.getOrElse(key, recent_click_category_dist_default)
            if (id != missing) {
              recent_click_category_dist_feature.append(id)
            }
          }
        }
      }
      if (recent_click_category_dist_feature.size < 1) {
        recent_click_category_dist_feature.append(br_id_map1.value.getOrElse("recent_click_category_dist_topic_-1", "-1"))
      }

      val recent_click_type_dist = line(16)
      var recent_click_type_dist_feature = new ListBuffer[String]
      if (recent_click_type_dist.contains("-1")){
        val id = br_id_map1.value.getOrElse(s"recent_click_item_type_dist_type_-1", "-1")
        recent_click_type_dist_feature.append(id)
      }
      else{
        val spl = recent_click_type_dist.split(" ")
        for (w <- spl){
          // A token like "t_5:0.3" gives k = 5 and weight "0.3". A token with no underscore or no
          // colon throws.
          val k = w.split(":")(0).split("_")(1)
          val weight = w.split(":")(1)
          val key = s"recent_click_item_type_dist_type_${k}_${weight}"
          // Missing keys are appended as the literal "-1", since this loop does not filter against
          // missing.
          val id = br_id_map1.value.getOrElse(key, "-1")
          recent_click_type_dist_feature.append(id)
        }
      }
      if (recent_click_type_dist_feature.size < 1) {
        recent_click_type_dist_feature.append(br_id_map1.value.getOrElse("recent_click_item_type_dist_type_-1", "-1"))
      }

      val recent_click_attention = line(17)
      // The attention need, like the continuous attention count below, is looked up in the second
      // dictionary; the other need and count fields use the first. All use the raw field value as
      // the suffix.
      val recent_click_attention_k = s"recent_click_attention_need_${recent_click_attention}"
      val recent_click_attention_need_feature = br_id_map2.value.getOrElse(recent_click_attention_k, "-1")

      val recent_click_type_need = line(18)
      val recent_click_type_k = s"recent_click_type_need_${recent_click_type_need}"
      val recent_click_type_need_feature = br_id_map1.value.getOrElse(recent_click_type_k, "-1")

      val recent_click_category_need = line(19)
      val recent_click_category_k = s"recent_click_category_need_${recent_click_category_need}"
      val recent_click_category_need_feature = br_id_map1.value.getOrElse(recent_click_category_k, "-1")

      val recent_click_sub_category_need = line(20)
      val recent_click_sub_category_k = s"recent_click_sub_category_need_${recent_click_sub_category_need}"
      val recent_click_sub_category_need_feature = br_id_map1.value.getOrElse(recent_click_sub_category_k, "-1")

      val ranked_continuous_attention_count = line(21)
      val ranked_continuous_attention_count_k = s"ranked_continuous_attention_count_${ranked_continuous_attention_count}"
      val ranked_continuous_attention_count_feature = br_id_map2.value.getOrElse(ranked_continuous_attention_count_k, "-1")

      val ranked_continuous_type_count = line(22)
      val ranked_continuous_type_count_k = s"ranked_continuous_type_count_${ranked_continuous_type_count}"
      val ranked_continuous_type_count_feature = br_id_map1.value.getOrElse(ranked_continuous_type_count_k, "-1")

      val ranked_continuous_category_count = line(23)
      val ranked_continuous_category_count_bucket_k = s"ranked_continuous_category_count_${ranked_continuous_category_count}"
      val ranked_continuous_category_count_feature = br_id_map1.value.getOrElse(ranked_continuous_category_count_bucket_k, "-1")

      val ranked_continuous_sub_category_count = line(24)
      val ranked_continuous_sub_category_count_k = s"ranked_continuous_sub_category_count_${ranked_continuous_sub_category_count}"
      val ranked_continuous_sub_category_count_feature = br_id_map1.value.getOrElse(ranked_continuous_sub_category_count_k, "-1")

      // Ratios are scaled by 100 and truncated: 0.456 becomes bucket 45 and key
      // ranked_attention_ratio_45.
      val ranked_attention_ratio = ((line(25).toDouble) * 100).toInt
      val ranked_attention_ratio_k = s"ranked_attention_ratio_${ranked_attention_ratio}"
      val ranked_attention_ratio_feature = br_id_map1.value.getOrElse(ranked_attention_ratio_k, "-1")

      val ranked_category_ratio = ((line(26).toDouble)*100).toInt
      val ranked_category_ratio_k = s"ranked_category_ratio_${ranked_category_ratio}"
      val ranked_category_ratio_feature = br_id_map1.value.getOrElse(ranked_category_ratio_k, "-1")

      val ranked_sub_category_ratio = ((line(27).toDouble)*100).toInt
      val ranked_sub_category_ratio_k = s"ranked_sub_category_ratio_${ranked_sub_category_ratio}"
      val ranked_sub_category_ratio_feature = br_id_map1.value.getOrElse(ranked_sub_category_ratio_k, "-1")

      val ranked_type_ratio = ((line(28).toDouble)*100).toInt
      val ranked_type_ratio_k = s"ranked_type_ratio_${ranked_type_ratio}"
      val ranked_type_ratio_feature = br_id_map1.value.getOrElse(ranked_type_ratio_k, "-1")

      // The qscore is bucketed the same way but looked up in the second dictionary. The bucket
      // integer itself is also written as the last output column.
      val qscore = ((line(29).toDouble)*100).toInt
      val qscore_k = s"qscore_${qscore}"
      val qscore_feature = br_id_map2.value.getOrElse(qscore_k, "-1")

      val position = line(30)
      val position_k = s"position_${position}"
      val position_feature = br_id_map1.value.getOrElse(position_k, "-1")

      // Click and time pass through untouched. The output row has 35 tab fields, with multi-id
      // columns joined by spaces. The type ratio id is written before the attention ratio id, and
      // the row ends with the raw position and the qscore bucket.
      val click = line(31)
      val time = line(32)
      mid + "\t" + docid + "\t" + l_topic_feature.mkString(" ") + "\t" + l_tag_feature.mkString(" ") + "\t" +
        l_kw_feature.mkString(" ") + "\t" + r_topic_feature.mkString(" ") + "\t" + r_tag_feature.mkString(" ") +
        "\t" + r_kw_feature.mkString(" ") + "\t" + item_topic_feature + "\t" + item_tag_feature + "\t" + item_kw_feature.mkString(" ") +
        "\t" + current_item_type_and_last_item_type_feature + "\t" + current_attention_and_last_attention_sim_feature +
        "\t" + user_attention_count_l_feature + "\t" + user_attention_count_r_feature + "\t" +
        recent_click_category_dist_feature.mkString(" ") + "\t" + recent_click_type_dist_feature.mkString(" ") + "\t" +
        recent_click_attention_need_feature + "\t" + recent_click_type_need_feature + "\t" + recent_click_category_need_feature + "\t" +
        recent_click_sub_category_need_feature + "\t" + ranked_continuous_attention_count_feature + "\t" +
        ranked_continuous_type_count_feature + "\t" + ranked_continuous_category_count_feature + "\t" +
        ranked_continuous_sub_category_count_feature + "\t" + ranked_type_ratio_feature + "\t" +
        ranked_attention_ratio_feature + "\t" + ranked_category_ratio_feature + "\t" + ranked_sub_category_ratio_feature +
        "\t" + position_feature + "\t" + qscore_feature + "\t" + click + "\t" + time + "\t" + position + "\t" + qscore
    })

    // Writes one text part file per partition; Hadoop output rules make this fail if the directory
    // already exists.
    base_feature.saveAsTextFile(args(3))

  }
}
