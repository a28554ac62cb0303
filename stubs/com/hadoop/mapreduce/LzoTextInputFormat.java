package com.hadoop.mapreduce;

import io.airlift.compress.lzo.LzopCodec;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

/**
 * Stand-in for hadoop-lzo's LzoTextInputFormat, which no package registry serves: the lines of
 * lzop-compressed (.lzo) files, decompressed by aircompressor's LzopCodec. A file is one split.
 */
public class LzoTextInputFormat extends TextInputFormat {

    @Override
    public RecordReader<LongWritable, Text> createRecordReader(InputSplit split, TaskAttemptContext context) {
        // The line reader picks its codec by file extension from this setting (".lzo" here).
        context.getConfiguration().set("io.compression.codecs", LzopCodec.class.getName());
        return super.createRecordReader(split, context);
    }

    @Override
    protected boolean isSplitable(JobContext context, Path file) {
        return false;
    }
}
