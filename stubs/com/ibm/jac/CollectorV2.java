/*
 * Stand-in for the collector framework's base class, which belongs to the client program that
 * loads collectors. Written from its callers in this project: only the members they use. The
 * trace goes to standard error.
 */
package com.ibm.jac;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

public abstract class CollectorV2
{
  private final Hashtable parameterValues = new Hashtable();

  public abstract String[] getCompatibleOS();

  public abstract int getReleaseNumber();

  public abstract String getDescription();

  public abstract Vector getParameters();

  public abstract CollectorTable[] getTables();

  public abstract Message[] executeV2();

  /**
   * How the client hands the collector the values given for one of its parameters.
   */
  public void setParameterValues(String name, Vector values)
  {
    parameterValues.put(name, values);
  }

  /**
   * The values given for the parameter, in order; an empty Vector when none were given.
   */
  public Vector getParameterValues(String name)
  {
    Vector values = (Vector) parameterValues.get(name);
    return values == null ? new Vector() : values;
  }

  public void traceMessage(Throwable throwable, String message, String location, String detail,
                           String data)
  {
    System.err.println(message);
    if (throwable != null)
      throwable.printStackTrace(System.err);
  }

  public void entry(Object caller, String method)
  {
    traceMessage(null, "ENTRY " + caller.getClass().getName() + "." + method, method, "", "");
  }

  public void exit(Object caller, String method)
  {
    traceMessage(null, "EXIT " + caller.getClass().getName() + "." + method, method, "", "");
  }

  public void stackTrace(Throwable throwable, Object caller, String method)
  {
    traceMessage(throwable, "EXCEPTION in " + caller.getClass().getName() + "." + method, method,
                 "", "");
  }

  /**
   * An error message for the client: a header row, then one row with the id and the text.
   */
  public Message errorMessage(String id, String bundle, String defaultText, Object[] args)
  {
    Message message = new Message("ERROR");
    message.getDataVector().addElement(new String[] {"ID", "TEXT"});
    message.getDataVector().addElement(new Object[] {id, messageText(id, bundle, defaultText, args)});
    return message;
  }

  public void logMessage(String id, String bundle, String defaultText, Object[] args)
  {
    traceMessage(null, id + ": " + messageText(id, bundle, defaultText, args), id, "", "");
  }

  /**
   * The text for id from the named bundle, or the default text where the bundle or the key is
   * missing, with {0}... filled from args.
   */
  private static String messageText(String id, String bundle, String defaultText, Object[] args)
  {
    String text = defaultText;
    try
    {
      text = ResourceBundle.getBundle(bundle).getString(id);
    }
    catch (MissingResourceException x)
    {
      // the default text stands
    }
    return MessageFormat.format(text, args);
  }

  /**
   * The definition of a table that a collector fills. The client creates the table from the
   * name and the columns' types, sizes and constraints; this stand-in keeps only what its
   * callers read back.
   */
  public static class CollectorTable
  {
    private final Vector columns = new Vector();

    public CollectorTable(String name)
    {
    }

    public void addColumn(Column column)
    {
      columns.addElement(column);
    }

    public Vector getColumns()
    {
      return columns;
    }

    public static class Column
    {
      private final String name;

      public Column(String name, int sqlType, int size)
      {
        this.name = name;
      }

      public Column(String name, int sqlType, int size, String constraint)
      {
        this.name = name;
      }

      public String getName()
      {
        return name;
      }
    }
  }
}
