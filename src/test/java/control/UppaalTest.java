/*
 * Runs the UPPAAL export on the example and reads the written XML systems and query files back.
 * One call writes a system for the collaboration and one for each of its interactions, named after
 * the given file with the collaboration and interaction names appended, each with a .q file of
 * queries. parse reads a file without loading its external DTD, and texts collects element texts
 * for a tag path of one or two steps.
 */
package control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class UppaalTest {

  @TempDir
  Path directory;

  /**
   * The example model: the collaboration alone and observed by its interaction, each as
   * well-formed XML with a template per state machine, the buffer (and the observer), a process
   * per object (and buffer and observer), and its queries beside it.
   */
  @Test
  void exampleGivesASystemPerCollaborationAndInteraction() throws Exception {
    Uppaal.execute(new Model("examples/pingpong.xmi"), directory.resolve("pingpong.xml").toString());
    // Output.failed is a static flag, and it must still be false after the export.
    assertEquals(false, Output.failed);

    Document game = parse(directory.resolve("pingpong-game.xml"));
    assertEquals(List.of("Client", "Server", "Buffer"), texts(game, "template/name"));
    // a process per object (with its id first) and per buffer
    String[] system = texts(game, "system").get(0).strip().split("\n");
    assertEquals(5, system.length);
    assertTrue(system[0].startsWith("c := Client(objC, ") && system[1].startsWith("s := Server(objS, "),
        String.join("\n", system));
    // Each buffer takes the id of the object it belongs to.
    assertEquals(List.of("bufferC := Buffer(objC);", "bufferS := Buffer(objS);"), List.of(system[2], system[3]));
    assertEquals("system c, s, bufferC, bufferS;", system[4]);
    // deadlocks only where both machines have ended
    assertEquals("A[] deadlock imply c.end and s.end_1\n", Files.readString(directory.resolve("pingpong-game.q")));

    Document rally = parse(directory.resolve("pingpong-game-rally.xml"));
    assertEquals(List.of("Client", "Server", "Buffer", "Observer"), texts(rally, "template/name"));
    // With the observer there are six lines, and the last is the system line that now lists the
    // observer.
    assertEquals("system c, s, bufferC, bufferS, observer;", texts(rally, "system").get(0).strip().split("\n")[5]);
    assertTrue(Files.readString(directory.resolve("pingpong-game-rally.q")).endsWith("\nE<> observer.accept\n"));
  }

  private static Document parse(Path file) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // Keeps the parser from loading an external DTD named in the file, so parsing needs neither
    // that file nor a network.
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newDocumentBuilder().parse(file.toFile());
  }

  /** The texts of the elements on the path below the root. */
  private static List<String> texts(Document document, String path) {
    List<String> result = new ArrayList<>();
    // getElementsByTagName searches all descendants, so the first step can match at any depth
    // below the root.
    var elements = document.getDocumentElement().getElementsByTagName(path.split("/")[0]);
    for (int i = 0; i < elements.getLength(); i++) {
      var element = (org.w3c.dom.Element) elements.item(i);
      if (path.contains("/")) {
        // Only the first element of the second name under each match is read, so every match must
        // contain one.
        result.add(element.getElementsByTagName(path.split("/")[1]).item(0).getTextContent());
      } else {
        result.add(element.getTextContent());
      }
    }
    return result;
  }
}
