/*
 * Builds a small UPPAAL system with a channel, two constants, a template filled through a
 * two-location TSubTemplate, a process and two queries. It checks both the text rendering and the
 * XML rendering, parsing the XML with the JDK DOM parser. The remaining tests check expression
 * bracketing and evaluation, dependency and type reporting, equality of clock resets, and how
 * TSubTemplate.map renames transition ends. The text blocks fix exact spacing and declaration
 * order, so any change of format breaks them.
 */
package uppaal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uppaal.TExpression.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uppaal.builder.TSubTemplate;
import uppaal.query.TFormula;
import uppaal.query.TTerm;

/**
 * Renders a small system, built through TSubTemplate as the uppaal translators do, as UPPAAL text
 * and as UPPAAL XML, with its queries.
 */
class TSystemTest {

	@Test
	void rendersSystemAsTextXmlAndQueries() throws Exception {
		TSystem system = new TSystem();
		TChannel c = new TChannel("c");
		system.addChannel(c);
		TConstant n = new TConstant(TDataType.intType(), "N", intConst(3));
		// added before the constant it reads: the frame must still declare N first
		TConstant m = new TConstant(TDataType.intType(), "M", arithmetical(n.access(), TOperator.ADD, 1));
		system.addConstant(m);
		system.addConstant(n);

		TTemplate template = new TTemplate("T");
		TChannel go = new TChannel("go");
		template.addParameter(go);
		TVariable k = new TVariable(TDataType.intType(), "k");
		TClock x = new TClock("x");
		TState s0 = new TState("S0");
		s0.setInitial(true);
		s0.addInvariant(leq(k.access(), n.access()));
		// The sub-template starts at S0 and collects S1, k, x and the transitions; addSubProcess
		// then brings them into the template.
		TSubTemplate sub = new TSubTemplate(s0, null);
		TState s1 = sub.addState("S1");
		s1.setCommitted(true);
		sub.addVariable(k);
		sub.addClock(x);
		// The guard list is joined with &&, and the || part is bracketed because it binds more
		// weakly.
		sub.addTransition(s0, s1, List.of(lt(k.access(), m.access()), or(eq(k.access(), intConst(0)), eq(k.access(), intConst(1)))),
				go.access().send(), List.of(x.access().reset(), k.access().assign(arithmetical(k.access(), TOperator.ADD, 1))));
		// With no guard, sync or update, this transition prints as an empty "{ }".
		sub.addTransition(s1, s0, (TGuard)null, null, List.of());
		template.addSubProcess(sub);
		system.addTemplate(template);

		TProcess p = new TProcess("P", template);
		// The system channel c is bound to the template parameter go, which prints as P := T(c).
		p.addArgument(c.access());
		system.addProcess(p);
		system.addQuery(TQuery.ef(TFormula.term(TTerm.state(p, s1))));
		system.addQuery(TQuery.ag(TFormula.neg(TFormula.deadlock())));

		assertEquals("""
				chan c;

				const int N = 3;
				const int M = N + 1;

				process T(chan &go) {
				  int k;

				  clock x;

				  state
				    S0 { k <= N },
				    S1;
				  commit S1;
				  init S0;
				  trans
				    S0 -> S1 { guard k < M && (k == 0 || k == 1); sync go!; assign x = 0, k = k + 1; },
				    S1 -> S0 { };
				}

				P := T(c);

				system P;

				""", system.declaration());
		assertEquals(List.of("E<> P.S1", "A[] not deadlock"), system.getQueries().stream().map(TQuery::declaration).toList());

		// The XML declaration is prepended before parsing, and the bytes are encoded as UTF-8 to
		// match it.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + system.declarationXML();
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element nta = document.getDocumentElement();
		assertEquals("nta", nta.getTagName());
		// strip removes the surrounding whitespace; the newline is added back to match the form of
		// the text block.
		assertEquals("chan c;\n\nconst int N = 3;\nconst int M = N + 1;\n", text(nta, "declaration", 0).strip() + "\n");
		assertEquals("T", text(nta, "name", 0));
		assertEquals("chan &go", text(nta, "parameter", 0));
		assertEquals("int k;\n\nclock x;", text(nta, "declaration", 1).strip());
		assertEquals(2, nta.getElementsByTagName("location").getLength());
		assertEquals("k <= N", text(nta, "label", 0));
		assertEquals(1, nta.getElementsByTagName("committed").getLength());
		assertEquals("S0", ((Element)nta.getElementsByTagName("init").item(0)).getAttribute("ref"));
		assertEquals(2, nta.getElementsByTagName("transition").getLength());
		// The test expects the first transition to be S0 -> S1, with guard, synchronisation and
		// assignment labels in that order.
		Element first = (Element)nta.getElementsByTagName("transition").item(0);
		assertEquals("S1", ((Element)first.getElementsByTagName("target").item(0)).getAttribute("ref"));
		assertEquals("k < M && (k == 0 || k == 1)", text(first, "label", 0));
		assertEquals("go!", text(first, "label", 1));
		assertEquals("x = 0, k = k + 1", text(first, "label", 2));
		assertEquals("P := T(c);\nsystem P;", text(nta, "system", 0).strip());
	}

	/**
	 * Returns the text of the index-th descendant with that tag, in document order. If no such
	 * element exists, item returns null and this call throws a NullPointerException.
	 */
	private static String text(Element element, String tag, int index) {
		return element.getElementsByTagName(tag).item(index).getTextContent();
	}

	@Test
	void bracketsAndEvaluatesByPrecedence() {
		TVariable a = new TVariable(TDataType.intType(), "a");
		TVariable b = new TVariable(TDataType.intType(), "b");
		// Subtraction is left-associative, so a right operand of equal precedence needs brackets,
		// while a unary minus does not.
		assertEquals("a - (b - 1)", arithmetical(a.access(), TOperator.SUB, arithmetical(b.access(), TOperator.SUB, 1)).expression());
		assertEquals("a - -b", arithmetical(a.access(), TOperator.SUB, minus(b.access())).expression());
		assertEquals("(a + 1) * b", arithmetical(arithmetical(a.access(), TOperator.ADD, 1), TOperator.MUL, b.access()).expression());
		assertEquals("!(a == 1 && b == 2)", neg(and(eq(a.access(), intConst(1)), eq(b.access(), intConst(2)))).expression());
		// Query formulas print the words not, and, or instead of symbols.
		assertEquals("not (P.S or Q.S) and R.S", TFormula.and(TFormula.neg(TFormula.or(state("P"), state("Q"))), state("R")).declaration());
		TConstant sizes = new TConstant(TDataType.array(TDataType.intType(), 2), "sizes", array(List.of(intConst(4), intConst(7))));
		assertEquals("const int sizes[2] = { 4, 7 };", sizes.declaration());
		// The array constant is evaluated element by element: sizes[1] % sizes[0] = 7 % 4 = 3.
		assertEquals(3, arithmetical(sizes.access(1), TOperator.MOD, sizes.access(0)).getIntValue());
	}

	@Test
	void reportsDependenciesTypesAndEqualResets() {
		TConstant n = new TConstant(TDataType.intType(), "N", intConst(3));
		TVariable k = new TVariable(TDataType.intType(), "k");
		TClock x = new TClock("x", intConst(2));
		// The constant N is reported as a dependency but the variable k is not; the term below
		// likewise reports only N and the clock x.
		assertEquals(Set.of(n), conditional(eq(k.access(), n.access()), intConst(1), intConst(2)).getDependencies());
		assertEquals(TDataType.boolType(), lt(k.access(), intConst(1)).getType());
		TProcess p = new TProcess("P", new TTemplate("T"));
		assertEquals(Set.of(n, x), TTerm.and(TTerm.eq(TTerm.field(n.access()), TTerm.intConst(3)),
				TTerm.relational(TTerm.clock(p, x), TOperator.GT, TTerm.intConst(1))).getDependencies());
		// Two separately built resets of the same clock element are equal, so the set keeps only
		// one.
		assertEquals(1, new HashSet<>(List.of(x.access(1).reset(), x.access(1).reset())).size());
	}

	@Test
	void mapRenamesEachEndOnce() {
		TState a = new TState("A"), b = new TState("B"), c = new TState("C");
		TSubTemplate sub = new TSubTemplate(a, null);
		sub.addTransition(a, b, (TGuard)null, null, List.of());
		// A is mapped to B and B to C, so the transition A -> B becomes B -> C
		TTransition t = TSubTemplate.map(sub, Map.of(a, b, b, c)).getTransitions().iterator().next();
		// Each end is renamed once from the original mapping; renaming A to B and then again to C
		// would have given C -> C.
		assertEquals(List.of(b, c), List.of(t.getSource(), t.getTarget()));
	}

	/**
	 * Builds the location term P.S on a throwaway process of a fresh template T.
	 */
	private static TFormula state(String process) {
		return TFormula.term(TTerm.state(new TProcess(process, new TTemplate("T")), new TState("S")));
	}
}
