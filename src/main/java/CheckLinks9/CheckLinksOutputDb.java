package CheckLinks9;

import ISISJAVA.ISISAPI;
import ISISJAVA.IsisTrmMfn;
import ISISJAVA.IsisTrmRead;

/**
 * outputs results to ISIS database records
 * records in the database are indexed on the id tag
 */
public class CheckLinksOutputDb
extends ISISAPI
implements CheckLinksOutput {
	
	static final int DEFAULT_ID_TAG  = 1;
	static final int DEFAULT_URL_TAG = 2;
	/**
	 * Indexes the whole id field so records can be found by id; with tag 1 this gives "1 0 V1".
	 */
	static final String DEFAULT_FST = "" + DEFAULT_ID_TAG + " 0 V" + DEFAULT_ID_TAG;
	static final String DELIMITER = "|";
	/**
	 * Default limit used by format for re-adding older url occurrences; see setMaxOcc.
	 */
	final int MAX_OCC = 10;
	/**
	 * Each lock, write and index update is retried up to this many times in a row before failing.
	 */
	final int MAX_TRIES = 1000;
	
	int app;
	int spa;
	int r;
	int max_occ;
	int id_tag;
	int url_tag;
	String delimiter;
	/**
	 * One-element out array that receives the field update string from IsisRecFormat.
	 */
	String[] buffer;

	IsisTrmRead trmRead;
	IsisTrmMfn[] trmMfn;

	StringTokenizerEx st;
	
	/**
	 * constructor - use default id and url tags
	 * 
	 * @param dbName name of output database
	 * @throws CheckLinkException
	 */
	public CheckLinksOutputDb(String dbName)
	throws CheckLinkException {
		this(dbName, DEFAULT_FST, DEFAULT_ID_TAG, DEFAULT_URL_TAG);
	}
	
	/**
	 * constructor - use user specified id and url tags
	 * 
	 * @param dbName name of output database
	 * @param id_tag int description of id tag
	 * @param url_tag int description of url tag
	 * @throws CheckLinkException
	 */
	public CheckLinksOutputDb(String dbName, int id_tag, int url_tag)
	throws CheckLinkException {
		this(dbName, DEFAULT_FST, id_tag, url_tag);
	}
	
	/**
	 * constructor - use user specified id and url tags
	 * 
	 * @param dbName name of output database
	 * @param fst the fst for the database
	 * @param id_tag int description of id tag
	 * @param url_tag int description of url tag
	 * @throws CheckLinkException
	 */
	public CheckLinksOutputDb(String dbName, String fst, int id_tag, int url_tag)
	throws CheckLinkException {
		super();

		// Tags must be positive since they become field numbers in the format and fst.
		if (dbName == null || dbName.trim().length() == 0 ||
			fst == null || fst.trim().length() == 0 ||
			id_tag <= 0 || url_tag <= 0) {
			throw new CheckLinkException("CheckLinksOutputDb - invalid argument");
		}
		
		app = IsisAppNew();
		spa = IsisSpaNew(app);
		r = IsisAppDebug(app, 17);
		// A missing master or inverted file is created, so a new database name starts empty; any
		// other negative code fails construction.
		r = IsisSpaMf(spa, dbName);
		// master file missing - create it
		if (r == -209) {
			r = IsisSpaMfCreate(spa);
			if (r < 0) {
				IsisAppDelete(app);
				throw new CheckLinkException("CheckLinksOutputDb/IsisSpaMfCreate r = " + r);
			}
		}
		else if (r < 0) {
			IsisAppDelete(app);
			throw new CheckLinkException("CheckLinksOutputDb/IsisSpaMf r = " + r);
		}
		r = IsisSpaIf(spa, dbName);
		// inverted file missing - create it
		if (r == -207) {
			r = IsisSpaIfCreate(spa);
			if (r < 0) {
				IsisAppDelete(app);
				throw new CheckLinkException("CheckLinksOutputDb/IsisSpaIfCreate r = " + r);
			}
		}
		else if (r < 0) {
			IsisAppDelete(app);
			throw new CheckLinkException("CheckLinksOutputDb/IsisSpaIf r = " + r);
		}
		r = IsisSpaFst(spa, fst);
		if (r < 0) {
			IsisAppDelete(app);
			throw new CheckLinkException("CheckLinksOutputDb/IsisSpaFst r = " + r);
		}
		
		max_occ = MAX_OCC;
		this.id_tag = id_tag;
		this.url_tag = url_tag;
		delimiter = DELIMITER;
		
		buffer = new String[1];
		trmRead = new IsisTrmRead();
		trmMfn = new IsisTrmMfn[1];
		trmMfn[0] = new IsisTrmMfn();

		st = new StringTokenizerEx("");
	}
	
	public void finish() {
		// app is 0 after the first call, so repeated calls do nothing.
		if (app > 0) {
			IsisAppDelete(app);
			app = 0;
		}
	}
	
	/**
	 * @param fst - the fst string for the database
	 * @throws CheckLinkException
	 */
	public void setFst(String fst)
	throws CheckLinkException {
		if (fst != null && fst.trim().length() != 0) {
			r = IsisSpaFst(spa, fst);
			if (r < 0) {
				throw new CheckLinkException("CheckLinksOutputDb/setFst/IsisSpaFst r = " + r);
			}
		}
		else {
			throw new CheckLinkException("CheckLinksOutputDb/setFst - invalid argument");
		}
	}
	
	/**
	 * sets the maximum number of existing url occurrences kept in a record
	 */
	public void setMaxOcc(int maxOcc) {
		// Zero or negative limits are ignored and the previous limit kept.
		if (maxOcc > 0) {
			max_occ = maxOcc;
		}
	}
	
	/**
	 * for compatibility with CheckLinksOutputFile - not used
	 */
	public void setDelimiter(String delimiter) {
		if (delimiter != null) {
			this.delimiter = delimiter;
		}
	}
	
	/**
	 * outputs a URL and its ID to the database
	 * 
	 * @param obj
	 * @throws CheckLinkException
	 */
	public void write(CheckURL.UrlElement obj)
	throws CheckLinkException {
		int mfn = 0;
		
		if (obj == null) {
			return;
		}
			
		String id = obj.id.trim();
		String url = obj.url.trim();
		String date = obj.date.trim();
		// 0 marks a working URL; otherwise the error code is stored.
		int status = (obj.status) ? 0 : obj.error;
		
		trmRead.key = id;
		// Look up the id in the inverted file; a negative result means no record holds it yet, so
		// a new locked record is created in shell 0.
		r = IsisTrmReadMap(spa, 0, trmRead);
		if (r < 0) {
			for (int tries=0; tries<MAX_TRIES; tries++) {
				r = IsisRecNewLock(spa, 0);
				if (r >= 0) {
					mfn = r;
					break;
				}
			}
			if (r < 0) {
				throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecNewLock r = " + r);
			}
		}
		else {
			// Only the first posting for this id is used.
			r = IsisTrmMfnMap(spa, 0, 1, 1, trmMfn);
			if (r < 0) {
				throw new CheckLinkException("CheckLinksOutputDb/write/IsisTrmMfnMap r = " + r);
			}
			mfn = trmMfn[0].mfn;
			for (int tries=0; tries<MAX_TRIES; tries++) {
				r = IsisRecReadLock(spa, 0, mfn);
				if (r >= 0) {
					break;
				}
			}
			if (r < 0) {
				throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecReadLock r = " + r);
			}
		}
		
		// Built only after the record is loaded in shell 0, because format counts its current url
		// occurrences.
		String fldupd = format(id, url, date, status);
		r = IsisSpaPft(spa, fldupd);
		if (r != 0) {
			System.out.println("fldupd = " + fldupd);
			System.out.println("\nid = " + id +
								"\nurl = " + url + 
								"\ndate = " + date +
								"\nstatus = " + status);
			
			throw new CheckLinkException("CheckLinksOutputDb/write/IsisSpaPft r = " + r);
		}
		
		// Runs the format against the record in shell 0 to produce the field update string.
		r = IsisRecFormat(spa, 0, buffer, 9999);
		if (r < 0) {
			throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecFormat r = " + r);
		}
				
		r = IsisRecFieldUpdate(spa, 0, buffer[0]);
		if (r < 0) {
			System.out.println("\n" + buffer[0]);
			throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecFieldUpdate r = " + r);
		}

		for (int tries=0; tries<MAX_TRIES; tries++) {
			// The record is written before the index update, so a later write for the same id
			// finds this record.
			r = IsisRecWriteUnlock(spa, 0);
			if (r >= 0) {
				break;
			}
		}
		if (r < 0) {
			throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecWriteUnlock r = " + r);
		}
		for (int tries=0; tries<MAX_TRIES; tries++) {
			r = IsisRecIfUpdate(spa, mfn);
			if (r >= 0) {
				break;
			}
		}
		if (r < 0) {
			throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecIfUpdate r = " + r);
		}
		
	}
	
	/**
	 * @param key
	 * @param url
	 * @param date
	 * @param status
	 * @throws CheckLinkException
	 */
	public void write(String key, String url, String date, int status)
	throws CheckLinkException {
		int mfn = 0;
		
		// Same steps as write(UrlElement), but the values are used as given, without trimming, and
		// the status is already a code.
		trmRead.key = key;
		r = IsisTrmReadMap(spa, 0, trmRead);
		if (r < 0) {
			for (int tries=0; tries<MAX_TRIES; tries++) {
				r = IsisRecNewLock(spa, 0);
				if (r >= 0) {
					mfn = r;
					break;
				}
			}
			if (r < 0) {
				throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecNewLock r = " + r);
			}
		}
		else {
			r = IsisTrmMfnMap(spa, 0, 1, 1, trmMfn);
			if (r < 0) {
				throw new CheckLinkException("CheckLinksOutputDb/write/IsisTrmMfnMap r = " + r);
			}
			mfn = trmMfn[0].mfn;
			for (int tries=0; tries<MAX_TRIES; tries++) {
				r = IsisRecReadLock(spa, 0, mfn);
				if (r >= 0) {
					break;
				}
			}
			if (r < 0) {
				throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecReadLock r = " + r);
			}
		}
		
		String fldupd = format(key, url, date, status);
		r = IsisSpaPft(spa, fldupd);
		if (r != 0) {
			System.out.println("fldupd = " + fldupd);
			System.out.println("\nid = " + key +
								"\nurl = " + url + 
								"\ndate = " + date +
								"\nstatus = " + status);
			
			throw new CheckLinkException("CheckLinksOutputDb/write/IsisSpaPft r = " + r);
		}
		
		r = IsisRecFormat(spa, 0, buffer, 9999);
		if (r < 0) {
			throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecFormat r = " + r);
		}
				
		r = IsisRecFieldUpdate(spa, 0, buffer[0]);
		if (r < 0) {
			System.out.println(buffer[0]);
			throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecFieldUpdate r = " + r);
		}

		for (int tries=0; tries<MAX_TRIES; tries++) {
			r = IsisRecWriteUnlock(spa, 0);
			if (r >= 0) {
				break;
			}
		}
		if (r < 0) {
			throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecWriteUnlock r = " + r);
		}
		for (int tries=0; tries<MAX_TRIES; tries++) {
			System.out.println("updating mfn = " + mfn);
			r = IsisRecIfUpdate(spa, mfn);
			if (r >= 0) {
				break;
			}
		}
		if (r < 0) {
			throw new CheckLinkException("CheckLinksOutputDb/write/IsisRecIfUpdate r = " + r);
		}
		
	}

	/**
	 * Builds a field update format for the record in shell 0: delete all url occurrences, add the
	 * id for a new record, add the new url occurrence, then re-add older occurrences while under
	 * max_occ.
	 */
	String format(String id, String url, String date, int status)
	throws CheckLinkException {
		
		StringBuffer sb = new StringBuffer();
		int index;
		char quote = '\'';	// initialize for single quote
		
		int occ = IsisRecFieldOcc(spa, 0, url_tag);
		if (occ < 0) {
			throw new CheckLinkException("CheckLinksOutputDb/format/IsisRecOcc r = " + occ);
		}
		
		// first, check if the url, id or date contains a single quote mark - if one does, use
		// backquote as a delimiter
		index = (url + id + date).indexOf("'");
		if (index != -1 ) {
			index = (url + id + date).indexOf("`");
			if (index != -1) {
				// No delimiter is left that the values do not contain, so they are rejected.
				throw new CheckLinkException("CheckLinksOutputDb/format/ url, id and date have both ' and ` characters");
			}
			quote = '`';	// set to backquote for remainder of format
		}
		
		// delete the existing url occs
		sb.append(quote);
		sb.append("d");
		sb.append(url_tag);
		sb.append(quote);
		sb.append(" x1 ");
			
		// for a new record, add the id occ
		if (occ == 0) {
			// A record with no url occurrence is treated as new and gets the id field, even when
			// it was found by id.
			sb.append(quote);
			sb.append("h");
			sb.append(id_tag);
			sb.append(" ");
			sb.append(id.length());
			sb.append(" ");
			sb.append(id);
			sb.append(quote);
			sb.append(" x1 ");
		}
		
		// add the url and its date and status as a new occ
		//
		// the length of the occ is the sum of the lengths of
		// url, date and status (converted to string) plus
		// 6 characters for the '^u', '^d' and '^s' subfield markers
		sb.append(quote);
		sb.append("h");
		sb.append(url_tag );
		sb.append(" ");
		// For a 10-character url, an 8-character date and status 404 the length is 10 + 8 + 3 + 6
		// = 27.
		sb.append(url.length() + date.length() + Integer.toString(status).length() + 6);
		sb.append(" ");
		sb.append("^u");
		sb.append(url);
		sb.append("^d");
		sb.append(date);
		sb.append("^s");
		sb.append(status);

		sb.append(quote);
		sb.append(" x1 ");

		// re-add the existing url occs while under the max_occ limit
		sb.append("(if p(v");
		sb.append(url_tag);
		sb.append(") and iocc < ");
		sb.append(max_occ);
		sb.append(" then ");
		sb.append(quote);
		sb.append(" h ");
		sb.append(url_tag);
		sb.append(quote);
		// Each older occurrence keeps its own length, taken from size(v).
		sb.append(" x1 f(size(v");
		sb.append(url_tag);
		sb.append("), 1, 0) x1 v");
		sb.append(url_tag);
		sb.append(" fi/)");
		
		return sb.toString();
	}

}
