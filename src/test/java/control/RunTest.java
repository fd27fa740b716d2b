/*
 * Replays a recorded Spin simulation printout of the example through Main's --run option and
 * checks the state declarations written for each step. Before each test the model and both
 * recorded resources are copied into the temporary directory, so a test can alter pp.pml without
 * touching the resources. steps() runs Main, reads pingpong.run written beside the model, drops
 * its first line and splits the rest at the step markers. The second test shows that state numbers
 * are read from the pp.pml that was run rather than from a fresh translation.
 */
package control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads run/run.txt, the printout of <code>spin -n102 -u31 -p -g -l pp.pml</code> (Spin 6.5.2) of
 * run/pp.pml, the example's Promela model as written by --promela.
 */
class RunTest {

    @TempDir
    Path directory;

    @BeforeEach
    void copy() throws Exception {
        Files.copy(Path.of("examples/pingpong.xmi"), directory.resolve("pingpong.xmi"));
        for (String name : new String[] { "run.txt", "pp.pml" }) {
            // The resources are read from the classpath under run/, next to this class.
            Files.copy(RunTest.class.getResourceAsStream("run/" + name), directory.resolve(name),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The declarations of the states after each step, from step 0 on */
    private String[] steps() throws Exception {
        // Main must succeed; it writes pingpong.run beside the model copy.
        assertEquals(0, Main.run(new String[] { directory.resolve("pingpong.xmi").toString(),
                "--run=" + directory.resolve("run.txt") }));
        String run = Files.readString(directory.resolve("pingpong.run"));
        // The first line is skipped, and the rest is split at each "// step n" line, which is
        // dropped.
        return run.substring(run.indexOf('\n') + 1).split("// step \\d+\n");
    }

    /**
     * The objects appear as their processes make their first steps; the client's timer waits in
     * its queue, then the ping with its argument in the server's, and the client ends up waiting.
     */
    @Test
    void exampleRunIsWrittenAsObjectStatesAndQueues() throws Exception {
        String[] steps = steps();
        // The recorded run yields 32 pieces.
        assertEquals(32, steps.length);
        // No process has yet made its first step here, so no object is declared.
        assertFalse(steps[3].contains("object"), steps[3]);
        assertTrue(steps[7].contains("  network {\n  }") && steps[7].contains("states (Idle);"), steps[7]);
        assertTrue(steps[9].contains("  network {\n    c <- after(2) from c;\n  }"), steps[9]);
        // No ping is in flight at this point; by the last step one waits in the server's queue.
        assertFalse(steps[26].contains("ping"), steps[26]);
        String last = steps[31];
        assertTrue(last.contains("  network {\n    s <- ping(0) from c;\n  }"), last);
        assertTrue(last.contains("  object c : Client {\n    states (Waiting);\n    count = 0;\n    MAX = 2;\n"
                + "    server = s;\n  }"), last);
        assertTrue(last.contains("  object s : Server {\n    states (Serving, Serving.Ready);\n    received = 0;\n"
                + "    stopped = false;\n    client = c;\n  }"), last);
    }

    /**
     * Vertices and events are numbered as in the Promela model that was run, which another
     * translation of the same model may number otherwise.
     */
    @Test
    void numbersAreThoseOfTheModelRun() throws Exception {
        Path model = directory.resolve("pp.pml");
        // Swapping the defines gives Waiting the number 1 that Idle had; the recorded run still
        // holds 1 at this point, so the state now reads as Waiting.
        Files.writeString(model, Files.readString(model).replace("#define Client_Idle 1", "#define Client_Idle 9")
                .replace("#define Client_Waiting 2", "#define Client_Waiting 1"));
        assertTrue(steps()[7].contains("states (Waiting);"));
    }
}
