/*
 * Tests the context_dnn feature-extraction jobs and the id-map jobs that turn their columns into
 * feature ids. extract writes GBK rows of 18 tab fields, runs a job with a word-vector file, and
 * splits the output into columns. idMap writes MAP1 and MAP2 files that map each expected feature
 * name to itself, so the id output can be compared as names. Expected column lists are assembled
 * from shared pieces and patched for each variant row.
 */
package com.quaritix.sogo.context_dnn

import com.quaritix.sogo.SparkJob
import com.quaritix.sogo.SparkJob._
import org.junit.Assert.assertEquals
import org.junit.Test

class ContextDnnTest {
  private val dir = SparkJob.dir()

  /**
   * Every row shares this history, which is why dists is the same for each extract row.
   */
  private val history = """"user_read_history":[{"action":0,"topic":"体育","keywords_content":"足球,KS_比赛,TAG_球赛,","op_time":99000},""" +
    """{"action":1,"topic":"财经","keywords_content":"股票,","op_time":50000}],"small_video_read_history":[{"op_time":99500}]}"""
  /**
   * 篮球 0.02 and 娱乐 0.01 are missing from interestColumns, and so is the recent keyword "什么?"
   * despite its weight of 0.9.
   */
  private val interest = """{"long_interest":{"kw_map":{"足球":0.5,"篮球":0.02},"topic_map":{"体育":0.6,"娱乐":0.01},"tag_map":{"球赛":0.3}},""" +
    """"recent_interest":{"kw_map":{"足球":0.3,"什么?":0.9},"topic_map":{"体育":0.4},"tag_map":{"球赛":0.2}},""" + history
  /** No long keyword kept, no long topic or tag map, no recent topic map, and a recent tag with ":" in its name. */
  private val sparseInterest = """{"long_interest":{"kw_map":{"篮球":0.02}},""" +
    """"recent_interest":{"kw_map":{"足球":0.3},"tag_map":{"比分:2":0.3,"球赛":0.2}},""" + history

  /**
   * Fields: mid, doc, "100000", action JSON, interest, filler, doc info, two fillers, click, two
   * fillers, video type, last item, upper items, then "0.5", "1.0" and "3". The predict jobs
   * append the third field "100000" at the end.
   */
  private def row(mid: String, doc: String, videoType: String, docInfo: String, last: String, upper: String, click: String,
                  userInterest: String = interest) =
    Seq(mid, doc, "100000", """{"read_duration":30}""", userInterest, "b", docInfo, "h", "p", click, "ld", "ud",
      videoType, last, upper, "0.5", "1.0", "3").mkString("\t")

  /**
   * Of the three upper items, two have type 0, topic 体育 and tag 球赛, giving the 0.666… ratios. Only
   * the first three of the four content keywords appear in the expected columns.
   */
  private val article = row("m1", "docA", "0",
    """{"topic1":"体育","keywords_content":["足球","世界杯","决赛","第四"],"tag_list":["球赛","其他"],"c_len":2350}""",
    "dl,0,体育,球赛,足球 决赛 冠军", "d1,0,体育,球赛,足球 世界杯;d2,1,娱乐,明星,电影;d3,0,体育,球赛,决赛", "1")
  private val videoDoc = """{"topic1":"娱乐","keywords_content":["电影"],"tag_list":[],"video_time":"3:25"}"""
  /**
   * Last and upper are just "0", which yields -1 for the last type and 0 for most ranked counts
   * and ratios.
   */
  private val video = row("m2", "docV", "1", videoDoc, "0", "0", "0")
  private val sparseVideo = row("m4", "docV", "1", videoDoc, "0", "0", "0", sparseInterest)
  /**
   * Last and upper are the same small-video item, so ratios are 1.0 and the type pair is 2_2.
   */
  private val smallVideo = row("m3", "docS", "2", """{"topic1":"搞笑","keywords_content":["猫"],"tag_list":["宠物"],"video_time":"0:15"}""",
    "d9,2,sv_topic,sv_tag,sv_kw", "d9,2,sv_topic,sv_tag,sv_kw", "1")

  /** Unit word vectors, so that word-vector sums are easy to work out. */
  private def wordVec(): String = write(dir.resolve("wordvec"), Seq("足球", "世界杯", "决赛", "冠军").zipWithIndex.map {
    // Word i gets a 100-wide one-hot vector at index i, so a sum over distinct words counts them
    // and a dot product counts shared words.
    case (word, i) => word + "\t" + Seq.tabulate(100)(j => if (i == j) "1" else "0").mkString(" ")
  })

  /**
   * Splitting with -1 keeps empty columns, which the sparse row has. The patch swaps columns 15
   * and 16 for their tokens sorted.
   */
  private def extract(main: Array[String] => Unit, rows: String*): Seq[Seq[String]] = {
    val out = dir.resolve("out").toString
    run(main, write(dir.resolve("in"), rows, "GBK"), out, wordVec())
    // The history distributions (columns 15 and 16) come from a HashMap: their order is free.
    output(out).map(_.split("\t", -1).toSeq).map(c => c.patch(15, c.slice(15, 17).map(_.split(" ").sorted.mkString(" ")), 2))
  }

  private val interestColumns = Seq("\"体育\":0.6", "\"球赛\":0.3", "\"足球\":0.5", "\"体育\":0.4", "\"球赛\":0.2", "\"足球\":0.3")
  private val dists = Seq("topicdist#sv_topic:1 topicdist#体育:1 topicdist#财经:1", "typedist_0:1 typedist_1:1 typedist_2:1")
  /**
   * With 2 ids, 6 interest columns, 7 item columns, 2 distributions and 15 counts, an extract row
   * has 32 columns.
   */
  private val articleColumns = Seq("m1", "docA") ++ interestColumns ++ Seq("体育", "球赛", "足球 世界杯 决赛",
    "current_item_type_and_last_item_type_0_0", "0.49998750031249223", "1", "1") ++ dists ++
    Seq("1", "1", "1", "1", "3", "1", "1", "1", "0.75", "0.6666666666666666", "0.6666666666666666", "0.6666666666666666",
      "0.4995004995004996", "3", "1")
  private val videoColumns = Seq("m2", "docV") ++ interestColumns ++ Seq("娱乐", "-1", "电影",
    "current_item_type_and_last_item_type_1_-1", "0.0", "1", "1") ++ dists ++
    Seq("0", "1", "0", "0", "0", "0", "0", "0", "0.0", "0.0", "0.0", "0.0", "0.4995004995004996", "3", "0")
  /**
   * The long topic, tag and keyword columns and the recent topic column become empty. The recent
   * tag keeps only 球赛, dropping "比分:2", and column 13 falls from 1 to 0.
   */
  private val sparseVideoColumns = videoColumns.updated(0, "m4").patch(2, Seq("", "", "", "", "\"球赛\":0.2", "\"足球\":0.3"), 6)
    .updated(13, "0")

  @Test def featureExtractWrites32Columns(): Unit = {
    val smallVideoColumns = Seq("m3", "docS") ++ interestColumns ++ Seq("sv_topic", "sv_tag", "sv_kw",
      "current_item_type_and_last_item_type_2_2", "0.0", "1", "1") ++ dists ++
      Seq("1", "1", "1", "1", "1", "1", "1", "1", "1.0", "1.0", "1.0", "1.0", "0.4995004995004996", "3", "1")
    assertEquals(Seq(articleColumns, videoColumns, smallVideoColumns, sparseVideoColumns),
      extract(feature_extract.main, article, video, smallVideo, sparseVideo))
  }

  /**
   * The article has no video_time, so its video length is -1. The videos have no c_len, so their
   * article length is -1.
   */
  @Test def featureExtractV1AddsTimeWindowsLengthsAndHour(): Unit = {
    // video type; 30 minute and one day attention/type/category needs; video and article length buckets; read duration; hour
    val videoV1 = Seq("1", "0", "1", "0", "0", "1", "0", "20", "-1", "30", "3")
    assertEquals(Seq(articleColumns ++ Seq("0", "1", "0", "1", "1", "1", "1", "-1", "23", "30", "3"),
      videoColumns ++ videoV1, sparseVideoColumns ++ videoV1),
      extract(feature_extract_v1.main, article, video, sparseVideo))
  }

  /**
   * Summed vectors (1,1,1,0) and (1,0,1,1) share 足球 and 决赛, giving a dot product of 2. Both have
   * norm √3, so the norms multiply to 3. Column 12 is checked alone, then dropped before comparing
   * the rest.
   */
  @Test def predictFeatureExtractComparesKeywordsByWordVectors(): Unit = {
    val Seq(columns, sparse) = extract(predict_feature_extract.main, article, sparseVideo)
    // current keywords 足球 世界杯 决赛 against last 足球 决赛 冠军: cos = 2 / (3 + 0.001)
    assertEquals(2 / 3.001, columns(12).toDouble, 1e-9)
    assertEquals(articleColumns.patch(12, Nil, 1) :+ "100000", columns.patch(12, Nil, 1))
    assertEquals(sparseVideoColumns :+ "100000", sparse)
  }

  /**
   * Runs an id-map job over rows of extract output. Every token with "_" in the expected lines is
   * a feature name: the maps send it to itself, in MAP2 when written "2.name", else in MAP1.
   */
  private def idMap(main: Array[String] => Unit, rows: Seq[String], expected: Seq[String]): Unit = {
    // Collects every tab- or space-separated token that contains "_". distinct keeps one map line
    // per name.
    val names = expected.flatMap(_.split("[\t ]")).filter(_.contains("_")).distinct
    val map1 = write(dir.resolve("map1"), names.filterNot(_.startsWith("2.")).map(n => n + "\t" + n))
    // MAP2 is keyed by the name without "2.". Its value keeps the prefix, so the output shows
    // which map supplied each id.
    val map2 = write(dir.resolve("map2"), names.filter(_.startsWith("2.")).map(n => n.drop(2) + "\t" + n))
    val out = dir.resolve("out").toString
    run(main, map1, map2, write(dir.resolve("in"), rows), out)
    assertEquals(expected.sorted, output(out))
  }

  private val articleFeatures = "m1\tdocA\t\"体育\":0.6\t\"球赛\":0.3\t\"足球\":0.5\t\"体育\":0.4\t\"球赛\":0.2\t\"足球\":0.3\t体育\t球赛\t" +
    "足球 世界杯 决赛\tcurrent_item_type_and_last_item_type_0_0\t0.49998750031249223\t0\t0\t" +
    "topicdist#财经:1 topicdist#体育:1\ttypedist_0:1 typedist_1:1\t1\t1\t1\t1\t3\t1\t1\t1\t0.75\t0.6666666666666666\t" +
    "0.6666666666666666\t0.6666666666666666\t0.4995004995004996\t3\t1"
  /**
   * The expected ids show interest weights times 10 (0.6 → 6) and ratios or scores times 100,
   * truncated (0.49998… → 49, 0.75 → 75, 0.666… → 66).
   */
  private val articleIds = "m1\tdocA\tl_topic_体育_6\tl_tag_球赛_3\t2.l_kw_足球_5\tr_topic_体育_4\tr_tag_球赛_2\t2.r_kw_足球_3\t" +
    "item_topic_体育\titem_tag_球赛\t2.item_kw_足球 2.item_kw_世界杯 2.item_kw_决赛\tcurrent_item_type_and_last_item_type_0_0\t" +
    "current_attention_and_last_attention_sim_49\tuser_attention_count_l_0\tuser_attention_count_r_0\t" +
    "recent_click_category_dist_topic_财经_1 recent_click_category_dist_topic_体育_1\t" +
    "recent_click_item_type_dist_type_0_1 recent_click_item_type_dist_type_1_1\t2.recent_click_attention_need_1\t" +
    "recent_click_type_need_1\trecent_click_category_need_1\trecent_click_sub_category_need_1\t" +
    "2.ranked_continuous_attention_count_3\tranked_continuous_type_count_1\tranked_continuous_category_count_1\t" +
    "ranked_continuous_sub_category_count_1\tranked_type_ratio_66\tranked_attention_ratio_75\tranked_category_ratio_66\t" +
    "ranked_sub_category_ratio_66\tposition_3\t2.qscore_49\t1"
  /** articleFeatures with a keyword that has a space in it: its first word is a token with no ":". */
  private def spacedKeywords(features: String) = features.replace("m1\t", "m5\t")
    .replace("\t\"足球\":0.5\t", "\t\"足球\":0.5 \"世界 杯\":0.4\t").replace("\t\"足球\":0.3\t", "\t\"足球\":0.3 \"世界 杯\":0.5\t")
  /**
   * The extra keyword "世界 杯" adds no id, so only the mid changes.
   */
  private val spacedIds = articleIds.replace("m1\t", "m5\t")

  @Test def featureIdMapTurnsFeaturesIntoIds(): Unit = {
    // "-1" interests and "-1:0" distributions map to ids ending in _-1.
    val defaults = "m2\tdocV\t-1\t-1\t-1\t-1\t-1\t-1\t娱乐\t-1\t电影\tcurrent_item_type_and_last_item_type_1_-1\t0.0\t0\t0\t" +
      "-1:0\t-1:0\t0\t1\t0\t0\t0\t0\t0\t0\t0.0\t0.0\t0.0\t0.0\t0.4995004995004996\t3\t0"
    val defaultIds = "m2\tdocV\tl_topic_-1\tl_tag_-1\t2.l_kw_-1\tr_topic_-1\tr_tag_-1\t2.r_kw_-1\titem_topic_-1\titem_tag_-1\t" +
      "2.item_kw_-1\tcurrent_item_type_and_last_item_type_1_-1\tcurrent_attention_and_last_attention_sim_0\t" +
      "user_attention_count_l_0\tuser_attention_count_r_0\trecent_click_category_dist_topic_-1\t" +
      "recent_click_item_type_dist_type_-1\t2.recent_click_attention_need_0\trecent_click_type_need_1\t" +
      "recent_click_category_need_0\trecent_click_sub_category_need_0\t2.ranked_continuous_attention_count_0\t" +
      "ranked_continuous_type_count_0\tranked_continuous_category_count_0\tranked_continuous_sub_category_count_0\t" +
      "ranked_type_ratio_0\tranked_attention_ratio_0\tranked_category_ratio_0\tranked_sub_category_ratio_0\tposition_3\t" +
      "2.qscore_49\t0"
    // Keywords with no id in MAP2 get the keyword defaults, which MAP2 holds too.
    val unknownKeywords = defaults.split("\t").updated(0, "m4").updated(4, "\"电影\":0.5").updated(7, "\"猫\":0.7").mkString("\t")
    idMap(feature_id_map.main, Seq(articleFeatures, defaults, unknownKeywords, spacedKeywords(articleFeatures)),
      Seq(articleIds, defaultIds, defaultIds.replace("m2\t", "m4\t"), spacedIds))
  }

  @Test def featureIdMapV1AlsoMapsTimeWindowsLengthsAndHour(): Unit = {
    // The read duration 30 stays raw. The hour 3 becomes current_hour_3 and the article length 23
    // becomes article_len_23.
    val v1Features = "\t0\t1\t0\t1\t1\t1\t1\t-1\t23\t30\t3"
    val v1Ids = "\titem_type_0\trecent_30m_click_attention_need_1\trecent_30m_click_type_need_0\t" +
      "recent_30m_click_category_need_1\trecent_1day_click_attention_need_1\trecent_1day_click_type_need_1\t" +
      "recent_1day_click_category_need_1\tvideo_len_-1\tarticle_len_23\tcurrent_hour_3\t30"
    idMap(feature_id_map_v1.main, Seq(articleFeatures + v1Features, spacedKeywords(articleFeatures) + v1Features),
      Seq(articleIds + v1Ids, spacedIds + v1Ids))
  }

  /**
   * The trailing 100000 passes through, followed by 3 and 49, which match the suffixes of the
   * position and qscore ids.
   */
  @Test def predictFeatureIdMapLooksUpEachItemKeyword(): Unit = {
    idMap(predict_feature_id_map.main, Seq(articleFeatures + "\t100000", spacedKeywords(articleFeatures) + "\t100000"),
      Seq(articleIds + "\t100000\t3\t49", spacedIds + "\t100000\t3\t49"))
  }
}
