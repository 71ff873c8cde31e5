package CheckLinks9;

/**
 *
 * this interface allows different output formats
 * for now, the output formats supported are Isis database and a sequential file
 * 
 */
public interface CheckLinksOutput {
	
	void setDelimiter(String delimiter);

	/**
	 * Writes one checked URL result; every implementation ignores a null element.
	 */
	void write(CheckURL.UrlElement obj)
	throws CheckLinkException ;
	
	/**
	 * Releases the output after the last write; a failure to complete it is thrown.
	 */
	void finish()
	throws CheckLinkException ;
}
