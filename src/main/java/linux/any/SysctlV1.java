package linux.any;

import any.common.Logger;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class SysctlV1 extends CollectorV2 
{
  private static final int RELEASE = 3;
  private static final String[] TABLENAME = {"LINUX_SYSCTL_V1"};
  private static final String DESCRIPTION =
    "Description:  " +
    "Collects the current system control settings in effect on the client machine. " +
    "Command: /sbin/sysctl -a";
  private static final String[] PARAMETERS = {"ATTRIBUTES"};
  private static final String[] COMPATIBLE_OS = {"LINUX"};
  /**
   * Used both for the existence check and as the start of the command line.
   */
  private static String SYSCTL_COMMAND = "/sbin/sysctl";
  /**
   * The leading space lets it be appended directly: "/sbin/sysctl -a".
   */
  private static final String DEFAULT_PARAMETER = " -a";
  
  /**
   * Built with each collector instance; the first one also becomes the instance returned by
   * Logger.getInstance().
   */
  private Logger log = new Logger(this);
  
  /**
   * The table definition for the tables produced by this collector.
   */
  private static final CollectorV2.CollectorTable.Column[][]
    TABLE_DEFINITION = new CollectorV2.CollectorTable.Column[][]
    {
      {
        new CollectorV2.CollectorTable.Column
          ("ATTRIBUTE", Types.VARCHAR, 100, "not null"),
        new CollectorV2.CollectorTable.Column
          ("NUMERICVALUE", Types.INTEGER, 0),
        new CollectorV2.CollectorTable.Column
          ("STRINGVALUE", Types.VARCHAR, 256),
      }
    };
    
  public String[] getCompatibleOS() 
  {
    return COMPATIBLE_OS;
  }

  public int getReleaseNumber() 
  {
    return RELEASE;
  }

  public String getDescription() 
  {
    return DESCRIPTION;
  }

  public Vector getParameters() 
  {
    Vector result = new Vector();
    result.addAll(Arrays.asList(PARAMETERS));
    return result;
  }

  public CollectorTable[] getTables() 
  {
    //create an array of table objects
    CollectorV2.CollectorTable[] result =
      new CollectorV2.CollectorTable[TABLENAME.length];

    //iterate over table definitions
    for (int i = 0; i < TABLENAME.length; i++)
    {
      //create a new table for the current iteration
      result[i] = new CollectorTable(TABLENAME[i]);
      
      //iterate over column definitions
      for (int j = 0; j < TABLE_DEFINITION[i].length; j++)
        result[i].addColumn(TABLE_DEFINITION[i][j]);
    }
    
    //return the newly created table
    return result;
  }

  /* (non-Javadoc)
   * @see com.ibm.jac.CollectorV2#executeV2()
   */
  public Message[] executeV2() 
  {
    CollectorV2.CollectorTable[] table = null;
    Message[] messages = null;
    Vector parameters = null;
    Object[] values = null;
    StringBuffer missingKeys = new StringBuffer();
    StringBuffer command = new StringBuffer(SYSCTL_COMMAND);
    Process process = null;
    BufferedReader outstream = null;
    String line = null;

    //trace entry to the method
    entry(this, "executeV2()");
    // Echoes to stdout only when the system property collector.debug is "true".
    log.setAppendToStdout(true);
    
    //trace the collector entry information
    log.logCollectorEntryInformation();
    
    //check if the command can be executed
    if (new File(SYSCTL_COMMAND).exists())
    {
      //complete the command line
      command.append(DEFAULT_PARAMETER);
      
      //contains the properties of all entries, line by line
      Hashtable rawProps = new Hashtable();

      //get the list of tables
      table = getTables();
      // Each message gets the column names as element 0 of its data vector, the header row that
      // logResultMessages expects.
      Vector[] aColumns = new Vector[TABLENAME.length];
      boolean isEmpty = true;
      //create [] messages containing the needed tables
      messages = new Message[TABLENAME.length];
      for (int iTable = 0; iTable < TABLENAME.length; iTable++) 
      {
        messages[iTable] = new Message(TABLENAME[iTable]);
        aColumns[iTable] = table[iTable].getColumns(); //contains columns of current table
        String[] aColNames = new String[aColumns[iTable].size()];
        for (int iColumns = 0; iColumns < aColumns[iTable].size(); iColumns++) 
        {
          aColNames[iColumns] =
            ((CollectorV2.CollectorTable.Column) aColumns[iTable].elementAt(iColumns)).getName();
        }
        messages[iTable].getDataVector().addElement(aColNames);
      }
      
      try 
      {
        log.debug("Executing " + command);
        
        // Runs through the shell under the C locale, so the output format doesn't depend on the
        // client's language settings. Error lines are discarded, so they can't fill a pipe that
        // nothing reads and block the command.
        process =
        Runtime.getRuntime().exec(new String[] {
                    "/bin/sh",
                    "-c",
                    "LANG=C " + command.toString().trim() + " 2>/dev/null"});
        log.debug("Command executed, pid=" + process);
        
        //obtain the output stream reader for the process
        outstream =
          new BufferedReader(new InputStreamReader(process.getInputStream()));

log.debug("Outstream attached, below content:");

        //read the output stream line-by-line
        while ((line = outstream.readLine()) != null) 
        { 
log.debug(line);
          line = line.trim();
          // skip if blank line
          if (line.length() == 0)
            continue;
          //creating a tokenizer line by line
          StringTokenizer st = new StringTokenizer(line, "=");
          // On "=", tokens are split and runs of "=" collapse: "a.b = 1" gives key "a.b" and value
          // "1", and "a.b =" gives one token and an empty value. Only the text up to a second "="
          // becomes the value.
          if (st.countTokens() == 1) //the attribute is empty, lacking any value
          {
            rawProps.put(st.nextToken().trim(), "");
          } else
          {
            // A repeated key keeps the value from its last line.
            rawProps.put(st.nextToken().trim(), st.nextToken().trim());
          }
log.info("flagging not empty");
          // Set by any non-blank line, even one that yields an empty value.
          isEmpty = false;
        }
        if (isEmpty)
        {
log.debug("Empty output!");
          // Only a warning; processing continues, and a header-only table is returned if nothing
          // else fails.
          logMessage("HCVHC0034W", "com.ibm.jac.msg.CollectorMessages",
                     "The {0} command did not return any valid data.",
                     new Object[]{command.toString().trim()});
        }
        
        // Called only after all output is read, so the child never blocks on a full pipe. The exit
        // code is logged but does not change the result.
        int retVal = process.waitFor();
log.debug("Process finished with exit code " + retVal);

        // Walked backwards so remove(i) never shifts an index that has not been visited yet.
        parameters = getParameterValues(PARAMETERS[0]);
        int start_count = parameters.size() - 1;
        //check the parameters and keep only the non-empty ones
        for (int i = start_count; i >= 0; i--)
        {
          String param = (String) parameters.get(i);
          if (param == null || param.trim().length() == 0)
          {//remove null or empty parameters
            log.info("Parameter " + param + " removed");
            parameters.remove(i);
          }
          else
          {
            log.info("Parameter " + param + " accepted");
          }
        }
        
        int iCount = parameters.size();
log.debug("Total of " + iCount + " parameter(s)");
        
        for (int i = 0; i < iCount; i++)
        {
          String key = (String) parameters.get(i);
          // Requested attributes are matched exactly against the trimmed keys parsed from the
          // output.
          if (!rawProps.containsKey(key))
          {//if the attribute was not spotted in stdout
log.debug("Nonexistent key " + key);              
            missingKeys.append(key).append(";");
          }
        }
        if (missingKeys.length() > 0)
        {
          log.fatal("Missing keys:" + missingKeys);
          // If even one key is missing, the whole table is replaced by a single error listing them
          // all, e.g. "a.b;c.d;".
          messages = new Message[] { 
              errorMessage(
                  "HCVLA0030E",
                  "linux.any.SysctlV1Messages", 
                  "Following attributes do not exist in Sysctl settings: {0}", 
                  new Object[] {missingKeys.toString() }) };
        }
        else
        {//no missing key
log.debug("No missing keys");
          // With no attributes requested, every parsed key is returned, in Hashtable order, which
          // is unspecified.
          if (iCount == 0)
          {//take all stdout fields
log.debug("No valid params at all");
            for (Enumeration items = rawProps.keys(); items.hasMoreElements();)
            {
              values = new Object[3];
              //entering new line
              String key = ((String) items.nextElement()).trim();
              //storing the attribute name
              values[0] = key;
              //storing the value, numeric
              String value = ((String) rawProps.get(key)).trim();
              values[2] = value;
              values[1] = null;
              try
              {
                // NUMERICVALUE is filled only for int-range integers: "65536" gives 65536, while
                // "4096\t87380" or "1.5" leaves it null. STRINGVALUE always holds the text.
                values[1] = Integer.valueOf(value);
              }
              catch (NumberFormatException x)
              {
                log.error("NFException on " + value + ":\n" + x);
              }
              log.info("key identified: " + values[0] + "/" + values[1] + "/" + values[2]);
              //add this line to the messages column
              messages[0].getDataVector().addElement(values);
            }
          }
          else
          {
log.debug("All valid params present");
            for (int i = 0; i < iCount; i++)
            {
              values = new Object[3];
              //entering new line
              String key = (String) parameters.get(i);
              //storing the attribute name
              values[0] = key;
              //storing the value, numeric
              String value = (String) rawProps.get(key);
              if (value != null)
              { //string, as it is from the poller
                value = value.trim();
                values[2] = value;
                values[1] = null;
                try
                {
                  values[1] = Integer.valueOf(value);
                }
                catch (NumberFormatException x)
                {
                  log.error("NFException on " + value + ":\n" + x);
                }
              }
              log.info("key identified: " + values[0] + "/" + values[1] + "/" + values[2]);
              //add this line to the messages column
              messages[0].getDataVector().addElement(values);
            }
          }
        }
      }
      catch (IOException iox) 
      {
log.fatal("IOException " + iox);
        stackTrace(iox, this, "executeV2()");
        // An I/O failure discards any rows already built and returns only this error.
        messages = new Message[] 
                    {
            errorMessage("HCVHC0007E",
                         "com.ibm.jac.msg.CollectorMessages",
                         "An error occurred while reading the output from the {0} command.",
                         new Object[] { command.toString()})
        };
      }
      catch (Exception x) 
      {
log.fatal("Generic exception " + x);
        stackTrace(x, this, "executeV2()");
        messages = new Message[] 
                    {
            errorMessage(
                "HCVHC0000E",
                "com.ibm.jac.msg.CollectorMessages",
                "The {0} collector encountered an exception in the {1} method."
                    + "  The exception that was not handled: {2}",
                new Object[] {
                    this.getClass().getName(),
                    "exceuteV2()",
                    x.getClass().getName()})
                                                                    };
      }
      finally
      {
        try
        {
          // Runs on every path through the try, so the reader is closed and the process released
          // even after an exception.
          if (outstream != null) { outstream.close(); }
          if (process != null) { process.destroy(); }
        }
        catch (Exception x)
        {
          log.error("Error closing outstream: " + x);
        }
      }
    }
    else
    {
      log.fatal("The " + SYSCTL_COMMAND + " command was not found.");
      
      messages = new Message[]
      {
          errorMessage(
              "HCVHC0005E",
              "com.ibm.jac.msg.CollectorMessages",
              "The {0} command was not found.",
              new Object[] { SYSCTL_COMMAND })
      };
    }
    
    // The exit trace is written before the result dump below.
    exit(this, "executeV2()");
    
    // Every path above sets messages to a non-null array, which this call requires.
    log.logResultMessages(messages);
    
    return messages;
  }
}
