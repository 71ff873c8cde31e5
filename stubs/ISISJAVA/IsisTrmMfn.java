/*
 * Stand-in for the ISIS database library's Java binding (package ISISJAVA), which no registry
 * serves; see ISISAPI.
 */
package ISISJAVA;

public class IsisTrmMfn {

  /** The mfn of one posting. */
  public int mfn;
}
