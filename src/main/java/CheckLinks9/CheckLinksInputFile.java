package CheckLinks9;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * input records are sequential file records containing ids and URLs separated by a defined delimiter
 * use built in java file routines
 *
 **/
public class CheckLinksInputFile implements CheckLinksInput {
	
	/**
	 * Default field separator, kept until setDelimiter replaces it for all later reads.
	 */
	static final String DELIMITER = "|";
	String delimiter;
	
	/**
	 * Null after finish or a failed open, and getURL then returns -1 as at end of input.
	 */
	BufferedReader br;
	StringTokenizerEx st;

	/**
	 * @param fileName is the name of the input file containing the URLs to be checked and their keys
	 * @throws CheckLinkException
	 */
	public CheckLinksInputFile(String fileName)
	throws CheckLinkException {
		if (fileName != null && fileName.trim().length() != 0) {
			delimiter = DELIMITER;
			
			try {
				br = new BufferedReader(new FileReader(fileName));
			}
			catch (Exception e) {
				br = null;
				throw new CheckLinkException("CheckLinksInputFile/CheckLinksInputFile - " + e.toString());
			}
			
			// One tokenizer serves every record, and getURL resets it with each line read.
			st = new StringTokenizerEx("");
		}
		else {
			throw new CheckLinkException("CheckLinksInputFile/CheckLinksInputFile - invalid argument");
		}
	}
	
	/**
	 * @param delimiter user-defined delimiter string to separate fields in input records
	 */
	public void setDelimiter(String delimiter) {
		// A null delimiter is ignored and the current one kept.
		if (delimiter != null) {
			this.delimiter = delimiter;
		}
	}
	
	/**
	 * @param id array to receive id read from file
	 * @param url array to receive url read from file
	 * @return 1 for success, 0 for an incomplete record, -1 at end of input
	 */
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
					// A line was read, so the result is at least 0 even when the line has no
					// usable fields.
					ret = 0;
					st.setString(input, delimiter);
					if (st.hasMoreTokens()) {
						// On an incomplete record id[0] may already be overwritten while url[0]
						// keeps its earlier value.
						id[0] = st.nextToken();
						if (st.hasMoreTokens()) {
							url[0] = st.nextToken();
							ret = 1;
						}
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}
	
	public void finish() {
		try {
			if (br != null) {
				br.close();
				// Cleared so a second finish does nothing.
				br = null;
			}
		}
		catch (Exception e) {}
	}
}
