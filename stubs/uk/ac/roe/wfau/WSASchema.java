/*
 * Stand-in for uk.ac.roe.wfau.WSASchema, from the archive maker's shared
 * library, which no registry serves. Written from its callers here.
 */
package uk.ac.roe.wfau;

/**
 * Facts of the WFCAM Science Archive's schema.
 */
public class WSASchema
{
  /** The database counts the primary HDU as extension 1; nom.tam counts it as 0. */
  public static final int FITS_OFFSET = 1;

  static final String[] FILTER_NAMES = {"Z", "Y", "J", "H", "K", "H2", "Br", "blank"};

  /**
   * @param  filterID  a WSA filterID, 1 to 8
   * @return           the WFCAM filter name
   */
  public static String getFilterName(int filterID)
  {
    return FILTER_NAMES[filterID - 1];
  }
}
