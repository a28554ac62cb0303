/*
 * Tests log jobs on GBK tab logs built with logRow. The req and resp helpers put mid, channel,
 * product and reason into fixed columns, and the two kinds use different columns for channel,
 * product and reason. gbkLog always appends a req row with only three fields, so every job meets a
 * row shorter than the columns it reads; only to_utf8 writes it out. The last test captures
 * Test.main's standard output and checks stl_hash_string buckets.
 */
package com.quaritix.sogo

import java.io.{ByteArrayOutputStream, PrintStream}

import com.quaritix.sogo.SparkJob._
import org.junit.Assert.assertEquals

class LogJobsTest {
  private val dir = SparkJob.dir()

  /**
   * Extra pairs come after the defaults, and logRow applies pairs in order, so an extra pair can
   * also overwrite a default column.
   */
  private def req(mid: String, action: String, channel: String, product: String, reason: String, extra: (Int, String)*) =
    logRow(Seq(0 -> "req", 1 -> mid, 3 -> action, 33 -> channel, 35 -> product, 25 -> reason) ++ extra: _*)

  /**
   * A response keeps its product in column 36, so a doc id passed as extra column 35 does not
   * clash with it.
   */
  private def resp(mid: String, channel: String, product: String, reason: String, extra: (Int, String)*) =
    logRow(Seq(0 -> "resp", 1 -> mid, 34 -> channel, 36 -> product, 27 -> reason) ++ extra: _*)

  private def gbkLog(rows: String*): String = write(dir.resolve("log"), rows :+ "req\tshort\trow", "GBK")

  /**
   * The third argument "3" gives three part files. The sorted output puts the short row first.
   */
  @org.junit.Test def toUtf8WritesGbkLinesAsUtf8InNParts(): Unit = {
    val in = gbkLog("标题\t一", "第二行")
    val out = dir.resolve("out").toString
    run(to_utf8.main, in, out, "3")
    assertEquals(Seq("req\tshort\trow", "标题\t一", "第二行"), output(out))
    assertEquals(3, new java.io.File(out).list().count(_.startsWith("part-")))
  }

  /**
   * Only m1 has action 6, channel 1, sgsapp and reason 956 on a req row, and it is written once
   * although it appears twice. m2 differs by action, m3 by channel, m4 by product and m5 by
   * reason, and m6 is a resp row.
   */
  @org.junit.Test def staUserNumWritesEachQualifyingMidOnce(): Unit = {
    val in = gbkLog(
      req("m1", "6", "1", "sgsapp", "956"), req("m1", "6", "1", "sgsapp", "956"),
      req("m2", "7", "1", "sgsapp", "956"), req("m3", "6", "2", "sgsapp", "956"),
      req("m4", "6", "1", "newmse", "956"), req("m5", "6", "1", "sgsapp", "957"),
      resp("m6", "1", "sgsapp", "956"))
    val out = dir.resolve("out").toString
    run(Sta_user_num.main, in, out)
    assertEquals(Seq("m1"), output(out))
  }

  /**
   * Only m1 is a newmse resp row with reason 956. Columns 6, 35, 32 and 22 become title, doc,
   * recall word and the last field.
   */
  @org.junit.Test def userDisplayWritesNewmseDisplays(): Unit = {
    val in = gbkLog(
      resp("m1", "1", "newmse", "956", 6 -> "标题一", 35 -> "d1", 32 -> "召回词", 22 -> "4"),
      resp("m2", "1", "newmse", "957", 6 -> "标题二", 35 -> "d2"),
      resp("m3", "1", "sgsapp", "956", 6 -> "标题三", 35 -> "d3"),
      req("m4", "6", "1", "newmse", "956", 6 -> "标题四", 34 -> "d4"))
    val out = dir.resolve("out").toString
    run(User_display.main, in, out)
    assertEquals(Seq("m1\t标题一\td1\t召回词\t4"), output(out))
  }

  /**
   * Only m1 is a req row with action 6, newmse and reason 956. Columns 6, 34, 31 and 20 are
   * written.
   */
  @org.junit.Test def userClickWritesNewmseClicks(): Unit = {
    val in = gbkLog(
      req("m1", "6", "1", "newmse", "956", 6 -> "标题一", 34 -> "d1", 31 -> "召回词", 20 -> "2"),
      req("m2", "5", "1", "newmse", "956", 6 -> "标题二", 34 -> "d2"),
      req("m3", "6", "1", "sgsapp", "956", 6 -> "标题三", 34 -> "d3"),
      resp("m4", "1", "newmse", "956", 6 -> "标题四", 35 -> "d4"))
    val out = dir.resolve("out").toString
    run(User_click.main, in, out)
    assertEquals(Seq("m1\t标题一\td1\t召回词\t2"), output(out))
  }

  /**
   * d1 has 2 clicks, from the sgsapp action-6 req rows of m1 and m2; m3 has action 7 and m4 is
   * newmse. d1 has 3 displays, from the channel-1 resp rows of m1, m2 and m3. d2's reason 100
   * appears as 1000 in the expected line, and d3 was only displayed, so it shows 0.0 clicks.
   */
  @org.junit.Test def docCtrCountsClicksAndDisplaysPerDocAndReason(): Unit = {
    val in = gbkLog(
      req("m1", "6", "1", "sgsapp", "956", 34 -> "d1"), req("m2", "6", "1", "sgsapp", "956", 34 -> "d1"),
      req("m3", "7", "1", "sgsapp", "956", 34 -> "d1"), req("m4", "6", "1", "newmse", "956", 34 -> "d1"),
      req("m5", "6", "1", "sgsapp", "100", 34 -> "d2"),
      resp("m1", "1", "sgsapp", "956", 35 -> "d1"), resp("m2", "1", "sgsapp", "956", 35 -> "d1"),
      resp("m3", "1", "sgsapp", "956", 35 -> "d1"), resp("m4", "2", "sgsapp", "956", 35 -> "d1"),
      resp("m5", "1", "sgsapp", "100", 35 -> "d2"), resp("m6", "1", "sgsapp", "956", 35 -> "d3"))
    val out = dir.resolve("out").toString
    run(Doc_ctr.main, in, out)
    assertEquals(Seq("d1\t956\t2.0\t3.0", "d2\t1000\t1.0\t1.0", "d3\t956\t0.0\t1.0"), output(out))
  }

  @org.junit.Test def testProgramPrintsMinutesAndHashesIntoTwentyBuckets(): Unit = {
    val printed = new ByteArrayOutputStream()
    // Redirects Console output into a UTF-8 buffer with autoflush, so what Test.main prints can be
    // read back and trimmed.
    Console.withOut(new PrintStream(printed, true, "UTF-8"))(Test.main(Array()))
    assertEquals("184", printed.toString("UTF-8").trim)
    // For "ab", h starts at 97, then 5*97+98 = 583, and 583 mod 20 = 3.
    assertEquals(3, Test.stl_hash_string("ab"))
    // past 32 bits only the low 32 bits count, as in the 32-bit hash: 3709793090792 & 0xFFFFFFFF = 3236314344
    assertEquals(4, Test.stl_hash_string("abcdefghijklmnop"))
  }
}
