/*
 * Translates the example's first collaboration to Promela under both mutex settings, checks the
 * generated text, and then, when spin can be started, generates a verifier and simulates the model
 * with three seeds. Each setting is parsed and then committed, because parsed values only take
 * effect on commit. The spin helper runs in the temporary directory, where the pml file and spin's
 * generated files live, and returns an empty string when spin cannot be started, so the -V
 * assumption skips the simulation.
 */
package control;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import translation.uml2promela.UMLTranslator;
import uml.UCollaboration;

class PromelaTest {

  @TempDir
  Path directory;

  /**
   * The example model in both mutex modes: Spin accepts the model and simulates the whole exchange
   * of client and server (three pings, three pongs, the stop call and its acknowledgement), after
   * which every process rests in a valid end state.
   */
  @ParameterizedTest
  @ValueSource(booleans = { false, true })
  void exampleRunsToTheEndInSpin(boolean mutex) throws Exception {
    Model model = new Model("examples/pingpong.xmi");
    UCollaboration collaboration = model.getModel().getCollaborations().get(0);
    collaboration.getProperties().parseByName("mutex = " + mutex);
    // Without this commit the parsed value would stay staged and the translation would use the old
    // setting.
    collaboration.getProperties().commit();
    String code = Promela.code(UMLTranslator.translate(collaboration));
    // in mutex mode the processes hand a mutex on, otherwise each reads its queue exclusively
    assertEquals(mutex, code.contains("mutex = self"));
    assertEquals(!mutex, code.contains("xr eventQueue"));
    // stopping a timer takes that timer's message out and overwrites no variable
    assertTrue(code.matches("(?s).*eventQueue\\?\\?after\\w+,_,_,_\\n.*"), code);

    Path file = directory.resolve("pingpong.pml");
    Files.writeString(file, code);
    // The assumption comes after the text assertions, so those still run where spin is absent.
    assumeTrue(spin("-V").startsWith("Spin"), "spin is not installed");
    spin("-a", file.toString());
    for (int seed = 1; seed <= 3; seed++) {
      // -n sets the seed, -u bounds the number of steps, and -s and -r print every send and
      // receive, which the counts below read.
      String run = spin("-n" + seed, "-s", "-r", "-u100000", file.toString());
      // The count of sends into the queues array is the number of pieces minus one; limit -1 keeps
      // a trailing empty piece, so a match at the very end is counted too. Seven sends are three
      // pings, three pongs and the stop call.
      assertEquals(7, run.split("-> queue \\d+ \\(queues\\[\\d\\]\\)", -1).length - 1, run);
      assertTrue(run.contains("<- queue 4 (ackIn)"), run);
      // Only the text from the final process listing on is searched, so the four valid end states
      // are those at the end of the run.
      String end = run.substring(run.indexOf("#processes: 4"));
      assertEquals(4, end.split("<valid end state>", -1).length - 1, run);
    }
  }

  /** Runs spin in the temporary directory; its exit status must be 0 */
  private String spin(String... arguments) throws IOException, InterruptedException {
    String[] command = new String[arguments.length + 1];
    command[0] = "spin";
    System.arraycopy(arguments, 0, command, 1, arguments.length);
    Process process;
    try {
      process = new ProcessBuilder(command).directory(directory.toFile()).redirectErrorStream(true).start();
    } catch (IOException e) {
      // When spin cannot be started, the empty output fails the startsWith check on -V and the
      // test is skipped.
      return "";
    }
    // The output is read to its end before waiting, so spin cannot block on a full pipe.
    String output = new String(process.getInputStream().readAllBytes());
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, process.exitValue(), output);
    return output;
  }
}
