package CheckLinks9;

import ISISJAVA.ISISAPI;
import ISISJAVA.IsisRecControl;

/**
* This class receives a database name and a pft expression and builds a record
* sequence to check. Obviously, the resulting input of the pft must be an url
* followed by a name. The result input must follow the pattern
* <url_01><space><delimiter><space><name_01>
* <url_02><space><delimiter><space><name_02>
* ...
*
* @see CheckLinksInputFile for details about building a valid input file
* 
*/

public class CheckLinksInputDb extends ISISAPI 
implements CheckLinksInput {

  static final String DELIMITER = "|";

  String delimiter;
  int app;
  int spa;
  int r;
  int mfn;
  int last;
  String buffer[];
  IsisRecControl irc;
  StringTokenizerEx st;

  /**
  * Class constructor. 
  *  
  */
  public CheckLinksInputDb(String db, String pft) 
  throws CheckLinkException {
    // Opens the database and loads the format through the ISIS API; each negative return code is
    // thrown naming the failing call.
    if (db == null || db.trim().length() == 0 ||
        pft == null || pft.trim().length() == 0)
      throw new CheckLinkException("CheckLinksInputDb/CheckLinksInputDb - invalid argument");
    delimiter = DELIMITER;
    buffer = new String[1];
    app = IsisAppNew();
    spa = IsisSpaNew(app);
    r = IsisAppDebug(app, 17);
    r = IsisSpaMf(spa, db);
    if (r < 0) {
      IsisAppDelete(app);
      throw new CheckLinkException("CheckLinksInputDb/CheckLinksInputDb/IsisSpaMf - r = " + r);
    }
    r = IsisSpaPft(spa, pft);
    if (r < 0) {
      IsisAppDelete(app);
      throw new CheckLinkException("CheckLinksInputDb/CheckLinksInputDb/IsisSpaPft - r = " + r);
    }
    irc = new IsisRecControl();
    r = IsisRecControlMap(spa, irc);
    if (r < 0) {
      IsisAppDelete(app);
      throw new CheckLinkException("CheckLinksInputDb/CheckLinksInputDb/IsisRecControlMap - r = " + r);
    }
    st = new StringTokenizerEx("");
    mfn = 1;
    // Records are read from 1 through nxtmfn - 1.
    last = irc.nxtmfn - 1;
  }
 
  /** 
  * This method sets the working delimiter.
  *
  */
  public void setDelimiter(String s) {
    if (s != null)
      delimiter = s;
  }

  /** 
  * This method gets the next url/name in the database. 
  * @param url   [IN/OUT] buffer to hold url
  * @param name   [IN/OUT] buffer to hold name
  * @return 1 if an url/name pair was found, 0 if none was taken this time,
  *         -1 after the last record
  *
  */
  public int getURL(String url[], String name[]) 
  throws CheckLinkException {
    String token = null;
     
    if (url == null || name == null)
      throw new CheckLinkException("CheckLinksInputDb/getURL - invalid argument");

    // A new record is read only after the previous one's tokens are used up, so one record can
    // yield several url/name pairs across calls.
    if (st.hasMoreTokens() == false) {
      if (mfn > last)
        return -1;
      r = IsisRecRead(spa, 0, mfn++);
      // Any other result skips the record with 0; mfn has already advanced, so it is not retried.
      if (r != 0 && r != -602)
        return 0;
      r = IsisRecFormat(spa, 0, buffer, 32000);
      // An empty format result skips the record; a negative one is thrown with the record number
      // put back.
      if (r == 0)
        return 0;
      if (r < 0)
        throw new CheckLinkException("CheckLinksInputDb/getURL mfn = " + 
                                     (--mfn) + " r = " + r);
      // Delimiters are returned as tokens, so whitespace and the delimiter come back as separate
      // tokens.
      st.setString(buffer[0], 
      delimiter + " \t\n\r\f", true);
    }
    while (st.hasMoreTokens()) {
      token = st.nextToken(); 
      if (token.startsWith(" ") || token.startsWith("\t") || 
          token.startsWith("\n") || token.startsWith("\r") || 
          token.startsWith("\f"))
        token = null;
      else
        break;
    }
    // A line that starts with the delimiter has no URL and yields 0.
    if (token == null || token.startsWith(delimiter))
      return 0;
    url[0] = token;
    token = null;
    while (st.hasMoreTokens()) {
      token = st.nextToken(); 
      if (token.startsWith(" ") || token.startsWith("\t"))
        token = null;
      else
        break;
    }
    // A line break right after the URL means no name; 0 is returned with url[0] already
    // overwritten.
    if (token == null || token.startsWith("\n") || token.startsWith("\r") || token.startsWith("\f"))
      return 0;
    // Only a token equal to the whole delimiter introduces the name; anything else after the URL
    // yields 0.
    if (token != null && token.compareTo(delimiter) == 0) {
      token = null;
      while (st.hasMoreTokens()) {
        token = st.nextToken(); 
        if (token.startsWith(" ") || token.startsWith("\t"))
          token = null;
        else
          break;
      }
      if (token == null || 
          token.startsWith("\n") || token.startsWith("\r") || token.startsWith("\f"))
        return 0;
      name[0] = token;
      return 1;
    }
    return 0;
  }

  /** 
  * This method releases the input source streams if it is necessary.
  *
  */
  public void finish() {
    // app of 0 marks the handle as released, so a second finish() does nothing.
    if (app != 0) {
      IsisAppDelete(app);
      app = 0;
    }
  }
}
