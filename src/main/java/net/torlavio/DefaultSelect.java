/*
 * Maps a table name to a fixed comma-separated list of qualified column names for a default
 * select.
 */
package net.torlavio;

public class DefaultSelect
{
  public DefaultSelect()
  {
  }
  
  public String getDefault(String table)
  {
    String retStr = "";
    // Names match ignoring case. Only 'source' and 'detection' have lists, and any other name
    // returns an empty string. A null table throws from equalsIgnoreCase.
    if (table.equalsIgnoreCase("source"))
    {
      retStr = "source.RA,source.Dec,source.sigRA,source.sigDec,source.epoch,source.muAcosD,source.muD,source.sigMuAcosD,source.sigMuD,source.chi2,source.classMagB,source.classMagR1,source.classMagR2,source.classMagI,source.meanClass,source.classB,source.classR1,source.classR2,source.classI,source.ellipB,source.ellipR1,source.ellipR2,source.ellipI,source.qualB,source.qualR1,source.qualR2,source.qualI";
    }
    else if (table.equalsIgnoreCase("detection"))
    {
      retStr = "detection.surveyID,detection.RA,detection.Dec,detection.area,detection.aI,detection.bI,detection.thetaI,detection.PA,detection.class,detection.blend,detection.quality,detection.prfStat,detection.gmag,detection.smag,detection.iPeak,detection.cosmag,detection.iSky,detection.xCen,detection.yCen";
    }
    return retStr;
  }
}
