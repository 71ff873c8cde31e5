package CheckLinks9;

import java.util.StringTokenizer;

/**
 * A java.util.StringTokenizer that can be reused: setString starts it over on a new string, with
 * the delimiter characters meaning what they mean to StringTokenizer.
 */
public class StringTokenizerEx {

  StringTokenizer st;

  /**
   * Splits s on whitespace until setString is called.
   */
  public StringTokenizerEx(String s) {
    st = new StringTokenizer(s);
  }

  public void setString(String s, String delims) {
    setString(s, delims, false);
  }

  /**
   * @param returnDelims when true, each delimiter character comes back as a token of its own
   */
  public void setString(String s, String delims, boolean returnDelims) {
    st = new StringTokenizer(s, delims, returnDelims);
  }

  public boolean hasMoreTokens() {
    return st.hasMoreTokens();
  }

  public String nextToken() {
    return st.nextToken();
  }
}
