/*
 * Exception whose getMore returns the message prefixed with 'Error thrown:  ', or null when built
 * without one.
 */
package net.torlavio;

public class AnException extends Exception
{
  private String description;

  public AnException()
  {
  }

  public AnException(String desc)
  {
    super(desc);
    description = new StringBuffer("Error thrown:  ").append(desc).toString();
  }

  public String getMore()
  {
    return description;
  }
}
