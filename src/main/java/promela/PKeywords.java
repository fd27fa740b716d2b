/*
 * Holds the PROMELA reserved words as string constants and also gathers those same constants into
 * a private array. isKeyword scans that array for an exact match, and getKeywords hands out a copy
 * of it as a set.
 */
package promela;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Enumeration class for PROMELA keywords.
 */
public abstract class PKeywords {

  public static final @NonNull String ACTIVE = "active";

  public static final @NonNull String ASSERT = "assert";

  public static final @NonNull String ATOMIC = "atomic";

  public static final @NonNull String BIT = "bit";

  public static final @NonNull String BOOL = "bool";

  public static final @NonNull String BREAK = "break";

  public static final @NonNull String BYTE = "byte";

  public static final @NonNull String CHAN = "chan";

  public static final @NonNull String D_STEP = "d_step";

  /**
   * Matching in isKeyword is exact and case-sensitive, so only this capitalised spelling is
   * recognised, not "dproctype".
   */
  public static final @NonNull String DPROCTYPE = "Dproctype";

  public static final @NonNull String DO = "do";

  public static final @NonNull String ELSE = "else";

  public static final @NonNull String EMPTY = "empty";

  public static final @NonNull String ENABLED = "enabled";

  public static final @NonNull String EVAL = "eval";

  public static final @NonNull String FALSE = "false";

  public static final @NonNull String FI = "fi";

  public static final @NonNull String FULL = "full";

  public static final @NonNull String GOTO = "goto";

  public static final @NonNull String HIDDEN = "hidden";

  public static final @NonNull String IF = "if";

  public static final @NonNull String INIT = "init";

  public static final @NonNull String INLINE = "inline";

  public static final @NonNull String INT = "int";

  public static final @NonNull String LEN = "len";

  public static final @NonNull String MTYPE = "mtype";

  public static final @NonNull String NEMPTY = "nempty";

  public static final @NonNull String NEVER = "never";

  public static final @NonNull String NFULL = "nfull";

  public static final @NonNull String OD = "od";

  public static final @NonNull String OF = "of";

  public static final @NonNull String PC_VALUE = "pc_value";

  public static final @NonNull String PID = "pid";

  public static final @NonNull String PRINTF = "printf";

  public static final @NonNull String PRIORITY = "priority";

  public static final @NonNull String PROCTYPE = "proctype";

  public static final @NonNull String PROVIDED = "provided";

  public static final @NonNull String RUN = "run";

  public static final @NonNull String SHORT = "short";

  public static final @NonNull String SKIP = "skip";

  public static final @NonNull String TIMEOUT = "timeout";

  public static final @NonNull String TRUE = "true";

  public static final @NonNull String TYPEDEF = "typedef";

  public static final @NonNull String UNLESS = "unless";

  public static final @NonNull String UNSIGNED = "unsigned";

  public static final @NonNull String XR = "xr";

  public static final @NonNull String XS = "xs";

  /**
   * Lists each of the 47 constants declared above. A constant added to the class is only
   * recognised by isKeyword and getKeywords once it is also added here.
   */
  private static @NonNull String[] keywords = { ACTIVE, ASSERT, ATOMIC,
      BIT, BOOL, BREAK, BYTE, CHAN, D_STEP, DPROCTYPE, DO, ELSE, EMPTY,
      ENABLED, EVAL, FALSE, FI, FULL, GOTO, HIDDEN, IF, INIT, INLINE, INT,
      LEN, MTYPE, NEMPTY, NEVER, NFULL, OD, OF, PC_VALUE, PID, PRINTF,
      PRIORITY, PROCTYPE, PROVIDED, RUN, SHORT, SKIP, TIMEOUT, TRUE, TYPEDEF,
      UNLESS, UNSIGNED, XR, XS };

  /**
   * Tells whether a given word is a PROMELA keyword.
   */
  public static boolean isKeyword(String word) {
    // Linear scan over the 47 entries. String.equals is case-sensitive, so "Chan" is not a
    // keyword. A null word matches nothing and returns false, with no exception.
    for (int i = 0; i < keywords.length; i++) {
      if (keywords[i].equals(word)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each call builds a fresh HashSet from the array. Callers may modify the returned set without
   * affecting the array or later calls.
   */
  public static @NonNull Set<@NonNull String> getKeywords() {
    return new HashSet<@NonNull String>(Arrays.<@NonNull String>asList(keywords));
  }

}
