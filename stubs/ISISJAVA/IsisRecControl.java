/*
 * Stand-in for the ISIS database library's Java binding (package ISISJAVA), which no registry
 * serves; see ISISAPI.
 */
package ISISJAVA;

public class IsisRecControl {

  /** The mfn that the next new record gets: the count of records + 1. */
  public int nxtmfn;
}
