/*
 * Runnable that waits a timeout in seconds, 3600 by default, and then cancels a JDBC Statement
 * unless setFinished was called first. Interrupting its thread cancels at once. getCancelled
 * reports whether a cancel went through.
 */
package net.torlavio;

import java.sql.SQLException;
import java.sql.Statement;

public class CancelThread implements Runnable

{
  Statement stmt = null;
  boolean cancelled = false, finished = false;
  StringBuffer newStr;
  int timeout = 3600;

  public CancelThread()
  {
  }

  public CancelThread(Statement stmt,int timeout)
  {
    this.stmt = stmt;
    this.timeout = timeout;
  }
  
  public void setStmt(Statement stmt)
  {
    this.stmt = stmt;
  }

  public void setTimeoutInSecomds(int duration)
  {
    this.timeout = duration;
  }

  public synchronized boolean getCancelled()
  {
    return cancelled;
  }
  
  public synchronized void setFinished()
  {
    this.finished=true;
  }
  
  
  /**
   * Clears stmt afterwards, so later calls do nothing. A failed cancel is swallowed and leaves
   * cancelled false.
   */
  public synchronized void doCancel()
  {
    if (stmt != null && !finished)
    {
      try {stmt.cancel();cancelled = true;}
      catch (SQLException se) {}
      catch (Exception e) {}
    }
    stmt = null;
  }

  public void run()
  {
    try
    {
// Wait for the timeout, then cancel the statement
      Thread.sleep(timeout * 1000);
      doCancel();
    }
    catch (InterruptedException ie) {doCancel();}
  }
}
