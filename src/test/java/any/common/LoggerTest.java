/*
 * Checks the Logger's trace output through a collector built in each test. The test's standard
 * error and standard output go to two in-memory buffers. Each level should trace one line naming
 * its caller, and it should echo to standard output only when collector.debug is set. The tests
 * also read the entry dump, the exit dump and the timestamp format. The shared static instance is
 * reset through reflection, so each test starts without one.
 */
package any.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ibm.jac.Message;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import linux.any.SysctlV1;

import org.junit.After;
import org.junit.Test;

public class LoggerTest
{
  private final ByteArrayOutputStream trace = new ByteArrayOutputStream();
  private final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
  /**
   * Field initializers run in textual order, so these capture the real streams before the
   * initializer block below replaces them.
   */
  private final PrintStream err = System.err;
  private final PrintStream out = System.out;

  {
    // JUnit builds a fresh instance for each test, so each test gets its own empty buffers.
    System.setErr(new PrintStream(trace, true));
    System.setOut(new PrintStream(stdout, true));
  }

  @After
  public void restore()
  {
    System.setErr(err);
    System.setOut(out);
    // Cleared so a debug echo enabled by one test does not leak into the next.
    System.clearProperty("collector.debug");
  }

  /**
   * Opens a private field for reading or writing, including static ones, which take a null target.
   */
  private static Field field(Class type, String name) throws Exception
  {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  @Test
  public void eachLevelTracesItsCallerAndEchoesOnlyInDebug()
  {
    Logger log = new Logger(new SysctlV1());
    log.setAppendToStdout(true);
    log.debug("d");
    log.info("i");
    log.warn("w");
    log.error("e");
    log.fatal("f");
    // Splits the trace into one element per printed line.
    String[] lines = trace.toString().split(System.getProperty("line.separator"));
    String[] levels = {"DEBUG", "INFO", "WARN", "ERROR", "FATAL"};
    // Exactly five lines means the logger traced nothing else.
    assertEquals(levels.length, lines.length);
    // Each line is the level, a tab, a space, the caller as class.method(file:line), then " - "
    // and the text; for INFO that is "INFO\t
    // any.common.LoggerTest.eachLevel...(LoggerTest.java:57) - i".
    for (int i = 0; i < levels.length; i++)
      assertTrue(lines[i], lines[i].matches(levels[i] + "\t any\\.common\\.LoggerTest\\."
          + "eachLevelTracesItsCallerAndEchoesOnlyInDebug\\(LoggerTest\\.java:\\d+\\) - "
          + levels[i].substring(0, 1).toLowerCase()));
    // With the flag on but collector.debug unset, nothing reaches standard output.
    assertEquals("", stdout.toString());

    // The echo is expected only once both the property and the flag are set.
    System.setProperty("collector.debug", "true");
    log.setAppendToStdout(true);
    log.warn("echoed");
    assertTrue(stdout.toString().startsWith("WARN\t any.common.LoggerTest."));
    assertTrue(stdout.toString().contains(" - echoed"));
  }

  @Test
  public void entryDumpListsParametersOsesAndRelease()
  {
    SysctlV1 collector = new SysctlV1();
    Logger log = new Logger(collector);
    log.logCollectorEntryInformation();
    assertTrue(trace.toString().contains("\tname: ATTRIBUTES\n"));
    // With no values given, the dump prints a marker in place of values.
    assertTrue(trace.toString().contains("\tvalue: #NO_VALUES_PROVIDED#\n"));
    assertTrue(trace.toString().contains("\tplatform: LINUX\n"));
    assertTrue(trace.toString().contains("Collector release number: 3\n"));

    // Emptied so the assertions below see only the second dump.
    trace.reset();
    collector.setParameterValues("ATTRIBUTES", new Vector(Arrays.asList("a.b", "c.d")));
    log.logCollectorEntryInformation();
    assertTrue(trace.toString().contains("\tvalue: a.b\n"));
    assertTrue(trace.toString().contains("\tvalue: c.d\n"));
    assertFalse(trace.toString().contains("#NO_VALUES_PROVIDED#"));
  }

  @Test
  public void exitDumpListsTablesHeadersAndRows()
  {
    SysctlV1 collector = new SysctlV1();
    collector.setParameterValues("ATTRIBUTES", new Vector(Arrays.asList("kernel.ostype")));
    // executeV2 writes the exit dump itself, from the real sysctl, whose kernel.ostype is "Linux";
    // that value is not numeric, so its numeric column shows null.
    collector.executeV2();
    assertTrue(trace.toString().contains("Table: LINUX_SYSCTL_V1\n"));
    assertTrue(trace.toString().contains(
        "\tTable headers: ATTRIBUTE | NUMERICVALUE | STRINGVALUE\n"));
    assertTrue(trace.toString().contains("\t    Table row: kernel.ostype | null | Linux\n"));
  }

  @Test
  public void getInstanceIsTheFirstCollectorsLogger() throws Exception
  {
    // The static instance is cleared so the next collector constructed becomes the first one.
    field(Logger.class, "staticLoggerInstance").set(null, null);
    SysctlV1 first = new SysctlV1();
    new SysctlV1();
    // A second construction must not replace the instance that the first collector holds.
    assertSame(field(SysctlV1.class, "log").get(first), Logger.getInstance());
  }

  @Test
  public void timestampsShowThreeDigitMilliseconds() throws Exception
  {
    Logger log = new Logger(new SysctlV1());
    SimpleDateFormat format = (SimpleDateFormat) field(Logger.class, "dateFormat").get(log);
    // Date(5) is five milliseconds after the epoch, which must print zero-padded as ",005".
    assertTrue(format.format(new Date(5)).endsWith(",005"));
  }

  @Test
  public void collectorLessLoggerWritesTheExitDump() throws Exception
  {
    field(Logger.class, "staticLoggerInstance").set(null, null);
    // With no collector constructed since the reset, the instance has no collector of its own but
    // must still dump results.
    Logger log = Logger.getInstance();
    System.setProperty("collector.debug", "true");
    log.setAppendToStdout(true);
    Message message = new Message("T");
    message.getDataVector().addElement(new String[] {"A", "B"});
    // A null cell is printed as the word "null".
    message.getDataVector().addElement(new Object[] {"1", null});
    log.logResultMessages(new Message[] {message});
    assertTrue(stdout.toString().contains("Table: T\n"));
    assertTrue(stdout.toString().contains("\tTable headers: A | B\n"));
    assertTrue(stdout.toString().contains("\t    Table row: 1 | null\n"));
  }
}
