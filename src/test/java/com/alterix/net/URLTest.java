package com.alterix.net;

import static org.junit.Assert.assertEquals;

import java.net.MalformedURLException;
import org.junit.Test;

public class URLTest {
  @Test
  public void splitsIntoParts() throws Exception {
    URL url=new URL("http://user:pw@host.example:8080/a/b");
    assertEquals("http",url.getProtocol());
    assertEquals("user",url.getUsername());
    assertEquals("pw",url.getPassword());
    assertEquals("host.example",url.getHost());
    assertEquals(8080,url.getPort());
    assertEquals("/a/b",url.getPathFile());
  }

  @Test
  public void defaultPortsAndPath() throws Exception {
    assertEquals(80,new URL("http://h").getPort());
    assertEquals(443,new URL("https://h").getPort());
    assertEquals(21,new URL("ftp://h").getPort());
    assertEquals("/",new URL("http://h").getPathFile());
  }

  @Test(expected=MalformedURLException.class)
  public void nonMatchingStringThrows() throws Exception {
    new URL("no url here");
  }
}
