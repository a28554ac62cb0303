/*
 * Abstract FeatureMap subtype whose two constructors only forward to FeatureMap, with or without a
 * TagSet.
 */
package com.hankcs.hanlp.model.perceptron.feature;

import com.hankcs.hanlp.model.perceptron.tagset.TagSet;

/**
 * 不可变的特征映射
 */
public abstract class ImmutableFeatureMap extends FeatureMap
{
    public ImmutableFeatureMap()
    {
    }

    public ImmutableFeatureMap(TagSet tagSet)
    {
        super(tagSet);
    }
}
