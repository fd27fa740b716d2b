/*
 * Checks that PromelaParser turns a recorded simulation trace into a list of system states, one
 * per step, and rejects input it cannot read. The run helper builds a parser over a classpath
 * resource, registers the mtype constants and only then parses. The first test reads global
 * variables, a global channel array, process-local variables and a shared queue out of chosen
 * states. The second test feeds single lines with no constants set, and each must fail with a
 * ParseException.
 */
package promela.run.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import promela.PChannel;
import promela.PDataType;
import promela.PProcess;
import promela.PVariable;
import promela.run.PSystemState;

/**
 * Reads run.txt, the printout of <code>spin -n1 -p -g -l -r -s run.pml</code> (Spin 6.5.2).
 */
class PromelaParserTest {

  /**
   * Reads "run.txt" from the test class's own package on the classpath, decoded as UTF-8, so the
   * resource has to sit beside this class.
   */
  private static List<PSystemState> run() throws ParseException {
    PromelaParser parser = new PromelaParser(new InputStreamReader(
        PromelaParserTest.class.getResourceAsStream("run.txt"), StandardCharsets.UTF_8));
    Map<String, Integer> constants = new HashMap<>();
    // Spin numbers the mtype names from the last one: ack = 1, sig = 2.
    constants.put("ack", 1);
    constants.put("sig", 2);
    // The constants have to be set before run(), because the trace prints mtype names such as sig
    // and the parser turns them into these numbers; rejectsUnknownConstantsAndLines shows that
    // without them "m = sig" does not parse.
    parser.setConstants(constants);
    return parser.run();
  }

  @Test
  void readsStatesOfEachStep() throws ParseException {
    List<PSystemState> states = run();
    // One state per printed step, so the valid indexes are 0 to 13.
    assertEquals(14, states.size());
    PVariable x = PVariable.simple("x", PDataType.intType());
    PVariable a = PVariable.simple("a", PDataType.intType());
    PVariable loc = PVariable.simple("loc", PDataType.intType());
    PChannel q = PChannel.simple("q");
    PChannel c = PChannel.simple("c");
    PProcess p = PProcess.proctype("P");
    PProcess init = PProcess.init(null);
    // global variables keep their last printed value
    assertEquals(0, states.get(6).getValue(a, 1));
    assertEquals(-1, states.get(8).getValue(a, 1));
    assertEquals(-1, states.get(12).getValue(x));
    // global channel array, with mtype names as values
    assertEquals(List.of(2, 0), states.get(8).getValue(q, 0, 0));
    assertEquals(List.of(), states.get(9).getValue(q, 0, 0));
    assertEquals(List.of(2, 1), states.get(13).getValue(q, 1, 0));
    // local variables per process number
    assertEquals(-1, states.get(4).getProcessState(p, 1).getValue(loc));
    assertEquals(-1, states.get(7).getProcessState(p, 2).getValue(loc));
    // a queue printed under the sender's name is seen under the receiver's name too
    assertEquals(List.of(1, 0), states.get(10).getProcessState(init, 0).getValue(c, 0));
    assertEquals(List.of(), states.get(12).getProcessState(init, 0).getValue(c, 0));
  }

  @Test
  void rejectsUnknownConstantsAndLines() {
    // No constants are registered here, so the name sig cannot be resolved.
    assertThrows(ParseException.class, () -> new PromelaParser(new StringReader("\t\tm = sig\n")).run());
    // A step line in a form the parser does not accept.
    assertThrows(ParseException.class, () -> new PromelaParser(new StringReader("  1:\tproc 0 P:1\n")).run());
  }

}
