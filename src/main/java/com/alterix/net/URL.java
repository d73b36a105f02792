package com.alterix.net;

import com.alterix.util.Parser;

import java.net.MalformedURLException;
import java.util.Hashtable;

/**
 * A URL parser that can pull apart protocol URLs with or without
 * usernames and passwords.
 */

public class URL {
  String url;
  Hashtable hash;
  /**
   * One shared parse tree; each parse() call fills a fresh table, so instances share no results.
   */
  static final Parser parser;
  static {
    parser=new Parser("{protocol=a-zA-Z}"+
                      "://"+
                      "[{username=^:@}:{password=^@}@]"+
                      "{hostname=a-zA-Z0-9.-}"+
                      "[:{port=0-9}]"+
                      "[/[path=^ ]]");
  }

  /**
   * Instantiates a URL object from a URL string
   *
   * @param url a string containing a valid URL
   * @throws MalformedURLException if the string does not match the URL format
   */
  public URL(String url) throws MalformedURLException {
    this.url=url;
    try {
      hash=parser.parse(url);
      if (hash.get("port")==null) {
        // Case-sensitive prefix check: only lowercase http, https and ftp get a default port.
        if (url.startsWith("http:"))  /* only if it is a special protocol */
          hash.put("port","80");
        else
        if (url.startsWith("https:"))
          hash.put("port","443");
        else
        if (url.startsWith("ftp:"))
          hash.put("port","21");
      }
      // The pattern captures the path without its leading slash, so it is added back; no path
      // becomes "/".
      String pathfile=(String)hash.get("path");
      if (pathfile==null) pathfile="";
      hash.put("path","/"+pathfile);
    } catch (Parser.ParseException e) {
      throw new MalformedURLException(e.getMessage());
    }
  }


  /**
   * Throws NumberFormatException when no port was given and no default applied.
   */
  public int getPort() { return Integer.parseInt((String)hash.get("port")); }
  
  public String getHost() { return (String)hash.get("hostname"); }
  
  public String getProtocol() { return ((String)hash.get("protocol")).toLowerCase(); }
  
  public String getUsername() { return (String)hash.get("username"); }

  public String getPassword() { return (String)hash.get("password"); }

  public String getPathFile() { return (String)hash.get("path"); }

  /**
   * Returns the "normalized" version of the URL as a string
   *
   * A trailing slash is appended when the last slash comes before the
   * first dot and no slash follows the "://" (i.e. the URL has no path
   * after the host).
   *
   * @return normalized url string
   */
  public String toString() {
    if (url.lastIndexOf('/')<url.indexOf('.')&&url.indexOf('/',url.indexOf("://")+3)<0)
      return url+"/";
    return url;
  }
  public String toOriginalString() { return url; }
}
