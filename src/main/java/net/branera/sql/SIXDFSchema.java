package net.branera.sql;

/**
 * Addresses of the 6dF survey site.
 */
public class SIXDFSchema
{
  /**
   * Both addresses end with a slash, so paths are appended directly.
   */
  public static final String BASEURL = "http://www.survey.example/6dFGS/";
  public static final String BASECGIURL = "http://www.survey.example/6dFGS/cgi-bin/";
}
