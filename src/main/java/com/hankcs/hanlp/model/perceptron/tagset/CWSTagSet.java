/*
 * Tag set for the CWS task holding the labels B, M, E and S, then locked.
 */
package com.hankcs.hanlp.model.perceptron.tagset;

import com.hankcs.hanlp.model.perceptron.common.TaskType;

/**
 * 中文分词标注集
 *
 */
public class CWSTagSet extends TagSet
{
    final public int B = add("B");
    final public int M = add("M");
    final public int E = add("E");
    final public int S = add("S");
    final public int BOS = size();

    public CWSTagSet()
    {
        super(TaskType.CWS);

        // Field initializers run after super(), so all four labels are added before lock().
        lock();
    }
}
