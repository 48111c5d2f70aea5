/*
 * Stand-in for the collector framework's result message, which belongs to the client program
 * that loads collectors. Written from its callers: the table it fills and its data vector, the
 * header row first, then the rows.
 */
package com.ibm.jac;

import java.util.Vector;

public class Message
{
  private final String table;
  private final Vector dataVector = new Vector();

  public Message(String table)
  {
    this.table = table;
  }

  public String getTable()
  {
    return table;
  }

  public Vector getDataVector()
  {
    return dataVector;
  }
}
