package any.common;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tool implementation class that makes easier logging either into stdout
 * and/or into the collector trace.
 */
public class Logger {
    
   /** Internal constant for output formatting */
    private static final String COLUMN_SEPARATOR = " | ";

    /** Internal constant for log level description */
    private static final String LEVEL_DEBUG = "DEBUG";
    
    /** Internal constant for log level description */
    private static final String LEVEL_INFO = "INFO";

    /** Internal constant for log level description */
    private static final String LEVEL_WARN = "WARN";

    /** Internal constant for log level description */
    private static final String LEVEL_ERROR = "ERROR";

    /** Internal constant for log level description */
    private static final String LEVEL_FATAL = "FATAL";

    /**
     * Stays null when built through getInstance() without a prior collector logger; printLog then
     * writes to stdout only, and logCollectorEntryInformation does nothing.
     */
    private CollectorV2 collector;
    private boolean appendToStdOut;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    /**
     * Shared logger for code that has no collector at hand; it holds the first Logger ever
     * constructed.
     */
    private static Logger staticLoggerInstance;

    
    /**
     * @param <tt>CollectorV2</tt> instance
     */
    public Logger(CollectorV2 collector) {
        this.collector = collector;
        this.appendToStdOut = false;
        // Only the first logger built with a collector is registered; later instances never
        // replace it, so getInstance() keeps tracing to that first collector.
        if (staticLoggerInstance == null) {
        	staticLoggerInstance = this;
        }
    }
    
    
    
    /**
     * This constructor should be used only in "off-line" cases, when there is no
     * collector to trace to.
     */
    
    private Logger() {
        // Leaves collector null; nothing is traced to a collector from this instance.
        this.appendToStdOut = false;
    }
    
    /**
     * Creates a collector-less logger only when no Logger has been constructed yet; otherwise
     * returns the registered one.
     */
    public static Logger getInstance() {
    	if (staticLoggerInstance == null) {
    		staticLoggerInstance = new Logger();
    	}
    	return staticLoggerInstance;
    }
    
    /**
     * Method that should be used to log a debug information
     * @param <tt>Object</tt>
     */    
    public void debug(Object message) {
        printLog(LEVEL_DEBUG,message);
    }
    
    /**
     * Method that should be used to log an information message
     * @param <tt>Object</tt>
     */    
    public void info(Object message) {
        printLog(LEVEL_INFO,message);
    }
    
    /**
     * Method that should be used to log a warning
     * @param <tt>Object</tt>
     */    
    public void warn(Object message) {
        printLog(LEVEL_WARN,message);
    }
    
    /**
     * Method that should be used to log an error
     * @param <tt>Object</tt>
     */    
    public void error(Object message) {
        printLog(LEVEL_ERROR,message);
    }
    
    /**
     * Method that should be used to log a fatal error
     * @param <tt>Object</tt>
     */    
    public void fatal(Object message) {
        printLog(LEVEL_FATAL,message);
    }
    
    /**
     * @param <tt>boolean</tt> append data to output stream
     */    
    public void setAppendToStdout(boolean append) {
        // Boolean.getBoolean is true only if the system property "collector.debug" equals "true"
        // (any case), so passing true has no effect without that property.
        appendToStdOut = Boolean.getBoolean("collector.debug") && append;
    }
    
    /**
     * Private method, finds the caller of the logging method
     * @return <tt>String</tt>, the caller frame taken from the current stack trace
     */    
    private String getLogCallerTrace(
        final int stack_depth) {
        // The Throwable is never thrown; it only captures the current call stack as text.
        final Throwable le = new Throwable();
        final CharArrayWriter cw = new CharArrayWriter();
        final PrintWriter pw = new PrintWriter(cw);
        le.printStackTrace(pw);
        // stacks[0] is the Throwable's own header line and stacks[1] is this method's frame, so
        // stacks[n + 1] is the frame n calls above this method.
        final String[] stacks = splitString(new String(cw.toCharArray()), 
                                            System.getProperty("line.separator"));
        // A frame line looks like "\tat pkg.Cls.method(Cls.java:12)"; splitting on spaces makes
        // element 1 "pkg.Cls.method(Cls.java:12)". stack_depth + 1 must be below the number of
        // trace lines.
        final String[] firstStackElems = splitString(stacks[stack_depth + 1], 
                                                     " ");
        String logCallerTrace;

        // With no space in the line, the whole frame line is reported instead.
        if (firstStackElems.length > 1) {
            logCallerTrace = firstStackElems[1];
        }
        else {
            logCallerTrace = stacks[stack_depth + 1];
        }
        return logCallerTrace;
    }
    
    /**
     * Utillity method, to transform a string to an array of string tokens
     * @param <tt>String</tt> the neet be split
     * @param <tt>String</tt> delimiter
     * @return <tt>String[]</tt>
     */    
    private static String[] splitString(String sVal, String sDelim) {
        // The delimiter string is a set of characters, so "\r\n" splits on either one and runs of
        // delimiters yield no empty tokens; an empty input gives an empty array.
        final StringTokenizer st = new StringTokenizer(sVal, sDelim);
        final ArrayList lst = new ArrayList();
        
        while (st.hasMoreTokens()){
            lst.add(st.nextToken());
        }
        
        String[] sRes = new String[lst.size()];
        
        for (int n = 0; n < sRes.length; n++) {
            sRes[n] = (String) lst.get(n);
        }
        return sRes;
    }
    
    /**
     * Method that logs all necessary entry information for the collector.
     * The information will contain:
     * a) client version information
     * b) collector specific information, like fix, build and compatible OSes
     * c) information on the parameters that were specified by the caller call
     * 
     */       
    public void logCollectorEntryInformation() {
        // Everything below reads from the collector, so with no collector nothing is logged at
        // all.
        if (this.collector == null) return;
        
        /*
         * Set indentation.  Note that this value needs to be increased since the log* methods will
         * execute the tracing in different methods and the log console could show the invoking 
         * method instead of this method!
         */
        final int stack_depth = 3;
        
        /*
         * The logger method will add the log level and the caller trace automatically
         */
         printLog(LEVEL_DEBUG,"<<<### ----- Collector entry information BEGINS ----- ###>>>",stack_depth);
        
        /*
         * Add general client version information to the log
         */
        printLog(LEVEL_DEBUG,"General runtime information: ",stack_depth);
        printLog(LEVEL_DEBUG,"Collector Name: " + this.collector.getClass().getName(),stack_depth);
        printLog(LEVEL_DEBUG,"Timestamp: " + dateFormat.format(new Date()),stack_depth);
        printLog(LEVEL_DEBUG, "\tJava vendor: " + System.getProperty("java.vendor"),stack_depth);
        printLog(LEVEL_DEBUG, "\tJava version: " + System.getProperty("java.version"),stack_depth);
        // Uses the two-argument overload (depth 4); its extra stack frame makes it report the same
        // caller as the depth-3 lines around it.
        printLog(LEVEL_DEBUG, "\tClass version: " + System.getProperty("java.class.version"));
        printLog(LEVEL_DEBUG, "\tOS name: " + System.getProperty("os.name"),stack_depth);
        printLog(LEVEL_DEBUG, "\tOS arch: " + System.getProperty("os.arch"),stack_depth);
        printLog(LEVEL_DEBUG, "\tOS vers: " + System.getProperty("os.version"),stack_depth);
        printLog(LEVEL_DEBUG, "\tUser name: " + System.getProperty("user.name"),stack_depth);
        
        /*
         * Client version information, looked up by reflection
         */
        try {
            // Looked up by reflection so the logger still runs when this class is absent at
            // runtime.
            String verClassName = "com.ibm.jac.Version";
            Class verClass = Class.forName(verClassName);
            Object verObject = verClass.newInstance(); // call default contructor
            
            //get build info from verObject
            Method method = verClass.getMethod("getBuildInfo", null);
            // A null argument array means the method is invoked with no arguments.
            Object build = method.invoke(verObject, null);
            printLog(LEVEL_DEBUG, "\tV. build info: " + build.toString(),stack_depth);
            //get CMVC info from verObject
            method = verClass.getMethod("getCMVCInfo", null);
            Object cmvcinfo = method.invoke(verObject, null);
            printLog(LEVEL_DEBUG, "\tV. CMVC info : " + cmvcinfo.toString(),stack_depth);
            //get fix from verObject
            method = verClass.getMethod("getFix", null);
            Object fix = method.invoke(verObject, null);
            printLog(LEVEL_DEBUG, "\tV. fix       : " + fix.toString(),stack_depth);

        }
        catch (Exception vx) {
            // Any failure in the block ends here, including a null result from one of the getters;
            // lines already printed remain in the log.
            printLog(LEVEL_DEBUG, "client Version class not available in runtime", stack_depth);
        }
        
        /*
         * Get all parameters and the corresponding values passed to the collector
         * and log the information
         */
        printLog(LEVEL_DEBUG, "Collector parameter status: ", stack_depth);
        final Vector parameters = this.collector.getParameters();

        for (final Enumeration n = parameters.elements(); n.hasMoreElements();) {
            String parameter = (String)n.nextElement();
            printLog(LEVEL_DEBUG, "\tname: " + parameter, stack_depth);
            for (final Enumeration v = this.collector.getParameterValues(parameter)
                     .elements(); v.hasMoreElements();) {
                printLog(LEVEL_DEBUG,"\tvalue: " + v.nextElement(), stack_depth);
            }
            // A parameter without values still gets one placeholder line, so every name shows at
            // least one value line.
            if (collector.getParameterValues(parameter).size() == 0) {
                printLog(LEVEL_DEBUG, "\tvalue: #NO_VALUES_PROVIDED#", stack_depth);
            }
        }
        
        /*
         * Obtain OS specific information from the Collector object
         */
        printLog(LEVEL_DEBUG,"Supported OSes: ", stack_depth);
        final String[] osesAllowed = this.collector.getCompatibleOS();

        // getCompatibleOS() must not return null; an empty array logs only the heading.
        for (int n = 0; n < osesAllowed.length; n++) {
            printLog(LEVEL_DEBUG, "\tplatform: " + osesAllowed[n], stack_depth);
        }
        
        /*
         * Get Collector's current release number
         */
        printLog(LEVEL_DEBUG,"Collector release number: " + this.collector.getReleaseNumber(), stack_depth);
        printLog(LEVEL_DEBUG, "<<<### ----- Collector entry information ENDS ----- ###>>>", stack_depth);
    }

    /**
     * This method could be used to log all result messages in case there more than one
     * message should be returned to the calling client.
     * @param messages
     */    
    public void logResultMessages(
        final Message[] messages) {
        /*
         * Set stack depth -  the log* methods will execute the tracing in different methods and 
         * log console could show the invoking method instead of this method!
         */
        final int stack_depth = 3;
        
        // Element 0 of each message's data vector must be the String[] header row; the later
        // elements must be Object[] rows.
        printLog(LEVEL_DEBUG, "<<<%%% ----- Collector EXIT information BEGINS ----- %%%>>>", 
                 stack_depth);
        printLog(LEVEL_DEBUG, "Timestamp: " + this.dateFormat.format(new Date()), stack_depth);
        for (int idxMessage = 0; idxMessage < messages.length; idxMessage++) {
            final Message currMessage = messages[idxMessage];
            final Vector currentDataVector = currMessage.getDataVector();
            
            /*
             * ... log the table name
             */
            printLog(LEVEL_DEBUG, "Table: " + currMessage.getTable(), stack_depth);
            
            /*
             * ...log all the headers for the collector table (currentMessage)
             */
            final String[] headers = (String[])currentDataVector.elementAt(0);
            final StringBuffer columnHeaders = new StringBuffer();
            for (int idxHeaders = 0; idxHeaders < headers.length; idxHeaders++) {
                // The separator goes only between items: {"A","B","C"} becomes "A | B | C".
                if (columnHeaders.length() > 0) {
                    columnHeaders.append(COLUMN_SEPARATOR);
                }
                columnHeaders.append(headers[idxHeaders]);
            }
            printLog(LEVEL_DEBUG, "\tTable headers: " + columnHeaders, stack_depth);
            
            /*
             * ...log each single row of the table...
             */
            for (int idxRow = 1; idxRow < currentDataVector.size(); idxRow++) {
                final Object[] values = (Object[])currentDataVector.elementAt(idxRow);
                final StringBuffer tableValues = new StringBuffer();
                for (int idxValues = 0; idxValues < values.length; idxValues++) {
                    if (tableValues.length() > 0) {
                        tableValues.append(COLUMN_SEPARATOR);
                    }
                    // A null cell is appended as the text "null".
                    tableValues.append(values[idxValues]);
                }
                printLog(LEVEL_DEBUG, "\t    Table row: " + tableValues, stack_depth);
            }
        }
        printLog(LEVEL_DEBUG, "<<<%%% ----- Collector EXIT information ENDS ----- %%%>>>", 
                 stack_depth);
    }

    /**
     * Method that logs a message received as parameter
     * @param logLevel
     * @param message
     */    
    private void printLog(String logLevel,Object message) {
        /*
         * Set stack depth -  the log* methods will execute the tracing in different methods and 
         * log console could show the invoking method instead of this method!
         */    	
        final int STACK_DEPTH = 4;
        // Depth 4 skips getLogCallerTrace, both printLog overloads and the level method (debug,
        // info, ...), so it reports the code that called the level method.
        printLog(logLevel, message, STACK_DEPTH);
    }

    /**
     * Method that logs a message received as parameter
     * @param logLevel
     * @param message
     * @param depth stack depth of the caller to report
     */    
    private void printLog(String logLevel,Object message,int depth) {
        /*
         * Get the source information from stack trace
         */
        final String caller = getLogCallerTrace(depth);
        // Line format: "LEVEL\t caller - message", e.g. "INFO\t pkg.Cls.run(Cls.java:40) -
        // started".
        final String message_object = logLevel + "\t " + caller + " - " + message;
        final Throwable throwable = null;
        // Without a collector, output goes to stdout only when appendToStdOut is set; with one,
        // the trace is always written and stdout is added on top.
        if (this.collector == null) {
            if (appendToStdOut) {
                System.out.println(message_object);
            }
        } else {
            // No exception is attached; the caller frame is passed as the trace location.
            this.collector.traceMessage(throwable, message_object, caller, "", "");
            if (appendToStdOut) {
                System.out.println(message_object);
            }
        }    
    }
}
