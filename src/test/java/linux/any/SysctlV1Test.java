/*
 * Runs the sysctl collector end to end, both against the host's /sbin/sysctl and against shell
 * scripts that print chosen output. The private static command path is swapped through reflection
 * and restored after each test, so a fake path never carries over. collect runs executeV2 with
 * standard error captured, so assertions can read the trace. The tests check the parsing of each
 * line, filtering by requested names, the error messages and the metadata given to the client.
 */
package linux.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class SysctlV1Test
{
  private static final String[] HEADER = {"ATTRIBUTE", "NUMERICVALUE", "STRINGVALUE"};

  private final ByteArrayOutputStream trace = new ByteArrayOutputStream();

  /**
   * Turns a hang into a failure, for example if the collector stopped draining the flood of error
   * lines that the fake commands write.
   */
  @Rule
  public final Timeout timeout = Timeout.seconds(30);

  @After
  public void restoreCommand() throws Exception
  {
    // The field is static, so it is shared by every test and must be put back here.
    command().set(null, "/sbin/sysctl");
  }

  private static Field command() throws Exception
  {
    Field field = SysctlV1.class.getDeclaredField("SYSCTL_COMMAND");
    field.setAccessible(true);
    return field;
  }

  /**
   * Points the collector at a script that prints the given output, after more error lines than a
   * pipe holds, as sysctl writes for a user who may not read every setting.
   */
  private static void fakeCommand(String output) throws Exception
  {
    File script = File.createTempFile("sysctl", ".sh");
    script.deleteOnExit();
    FileWriter writer = new FileWriter(script);
    // The quoted heredoc delimiter stops the shell from expanding $ or backslashes in the output.
    // The output must end in a newline, or be empty, so that END stands on its own line.
    writer.write("#!/bin/sh\nyes \"sysctl: permission denied on key 'x.y'\" | head -n 5000 >&2\n"
                 + "cat <<'END'\n" + output + "END\n");
    writer.close();
    // Without this, the script could not be run directly as the command.
    script.setExecutable(true);
    command().set(null, script.getPath());
  }

  /** Runs the collector as the client does, with the trace kept in this.trace. */
  private Message[] collect(String... attributes)
  {
    CollectorV2 collector = new SysctlV1();
    // With no names, no parameter is set, and getParameterValues then returns an empty Vector,
    // which asks for every setting.
    if (attributes.length > 0)
      collector.setParameterValues("ATTRIBUTES", new Vector(Arrays.asList(attributes)));
    PrintStream err = System.err;
    // Redirected only around executeV2 and restored in finally, so the trace holds the run alone
    // even if it throws.
    System.setErr(new PrintStream(trace, true));
    try
    {
      return collector.executeV2();
    }
    finally
    {
      System.setErr(err);
    }
  }

  private static Object[] row(Message message, int index)
  {
    // Index 0 is the header row, so data rows start at 1.
    return (Object[]) message.getDataVector().elementAt(index);
  }

  @Test
  public void collectsAllSettings() throws Exception
  {
    Set expectedKeys = new HashSet();
    // Standard error is discarded so that permission errors neither block the read nor become
    // keys.
    Process sysctl = new ProcessBuilder("/sbin/sysctl", "-a")
      .redirectError(new File("/dev/null")).start();
    BufferedReader output = new BufferedReader(new InputStreamReader(sysctl.getInputStream()));
    for (String line; (line = output.readLine()) != null;)
      if (line.trim().length() > 0)
        expectedKeys.add(line.split("=")[0].trim());

    Message[] messages = collect();

    assertEquals(1, messages.length);
    assertEquals("LINUX_SYSCTL_V1", messages[0].getTable());
    assertArrayEquals(HEADER, row(messages[0], 0));
    Map rows = new HashMap();
    for (int i = 1; i < messages[0].getDataVector().size(); i++)
      rows.put(row(messages[0], i)[0], row(messages[0], i));
    assertEquals(expectedKeys, rows.keySet());
    assertArrayEquals(new Object[] {"kernel.ostype", null, "Linux"},
                      (Object[]) rows.get("kernel.ostype"));
    Object[] pidMax = (Object[]) rows.get("kernel.pid_max");
    // The numeric column must equal the string column parsed as an Integer.
    assertEquals(Integer.valueOf((String) pidMax[2]), pidMax[1]);
  }

  @Test
  public void collectsChosenSettingsInOrderWithoutBlanks()
  {
    // Four names are given, but the blank and the whitespace-only ones are dropped, leaving the
    // header row plus two rows in the order requested.
    Message[] messages = collect("kernel.pid_max", " ", "kernel.ostype", "");

    assertEquals(1, messages.length);
    assertEquals(3, messages[0].getDataVector().size());
    assertEquals("kernel.pid_max", row(messages[0], 1)[0]);
    assertTrue(row(messages[0], 1)[1] instanceof Integer);
    assertArrayEquals(new Object[] {"kernel.ostype", null, "Linux"}, row(messages[0], 2));
  }

  @Test
  public void parsesEachOutputLine() throws Exception
  {
    // a.b appears twice, and the later "2" wins. The indented c.d has an empty value, which gives
    // a null number and "". The tab-separated pair in e.f is not an Integer, so it is kept only as
    // a string. g.h keeps just the text between its first and second '='.
    fakeCommand("a.b = 1\n\n  c.d =\ne.f = 4096\t87380\ng.h = x = y\na.b = 2\n");

    Message[] messages = collect("a.b", "c.d", "e.f", "g.h");

    assertArrayEquals(new Object[] {"a.b", Integer.valueOf(2), "2"}, row(messages[0], 1));
    assertArrayEquals(new Object[] {"c.d", null, ""}, row(messages[0], 2));
    assertArrayEquals(new Object[] {"e.f", null, "4096\t87380"}, row(messages[0], 3));
    assertArrayEquals(new Object[] {"g.h", null, "x"}, row(messages[0], 4));
  }

  @Test
  public void reportsUnknownSettings()
  {
    Message[] messages = collect("kernel.ostype", "no.such.one", "no.such.two");

    assertEquals(1, messages.length);
    // Only the error message comes back, not a row for kernel.ostype. Each unknown name is
    // followed by ';' and the list ends with '.'.
    assertArrayEquals(new Object[] {"HCVLA0030E",
        "HCVLA0030E The following attributes do not exist in the Sysctl settings: "
        + "no.such.one;no.such.two;."}, row(messages[0], 1));
  }

  @Test
  public void reportsMissingOrSilentCommand() throws Exception
  {
    // A missing executable gives an error message, not an exception.
    command().set(null, "/nonexistent/sysctl");
    Message[] messages = collect();
    assertEquals(1, messages.length);
    assertArrayEquals(new Object[] {"HCVHC0005E", "The /nonexistent/sysctl command was not found."},
                      row(messages[0], 1));

    // A command that prints nothing still yields the table with only its header row, plus a
    // warning in the trace naming the current command path.
    fakeCommand("");
    messages = collect();
    assertEquals(1, messages.length);
    assertEquals("LINUX_SYSCTL_V1", messages[0].getTable());
    assertEquals(1, messages[0].getDataVector().size());
    assertTrue(trace.toString().contains("HCVHC0034W: The " + command().get(null)
                                         + " -a command did not return any valid data."));
  }

  @Test
  public void describesItselfToTheClient()
  {
    SysctlV1 collector = new SysctlV1();

    CollectorV2.CollectorTable[] tables = collector.getTables();
    assertEquals(1, tables.length);
    Vector columns = tables[0].getColumns();
    assertEquals(HEADER.length, columns.size());
    for (int i = 0; i < HEADER.length; i++)
      assertEquals(HEADER[i], ((CollectorV2.CollectorTable.Column) columns.get(i)).getName());
    assertEquals(Arrays.asList("ATTRIBUTES"), collector.getParameters());
    assertArrayEquals(new String[] {"LINUX"}, collector.getCompatibleOS());
    assertEquals(3, collector.getReleaseNumber());
    // The description names the command literally.
    assertTrue(collector.getDescription().contains("/sbin/sysctl -a"));
  }
}
