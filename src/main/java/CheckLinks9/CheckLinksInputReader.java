package CheckLinks9;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * input records are sequential file records containing ids and URLs separated by a defined delimiter
 * use built in java file routines
 *
 **/
public class CheckLinksInputReader implements CheckLinksInput {
	
	static final String DELIMITER = "|";
	String delimiter;
	
	/**
	 * Wraps the caller's reader, and finish closes it as well.
	 */
	BufferedReader br;
	StringTokenizerEx st;

	/**
	 * @param reader contains the URLs to be checked and their keys
	 * @throws CheckLinkException
	 */
	public CheckLinksInputReader(Reader reader)
	throws CheckLinkException {
		if (reader == null) {
			throw new CheckLinkException("CheckLinksInputFile/CheckLinksInputFile - invalid argument");
		}
			
			delimiter = DELIMITER;
			
			try {
				br = new BufferedReader(reader);
			}
			catch (Exception e) {
				br = null;
				throw new CheckLinkException("CheckLinksInputFile/CheckLinksInputFile - " + e.toString());
			}
			
			st = new StringTokenizerEx("");
	}
	
	public void setDelimiter(String delimiter) {
		// A null delimiter is ignored and the current one kept.
		if (delimiter != null) {
			this.delimiter = delimiter;
		}
	}
	
	public int getURL(String[] url, String[] id)
	throws CheckLinkException {
		if (id == null || url == null) {
			throw new CheckLinkException("CheckLinksInputFile/getURL - invalid argument");
		}
		
		int ret = -1;
		
		if (br != null) {
			String input = null;
			try {
				input = br.readLine();
				if (input != null) {
					st.setString(input, delimiter);
					if (st.hasMoreTokens()) {
						id[0] = st.nextToken();
					}
					if (st.hasMoreTokens()) {
						url[0] = st.nextToken();
						ret = 1;
					}
					else {
						// A line holding only an id, or no token at all such as a blank line, gives 0.
						ret = 0;
					}
				}
			}
			catch (Exception e) {
				// Read errors are thrown here, unlike CheckLinksInputFile, which prints them.
				throw new CheckLinkException("CheckLinksInputFile/getURL - \n" + e.toString());
			}
		}
		
		return ret;
	}
	
	public void finish() {
		try {
			if (br != null) {
				br.close();
				// Cleared so a repeated finish does nothing and getURL then returns -1.
				br = null;
			}
		}
		catch (Exception e) {}
	}
}
