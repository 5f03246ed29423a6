/*
 * Stand-in for com.microsoft.jdbc.sqlserver.SQLServerDriver, the Microsoft
 * SQL Server 2000 JDBC driver, and for the archive's SQL Server behind it,
 * neither of which can be had here. It accepts the driver's URLs and hands
 * the SQL to an H2 in-memory database in SQL Server mode, one per database
 * name, shared by the whole JVM. On first opening, data/NAME.sql on the class
 * path is run if it exists. Thin wrappers make the connection behave as SQL
 * Server does for what the query threads send: batches without separators,
 * #name tables private to the connection, SET options H2 lacks, statements
 * prepared before their tables exist, and SQL Server's result metadata.
 */
package com.microsoft.jdbc.sqlserver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver
{
  static final String PREFIX = "jdbc:microsoft:sqlserver://";
  static final Set<String> opened = new HashSet<String>();

  static
  {
    try { DriverManager.registerDriver(new SQLServerDriver()); }
    catch (SQLException e) { throw new RuntimeException(e); }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(PREFIX);
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url)) return null;
    Matcher m = Pattern.compile("(?i);DatabaseName=([^;]*)").matcher(url);
    String name = m.find() ? m.group(1) : "master";
    // Unlike the real driver, which connects to the server at the URL's host and port with the
    // user and password from info, this ignores host, port and info and opens an H2 in-memory
    // database named only by DatabaseName.
    Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + name
        + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
    synchronized (opened)
    {
      if (opened.add(name) && SQLServerDriver.class.getResource("/data/" + name + ".sql") != null)
      {
        Statement s = h2.createStatement();
        s.execute("RUNSCRIPT FROM 'classpath:/data/" + name + ".sql'");
        s.close();
      }
    }
    return (Connection) wrap(Connection.class, new Wrapper(h2, null));
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() { return 2; }
  public int getMinorVersion() { return 0; }
  public boolean jdbcCompliant() { return false; }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }

  static Object wrap(Class<?> type, InvocationHandler handler)
  {
    return Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
  }

  // ------------------------------------------------------------------ SQL

  static final Pattern IGNORED_SET = Pattern.compile("(?is)set\\s+\\w+\\s+(on|off)\\s*");
  static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z_0-9]*");

  /**
   * Splits a batch without separators into its statements, at the words that
   * start a statement outside brackets and quotes.
   */
  static List<String> split(String batch)
  {
    List<String> statements = new ArrayList<String>();
    int depth = 0, start = 0;
    String first = null, previous = "";
    boolean hasSelect = false, hasValues = false;
    for (int i = 0; i < batch.length(); i++)
    {
      char c = batch.charAt(i);
      if (c == '\'' || c == '"' || c == '[')
      {
        char close = c == '[' ? ']' : c;
        i = batch.indexOf(close, i + 1);
        if (i < 0) break;
        continue;
      }
      if (c == '(') depth++;
      if (c == ')') depth--;
      if (depth != 0 || !Character.isLetter(c) || (i > 0 && isWordChar(batch.charAt(i - 1)))) continue;
      Matcher m = WORD.matcher(batch).region(i, batch.length());
      m.lookingAt();
      String word = m.group().toLowerCase();
      boolean starts;
      if (first == null) starts = false;
      else if (word.equals("select"))
        starts = !previous.matches("union|all|except|intersect|minus|as")
            && (!first.equals("insert") || hasSelect || hasValues);
      else if (word.equals("set")) starts = !first.equals("update");
      else starts = word.matches("create|insert|drop|delete|update|declare");
      if (starts)
      {
        statements.add(batch.substring(start, i).trim());
        start = i;
        first = null;
        hasSelect = hasValues = false;
      }
      if (first == null) first = word;
      else if (word.equals("select")) hasSelect = true;
      else if (word.equals("values")) hasValues = true;
      previous = word;
      i = m.end() - 1;
    }
    String last = batch.substring(start).trim();
    if (last.length() > 0) statements.add(last);
    return statements;
  }

  static boolean isWordChar(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '@';
  }

  /** Rewrites #name tables as H2 local temporary tables. */
  static String rewrite(String sql)
  {
    StringBuffer out = new StringBuffer();
    Matcher m = Pattern.compile("'[^']*'|(?i)(create\\s+table\\s+)?#(\\w+)").matcher(sql);
    while (m.find())
    {
      String replacement = m.group().startsWith("'") ? m.group()
          : (m.group(1) != null ? "create local temporary table " : "") + "\"#" + m.group(2) + "\"";
      m.appendReplacement(out, Matcher.quoteReplacement(replacement));
    }
    m.appendTail(out);
    return out.toString();
  }

  // ------------------------------------------------------------- wrappers

  /**
   * Wraps an H2 object; the connection proxy and the statements it makes
   * run their SQL through split and rewrite.
   */
  static class Wrapper implements InvocationHandler
  {
    Object target;
    Connection connection;   // the proxy this object belongs to

    Wrapper(Object target, Connection connection)
    {
      this.target = target;
      this.connection = connection;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      String name = method.getName();
      if (target instanceof Connection)
      {
        if (connection == null) connection = (Connection) proxy;
        if (name.equals("createStatement"))
          return wrap(Statement.class, new Wrapper(call(method, args), connection));
        if (name.equals("prepareStatement"))
          return wrap(PreparedStatement.class, new LazyPrepared((Connection) target, rewrite((String) args[0]), connection));
      }
      if (target instanceof Statement)
      {
        Statement statement = (Statement) target;
        if (name.equals("getConnection")) return connection;
        if (name.equals("addBatch") && args != null)
        {
          for (String sql : split((String) args[0]))
            if (!IGNORED_SET.matcher(sql).matches()) statement.addBatch(rewrite(sql));
          return null;
        }
        if (name.matches("execute|executeQuery|executeUpdate") && args != null && args.length == 1)
          return runBatch(statement, (String) args[0], name);
      }
      if (name.equals("getMetaData") && target instanceof ResultSet)
        return wrap(ResultSetMetaData.class, new Wrapper(call(method, args), connection));
      if (target instanceof ResultSetMetaData)
      {
        ResultSetMetaData meta = (ResultSetMetaData) target;
        int column = args != null && args[0] instanceof Integer ? ((Integer) args[0]).intValue() : 0;
        if (name.equals("getColumnName")) return meta.getColumnLabel(column);
        if (name.equals("getColumnTypeName")) return typeName(meta, column);
        if (name.equals("getPrecision") && isCharacter(meta.getColumnType(column)))
          return Integer.valueOf(Math.min(meta.getPrecision(column), 8000));
      }
      Object result = call(method, args);
      if (result instanceof ResultSet)
        return wrap(ResultSet.class, new Wrapper(result, connection));
      return result;
    }

    Object call(Method method, Object[] args) throws Throwable
    {
      try { return method.invoke(target, args); }
      catch (InvocationTargetException e) { throw e.getCause(); }
    }

    /** Runs each statement of a batch; the first result set is returned. */
    Object runBatch(Statement statement, String batch, String how) throws SQLException
    {
      ResultSet first = null;
      int count = 0;
      for (String sql : split(batch))
      {
        // SET ... ON or OFF statements, such as SET NOCOUNT ON, are dropped here and in addBatch
        // without effect, whereas SQL Server applies them to the session.
        if (IGNORED_SET.matcher(sql).matches()) continue;
        Statement s = first == null ? statement : ((Connection) target(connection)).createStatement();
        if (s.execute(rewrite(sql)))
        {
          if (first == null) first = (ResultSet) wrap(ResultSet.class, new Wrapper(s.getResultSet(), connection));
        }
        else count += Math.max(0, s.getUpdateCount());
        if (s != statement) s.close();
      }
      if (how.equals("executeQuery"))
      {
        if (first == null) throw new SQLException("The statement did not return a result set.");
        return first;
      }
      if (how.equals("execute")) return Boolean.valueOf(first != null);
      return Integer.valueOf(count);
    }
  }

  static Object target(Object proxy)
  {
    return ((Wrapper) Proxy.getInvocationHandler(proxy)).target;
  }

  static boolean isCharacter(int type)
  {
    return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR || type == Types.CLOB;
  }

  /** SQL Server's name for a column's type; H2's lower-cased name where it is the same. */
  static String typeName(ResultSetMetaData meta, int column) throws SQLException
  {
    switch (meta.getColumnType(column))
    {
      case Types.DOUBLE: case Types.FLOAT: return "float";
      case Types.INTEGER: return "int";
      case Types.CHAR: return "char";
      case Types.VARCHAR: case Types.LONGVARCHAR: case Types.CLOB: return "varchar";
      case Types.TIMESTAMP: return "datetime";
      default: return meta.getColumnTypeName(column).toLowerCase();
    }
  }

  /**
   * A prepared statement that is prepared on H2 when it is first executed,
   * so that its tables may be created after it.
   */
  static class LazyPrepared implements InvocationHandler
  {
    Connection h2;
    String sql;
    Connection connection;
    PreparedStatement real;
    List<Object[]> calls = new ArrayList<Object[]>();
    boolean batched = false;

    LazyPrepared(Connection h2, String sql, Connection connection)
    {
      this.h2 = h2;
      this.sql = sql;
      this.connection = connection;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      String name = method.getName();
      if (name.equals("getConnection")) return connection;
      if (real == null)
      {
        if (name.startsWith("set") || name.equals("addBatch") || name.equals("clearParameters"))
        {
          calls.add(new Object[] {method, args});
          batched |= name.equals("addBatch");
          return null;
        }
        // Before the first execution, close does nothing and isClosed answers false even after
        // close, unlike a JDBC driver, whose isClosed reports true once the statement is closed.
        if (name.equals("close") || name.equals("isClosed")) return name.equals("isClosed") ? Boolean.FALSE : null;
        if (name.equals("executeBatch") && !batched) return new int[0];
        real = h2.prepareStatement(sql);
        for (Object[] call : calls) ((Method) call[0]).invoke(real, (Object[]) call[1]);
      }
      try
      {
        Object result = method.invoke(real, args);
        if (result instanceof ResultSet) return wrap(ResultSet.class, new Wrapper(result, connection));
        return result;
      }
      catch (InvocationTargetException e) { throw e.getCause(); }
    }
  }
}
