package CheckLinks9;

/**
* This class is a simple extension of Exception.
*
* <p><b> Always use its constructor to create an instance of this class.</b></p>
*
* <p>This class provides only a method, the constructor, to create an 
* instance of the CheckLinkException
* </p>
*/

class CheckLinkException extends Exception {
  
  /**
  * Constructor
  *
  * @param s message to be associated to this exception.
  */
  CheckLinkException(String s) {

    // Every message gets an "ERROR: " prefix, so callers pass only the detail text.
    super("ERROR: " + s);
  }
}
