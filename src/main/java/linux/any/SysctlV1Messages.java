package linux.any;

import java.util.ListResourceBundle;

/**
 * Located by the bundle name "linux.any.SysctlV1Messages", which SysctlV1 passes when it raises
 * HCVLA0030E. The {0} in that text receives the ";"-separated list of missing attributes.
 */
public class SysctlV1Messages extends ListResourceBundle
{
  /**
   * This class contains the metadata and message text
   * for the Linux SysctlV1 collector.
   */

  private final static String COPYRIGHT =
    "IBM Confidential " +
    "OCO Source Materials " +
    "5724-F82 " +
    "(C) Copyright IBM Corp. 2003 " +
    "The source code for this program is not " +
    "published or otherwise divested of its trade " +
    "secrets, irrespective of what has been " +
    "deposited with the U.S. Copyright Office.";
  /**
   * Canonical name of this class.
   */
  public static final String CLASS_NAME = 
    "linux.any.SysctlV1Messages";

  // Help Notifications
  /** Collector description */
  public static final String description = "description";

  /** Message ID constant*/
  public final static String HCVLA0030E = "HCVLA0030E";

  /**
   * Overrides <tt>getContents</tt> from <tt>ResourceBundle</tt>.
   * Returns the list of messages keyed by either their description
   * or their message ID.
   * The keys (names) and values (Strings) are stored as 2-D Object objects.
   * @return constant String array
   */
  public Object[][] getContents()
  {

    // Returns the shared static array itself, not a copy.
    return contents_;

  }

  // One set of object constants 
  /** static Object list of messages */

  private final static Object[][] contents_ = {
    {description,
    "Description: Collects the current system control settings in effect on the client machine.\n" +
    "Command: /sbin/sysctl -a\n"},
    
    {HCVLA0030E, 
    "HCVLA0030E The following attributes do not exist in the Sysctl settings: {0}."}

  };

}
