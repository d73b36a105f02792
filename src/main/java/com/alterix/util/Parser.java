package com.alterix.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parses user input according to a format expected by the programmer.
 * 
 * There are four basic constructs that may appear in a format:
 *
 * 1.  simple strings (looked for literally, character by character)
 * 2.  named character lists (name=X-X, ranges concatenated, ^ negates)
 * 3.  required groups {...}
 * 4.  optional groups [...]
 *
 * Example:
 * 
 * "{protocol=a-zA-Z}://{hostname=a-zA-Z0-9.-}[:{port=0-9}]"
 */

public class Parser {
  Token tree;

  /**
   * token names the literal or field that failed; it is null when the failure, such as leftover
   * input, has no single token.
   */
  public static class ParseException extends Exception {
    /* if you care to know which token caused this problem (if there is one) */
    String token;
    ParseException(String token,String why) {
      super(why);
      this.token=token;
    }
    public String getMessage() {
      if (token!=null)
        return super.getMessage()+": \""+token+"\"";
      return super.getMessage();
        
    }
  }

  /**
   * constructs an internal tree representation of a format string
   *
   * @param format the format to parse
   */
  public Parser(String format) {
    // Wrapping the format in braces makes the whole format one required group.
    tree=buildParseTreeNode("{"+format+"}",0);
  }


  /* one token candidate in the parse tree.  either a match token,
   * a dynamic token, or a group of subtokens
   */

  static class Token {
    boolean required;
    String name,match,allowed;
    Token[] subtokens;
  };


  /**
   * Debugging aid: parses args[0] with the URL format and prints every captured field; needs one
   * argument.
   */
  public static void main(String args[]) throws ParseException {
    String spec="{protocol=a-zA-Z}"+
                "://"+
                "[{username=^:@}:{password=^@}@]"+
                "{hostname=a-zA-Z0-9.-}"+
                "[:{port=0-9}]"+
                "[/[path=^ ]]";

    Parser test=new Parser(spec);

    System.out.println("format: \""+spec+"\"");

    System.out.println("\nParsing input...\n");
    Hashtable hash=test.parse(args[0]);

    Enumeration i=hash.keys();
    while (i.hasMoreElements()) {
      String key=(String)i.nextElement();
      System.out.println("\""+key+"\" => \""+hash.get(key)+"\"");
    }
  }

  /**
   * parses string according to format specification
   *
   * if a parse error occurs, a ParseException is thrown
   *
   * @param input string to parse
   * @return returns a hash containing all elements (if any) found
   * @see Parser
   */
  public Hashtable parse(String input) throws ParseException {
    /* the results of this parse into a hash table */
    Hashtable hash=new Hashtable();

    /* run my noodle through the parse tree; may throw a ParseException */
    int len=matchToken(tree,input,hash);

    /* the whole input must have been consumed */
    if (len<input.length())
      throw new ParseException(null,"interrupted before end of string");
    
    /* return hash full of stuff */
    return hash;
  }

  /* INTERNAL MANAGEMENT */

  /**
   * finds a match for a token in the beginning of a string
   *
   * names of matches (if a token is named) are stored in the provided hash.
   *
   * @param token the token we are looking for
   * @param str the string which must begin with the token
   * @param hash the hash table in which to store all the tokens we find
   * @return the length of the match, or 0 if an optional token was not found
   */
  int matchToken(Token token,String str,Hashtable hash) throws ParseException {
    // Matching is greedy and never backtracks: each token takes what it can at the start of str.
    // An absent optional token yields 0, not an error.
    if (token.match!=null) {
      /* this is the easy one -- we literally match a string */
      if (str.startsWith(token.match))
        return token.match.length();
      else
      if (token.required)
        throw new ParseException(token.match,"missing token");
    } else
    if (token.name!=null) {
      /* this is the slightly harder one -- we match a generic token */
      int len;
      // Longest run of allowed characters; an empty run counts as absent.
      for (len=0;len<str.length()&&token.allowed.indexOf(str.charAt(len))>=0;len++);
      if (len>0) {
        hash.put(token.name,str.substring(0,len));
        return len;
      }
      else
      if (token.required)
        throw new ParseException(token.name,"missing token");
    } else
    if (token.subtokens!=null) {
      /* this is the hard one -- we go through subtokens advancing current
         location and parsing as we go */
      int substart=0,subend=0;
      // Names go to subhash first, so an optional group that fails part way adds no partial fields
      // to hash.
      Hashtable subhash=new Hashtable();
      try {
        for (int i=0;i<token.subtokens.length;i++)
          subend+=matchToken(token.subtokens[i],str.substring(subend),subhash);
        for (Enumeration e=subhash.keys();e.hasMoreElements();) {
          Object key=e.nextElement();
          hash.put(key,subhash.get(key));
        }
      } catch (ParseException e) {
        // A failed optional group consumes nothing; a failed required one propagates.
        if (token.required)
          throw e;
        else
          subend=0;
      }
      if (subend>0)
        return subend;
    } else
      throw new ParseException(null,"INTERNAL ERROR: invalid parse tree node");
    return 0;
  }


  static void indent(int lvl) {
    while (lvl-->0)
      System.out.print("  ");
  }

  void explainParseTreeNode(Token tok,int lvl) {
    indent(lvl);
    if (tok.required)
      System.out.print("looking for required ");
    else
      System.out.print("looking for optional ");
    String name="non-data";
    if (tok.name!=null) name=tok.name;
    if (tok.match!=null)
      System.out.println("token "+name+" \""+tok.match+"\"...");
    else
    if (tok.allowed!=null)
      System.out.println("token "+name+" ["+tok.allowed+"]...");
    else {
      System.out.println("subtoken(s)..");
      for (int i=0;i<tok.subtokens.length;i++) 
        explainParseTreeNode(tok.subtokens[i],lvl+1);
    }
  }

  /**
   * build parse tree
   *
   * strip at ends of brackets and supply to subs
   * find and label fixed tokens
   * find and label dynamic tokens
   * any which have neither are readied for subtokens
   *
   * call subtokens recursively to build tree
   * return tree
   *
   */
  Token buildParseTreeNode(String spec,int lvl) {
    // A group's name is its run of lowercase letters and digits; '=' starts its character list;
    // other text becomes a literal subtoken up to the next bracket, so a literal cannot begin with
    // a lowercase letter, digit or '='. A group with neither list nor subtokens accepts any
    // printable character.
    Token token=new Token();
    char ch=spec.charAt(0);

      /* in this case, we know exactly what we are looking for! */
    switch (ch) {
    case '{':
      token.required=true;
      break;
    case '[':
      token.required=false;
      break;
    default:
      token.required=true; /* by default, required parse */
      token.match=spec;
      return token;
    }

    Vector vec=null; /* to keep track of subtokens, if any */

    /* figure out what is in this token */
    for (int i=1;i<spec.length();i++) {
      ch=spec.charAt(i);
      if ("{[".indexOf(ch)>=0) { /* recursive reference */
        // From level 1 findMatching returns the offset of the balancing close bracket; +2 covers
        // both brackets. Example: "[:x]" at i gives j=i+4.
        int j=i+2+findMatching(spec.substring(i+1),1); /* end of spec */
        if (vec==null) vec=new Vector();
        vec.addElement(buildParseTreeNode(spec.substring(i,j),lvl+1));
        i=j-1;
      } else
      if ("abcdefghijklmnopqrstuvwxyz0123456789".indexOf(ch)>=0) {
        if (token.name==null) token.name="";
        token.name+=ch;
      } else
      if (ch=='=') {
        int j=i+findMatching(spec.substring(i),0);
        token.allowed=expandCharSpec(spec.substring(i+1,j));
        i=j-1;
      } else
        if ("}]".indexOf(ch)<0) { /* braces are ignored */
          // At level 0 findMatching stops at the first bracket of either kind, so the literal ends
          // there.
          int j=i+findMatching(spec.substring(i),0); /* end of spec */
          if (vec==null) vec=new Vector();
          vec.addElement(buildParseTreeNode(spec.substring(i,j),lvl+1));
          i=j-1;
        }
    }

    /* if no specified characters (or nested tokens), allow any */
    if (token.allowed==null&&vec==null)
      token.allowed=expandCharSpec("^");

    if (vec!=null) {
      token.subtokens=new Token[vec.size()];
      for (int i=token.subtokens.length;i-->0;)
        token.subtokens[i]=(Token)vec.elementAt(i);
    }
    
    return token;
  }

  /**
   * finds matching close brace
   * 
   * take first char to be an open bracket
   *
   * starting index of next char, then end level, advance to
   * matching paren
   *
   * @param str string of which to match first element
   */
  int findMatching(String str,int lvl) {
    // '{' and '[' both open, '}' and ']' both close. Returns str.length() if no stop is found.
    int i;
    for (i=0;i<str.length();i++) {
      char ch=str.charAt(i);
      int oldlvl=lvl;
      if ("{[".indexOf(ch)>=0) lvl++;
      else
        if ("}]".indexOf(ch)>=0) lvl--;
        else
          continue;
      if (oldlvl==0||lvl==0)
        break ;
    }
    return i;
  }

  /**
   * returns a list of all characters specified between two points
   *
   * remove brackets, see dashes and other characters
   *
   * for each character
   *
   *      if dash and not first, add all chars between last char
   *      and next, and set last char to zero
   *
   *      if character, add and set as last char
   *
   * if a last char is left over, add it; a leading ^ returns the printable
   * characters not in the list
   */
  String expandCharSpec(String spec) {
    int i=1;
    char lastfirst=spec.charAt(0);
    boolean notexpected=false;
    char last=0;
    String str=String.valueOf(lastfirst);
    if (lastfirst=='^') {
      str="";
      notexpected=true;
      if (spec.length()>i) {
        lastfirst=spec.charAt(i++);
        str+=lastfirst;
      }
    }
    for (;i<spec.length()-1;i++) {
      char ch=spec.charAt(i);
      last=spec.charAt(i+1);
      if (ch=='-'&&lastfirst!=0) {
        // Adds the characters after lastfirst up to and including last. Example: "a-z" gives "a",
        // then "b" to "z".
        for (char j=lastfirst;j++<last;)
          str+=j;
        lastfirst=last=0;
        i++;
      } else {
        str+=ch;
        lastfirst=ch;
      }
    }
    // The last character is left unless a range took it. A trailing '-' has no end point and is
    // kept literally, as in "a-zA-Z0-9.-".
    if (i<spec.length()) str+=spec.charAt(i);

    if (notexpected) {
      String newstr="";
      // The complement covers codes 32 to 127 only; other characters never match a negated list.
      for (int j=32;j<=127;j++) {
        if (str.indexOf((char)j)<0) newstr+=(char)j;
      }
      str=newstr;
    }
    return str;
  }
}
