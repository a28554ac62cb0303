/*
 * Turns tab-separated feature records into lines of integer-like feature ids for a model's input.
 * Two name-to-id tables are read, collected to the driver and broadcast. Each record's fields then
 * become lookup keys: a group prefix, the raw value, and sometimes a score scaled by 10 or 100 and
 * truncated. A key that is not found falls back to that group's "-1" entry, or to the literal "-1"
 * when that entry is also missing. Every output line has 32 tab-separated columns, with mid, docid
 * and the click label copied through unchanged.
 */
package com.quaritix.sogo.context_dnn

import org.apache.spark.SparkContext
import org.apache.spark.SparkConf

/*
Maps each tab separated feature line (args(2)) to feature ids looked up in two
id maps (args(0), args(1)) and writes the id lines to args(3).
*/


object feature_id_map {
  /**
   * args(0) and args(1) are the two id tables, args(2) is the record input and args(3) is the
   * output directory, so at least four arguments are required.
   */
  def main(args: Array[String]) {
    val sparkConf = new SparkConf().setAppName("context_dnn")
    val sc = new SparkContext(sparkConf)

    // Each table line is split on tabs into name and id, and a line with fewer than two fields
    // throws. collectAsMap loads the whole table into driver memory, and when a name repeats only
    // one of its ids is kept.
    val id_map1 = sc.textFile(args(0)).map{f=>
      val name = f.split("\t")(0)
      val id = f.split("\t")(1)
      (name, id)}.collectAsMap()
    // Broadcasting sends each executor one read-only copy of the map instead of serializing it
    // with every task.
    val br_id_map1 = sc.broadcast(id_map1)

    // Keyword lists, attention need, continuous attention count and qscore are looked up in this
    // second table; every other group uses the first.
    val id_map2 = sc.textFile(args(1)).map{f=>
      val name = f.split("\t")(0)
      val id = f.split("\t")(1)
      (name, id)}.collectAsMap()
    val br_id_map2 = sc.broadcast(id_map2)

    // Each record is split on tabs and fields up to index 31 are read, so a record with fewer than
    // 32 fields throws; fields 13 and 14 are never read.
    val base_feature = sc.textFile(args(2)).map {f=>
      val line = f.split("\t")
      // mid and docid are copied straight into the first two output columns.
      var mid = line(0)
      var docid = line(1)
      
      val l_topic_list = line(2)
      var l_topic_feature = scala.collection.mutable.ListBuffer[String]()
      // This is the group default, and it resolves to the literal "-1" when the table has no
      // "l_topic_-1" entry.
      val l_topic_default = br_id_map1.value.getOrElse("l_topic_-1", "-1")
      // The whole field takes the default when "-1" appears anywhere in it or when it has no colon
      // at all.
      if (l_topic_list.contains("-1") || !l_topic_list.contains(":")){
        val id = l_topic_default
        l_topic_feature.append(id)
      }else{
        // Entries are space-separated name:score pairs. Quotes are stripped from the name and the
        // score is multiplied by 10 and truncated, so sports:0.73 gives 7 and the key
        // "l_topic_sports_7". Keys that are not found are dropped.
        val spl = l_topic_list.split(" ")
        for (w <- spl){
          val k = w.split(":")(0).replace("\"","")
          val score = (w.split(":")(1).toDouble * 10).toInt
          val key = "l_topic_" + k + "_" + score.toString
          val id = br_id_map1.value.getOrElse(key, "-1")
          if (id != "-1"){
            l_topic_feature.append(id)
          }
        }
      }
      // This guarantees at least one id when every entry missed the table.
      if (l_topic_feature.size < 1){
        l_topic_feature.append(br_id_map1.value.getOrElse("l_topic_-1", "-1"))
      }
      


      val l_tag_list = line(3)
      var l_tag_feature = scala.collection.mutable.ListBuffer[String]()
      var l_tag_feature_rank = scala.collection.mutable.ListBuffer[(String, Int)]()
      val l_tag_default = br_id_map1.value.getOrElse("l_tag_-1", "-1")
      // Tags use the same default rule as topics but are ranked by score afterwards.
      if (l_tag_list.contains("-1") || !l_tag_list.contains(":")){
        val id = l_tag_default
        l_tag_feature.append(id)
      }else{
        val spl = l_tag_list.split(" ")
        for (w <- spl){
          // Entries that do not split into exactly two parts on ':' are skipped.
          if (w.split(":").length == 2){
            val k = w.split(":")(0).replace("\"","")
            val score = (w.split(":")(1).toDouble * 10).toInt
            val key = "l_tag_" + k + "_" + score.toString
            val id = br_id_map1.value.getOrElse(key, "-1")
            if (id != "-1"){
              l_tag_feature_rank.append((id, score))
            }
          }
        }
        // Matched ids are sorted by scaled score, highest first, and only the top 50 are kept. The
        // sort is stable, so equal scores keep their input order.
        l_tag_feature = l_tag_feature_rank.sortWith(_._2 > _._2).take(50).map(_._1)
      }
      // When nothing matched, take(50) leaves an empty buffer, and this check puts the default
      // back.
      if (l_tag_feature.size < 1){
        l_tag_feature.append(br_id_map1.value.getOrElse("l_tag_-1", "-1"))
      }


      val l_kw_list = line(4)
      var l_kw_feature = scala.collection.mutable.ListBuffer[String]()
      var l_kw_feature_rank = scala.collection.mutable.ListBuffer[(String, Int)]()
      // Keywords come from the second table and keep up to 80 ids, unlike the 50 kept for tags.
      val l_kw_default = br_id_map2.value.getOrElse("l_kw_-1", "-1")
      if (l_kw_list.contains("-1") || !l_kw_list.contains(":")){
        val id = l_kw_default
        l_kw_feature.append(id)
      }else{
        val spl = l_kw_list.split(" ")
        for (w <- spl){
          if (w.split(":").length == 2){
            val k = w.split(":")(0).replace("\"","")
            // The score is scaled by 10 as for tags, so kw:1.25 gives 12 and the key "l_kw_kw_12".
            val score = (w.split(":")(1).toDouble * 10).toInt
            val key = "l_kw_" + k + "_" + score.toString
            val id = br_id_map2.value.getOrElse(key, "-1")
            if (id != "-1"){
              l_kw_feature_rank.append((id, score))
            }
          }
        }
        l_kw_feature = l_kw_feature_rank.sortWith(_._2 > _._2).take(80).map(_._1)
      }
      if (l_kw_feature.size < 1){
        l_kw_feature.append(br_id_map2.value.getOrElse("l_kw_-1", "-1"))
      }


      // Right-side topics follow the left-side topic rules with the "r_topic_" prefix.
      val r_topic_list = line(5)
      var r_topic_feature = scala.collection.mutable.ListBuffer[String]()
      val r_topic_default = br_id_map1.value.getOrElse("r_topic_-1", "-1")
      if (r_topic_list.contains("-1") || !r_topic_list.contains(":")){
        val id = r_topic_default
        r_topic_feature.append(id)
      }else{
        val spl = r_topic_list.split(" ")
        for (w <- spl){
          val k = w.split(":")(0).replace("\"","")
          val score = (w.split(":")(1).toDouble * 10).toInt
          val key = "r_topic_" + k + "_" + score.toString
          val id = br_id_map1.value.getOrElse(key, "-1")
          if (id != "-1"){
            r_topic_feature.append(id)
          }
        }
      }
      if (r_topic_feature.size < 1){
        r_topic_feature.append(br_id_map1.value.getOrElse("r_topic_-1", "-1"))
      }

      

      val r_tag_list = line(6)
      var r_tag_feature = scala.collection.mutable.ListBuffer[String]()
      var r_tag_feature_rank = scala.collection.mutable.ListBuffer[(String, Int)]()
      val r_tag_default = br_id_map1.value.getOrElse("r_tag_-1", "-1")
      // Right-side tags rank like left-side tags, but entries are not checked for exactly two
      // colon-separated parts first.
      if (r_tag_list.contains("-1") || !r_tag_list.contains(":")){
        val id = r_tag_default
        r_tag_feature.append(id)
      }else{
        val spl = r_tag_list.split(" ")
        for (w <- spl){
          val k = w.split(":")(0).replace("\"","")
          val score = (w.split(":")(1).toDouble * 10).toInt
          val key = "r_tag_" + k + "_" + score.toString
          val id = br_id_map1.value.getOrElse(key, "-1")
          if (id != "-1"){
            r_tag_feature_rank.append((id, score))
          }
        }
        r_tag_feature = r_tag_feature_rank.sortWith(_._2 > _._2).take(50).map(_._1)
      }
      if (r_tag_feature.size < 1){
        r_tag_feature.append(br_id_map1.value.getOrElse("r_tag_-1", "-1"))
      }
      

      val r_kw_list = line(7)
      var r_kw_feature = scala.collection.mutable.ListBuffer[String]()
      var r_kw_feature_rank = scala.collection.mutable.ListBuffer[(String, Int)]()
      val r_kw_default = br_id_map2.value.getOrElse("r_kw_-1", "-1")
      // Right-side keywords mirror the left-side keywords: second table, two-part check, top 80.
      if (r_kw_list.contains("-1") || !r_kw_list.contains(":")){
        val id = r_kw_default
        r_kw_feature.append(id)
      }else{
        val spl = r_kw_list.split(" ")
        for (w <- spl){
          if (w.split(":").length == 2){
            val k = w.split(":")(0).replace("\"","")
            val score = (w.split(":")(1).toDouble * 10).toInt
            val key = "r_kw_" + k + "_" + score.toString
            val id = br_id_map2.value.getOrElse(key, "-1")
            if (id != "-1"){
              r_kw_feature_rank.append((id, score))
            }
          }
        }
        r_kw_feature = r_kw_feature_rank.sortWith(_._2 > _._2).take(80).map(_._1)
      }
      if (r_kw_feature.size < 1){
        r_kw_feature.append(br_id_map2.value.getOrElse("r_kw_-1", "-1"))
      }

      val current_topic = line(8)
      val item_topic_k = "item_topic_" + current_topic
      // A missing key, or a key whose stored id is "-1", falls back to the "item_topic_-1" entry.
      var item_topic_feature = br_id_map1.value.getOrElse(item_topic_k, "-1")
      if (item_topic_feature == "-1"){
        item_topic_feature = br_id_map1.value.getOrElse("item_topic_-1", "-1")
      }


      val item_tag_default = br_id_map1.value.getOrElse("item_tag_-1", "-1")
      // The tag value is trimmed before the lookup, which the topic value is not.
      val current_tag = line(9).trim
      val item_tag_k = "item_tag_" + current_tag
      val item_tag_feature = br_id_map1.value.getOrElse(item_tag_k, item_tag_default)
      
      val item_kw_default = br_id_map2.value.getOrElse("item_kw_-1", "-1")
      val current_kw = line(10)
      var item_kw_feature = scala.collection.mutable.ListBuffer[String]()
      // Each space-separated keyword yields exactly one id, with misses mapped to the default
      // instead of dropped. The id count therefore equals the token count.
      for (w <- current_kw.split(" ")){
        val item_kw_k = "item_kw_" + w
        val item_kw_id = br_id_map2.value.getOrElse(item_kw_k, item_kw_default)
        item_kw_feature.append(item_kw_id)
      }

      // current_item_type_and_last_item_type
      val current_item_type_and_last_item_type = line(11)
      // The raw field is the key itself, with no prefix added.
      val current_item_type_and_last_item_type_feature = br_id_map1.value.getOrElse(current_item_type_and_last_item_type, "-1")


      val current_attention_and_last_attention_sim = line(12).toDouble
      // The similarity is scaled by 100 and truncated, so 0.456 gives 45 and the key
      // "current_attention_and_last_attention_sim_45".
      val current_attention_and_last_attention_sim_k = "current_attention_and_last_attention_sim_" + (current_attention_and_last_attention_sim * 100).toInt.toString
      val current_attention_and_last_attention_sim_feature = br_id_map1.value.getOrElse(current_attention_and_last_attention_sim_k, "-1").toString

      //user_attention_count_l
      val user_attention_count_l_k = "user_attention_count_l_" + (l_kw_feature.size - 1).toString
      val user_attention_count_l_feature = br_id_map1.value.getOrElse(user_attention_count_l_k, "-1")

      //user_attention_count_r
      val user_attention_count_r_k = "user_attention_count_r_" + (r_kw_feature.size - 1).toString
      val user_attention_count_r_feature = br_id_map1.value.getOrElse(user_attention_count_r_k, "-1")


      // recent_click_category_dist
      val recent_click_category_dist = line(15)

      var recent_click_category_dist_feature = scala.collection.mutable.ListBuffer[String]()
      // Entries look like a#b:w. The part before the colon must split on '#' into exactly two
      // pieces, and the second piece joins the unscaled weight text. For example, x#music:3 gives
      // the key "recent_click_category_dist_topic_music_3".
      val recent_click_category_dist_default = br_id_map1.value.getOrElse("recent_click_category_dist_topic_-1", "-1")
      if (recent_click_category_dist contains "-1"){
        val id = recent_click_category_dist_default
        recent_click_category_dist_feature.append(id)
      }else{
        val spl = recent_click_category_dist.split(" ")
        for(w <- spl){
          if (w.split(":")(0).split("#").length == 2){
            val k = w.split(":")(0).split("#")(1)
            val weight = w.split(":")(1)
            val key = "recent_click_category_dist_topic_" + k + "_" + weight
            // A miss returns the group default rather than "-1", so a miss is dropped only when
            // that default is itself absent from the table.
            val id = br_id_map1.value.getOrElse(key, recent_click_category_dist_default)
            if (id != "-1"){
              recent_click_category_dist_feature.append(id)
            }
          }
        }
      }
      if (recent_click_category_dist_feature.size < 1){
        recent_click_category_dist_feature.append(
          br_id_map1.value.getOrElse("recent_click_category_dist_topic_-1", "-1"))
      }


      // recent_click_type_dist
      val recent_click_type_dist = line(16)
      var recent_click_type_dist_feature = scala.collection.mutable.ListBuffer[String]()
      // Here k is the second '_'-separated piece of the name, so t_video:2 gives the key
      // "recent_click_item_type_dist_type_video_2". An entry with no underscore or no colon
      // throws.
      if (recent_click_type_dist contains "-1"){
        val id = br_id_map1.value.getOrElse("recent_click_item_type_dist_type_-1", "-1")
        recent_click_type_dist_feature.append(id)
      }else{
        val spl = recent_click_type_dist.split(" ")
        for(w <- spl){
          val k = w.split(":")(0).split("_")(1)
          val weight = w.split(":")(1)
          val key = "recent_click_item_type_dist_type_" + k + "_" + weight
          val id = br_id_map1.value.getOrElse(key, "-1")
          // Every entry is appended even when its lookup returned "-1", so unknown types stay in
          // the list as "-1".
          recent_click_type_dist_feature.append(id)
        }
      }
      // Because every token is appended, this fires only when the split yields no tokens, as with
      // a field made only of spaces.
      if (recent_click_type_dist_feature.size < 1){
        recent_click_type_dist_feature.append(
          br_id_map1.value.getOrElse("recent_click_item_type_dist_type_-1", "-1"))
      }


      // recent_click_attention_need
      val recent_click_attention = line(17)
      // The raw field is appended to the prefix unchanged and looked up in the second table.
      val recent_click_attention_k = "recent_click_attention_need_" + recent_click_attention
      val recent_click_attention_need_feature = br_id_map2.value.getOrElse(recent_click_attention_k, "-1")


      // recent_click_type_need
      val recent_click_type_need = line(18)
      // The type, category and subcategory need fields use their raw values as key suffixes in the
      // first table.
      val recent_click_type_k = "recent_click_type_need_" + recent_click_type_need
      val recent_click_type_need_feature = br_id_map1.value.getOrElse(recent_click_type_k, "-1")


      // recent_click_category_need
      val recent_click_category_need = line(19)
      val recent_click_category_k = "recent_click_category_need_" + recent_click_category_need
      val recent_click_category_need_feature = br_id_map1.value.getOrElse(recent_click_category_k, "-1")

      // recent_click_sub_category_need
      val recent_click_sub_category_need = line(20)
      val recent_click_sub_category_k = "recent_click_sub_category_need_" + recent_click_sub_category_need
      val recent_click_sub_category_need_feature = br_id_map1.value.getOrElse(recent_click_sub_category_k, "-1")
      

      //ranked_continuous_attention_count
      val ranked_continuous_attention_count = line(21)
      // The continuous attention count comes from the second table, and the other continuous
      // counts come from the first.
      val ranked_continuous_attention_count_k = "ranked_continuous_attention_count_" + ranked_continuous_attention_count
      val ranked_continuous_attention_count_feature = br_id_map2.value.getOrElse(ranked_continuous_attention_count_k, "-1")


      //ranked_continuous_type_count
      val ranked_continuous_type_count = line(22)
      val ranked_continuous_type_count_k = "ranked_continuous_type_count_" + ranked_continuous_type_count
      val ranked_continuous_type_count_feature = br_id_map1.value.getOrElse(ranked_continuous_type_count_k, "-1")


      //ranked_continuous_category_count
      val ranked_continuous_category_count = line(23)
      val ranked_continuous_category_count_bucket_k = "ranked_continuous_category_count_" + ranked_continuous_category_count
      val ranked_continuous_category_count_feature = br_id_map1.value.getOrElse(ranked_continuous_category_count_bucket_k, "-1")


      //ranked_continuous_sub_category_count
      val ranked_continuous_sub_category_count = line(24)
      val ranked_continuous_sub_category_count_k = "ranked_continuous_sub_category_count_" + ranked_continuous_sub_category_count
      val ranked_continuous_sub_category_count_feature = br_id_map1.value.getOrElse(ranked_continuous_sub_category_count_k, "-1")


      //ranked_attention_ratio
      val ranked_attention_ratio = (line(25).toDouble * 100).toInt
      val ranked_attention_ratio_k = "ranked_attention_ratio_" + ranked_attention_ratio
      val ranked_attention_ratio_feature = br_id_map1.value.getOrElse(ranked_attention_ratio_k, "-1")


      //ranked_category_ratio
      val ranked_category_ratio = (line(26).toDouble * 100).toInt
      val ranked_category_ratio_k = "ranked_category_ratio_" + ranked_category_ratio
      val ranked_category_ratio_feature = br_id_map1.value.getOrElse(ranked_category_ratio_k, "-1")

      //ranked_sub_category_ratio
      val ranked_sub_category_ratio = (line(27).toDouble * 100).toInt
      val ranked_sub_category_ratio_k = "ranked_sub_category_ratio_" + ranked_sub_category_ratio
      val ranked_sub_category_ratio_feature = br_id_map1.value.getOrElse(ranked_sub_category_ratio_k, "-1")
    

      //ranked_type_ratio
      val ranked_type_ratio = (line(28).toDouble * 100).toInt
      val ranked_type_ratio_k = "ranked_type_ratio_" + ranked_type_ratio
      val ranked_type_ratio_feature = br_id_map1.value.getOrElse(ranked_type_ratio_k, "-1")

  

      //qscore
      val qscore = (line(29).toDouble * 100).toInt
      // qscore uses the same 100-scaling but is looked up in the second table.
      val qscore_k = "qscore_" + qscore
      val qscore_feature = br_id_map2.value.getOrElse(qscore_k, "-1")


      //position
      val position = line(30)
      // The position value is used as the key suffix without scaling.
      val position_k = "position_" + position
      val position_feature = br_id_map1.value.getOrElse(position_k, "-1")


      // The click label is copied unchanged into the last column.
      val click = line(31)
      // Multi-id groups are joined with spaces inside their column. The ratios are written in the
      // order type, attention, category, subcategory, although they are read as attention,
      // category, subcategory, type. Position is written before qscore, although it is read after
      // it.
      mid+"\t"+docid+"\t"+l_topic_feature.mkString(" ")+"\t"+l_tag_feature.mkString(" ")+"\t"+l_kw_feature.mkString(" ")+"\t"+
      r_topic_feature.mkString(" ")+"\t"+r_tag_feature.mkString(" ")+"\t"+r_kw_feature.mkString(" ")+"\t"+item_topic_feature+"\t"+
      item_tag_feature+"\t"+item_kw_feature.mkString(" ")+"\t"+current_item_type_and_last_item_type_feature+"\t"+current_attention_and_last_attention_sim_feature+"\t"+
      user_attention_count_l_feature+"\t"+user_attention_count_r_feature+"\t"+recent_click_category_dist_feature.mkString(" ")+"\t"+
      recent_click_type_dist_feature.mkString(" ")+"\t"+recent_click_attention_need_feature+"\t"+recent_click_type_need_feature+"\t"+
      recent_click_category_need_feature+"\t"+recent_click_sub_category_need_feature+"\t"+ranked_continuous_attention_count_feature+"\t"+
      ranked_continuous_type_count_feature+"\t"+ranked_continuous_category_count_feature+"\t"+ranked_continuous_sub_category_count_feature+"\t"+
      ranked_type_ratio_feature+"\t"+ranked_attention_ratio_feature+"\t"+ranked_category_ratio_feature+"\t"+ranked_sub_category_ratio_feature+"\t"+
      position_feature + "\t" + qscore_feature + "\t" + click

    }
    // This action runs the whole job and writes one part file per partition. Spark fails the write
    // if the output directory already exists.
    base_feature.saveAsTextFile(args(3))
  }
}
