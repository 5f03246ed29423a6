/*
 * Stand-in for uk.ac.roe.wfau.UploadFileToTable, from the archive maker's
 * shared library, which no registry serves. Written from its callers here.
 */
package uk.ac.roe.wfau;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * An uploaded table file: a first line of column names, then rows, all
 * comma-separated. It creates a database table holding those rows.
 */
public class UploadFileToTable
{
  String[] columnNames;
  ArrayList rows = new ArrayList();

  public UploadFileToTable(String path) throws IOException
  {
    BufferedReader in = new BufferedReader(new FileReader(path));
    try
    {
      columnNames = in.readLine().split(",");
      for (int i = 0; i < columnNames.length; i++) columnNames[i] = columnNames[i].trim();
      String line;
      while ((line = in.readLine()) != null)
        if (line.trim().length() > 0) rows.add(line.split(",", -1));
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Creates the table on the connection, a float column where every value is a
   * number and a varchar column otherwise, and inserts the rows.
   */
  public void createDBTable(Connection con, String tableName) throws SQLException
  {
    StringBuffer create = new StringBuffer("create table ").append(tableName).append(" (");
    StringBuffer insert = new StringBuffer("insert into ").append(tableName).append(" values (");
    boolean[] numeric = new boolean[columnNames.length];
    for (int c = 0; c < columnNames.length; c++)
    {
      numeric[c] = true;
      int length = 1;
      for (int r = 0; r < rows.size(); r++)
      {
        String value = value(r, c);
        length = Math.max(length, value.length());
        try { Double.parseDouble(value); }
        catch (NumberFormatException e) { numeric[c] = false; }
      }
      create.append(c > 0 ? ", " : "").append(columnNames[c])
            .append(numeric[c] ? " float" : " varchar(" + length + ")");
      insert.append(c > 0 ? ", ?" : "?");
    }
    Statement stmt = con.createStatement();
    stmt.executeUpdate(create.append(")").toString());
    stmt.close();

    PreparedStatement ps = con.prepareStatement(insert.append(")").toString());
    for (int r = 0; r < rows.size(); r++)
    {
      for (int c = 0; c < columnNames.length; c++)
      {
        if (numeric[c]) ps.setDouble(c + 1, Double.parseDouble(value(r, c)));
        else ps.setString(c + 1, value(r, c));
      }
      ps.addBatch();
    }
    ps.executeBatch();
    ps.close();
  }

  /**
   * @return  the column names, comma-separated
   */
  public String getColumnNames()
  {
    return String.join(",", columnNames);
  }

  private String value(int row, int column)
  {
    String[] values = (String[]) rows.get(row);
    return column < values.length ? values[column].trim() : "";
  }
}
