package com.alterix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StringHashTest {
  @Test
  public void emptyValueRemovesKeyAndGivesDefault() {
    StringHash hash=new StringHash();
    hash.set("k","v");
    hash.set("k","");
    assertFalse(hash.containsKey("k"));
    assertEquals("d",hash.nvl("k","d"));
    hash.put("e","");
    assertEquals("d",hash.nvl("e","d"));
  }
}
