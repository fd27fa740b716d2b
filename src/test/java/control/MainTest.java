/*
 * Drives Main.run with command-line arguments on the pingpong example and checks its exit status,
 * its printed messages and the files it writes. The run helper sends System.out and System.err
 * into one shared buffer and returns the status, a newline and the captured text, so each
 * assertion can test a prefix such as "0\n" or "1\n[ERROR]". The example helper writes a
 * text-replaced copy of the model into the per-test temporary directory, so a test can build an
 * altered or broken model without touching the shared file. Files written by --ute and --prism
 * land beside the model and are named after it.
 */
package control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start on the example model: the UTE, dot and analysis jobs and the errors that end it.
 */
class MainTest {
    /**
     * A relative path, so these tests expect the project root as the working directory.
     */
    private static final String EXAMPLE = "examples/pingpong.xmi";

    /**
     * JUnit gives each test a fresh directory; example() always writes copy.xmi here, so a second
     * call in one test overwrites the first copy.
     */
    @TempDir
    Path directory;

    /** Runs the start, returning its exit status and what it printed on stdout and stderr */
    private static String run(String... args) {
        // Both streams are saved before the redirect, so the finally block can restore them even
        // when Main.run throws; otherwise later tests would print into this buffer.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Both streams write to one buffer with autoflush on, so errors and normal output appear
        // in the order they were written.
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(printed, true));
        try {
            // Main.run is evaluated before the buffer is turned into text, so the captured output
            // is complete when it is joined.
            return Main.run(args) + "\n" + printed;
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    private String example(String from, String to) throws Exception {
        Path copy = directory.resolve("copy.xmi");
        // The model is read whole as text and one literal replace is applied; calls with an empty
        // target and an empty replacement only rename the model to copy.xmi.
        Files.writeString(copy, Files.readString(Path.of(EXAMPLE)).replace(from, to));
        return copy.toString();
    }

    @Test
    void uteDeclaresTheWholeModel() throws Exception {
        // The UTE file is named after the model and placed beside it, so a copy is needed to get
        // copy.ute inside the temporary directory rather than in examples.
        Path copy = Path.of(example("", ""));
        assertTrue(run(copy.toString(), "--ute").startsWith("0\n"));
        String ute = Files.readString(directory.resolve("copy.ute"));
        // Each fragment is asserted on its own with itself as the message, so a failure names the
        // missing declaration.
        for (String part : new String[] { "model PingPong {", "properties {", "class Client {", "reception pong(n : int);",
                "operation stop();", "behaviour {", "entry {", "trigger pong(n);", "guard n < MAX;", "collaboration game {",
                "object c : Client {", "server = s;", "interaction rally {", "message m7 : c -> s.stop();" })
            assertTrue(ute.contains(part), part);
    }

    @Test
    void dotClustersMachinesAndClipsEdgesOfCompositeStates() throws Exception {
        // --dot takes an explicit target path, so the original example can be used directly.
        String dot = directory.resolve("pp.dot").toString();
        assertTrue(run(EXAMPLE, "--dot=" + dot).startsWith("0\n"));
        String graph = Files.readString(Path.of(dot));
        assertTrue(graph.contains("subgraph clusterClient {") && graph.contains("subgraph clusterServerServing {"), graph);
        // The edge label puts trigger, guard and effect on separate lines, each ended by \l, the
        // Graphviz left-justified line break.
        assertTrue(graph.contains("ClientWaiting -> ClientDone [label=\"pong(n)\\l[n >= MAX]\\l/server.stop();\\l\"];"), graph);
        // an edge of a composite state is drawn to a node inside its cluster
        assertTrue(graph.contains("Serverinit -> ServerServing_init [lhead=clusterServerServing"), graph);
        // An edge leaving the composite starts at the same inner node and is clipped at the
        // cluster with ltail.
        assertTrue(graph.contains("ServerServing_init -> ServerDone [ltail=clusterServerServing"), graph);
    }

    @Test
    void analysisNamesOccurrencesThatCannotBeOrdered() throws Exception {
        assertTrue(run(EXAMPLE, "--analysis").contains("`game.rally': timing constraints are consistent"));
        String m1 = "<Foundation.Core.ModelElement.name>m1</Foundation.Core.ModelElement.name>";
        // Adding m2 as a predecessor of m1, right after m1's name, leaves the four send and
        // receive events named in the expected message with no consistent order.
        String cyclic = example(m1, m1 + "<Behavioral_Elements.Collaborations.Message.predecessor>"
                + "<Behavioral_Elements.Collaborations.Message xmi.idref=\"m2\"/></Behavioral_Elements.Collaborations.Message.predecessor>");
        assertTrue(run(cyclic, "--analysis").contains("`game.rally': timing constraints are inconsistent at { rcv_m1, rcv_m2, snd_m1, snd_m2 }"));
    }

    /**
     * The example's constraint on rally, rcv_m2 - snd_m1 <= 4, is a timing: UTE declares it, PRISM
     * bounds a clock with it, and bounding it below the order of the messages is inconsistent.
     */
    @Test
    void timingsOfTheModelFileReachUteAnalysisAndPrism() throws Exception {
        String copy = example("", "");
        // Both jobs run in one invocation, and --prism also writes copy.prism beside the copy.
        assertTrue(run(copy, "--ute", "--prism").startsWith("0\n"));
        assertTrue(Files.readString(directory.resolve("copy.ute")).contains("timing rcv_m2 - snd_m1 <= 4;"));
        String prism = Files.readString(directory.resolve("copy.prism"));
        // The clock's name carries a generated number, so it is captured rather than hardcoded and
        // then checked to be both bounded by 4 in a guard and reset to 0.
        Matcher clock = Pattern.compile("(c_\\d+) : clock;").matcher(prism);
        assertTrue(clock.find(), prism);
        assertTrue(prism.contains("& " + clock.group(1) + " <= 4 ->") && prism.contains("(" + clock.group(1) + "'=0)"), prism);
        // In the XMI the constraint is XML-escaped; changing <= 4 to < 0 demands rcv_m2 - snd_m1 <
        // 0, a receive before its own send, which cannot be ordered.
        String negative = example("rcv_m2 - snd_m1 &lt;= 4", "rcv_m2 - snd_m1 &lt; 0");
        assertTrue(run(negative, "--analysis").contains("`game.rally': timing constraints are inconsistent at"));
    }

    @Test
    void errorsEndWithAMessageAndAFailingStatus() throws Exception {
        String help = run("--help");
        // --help succeeds with status 0 and lists the options with the types of their values.
        assertTrue(help.startsWith("0\n") && help.contains("--ute=<string>") && help.contains("--mutex"), help);
        // An unknown option gives status 1 and the message first, quoted in backquote and
        // apostrophe.
        assertTrue(run(EXAMPLE, "--bogus").startsWith("1\n[ERROR] unknown option `--bogus'"));
        assertTrue(run(EXAMPLE, "--verbosity=7").contains("[ERROR] Value 7 failed check for verbosity"));
        // 5,1 sets a minimum above the maximum, and the run fails with an error.
        assertTrue(run(EXAMPLE, "--ints=5,1").startsWith("1\n[ERROR]"));
        assertTrue(run().startsWith("1\n[ERROR] no model file given"));
        // A model file that cannot be read is reported as a fatal error rather than an option
        // error.
        assertTrue(run(directory.resolve("none.xmi").toString()).startsWith("1\n[FATAL ERROR] Cannot read"));
        // Cutting the guard to `n <' leaves an expression that cannot be parsed, and the message
        // quotes it.
        String badGuard = run(example("n &lt; MAX", "n &lt;"), "--ute");
        assertTrue(badGuard.startsWith("1\n[FATAL ERROR]") && badGuard.contains("`n <'"), badGuard);
        // The failing translation leaves no copy.ute behind.
        assertFalse(Files.exists(directory.resolve("copy.ute")));
    }
}
