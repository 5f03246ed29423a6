/*
 * Shared test fixture that creates and fills the Source and Spectra tables once per JVM, then
 * drives any retriever thread through reflection the way a servlet would. info() has to be called
 * before a query, because its first call loads the driver and the tables under the static loaded
 * flag. run() sets the query and output locations, starts the thread, polls isQueryProcessing and
 * returns the page HTML. outputFile and uploadFile map between that HTML and files under OUT.
 */
package net.branera.sql;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test data in the SQL Server stand-in, and runs a retriever thread as a servlet does.
 */
public class Archive
{
  /**
   * Every run writes here, and outputFile and uploadFile concatenate names onto this folder, so it
   * has to end with a slash.
   */
  public static final String OUT = "target/test-output/";
  /**
   * Base URL handed to the threads; outputFile searches for it inside the Download link to recover
   * the file name.
   */
  public static final String URL = "http://localhost/out/";
  static boolean loaded = false;

  /** Connection details of the test database, loaded on first use. */
  public static synchronized SQLServerInfoJDBC info() throws Exception
  {
    SQLServerInfoJDBC info = new SQLServerInfoJDBC("localhost", "archivetest", "user", "secret");
    // The synchronized method and this flag together make table creation happen once, even when
    // several tests call info() at the same time.
    if (!loaded)
    {
      Class.forName("com.microsoft.jdbc.sqlserver.SQLServerDriver");
      Connection con = DriverManager.getConnection(info.databaseURL, info.dbUsername, info.dbPassword);
      Statement st = con.createStatement();
      st.execute("create table Source (objID bigint, RA float, Dec float, classMagB real, name varchar(16))");
      st.execute("insert into Source values (1, 150.5, -20.25, 15.5, 'alpha'), (2, 150.51, -20.26, 16.25, 'beta'),"
          + " (3, 150.49, -20.24, null, 'gamma'), (4, 10.68, 41.27, 12.0, 'delta'), (5, 10.69, 41.26, 13.0, 'eps')");
      st.execute("create table Spectra (targetname varchar(20), targetid int, specid bigint, RA float, Dec float,"
          + " z_helio float, mag float, quality real, utdate_v datetime, obsdate varchar(10), plate int, fibnum int)");
      st.execute("insert into Spectra values ('g0001234-201500', 11, 101, 150.5, -20.25, 0.0123456, 15.5, 2.5,"
          + " '2004-03-18 12:30:00', '040318', 3, 42),"
          + " ('g0001235-201600', 12, 102, 150.51, -20.26, 0.05, 16.25, 3, '2004-03-19 01:00:00', '040319', 4, 43)");
      // Maps a SQL function pause(ms) onto Thread.sleep so that a query can be made to run long;
      // the termination test relies on it.
      st.execute("create alias pause for \"java.lang.Thread.sleep\"");
      con.close();
      new File(OUT).mkdirs();
      loaded = true;
    }
    return info;
  }

  /** Sets the query and output folder, runs the thread and waits for it. */
  public static String run(Runnable thread, String query) throws Exception
  {
    call(thread, "setSQLQuery", query);
    call(thread, "setOutputBaseDIR", OUT);
    call(thread, "setOutputBaseURL", URL);
    Thread t = new Thread(thread);
    t.start();
    while (Boolean.TRUE.equals(call(thread, "isQueryProcessing"))) Thread.sleep(20);
    t.join(30000);
    return (String) call(thread, "getResultsHTML");
  }

  /**
   * Takes the first public method with this name and argument count without comparing parameter
   * types, so each name used here must have a single overload of that arity.
   */
  public static Object call(Object target, String name, Object... args) throws Exception
  {
    for (Method m : target.getClass().getMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length)
        return m.invoke(target, args);
    throw new NoSuchMethodException(name);
  }

  /** The output file the page links to for download. */
  public static File outputFile(String html)
  {
    // Captures the path after the base URL in the Download link, such as results..._1.csv, and
    // returns null when the page has no such link.
    Matcher m = Pattern.compile("href=\"" + URL + "(results[^\"]+)\">Download").matcher(html);
    return m.find() ? new File(OUT + m.group(1)) : null;
  }

  /** Writes an upload file of lines. */
  public static String uploadFile(String name, String text) throws Exception
  {
    File file = new File(OUT + name);
    java.nio.file.Files.write(file.toPath(), text.getBytes("UTF-8"));
    return file.getPath();
  }
}
