/*
 * Turns each checked link into one line of the form id, url, date and status joined by the
 * delimiter, and writes it through a buffer wrapped around the caller's writer; finish closes that
 * buffer, so lines may not reach the writer until then.
 */
package CheckLinks9;

import java.io.BufferedWriter;
import java.io.Writer;

/**
 * outputs results as delimited records to a writer
 *
 */
public class CheckLinksOutputWriter
implements CheckLinksOutput {
	
	static final String DELIMITER = "|";
	
	BufferedWriter bw;
	StringBuffer sb;
	String delimiter;

	/**
	 * writes output to the given writer
	 * 
	 */
	public CheckLinksOutputWriter(Writer writer)
	throws CheckLinkException {
		try {
			bw = new BufferedWriter(writer);
		}
		catch (Exception e) {
			throw new CheckLinkException("CheckLinksOutputFile - " + e.toString());
		}
		
		sb = new StringBuffer();
		
		delimiter = DELIMITER;
	}
	
	public void setDelimiter(String delimiter) {
		if (delimiter != null) {
			this.delimiter = delimiter;
		}
	}
	
	public void write(CheckURL.UrlElement obj)
	throws CheckLinkException {
		try {
			if (obj != null) {
				
				// The one StringBuffer is reused for every call, so it is cleared first or the
				// last record would precede this one.
				if (sb.length() > 0) {
					sb.delete(0, sb.length());
				}
				
				sb.append(obj.id.trim());
				sb.append(delimiter);
				sb.append(obj.url.trim());
				sb.append(delimiter);
				sb.append(obj.date.trim());
				sb.append(delimiter);
				// A successful check is written as status 0, a failed one as its error code.
				if (obj.status) {
					sb.append(0);
				}
				else {
					sb.append(obj.error);
				}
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
				// Clearing bw makes a second finish do nothing.
				bw = null;
			}
		}
		catch (Exception e) {
			throw new CheckLinkException("CheckLinksOutputFile/finish - " + e.toString());
		}
	}
}
