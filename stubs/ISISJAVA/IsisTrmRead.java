/*
 * Stand-in for the ISIS database library's Java binding (package ISISJAVA), which no registry
 * serves; see ISISAPI.
 */
package ISISJAVA;

public class IsisTrmRead {

  /** The term to look up. */
  public String key;
}
