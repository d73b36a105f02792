package com.alterix.util;

import java.util.Hashtable;

/** suits a narrow need.  all values stored in this hash table must be
    instances of String.  if set() is given "" or null as a value, the
    key is removed instead

    this implementation substitutes empty strings for values that do not exist
    if you really care, check to see that a key exists. */

public class StringHash extends Hashtable {
  public StringHash() {
    super();
  }
  public StringHash(Hashtable toconvert) {
    super(toconvert);
  }
  /**
   * An empty stored value is treated like a missing key and gives defaultValue.
   */
  public String nvl(String propName,String defaultValue) {
    String propValue=(String)super.get(propName);
    if (propValue==null||propValue.equals("")) return defaultValue;
    return propValue;
  }
  /**
   * Only String arguments reach this overload; get(Object) still returns null for missing keys.
   */
  public String get(String propName) {
    return nvl(propName,"");
  }
  public void set(String propName,String propValue) {
    if (propValue==null||propValue.equals(""))
      remove(propName);
    else
      put(propName,propValue);
  }
}
