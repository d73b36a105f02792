package com.alterix.util;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import org.junit.Test;

public class ParserTest {
  Parser parser=new Parser("{name=a-z}[:{port=0-9}]");

  @Test
  public void absentOptionalGroupAddsNoField() throws Exception {
    Hashtable hash=parser.parse("host");
    assertEquals("host",hash.get("name"));
    assertEquals(1,hash.size());
  }

  @Test(expected=Parser.ParseException.class)
  public void leftoverInputThrows() throws Exception {
    parser.parse("host:80/x");
  }

  @Test
  public void shortNegatedAndTrailingListsKeepEveryCharacter() throws Exception {
    Hashtable hash=new Parser("{user=^:@}@{host=a-z_}:{bits=01}").parse("joe@my_box:0110");
    assertEquals("joe",hash.get("user"));
    assertEquals("my_box",hash.get("host"));
    assertEquals("0110",hash.get("bits"));
  }
}
