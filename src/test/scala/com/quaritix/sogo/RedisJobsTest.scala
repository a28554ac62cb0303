/*
 * Tests jobs that join input rows with per-user data held in the Redis from SparkJob.redis. Before
 * each test, the test keys are cleared and test_u1 gets a read-history list plus long and recent
 * interest profiles as Thrift compact structs. After each test, the keys are deleted and the
 * connection is closed. test_u2 and test_u3 have no stored profiles, so the expected lines show
 * empty history and -1 for them.
 */
package com.quaritix.sogo

import com.quaritix.sogo.SparkJob._
import com.quaritix.sogo.user_kv.UserProfile
import org.apache.thrift.protocol.{TCompactProtocol, TField, TStruct, TType}
import org.apache.thrift.transport.TMemoryBuffer
import org.junit.Assert.{assertEquals, assertSame}
import org.junit.{After, Before}

class RedisJobsTest {
  private val dir = SparkJob.dir()
  private val jedis = redis()
  /**
   * Every key the tests write, including test_u3's history, which one test adds, so deleting them
   * in both the before and after steps leaves no state between tests.
   */
  private val keys = Seq("test_u1", "test_u2", "test_u3", "long_interest_test_u1", "recent_interest_test_u1")

  /** A LongTermUserProfile or RecentTermUserProfile { 1: UserProfile pos_info } as Thrift compact bytes. */
  private def profile(kw: Map[String, Double], topic: Map[String, Double] = Map(), tag: Map[String, Double] = Map()): Array[Byte] = {
    val posInfo = new UserProfile()
    kw.foreach { case (k, v) => posInfo.putToKw_map(k, v) }
    topic.foreach { case (k, v) => posInfo.putToTopic_map(k, v) }
    tag.foreach { case (k, v) => posInfo.putToTag_map(k, v) }
    // The buffer grows past its first 64 bytes when needed. getArray can hold unused capacity, so
    // the bytes are cut to the written length.
    val buffer = new TMemoryBuffer(64)
    val protocol = new TCompactProtocol(buffer)
    protocol.writeStructBegin(new TStruct("TermUserProfile"))
    protocol.writeFieldBegin(new TField("pos_info", TType.STRUCT, 1))
    posInfo.write(protocol)
    protocol.writeFieldEnd()
    protocol.writeFieldStop()
    protocol.writeStructEnd()
    buffer.getArray.take(buffer.length)
  }

  /**
   * rpush appends, so history entries keep the order in which they were added. The key is the
   * mid's bytes and the value is GBK JSON with op_time in seconds.
   */
  private def history(mid: String, title: String, id: String, opTime: Long): Unit =
    jedis.rpush(mid.getBytes, s"""{"title":"$title","_id":"$id","op_time":$opTime}""".getBytes("GBK"))

  /**
   * Kept in seconds to match op_time.
   */
  private val now = System.currentTimeMillis / 1000

  /**
   * h_new is stamped now and h_old one year earlier. The expected outputs keep 北京 0.5, 体育 0.3, 足球
   * 0.2 and 篮球 0.4 but drop 天气 0.05, 娱乐 0.005 and 电影 0.01.
   */
  @Before def storeUser(): Unit = {
    jedis.del(keys: _*)
    history("test_u1", "今天的足球比赛", "h_new", now)
    history("test_u1", "去年的北京新闻", "h_old", now - 365 * 86400)
    jedis.set("long_interest_test_u1".getBytes,
      profile(Map("北京" -> 0.5, "天气" -> 0.05), Map("体育" -> 0.3, "娱乐" -> 0.005), Map("足球" -> 0.2)))
    jedis.set("recent_interest_test_u1".getBytes, profile(Map("篮球" -> 0.4, "电影" -> 0.01)))
  }

  @After def removeUser(): Unit = {
    jedis.del(keys: _*)
    jedis.close()
  }

  /**
   * Field 4 is the action and field 5 the app. test_u3 has only action 7, and the last row is too
   * short.
   */
  private def actions(): String = write(dir.resolve("actions"), Seq(
    "test_u1\ta\tb\tc\t8\tsgsapp", "test_u1\ta\tb\tc\t6\tsgsapp",
    "test_u2\ta\tb\tc\t8\tsgsapp", "test_u2\ta\tb\tc\t6\tsgsapp",
    "test_u3\ta\tb\tc\t7\tsgsapp", "short\trow"))

  /**
   * Each user appears once although each has two rows. test_u1 gets segmented history words, long
   * keyword 北京 and recent keyword 篮球, while test_u2, with nothing stored, gets an empty history
   * and -1 twice.
   */
  @org.junit.Test def getHourActionV2WritesHistoryWordsAndKeywordsAboveThreshold(): Unit = {
    val out = dir.resolve("out").toString
    run(Get_hour_action_v2.main, actions(), out)
    assertEquals(Seq("test_u1\t足球 北京 新闻\t北京\t篮球", "test_u2\t\t-1\t-1"), output(out))
  }

  /**
   * out1 holds history as title##id pairs in list order plus long keyword, topic and tag above the
   * cut. out2 matches the first three columns of the v2 job.
   */
  @org.junit.Test def getHourActionWritesHistoryAndLongInterests(): Unit = {
    val out1 = dir.resolve("out1").toString
    val out2 = dir.resolve("out2").toString
    run(Get_hour_action.main, actions(), out1, out2)
    assertEquals(Seq("test_u1\t今天的足球比赛##h_new 去年的北京新闻##h_old\t北京=0.5\t体育=0.3\t足球=0.2",
      "test_u2\t\t-1\t-1\t-1"), output(out1))
    assertEquals(Seq("test_u1\t足球 北京 新闻\t北京", "test_u2\t\t-1"), output(out2))
  }

  /**
   * Only rows with action 8 are kept, written as the text of nested tuples.
   */
  @org.junit.Test def staWritesTheRowsWithAction8(): Unit = {
    val out = dir.resolve("out").toString
    run(Sta.main, actions(), out)
    assertEquals(Seq("(test_u1,(8,sgsapp))", "(test_u2,(8,sgsapp))"), output(out))
  }

  /**
   * The docC row, labelled 2, is absent. test_u1's history keeps only h_old, because h_new is
   * stamped now, and recent interest is added after the keyword column.
   */
  @org.junit.Test def samplePrepareAddsHistoryBeforeYesterdayAndInterests(): Unit = {
    val in = write(dir.resolve("samples"), Seq(
      "test_u1\tdocA\t标题A\t1\t关键词A", "test_u2\tdocB\t标题B\t0\t关键词B", "test_u1\tdocC\t标题C\t2\t关键词C"))
    val out = dir.resolve("out").toString
    run(Sample_prepare.main, in, out)
    assertEquals(Seq("test_u1\tdocA\t标题A\t1\t去年的北京新闻##h_old\t北京=0.5\t体育=0.3\t足球=0.2\t关键词A\t篮球=0.4",
      "test_u2\tdocB\t标题B\t0\t\t-1\t-1\t-1\t关键词B\t-1"), output(out))
  }

  @org.junit.Test def getUserActionWritesBeijingUsersWithLongHistories(): Unit = {
    (1 to 16).foreach(i => history("test_u3", "北京新闻", "n" + i, now - i))
    val in = write(dir.resolve("log"), Seq(
      logRow(0 -> "req", 1 -> "test_u3", 3 -> "6", 33 -> "1", 35 -> "sgsapp", 23 -> "北京市"),
      logRow(0 -> "req", 1 -> "test_u1", 3 -> "6", 33 -> "1", 35 -> "sgsapp", 23 -> "北京市"),
      logRow(0 -> "req", 1 -> "test_u3", 3 -> "6", 33 -> "1", 35 -> "sgsapp", 23 -> "上海市"),
      logRow(0 -> "req", 1 -> "test_u2", 3 -> "5", 33 -> "1", 35 -> "sgsapp", 23 -> "北京市")), "GBK")
    val out = dir.resolve("out").toString
    run(Get_user_action.main, in, out)
    assertEquals(Seq("test_u3\t" + Seq.fill(16)("北京 新闻").mkString(" ") + "\t-1\t-1"), output(out))
  }

  /**
   * assertSame shows that after close the same Jedis object is lent again.
   */
  @org.junit.Test def redisUtilLendsEveryConnectionFromOnePool(): Unit = {
    val first = Redis_util.redisUtil()
    first.close()
    val second = Redis_util.redisUtil()
    second.close()
    assertSame(first, second)
  }
}
