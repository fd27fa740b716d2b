/*
 * Generates SystemC projects through Main's --systemc option and, when the SystemC headers are
 * installed, builds them with make or g++ and checks what the programs print. The generation
 * checks come before the assumption, so they run even where SystemC is absent. The run helper
 * executes a command in the temporary directory, writes its merged output to output.txt, waits up
 * to two minutes, requires exit status 0 and returns the text. The last test writes only the
 * generated event queue header and drives it from a small hand-written program.
 */
package control;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import translation.uml2systemc.UMLTranslator;

class SystemCTest {

  @TempDir
  Path directory;

  /**
   * The project written for the example builds with its Makefile, and the program runs the whole
   * exchange: three pings and pongs, the stop call and its acknowledgement, after which both
   * objects have terminated and the controller stops the simulation.
   */
  @Test
  void exampleBuildsAndRunsTheExchange() throws Exception {
    // The project is written straight into the temporary directory, which make and ./emu later use
    // as their working directory.
    assertEquals(0, Main.run(new String[] { "examples/pingpong.xmi", "--systemc=" + directory }));
    assertTrue(Files.isDirectory(directory.resolve("o")));
    assertTrue(Files.readString(directory.resolve("src/Client.cpp")).startsWith("#include <systemc.h>"));
    assertTrue(Files.readString(directory.resolve("src/Controller.cpp")).contains("int sc_main(int argc, char* argv[])"));
    assumeTrue(Files.exists(Path.of("/usr/include/systemc.h")), "libsystemc-dev is not installed");
    run("make");
    String run = run("./emu");
    // Occurrences are counted as pieces minus one; with limit -1 a match at the very end still
    // counts. Three events of this kind from each side are the pings and the pongs.
    assertEquals(3, run.split("c sends event\\(1,1,", -1).length - 1, run);
    assertEquals(3, run.split("s sends event\\(1,1,", -1).length - 1, run);
    assertTrue(run.contains("c sends event(2,2,sender=0") && run.contains("s sends event(2,6) to 0"), run);
    // The controller reports the client's acknowledgement before the simulation stops.
    assertTrue(run.contains("controller.c: Clientacknowledged!"), run);
    assertTrue(run.contains("Simulation stopped by user"), run);
  }

  /**
   * Timers of states that are never active together share one slot; the fetch takes the event
   * of the active state's timer, so x passes S1, S2 and S3 on after(1), sending go(1), go(2) and
   * go(3), and y answers the last with back.
   */
  @Test
  void sharedTimerFiresTheActiveStatesEvent() throws Exception {
    assumeTrue(Files.exists(Path.of("/usr/include/systemc.h")), "libsystemc-dev is not installed");
    // A separate model from the test resources, whose states hold timers.
    assertEquals(0, Main.run(new String[] { "src/test/resources/control/timers.xmi", "--systemc=" + directory }));
    run("make");
    String run = run("./emu");
    for (int n = 1; n <= 3; n++) {
      // Each go carries the next number, so fetching another state's timer event would repeat or
      // skip a number.
      assertTrue(run.contains("x sends event(1,1,sender=0,parm=(" + n + ")) to 1"), run);
    }
    assertTrue(run.contains("y sends event(1,1,sender=1,parm=(0)) to 0"), run);
    assertTrue(run.contains("Simulation stopped by user"), run);
  }

  /**
   * removeall takes out every matching event and keeps the others in their order: [X,A,X,B] less
   * X is [A,B].
   */
  @Test
  void removeallKeepsTheOtherEvents() throws Exception {
    assumeTrue(Files.exists(Path.of("/usr/include/systemc.h")), "libsystemc-dev is not installed");
    Model model = new Model("examples/pingpong.xmi");
    // Only the queue header is generated, so queue_internal is tested apart from any model
    // behaviour.
    Files.writeString(directory.resolve("q.h"), UMLTranslator.translate(model.getModel().getCollaborations().get(0)).getEventQueue());
    // The program enqueues the names 9, 1, 9, 2, removes every 9, then prints the size and the
    // remaining names, so the expected output is "2 1 2".
    Files.writeString(directory.resolve("q.cpp"), "#include \"q.h\"\nint sc_main(int, char*[]) {\n"
        + "  queue_internal q; int names[] = { 9, 1, 9, 2 };\n"
        + "  for (int n : names) q.enqueue(event_int(n, event::COMPLETION));\n"
        + "  q.removeall(event_int(9, event::COMPLETION));\n"
        + "  cout << q.size; while (!q.isempty()) cout << \" \" << q.dequeue().name;\n  return 0;\n}\n");
    // -w silences warnings; the program links against libsystemc, which supplies the entry point
    // that calls sc_main.
    run("g++", "-w", "q.cpp", "-o", "q", "-lsystemc");
    String queue = run("./q");
    assertTrue(queue.contains("2 1 2"), queue);
  }

  /** Runs the command in the temporary directory; its exit status must be 0 */
  private String run(String... command) throws IOException, InterruptedException {
    File output = directory.resolve("output.txt").toFile();
    // Output goes to a file rather than a pipe, so a long build cannot block on a full buffer;
    // each command truncates and rewrites the same file.
    Process process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true)
        .redirectOutput(output).start();
    // On a timeout the assertion fails and names the command, so exitValue is never reached.
    assertTrue(process.waitFor(120, TimeUnit.SECONDS), "timed out: " + String.join(" ", command));
    String text = Files.readString(output.toPath());
    assertEquals(0, process.exitValue(), text);
    return text;
  }
}
