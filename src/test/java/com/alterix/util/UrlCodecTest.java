package com.alterix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Hashtable;
import org.junit.Test;

public class UrlCodecTest {
  @Test
  public void encodedTableDecodesEqual() throws Exception {
    Hashtable table=new Hashtable();
    table.put("status","RUNNING");
    table.put("note","a&b=c d");
    Hashtable back=new Hashtable();
    UrlCodec.decodeString(UrlCodec.encodeString(table),back,true);
    assertEquals(table,back);
  }

  @Test(expected=NonUniqueUrlCodeKeyException.class)
  public void repeatedKeyThrowsWhenUnique() throws Exception {
    UrlCodec.decodeString("a=1&a=2",new Hashtable(),true);
  }

  @Test
  public void malformedLinesThrow() {
    String[] lines={"a=1&b",null,"a=%zz"};
    for (int i=0;i<lines.length;i++) {
      try {
        UrlCodec.decodeString(lines[i],new Hashtable(),false);
        fail("accepted "+lines[i]);
      } catch (InvalidUrlCodeException e) {
      }
    }
  }
}
