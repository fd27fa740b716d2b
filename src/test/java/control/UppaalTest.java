package control;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
    assertEquals(false, Output.failed);

    Document game = parse(directory.resolve("pingpong-game.xml"));
    assertEquals(List.of("Client", "Server", "Buffer"), texts(game, "template/name"));
    assertEquals(List.of("c := Client(objC, objS, 0);", "s := Server(objS, -1, objC, false);",
        "bufferC := Buffer(objC);", "bufferS := Buffer(objS);", "system c, s, bufferC, bufferS;"),
        List.of(texts(game, "system").get(0).strip().split("\n")));
    assertEquals("A[] not deadlock\n", Files.readString(directory.resolve("pingpong-game.q")));

    Document rally = parse(directory.resolve("pingpong-game-rally.xml"));
    assertEquals(List.of("Client", "Server", "Buffer", "Observer"), texts(rally, "template/name"));
    assertEquals("system c, s, bufferC, bufferS, observer;", texts(rally, "system").get(0).strip().split("\n")[5]);
    assertEquals("A[] not deadlock\nE<> observer.accept\n", Files.readString(directory.resolve("pingpong-game-rally.q")));
  }

  private static Document parse(Path file) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newDocumentBuilder().parse(file.toFile());
  }

  /** The texts of the elements on the path below the root. */
  private static List<String> texts(Document document, String path) {
    List<String> result = new ArrayList<>();
    var elements = document.getDocumentElement().getElementsByTagName(path.split("/")[0]);
    for (int i = 0; i < elements.getLength(); i++) {
      var element = (org.w3c.dom.Element) elements.item(i);
      if (path.contains("/")) {
        result.add(element.getElementsByTagName(path.split("/")[1]).item(0).getTextContent());
      } else {
        result.add(element.getTextContent());
      }
    }
    return result;
  }
}
