/*
 * Stand-in for uk.ac.roe.wfau.Properties_SSA, from the archive maker's shared
 * library, which no registry serves. Written from its callers here.
 * The settings come from ssa.properties beside it.
 */
package uk.ac.roe.wfau;

import java.io.InputStream;
import java.util.Properties;

/**
 * Loads the SSA settings once.
 */
public class Properties_SSA
{
  /** The SSA cgi-bin URL, ending in "/". */
  public static String SSSCGIURL;

  private static Properties_SSA singleton;

  private Properties_SSA()
  {
    Properties properties = new Properties();
    try
    {
      InputStream in = Properties_SSA.class.getResourceAsStream("ssa.properties");
      properties.load(in);
      in.close();
    }
    catch (Exception e)
    {
      System.err.println("Properties_SSA: could not load ssa.properties: " + e);
    }
    SSSCGIURL = properties.getProperty("SSSCGIURL");
  }

  public static synchronized Properties_SSA getSingletonObject()
  {
    if (singleton == null) singleton = new Properties_SSA();
    return singleton;
  }
}
