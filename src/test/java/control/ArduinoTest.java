package control;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArduinoTest {

  @TempDir
  Path directory;

  /**
   * The example model: the sketch, built with g++ and the stand-in of the Arduino core, runs the
   * whole exchange (the client's timer, three pings, the server's three timers and pongs, the stop
   * call) and ends when both objects have terminated.
   */
  @Test
  void exampleSketchRunsToTheEnd() throws Exception {
    Path sketch = directory.resolve("pp");
    assertEquals(0, Main.run(new String[] { "examples/pingpong.xmi", "--arduino=" + sketch }));
    for (String file : List.of("Client.hh", "Client.cpp", "Server.hh", "Server.cpp", "eventpool.hh", "pp.ino")) {
      assertTrue(Files.exists(sketch.resolve(file)), file);
    }
    assertTrue(Files.readString(sketch.resolve("Client.cpp")).startsWith("#include \"Client.hh\""));
    String ino = Files.readString(sketch.resolve("pp.ino"));
    assertTrue(ino.contains("c->setServer(s);") && ino.contains("current = s->ep->poll();"), ino);

    assumeTrue(run("g++", "--version") != null, "g++ is not installed");
    String stubs = Path.of("stubs/arduino").toAbsolutePath().toString();
    assertNotNull(run("g++", "-std=c++11", "-I", stubs, "-I", sketch.toString(), "-x", "c++", sketch.resolve("pp.ino").toString(),
        "-x", "none", sketch.resolve("Client.cpp").toString(), sketch.resolve("Server.cpp").toString(), stubs + "/main.cpp",
        "-o", sketch.resolve("pp").toString()));
    String output = run(sketch.resolve("pp").toString());
    assertNotNull(output);
    assertTrue(output.startsWith("11 events handled"), output);
  }

  /** The output of the command, null if it cannot be started; it must end well within a minute */
  private String run(String... command) throws IOException, InterruptedException {
    Path output = directory.resolve("output.txt");
    Process process;
    try {
      process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output.toFile()).start();
    } catch (IOException e) {
      return null;
    }
    boolean ended = process.waitFor(60, TimeUnit.SECONDS);
    process.destroyForcibly();
    assertTrue(ended, String.join(" ", command) + " does not end");
    assertEquals(0, process.exitValue(), Files.readString(output));
    return Files.readString(output);
  }
}
