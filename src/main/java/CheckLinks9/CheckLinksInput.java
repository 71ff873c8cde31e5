package CheckLinks9;

/**
* This interface declares the method used for reading the checking url list.
*
*/

public interface CheckLinksInput {

  /** 
  * This method sets the working delimiter.
  *
  */
  public void setDelimiter(String s);

  /** 
  * This method gives the next url in the input source. It must be overriden.
  *
  *@param url   [OUT] the just returned url
  *@param mfn   [OUT] reference of the just returned url
  */
  public int getURL(String[] url, String[] mfn)
  throws CheckLinkException; 

  /** 
  * This method releases the input source streams if it is necessary.
  *
  */
  public void finish();
}
