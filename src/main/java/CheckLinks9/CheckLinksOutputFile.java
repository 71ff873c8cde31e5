package CheckLinks9;

import java.io.BufferedWriter;
import java.io.FileWriter;

/**
 * outputs results to a delimited sequential file
 *
 */
public class CheckLinksOutputFile
implements CheckLinksOutput {
	
	static final String DELIMITER = "|";
	
	/**
	 * Closed and cleared by finish; a write after that throws CheckLinkException.
	 */
	BufferedWriter bw;
	/**
	 * Reused for every record and emptied at the start of each write.
	 */
	StringBuffer sb;
	String delimiter;

	/**
	 * writes output to the named file
	 * 
	 */
	public CheckLinksOutputFile(String fileName)
	throws CheckLinkException {
		try {
			bw = new BufferedWriter(new FileWriter(fileName));
		}
		catch (Exception e) {
			throw new CheckLinkException("CheckLinksOutputFile - " + e.toString());
		}
		
		sb = new StringBuffer();
		
		delimiter = DELIMITER;
	}
	
	/**
	 * set the delimiter that separates ids and URLs
	 */
	public void setDelimiter(String delimiter) {
		if (delimiter != null) {
			this.delimiter = delimiter;
		}
	}
	
	/**
	 * outputs a URL and its ID to the file
	 * 
	 * @param obj
	 * @throws CheckLinkException
	 */
	public void write(CheckURL.UrlElement obj)
	throws CheckLinkException {
		try {
			if (obj != null) {
				
				if (sb.length() > 0) {
					sb.delete(0, sb.length());
				}
				
				sb.append(obj.id.trim());
				sb.append(delimiter);
				sb.append(obj.url.trim());
				sb.append(delimiter);
				sb.append(obj.date.trim());
				sb.append(delimiter);
				// The status field is 0 for a working URL, otherwise the error code.
				if (obj.status) {
					sb.append(0);
				}
				else {
					sb.append(obj.error);
				}
				// One record per line, fields in the order id, url, date, status, for example
				// "a1|url|date|0".
				sb.append("\n");
				
				bw.write(sb.toString());
			}
		}
		catch (Exception e) {
			throw new CheckLinkException("CheckLinksOutputFile/write - " + e.toString());
		}
	}
	
	public void finish()
	throws CheckLinkException {
		try {
			if (bw != null) {
				bw.close();
				bw = null;
			}
		}
		catch (Exception e) {
			throw new CheckLinkException("CheckLinksOutputFile/finish - " + e.toString());
		}
	}
}
