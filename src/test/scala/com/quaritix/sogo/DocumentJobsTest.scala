/*
 * Runs document jobs' mains in local Spark through SparkJob.run on small inputs and compares their
 * sorted part-file lines with expected strings. The title jobs read an LZOP-compressed JSON-lines
 * file built by lzop. The base-data jobs read GBK tab rows built by sample. JUnit 4 makes a new
 * instance for each test method, so each test gets its own temp directory even though every test
 * writes to "out".
 */
package com.quaritix.sogo

import java.io.FileOutputStream

import com.quaritix.sogo.SparkJob._
import io.airlift.compress.lzo.LzopCodec
import org.junit.Assert.assertEquals

class DocumentJobsTest {
  private val dir = SparkJob.dir()

  /**
   * Joins the lines with "\n" and adds a trailing newline, so the last record ends like the
   * others. The compressed file is complete only once the stream is closed. Every call writes the
   * same file name, so a second call would replace the first.
   */
  private def lzop(lines: String*): String = {
    val file = dir.resolve("docs.json.lzo").toString
    val out = new LzopCodec().createOutputStream(new FileOutputStream(file))
    out.write(lines.mkString("", "\n", "\n").getBytes("UTF-8"))
    out.close()
    file
  }

  /**
   * d1 has an empty locate and video_sig 0, and d2 has locate 上海 and video_sig 1. Both titles
   * carry full-width punctuation or 《》 marks, which the segmentation test expects to disappear.
   */
  private val docs = Seq(
    """{"_id":"d1","title":"北京今天天气很好，适合出门！","video_sig":0,"locate":"","keywords_content":["天气","北京"],"keywords_secondary":[]}""",
    """{"_id":"d2","title":"上海的美食《小笼包》","video_sig":1,"locate":"上海","keywords_content":["美食"],"keywords_secondary":["小笼包"]}""")

  @org.junit.Test def getAllTitleSegmentsEveryTitleWithoutPunctuation(): Unit = {
    val out = dir.resolve("out").toString
    run(Get_all_title.main, lzop(docs: _*), out)
    assertEquals(Seq("上海 的 美食 小笼包", "北京 今天 天气 很好 适合 出门"), output(out))
  }

  /**
   * Only d1 comes out, because d2 has a non-empty locate. The third field lists d1's content
   * keywords followed by -1, and d1's keywords_secondary is empty.
   */
  @org.junit.Test def getHourDocKeepsDocsWithoutLocate(): Unit = {
    val out = dir.resolve("out").toString
    run(Get_hour_doc.main, lzop(docs: _*), out)
    assertEquals(Seq("d1\t北京 今天 天气 很好 适合 出门\t天气 北京 -1"), output(out))
  }

  /**
   * The first history title holds a space and a tab. The expected rows show "旧闻一", so both are
   * removed, and the two history titles are then joined with one space.
   */
  private val profile = """{"long_interest":{"kw_map":{"北京":0.5}},"recent_interest":{"kw_map":{"美食":0.3}},""" +
    """"user_read_history":[{"title":"旧 闻\t一","_id":"h1"},{"title":"旧闻二","_id":"h2"}]}"""
  /**
   * noRecent has no recent_interest, and the m4 row that uses it is missing from clickedRows.
   */
  private val noRecent = """{"long_interest":{"kw_map":{"北京":0.5}},"user_read_history":[{"title":"旧闻三"}]}"""
  private val article = """{"title":"北京天气","video_sig":0,"keywords_content":["天气"],"keywords_secondary":["出行"],""" +
    """"lda500":[[12,0.3]],"account_openid":"acc1"}"""
  private val video = """{"title":"视频标题","video_sig":1,"keywords_content":["视频"],"keywords_secondary":[],"account_openid":"acc2"}"""
  private val noTitle = """{"subtitle":"副标题","video_sig":0,"keywords_content":["天气"],"keywords_secondary":[],"account_openid":"acc3"}"""
  private val action = """{"read_duration":30,"read_completion_rate":0.8}"""

  /**
   * Builds a row of 10 tab fields: mid, doc, filler, action JSON, user profile, filler, doc info,
   * filler, click and app.
   */
  private def sample(mid: String, doc: String, userProfile: String, docInfo: String, click: String, app: String) =
    Seq(mid, doc, "x", action, userProfile, "x", docInfo, "x", click, app).mkString("\t")

  /**
   * Each row tests one filter. m1 and m5 pass, m2 and m6 have click 0, and m3 is a newmse row. m4
   * lacks recent interest and m7 lacks a title. The last row has too few fields.
   */
  private def samples(): String = write(dir.resolve("base"), Seq(
    sample("m1", "doc1", profile, article, "1", "sgsapp"),
    sample("m2", "doc1", profile, article, "0", "sgsapp"),
    sample("m3", "doc1", profile, article, "1", "newmse"),
    sample("m4", "doc1", noRecent, article, "1", "sgsapp"),
    sample("m5", "vid1", profile, video, "1", "sgsapp"),
    sample("m6", "vid1", profile, video, "0", "sgsapp"),
    sample("m7", "doc7", profile, noTitle, "1", "sgsapp"),
    "short\trow"), "GBK")

  /**
   * The fields are title, long keywords, recent keywords, history titles, content plus secondary
   * keywords, mid, account, lda feature, video_sig and doc id. The article's lda500 pair [12,0.3]
   * becomes lda_12, and the video, which has no lda500, gets -1.
   */
  private val clickedRows = Seq(
    "北京天气\t\"北京\":0.5\t\"美食\":0.3\t旧闻一 旧闻二\t天气 出行\tm1\tacc1\tlda_12\t0\tdoc1",
    "视频标题\t\"北京\":0.5\t\"美食\":0.3\t旧闻一 旧闻二\t视频\tm5\tacc2\t-1\t1\tvid1")

  @org.junit.Test def baseDataGenetateWritesClickedSgsappRows(): Unit = {
    val out = dir.resolve("out").toString
    run(Base_data_genetate.main, samples(), out)
    assertEquals(clickedRows, output(out))
  }

  @org.junit.Test def baseDataHourlyWritesClickedSgsappRows(): Unit = {
    val out = dir.resolve("out").toString
    run(Base_data_hourly.main, samples(), out)
    assertEquals(clickedRows, output(out))
  }

  /**
   * Click does not filter here: both sgsapp video rows m5 and m6 are written with their
   * read_duration, read_completion_rate and click.
   */
  @org.junit.Test def completionVideoBaseDataWritesSgsappVideoRows(): Unit = {
    val out = dir.resolve("out").toString
    run(Completion_video_base_data.main, samples(), out)
    assertEquals(Seq("m5\tvid1\t视频标题\tacc2\t30\t0.8\t1", "m6\tvid1\t视频标题\tacc2\t30\t0.8\t0"), output(out))
  }
}
