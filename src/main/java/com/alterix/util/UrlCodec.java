package com.alterix.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Encodes a table as key=value pairs joined by "&", keys and values URL-encoded in UTF-8, and
 * decodes such a line again.
 */

public class UrlCodec {
  /**
   * Returns "" for an empty table.
   */
  public static String encodeString(Hashtable hash) {
    StringBuffer line=new StringBuffer();
    for (Enumeration e=hash.keys();e.hasMoreElements();) {
      String key=(String)e.nextElement();
      if (line.length()>0) line.append('&');
      line.append(URLEncoder.encode(key,StandardCharsets.UTF_8)).append('=')
          .append(URLEncoder.encode((String)hash.get(key),StandardCharsets.UTF_8));
    }
    return line.toString();
  }

  /**
   * Puts each pair of line into hash. A null line (an empty reply), a pair with no "=" or a bad
   * "%" escape throws; with unique true, so does a key that is already in hash.
   */
  public static void decodeString(String line,Hashtable hash,boolean unique)
      throws InvalidUrlCodeException {
    if (line==null) throw new InvalidUrlCodeException("no line to decode");
    if (line.equals("")) return;
    String[] pairs=line.split("&",-1);
    for (int i=0;i<pairs.length;i++) {
      int eq=pairs[i].indexOf('=');
      if (eq<0) throw new InvalidUrlCodeException("no '=' in \""+pairs[i]+"\"");
      String key,value;
      try {
        key=URLDecoder.decode(pairs[i].substring(0,eq),StandardCharsets.UTF_8);
        value=URLDecoder.decode(pairs[i].substring(eq+1),StandardCharsets.UTF_8);
      } catch (IllegalArgumentException e) {
        throw new InvalidUrlCodeException("bad escape in \""+pairs[i]+"\"");
      }
      if (unique&&hash.containsKey(key))
        throw new NonUniqueUrlCodeKeyException("key \""+key+"\" comes twice");
      hash.put(key,value);
    }
  }
}
