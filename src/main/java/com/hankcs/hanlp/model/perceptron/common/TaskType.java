/*
 * Lists the task kinds CWS, POS and NER that tag sets declare.
 */
package com.hankcs.hanlp.model.perceptron.common;

public enum TaskType
{
    CWS, POS, NER
}
