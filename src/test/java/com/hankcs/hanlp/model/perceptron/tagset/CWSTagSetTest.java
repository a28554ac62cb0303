/*
 * Checks that a fresh CWSTagSet numbers its four tags B, M, E and S from 0 to 3, and maps E back
 * to "E".
 */
package com.hankcs.hanlp.model.perceptron.tagset;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CWSTagSetTest {

  @Test
  public void tagsAreZeroToThreeAndBosFollows() {
    CWSTagSet tagSet = new CWSTagSet();
    assertEquals(0, tagSet.B);
    assertEquals(1, tagSet.M);
    assertEquals(2, tagSet.E);
    assertEquals(3, tagSet.S);
    assertEquals(4, tagSet.BOS);
    // BOS is 4, equal to the size, so it sits just past the last tag.
    assertEquals(4, tagSet.size());
    assertEquals("E", tagSet.stringOf(tagSet.E));
  }
}
