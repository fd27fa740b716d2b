/*
 * Prints leveled console messages and provides a lazily built debug logger. Each helper forwards
 * to message, which prints only when the level is at most the static verbosity. Errors and
 * warnings go to standard error and the rest to standard output. The debug logger is created on
 * the first call and then reused, with its level fixed by the debug flag at that moment.
 */
package util;

import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public class Message {
   /**
    * Lower numbers are more urgent; at the default verbosity LOG, INFO is suppressed while DEBUG
    * through LOG are printed.
    */
   public final static int DEBUG = -4;
   public final static int FATALERROR = -3;
   public final static int ERROR = -2;
   public final static int WARNING = -1;
   public final static int USAGE = 0;
   public final static int LOG = 1;
   public final static int INFO = 2;
   
   public final static int MINVERBOSITY = USAGE;
   public final static int MAXVERBOSITY = INFO;
   
   public static int verbosity = LOG;
   public static boolean debug = false;

   public static void fatalError(String msg) {
      message(FATALERROR, msg);
   }

   public static void error(String msg) {
      message(ERROR, msg);
   }

   public static void warning(String msg) {
      message(WARNING, msg);
   }
   
   public static void usage(String msg) {
      message(USAGE, msg);
   }

   public static void log(String msg) {
      message(LOG, msg);
   }

   public static void info(String msg) {
      message(INFO, msg);
   }
   
   public static void message(int level, String msg) {
      // With verbosity 0, for example, a LOG message (1) is dropped but a WARNING (-1) is printed
      // with its prefix.
      if(level <= verbosity)
         switch(level) {
         case DEBUG: System.out.println("[DEBUG] " + msg);
            break;
         case FATALERROR: System.err.println("[FATAL ERROR] " + msg);
            break;
         case ERROR: System.err.println("[ERROR] " + msg);
            break;
         case WARNING: System.err.println("[WARNING] " + msg);
            break;
         case USAGE: System.out.println(msg);
            break;
         case LOG: System.out.println(msg);
            break;
         case INFO: System.out.println("[info] " + msg);
            break;
         default:
            // Reached by levels outside the named constants that still pass the verbosity test.
            System.err.println("[UNKNOWN] " + msg);
         }
   }

   private static @Nullable Logger logger = null;  

   public static @NonNull Logger debug() {
      @Nullable Logger existingLogger = logger;
      if(existingLogger != null) {
         return existingLogger;
      }
      Logger newLogger = Logger.getLogger("util.Debug");
      // Read only on the first call, so changing debug later does not change this logger.
      if(Message.debug)
         newLogger.setLevel(Level.FINEST);
      else
         newLogger.setLevel(Level.WARNING);
      // Stops records from also reaching the parent's handlers; the handler accepts every level,
      // so the logger level alone does the filtering.
      newLogger.setUseParentHandlers(false);
      ConsoleHandler handler= new ConsoleHandler();
      handler.setLevel(Level.FINEST);
      handler.setFormatter(new DebugFormatter());
      newLogger.addHandler(handler);
      logger = newLogger;
      return newLogger;
   }

   private static class DebugFormatter extends java.util.logging.Formatter{
      @Override
      public synchronized String format(final LogRecord record) {
         // Output looks like [DEBUG] Cls::m(p1, p2) on one line, followed by the formatted message
         // on the next.
         StringBuffer sb= new StringBuffer();
         sb.append("[DEBUG] ").append(record.getSourceClassName()).append("::").append(record.getSourceMethodName()).append("(");
         if(record.getParameters() != null) {
            for(int i=0; i < record.getParameters().length; i++) {
               sb.append(record.getParameters()[i]);
               if(i < record.getParameters().length -1) {
                  sb.append(", ");
               }
            }
         }
         sb.append(")").append("\n");
         sb.append(formatMessage(record)).append("\n"); 
         return sb.toString();
      }
   }

}
