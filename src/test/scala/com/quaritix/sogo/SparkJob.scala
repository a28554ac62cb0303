package com.quaritix.sogo

import java.nio.file.{Files, Path}

import org.apache.spark.SparkContext
import redis.clients.jedis.Jedis

import scala.collection.JavaConverters._

/**
 * Runs a job's main in local Spark, as spark-submit starts it, on files that a test writes.
 */
object SparkJob {
  System.setProperty("spark.master", "local[2]")
  System.setProperty("spark.ui.enabled", "false")

  def dir(): Path = Files.createTempDirectory("sogo")

  def write(file: Path, lines: Seq[String], charset: String = "UTF-8"): String = {
    Files.write(file, lines.mkString("", "\n", "\n").getBytes(charset))
    file.toString
  }

  /** The mains leave their SparkContext running, so it is stopped here. */
  def run(main: Array[String] => Unit, args: String*): Unit =
    try main(args.toArray) finally SparkContext.getOrCreate().stop()

  /** The lines of all part files of an output directory, sorted. */
  def output(out: String): Seq[String] =
    Files.list(new java.io.File(out).toPath).iterator.asScala
      .filter(_.getFileName.toString.startsWith("part-"))
      .flatMap(p => Files.readAllLines(p).asScala).toSeq.sorted

  /** A log row of 41 tab fields "f0".."f40", with the given fields set. */
  def logRow(fields: (Int, String)*): String = {
    val row = Array.tabulate(41)(i => "f" + i)
    fields.foreach { case (i, v) => row(i) = v }
    row.mkString("\t")
  }

  /** The Redis that the jobs use (scripts/start-redis.sh). */
  def redis(): Jedis = {
    val jedis = new Jedis("redis-host.example", 10042)
    jedis.auth("REDIS_PASSWORD")
    jedis
  }
}
