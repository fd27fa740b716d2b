/*
 * Reads XMI 1.0 documents into a UModel. One test reads the example file from the working
 * directory and another reads a document built inline by the document helper. One test checks that
 * failures raise UModelException naming the faulty text and its place, and one checks that
 * metamodel links and states keep one owner. The document helper writes elements with short tag
 * prefixes, expands them to the full XMI names, wraps them in a model named Demo and parses the
 * result to a DOM. XMIReader.read takes either a file path or such a document.
 */
package uml.parser.xmi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uml.UAttribute;
import uml.UClass;
import uml.UCollaboration;
import uml.UModel;
import uml.UModelException;
import uml.UObject;
import uml.interaction.UInteraction;
import uml.parser.xmi.metamodel.State;
import uml.parser.xmi.metamodel.StateKind;
import uml.statemachine.UState;
import uml.statemachine.UStateMachine;
import uml.statemachine.UTransition;
import uml.statemachine.UVertex;

class XMIReaderTest {
  /**
   * A relative path, resolved against the working directory, so the tests must run from the
   * project root.
   */
  private static final String EXAMPLE = "examples/pingpong.xmi";

  /**
   * Classes, attributes (with association ends), operations, receptions, state machines,
   * collaborations and interactions of the example.
   */
  @Test
  void readsTheExample() throws UModelException {
    UModel model = XMIReader.read(EXAMPLE);
    assertEquals("PingPong", model.getName());
    // Classes keep their document order.
    assertEquals(List.of("Client", "Server"), model.getClasses().stream().map(UClass::getName).collect(Collectors.toList()));

    UClass client = model.getC1ass("Client");
    UAttribute max = client.getAttribute("MAX");
    assertTrue(max.isStatic() && max.isFinal());
    // The static final MAX keeps its initial value 2.
    assertEquals("[2]", max.getInitialValues().toString());
    // An association end becomes an attribute of Client whose classifier is the Server class.
    assertSame(model.getC1ass("Server"), client.getAttribute("server").getClassifier());
    // The prefix and the semicolon are stripped from the declaration to compare the bare
    // signature.
    assertEquals("pong(n : int)", client.getReceptions().get(0).declaration("").replace("reception ", "").replace(";", ""));
    UClass server = model.getC1ass("Server");
    assertEquals("stop", server.getOperations().get(0).getName());
    assertEquals("[-1]", server.getAttribute("received").getInitialValues().toString());

    UStateMachine machine = client.getStateMachine();
    List<UTransition> transitions = machine.getTransitions();
    // Transitions keep their document order: a completion trigger, a time trigger with delay 2,
    // one with guard and effect, and one into Done.
    assertEquals(4, transitions.size());
    assertTrue(transitions.get(0).getTrigger().isCompletion());
    assertTrue(transitions.get(1).getTrigger().isTime());
    assertEquals("2", transitions.get(1).getTrigger().getDelay().toString());
    assertEquals("n < MAX", transitions.get(2).getGuard().toString());
    assertEquals("count = n + 1; server.ping(count);", transitions.get(2).getEffect().toString());
    assertEquals("Done", transitions.get(3).getTarget().getName());

    // The second vertex of the server's top region is a state, hence the cast; its entry and exit
    // actions are parsed as action text.
    UState serving = (UState)server.getStateMachine().getRegions().get(0).getVertices().get(1);
    assertEquals("received = 0;", serving.getEntryAction().toString());
    assertEquals("stopped = true;", serving.getExitAction().toString());
    // Substates of the nested region keep their document order.
    assertEquals(List.of("init", "Ready", "Replying"),
        serving.getRegions().get(0).getVertices().stream().map(UVertex::getName).collect(Collectors.toList()));

    UCollaboration game = model.getCollaborations().get(0);
    UObject c = game.getObjects().get(0);
    assertEquals("c : Client", c.getName() + " : " + c.getC1ass().getName());
    // The slot for the association end holds the object s.
    assertEquals("[s]", c.getSlot(client.getAttribute("server")).getValues().toString());
    UInteraction rally = game.getInteractions().get(0);
    assertEquals(2, rally.getLifelines().size());
    assertEquals("m1 : c -> s.ping(0);", rally.getMessages().get(0).declaration());
    assertEquals("m7 : c -> s.stop();", rally.getMessages().get(6).declaration());
    // The timing is parsed into receive minus send, bound 4.
    assertEquals("timing rcv_m2 - snd_m1 <= 4;", rally.getTimings().get(0).declaration(""));
  }

  /**
   * Concurrent states, deferrable events, exit without entry, attributes of signals as reception
   * parameters, pseudo states, non-navigable ends, model-level
   * objects and links.
   */
  @Test
  void readsConcurrencyDeferralAndInstances() throws Exception {
    // Inline model: a signal with attribute a, a reception of it, a state machine whose concurrent
    // state busy holds composites r1 and r2, an association with a non-navigable end left, two
    // objects and a link between them.
    UModel model = XMIReader.read(document(
        "<FC.DataType xmi.id='int'><N>int</N></FC.DataType>"
        + "<CB.Signal xmi.id='sGo'><N>go</N><FC.Classifier.feature><FC.Attribute xmi.id='sa'><N>a</N>"
        + "<FC.StructuralFeature.type><FC.DataType xmi.idref='int'/></FC.StructuralFeature.type></FC.Attribute></FC.Classifier.feature></CB.Signal>"
        + "<SM.SignalEvent xmi.id='eGo'><N>go</N></SM.SignalEvent>"
        + "<FC.Class xmi.id='A'><N>A</N><FC.Classifier.feature>"
        + "<CB.Reception xmi.id='rGo'><N>go</N><CB.Reception.signal><CB.Signal xmi.idref='sGo'/></CB.Reception.signal></CB.Reception>"
        + "</FC.Classifier.feature><FC.ModelElement.behavior><SM.StateMachine xmi.id='sm'><SM.StateMachine.top>"
        + "<SM.CompositeState xmi.id='top'><N>top</N><SM.CompositeState.subvertex>"
        + "<SM.CompositeState xmi.id='busy'><N>busy</N><SM.CompositeState.isConcurrent xmi.value='true'/>"
        + "<SM.State.exit><CB.UninterpretedAction xmi.id='x'><CB.Action.script><FD.ActionExpression><BODY>n = 1;</BODY></FD.ActionExpression></CB.Action.script></CB.UninterpretedAction></SM.State.exit>"
        + "<SM.CompositeState.subvertex>"
        + "<SM.CompositeState xmi.id='r1'><N>r1</N><SM.CompositeState.subvertex><SM.SimpleState xmi.id='a1'><N>a1</N>"
        + "<SM.State.deferrableEvent><SM.SignalEvent xmi.idref='eGo'/></SM.State.deferrableEvent></SM.SimpleState></SM.CompositeState.subvertex></SM.CompositeState>"
        + "<SM.CompositeState xmi.id='r2'><N>r2</N><SM.CompositeState.subvertex><SM.Pseudostate xmi.id='j'><N>j</N><SM.Pseudostate.kind xmi.value='junction'/></SM.Pseudostate></SM.CompositeState.subvertex></SM.CompositeState>"
        + "</SM.CompositeState.subvertex></SM.CompositeState></SM.CompositeState.subvertex></SM.CompositeState>"
        + "</SM.StateMachine.top></SM.StateMachine></FC.ModelElement.behavior></FC.Class>"
        + "<FC.Association xmi.id='AA'><FC.Association.connection>"
        + "<FC.AssociationEnd xmi.id='e1'><N>left</N><FC.AssociationEnd.isNavigable xmi.value='false'/><FC.AssociationEnd.type><FC.Class xmi.idref='A'/></FC.AssociationEnd.type></FC.AssociationEnd>"
        + "<FC.AssociationEnd xmi.id='e2'><N>right</N><FC.AssociationEnd.type><FC.Class xmi.idref='A'/></FC.AssociationEnd.type></FC.AssociationEnd>"
        + "</FC.Association.connection></FC.Association>"
        + "<CB.Object xmi.id='o1'><N>o1</N><CB.Instance.classifier><FC.Class xmi.idref='A'/></CB.Instance.classifier></CB.Object>"
        + "<CB.Object xmi.id='o2'><N>o2</N><CB.Instance.classifier><FC.Class xmi.idref='A'/></CB.Instance.classifier></CB.Object>"
        + "<CB.Link xmi.id='l'><CB.Link.association><FC.Association xmi.idref='AA'/></CB.Link.association><CB.Link.connection>"
        + "<CB.LinkEnd xmi.id='l1'><N>left</N><CB.LinkEnd.instance><CB.Object xmi.idref='o1'/></CB.LinkEnd.instance></CB.LinkEnd>"
        + "<CB.LinkEnd xmi.id='l2'><N>right</N><CB.LinkEnd.instance><CB.Object xmi.idref='o2'/></CB.LinkEnd.instance></CB.LinkEnd>"
        + "</CB.Link.connection></CB.Link>"));
    UClass a = model.getC1ass("A");
    // The signal's attribute a becomes a parameter of the reception.
    assertEquals("a", a.getReceptions().get(0).getParameters().get(0).getName());
    // The top composite state gives the machine's region, so busy is vertex 0 of that region.
    UState busy = (UState)a.getStateMachine().getRegions().get(0).getVertices().get(0);
    // Because busy is concurrent, its composite substates become its regions, in order.
    assertEquals(List.of("r1", "r2"), busy.getRegions().stream().map(r -> r.getName()).collect(Collectors.toList()));
    // Only an exit action is given, so busy has no entry action.
    assertFalse(busy.hasEntryAction());
    assertTrue(busy.hasExitAction());
    UState a1 = (UState)busy.getRegions().get(0).getVertices().get(0);
    // The deferrable signal event is resolved by name to reception go.
    assertEquals("go", a1.getDeferrableEvents().get(0).getBehavioural().getName());
    // The junction pseudostate keeps its kind.
    assertEquals("JUNCTION", busy.getRegions().get(1).getVertices().get(0).getKind().name());
    // The non-navigable end gives no attribute.
    assertNull(a.getAttribute("left"));
    // Objects and links at model level land in a collaboration named after the model, Demo, and
    // the link's right end fills o1's slot for attribute right with o2.
    UObject o1 = model.getCollaborations().get(0).getObjects().get(0);
    assertEquals("Demo", model.getCollaborations().get(0).getName());
    assertEquals("[o2]", o1.getSlot(a.getAttribute("right")).getValues().toString());
  }

  @Test
  void errorsNameTheirCause(@TempDir Path dir) throws Exception {
    Path bad = dir.resolve("bad.xmi");
    // The guard text is XML-escaped in the file; the error quotes it unescaped, as `n <'.
    Files.writeString(bad, Files.readString(Path.of(EXAMPLE)).replace("n &lt; MAX", "n &lt;"));
    UModelException e = assertThrows(UModelException.class, () -> XMIReader.read(bad.toString()));
    assertTrue(e.getMessage().contains("guard") && e.getMessage().contains("`n <'"), e.getMessage());
    // A file that does not exist is also reported as UModelException.
    assertThrows(UModelException.class, () -> XMIReader.read(dir.resolve("missing.xmi").toString()));
    // Three malformed forms of the example's timing: a set on the left side, a plus instead of a
    // minus, and a trailing plus.
    for (String timing : new String[] { "{ rcv_m2, rcv_m9 } - snd_m1 &lt; 4", "rcv_m2 + snd_m1 &lt;= 4", "rcv_m2 - snd_m1 &lt;= 4 +" }) {
      Files.writeString(bad, Files.readString(Path.of(EXAMPLE)).replace("rcv_m2 - snd_m1 &lt;= 4", timing));
      e = assertThrows(UModelException.class, () -> XMIReader.read(bad.toString()));
      // The message names the timing text unescaped and the interaction it belongs to.
      assertTrue(e.getMessage().contains("timing `" + timing.replace("&lt;", "<") + "' of interaction `rally'"), e.getMessage());
    }
    // An unclosed root element is not well-formed XML.
    Files.writeString(bad, "<XMI>");
    assertThrows(UModelException.class, () -> XMIReader.read(bad.toString()));
    // The transition's call event names nope, and class A declares nothing of that name.
    e = assertThrows(UModelException.class, () -> XMIReader.read(document("<FC.Class xmi.id='A'><N>A</N>"
        + "<FC.ModelElement.behavior><SM.StateMachine xmi.id='sm'><SM.StateMachine.top><SM.CompositeState xmi.id='top'>"
        + "<SM.CompositeState.subvertex><SM.SimpleState xmi.id='s'><N>s</N></SM.SimpleState></SM.CompositeState.subvertex>"
        + "</SM.CompositeState></SM.StateMachine.top><SM.StateMachine.transitions><SM.Transition xmi.id='t'>"
        + "<SM.Transition.trigger><SM.CallEvent xmi.id='e'><N>nope</N></SM.CallEvent></SM.Transition.trigger>"
        + "<SM.Transition.source><SM.SimpleState xmi.idref='s'/></SM.Transition.source>"
        + "<SM.Transition.target><SM.SimpleState xmi.idref='s'/></SM.Transition.target>"
        + "</SM.Transition></SM.StateMachine.transitions></SM.StateMachine></FC.ModelElement.behavior></FC.Class>")));
    assertTrue(e.getMessage().contains("`nope'"), e.getMessage());
  }

  /** A link or a state moved to another owner leaves its old one; a link removed has none. */
  @Test
  void metamodelElementsMoveBetweenOwners() {
    uml.parser.xmi.metamodel.Model first = new uml.parser.xmi.metamodel.Model("first"),
        second = new uml.parser.xmi.metamodel.Model("second");
    uml.parser.xmi.metamodel.Link link = first.createLink("l", null);
    // setModel moves the link: first loses it and second gains it.
    link.setModel(second);
    assertTrue(first.getLinks().isEmpty() && second.getLinks().contains(link));
    // addLink takes it back and updates the link's own model.
    first.addLink(link);
    assertTrue(second.getLinks().isEmpty() && link.getModel() == first);
    // After removeLink the link has no owner.
    first.removeLink(link);
    assertTrue(first.getLinks().isEmpty() && link.getModel() == null);

    State s = new State("s", StateKind.SIMPLE), c1 = new State("c1", StateKind.COMPOSITE),
        c2 = new State("c2", StateKind.COMPOSITE);
    s.setContainer(c1);
    // Setting a second container takes s out of the first one's substates.
    s.setContainer(c2);
    assertTrue(c1.getSubStates().isEmpty() && c2.getSubStates().equals(List.of(s)));
  }

  /**
   * A model "Demo" holding the given elements, written with the abbreviations N, BODY, FC., FD.,
   * CB., SM. for the XMI 1.0 tag prefixes.
   */
  private static org.w3c.dom.Document document(String elements) throws Exception {
    // The (/?) group keeps the slash of closing tags, so both tags of each pair are expanded; the
    // content is wrapped in a model with id m named Demo.
    String xmi = ("<XMI xmi.version='1.0'><XMI.content><MM.Model xmi.id='m'><N>Demo</N><FC.Namespace.ownedElement>"
        + elements + "</FC.Namespace.ownedElement></MM.Model></XMI.content></XMI>")
        .replaceAll("<(/?)N>", "<$1Foundation.Core.ModelElement.name>")
        .replaceAll("<(/?)BODY>", "<$1Foundation.Data_Types.Expression.body>")
        .replaceAll("<(/?)FC\\.", "<$1Foundation.Core.").replaceAll("<(/?)FD\\.", "<$1Foundation.Data_Types.")
        .replaceAll("<(/?)CB\\.", "<$1Behavioral_Elements.Common_Behavior.")
        .replaceAll("<(/?)SM\\.", "<$1Behavioral_Elements.State_Machines.").replaceAll("<(/?)MM\\.", "<$1Model_Management.");
    // Parses the expanded text from its UTF-8 bytes into a DOM document.
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(xmi.getBytes(StandardCharsets.UTF_8)));
  }
}
