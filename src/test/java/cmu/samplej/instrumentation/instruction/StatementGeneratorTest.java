/*
 * Unit tests for StatementGenerator. Each test records locals, decisions or a context change
 * through its static entry points, then compares the printed trace. The last test checks that the
 * builder's printed overloads appear word for word in the generator's source. The generator's
 * state is static, so every test starts from a fresh collector and root method and ends with the
 * context set back to True.
 */
package cmu.samplej.instrumentation.instruction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cmu.samplej.Collector;
import cmu.samplej.TestPrograms;
import cmu.samplej.statement.SampleJMethod;

import de.fosd.typechef.featureexpr.FeatureExprFactory;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StatementGeneratorTest {

	@Before
	public void enterMethod() {
		TestPrograms.resetCollector();
		StatementGenerator.currentMethod = new SampleJMethod("test/Rules.run", null, 0, FeatureExprFactory.True());
	}

	@After
	public void resetContext() {
		// The context is static, so without this reset a later test's statements would print with
		// this test's feature stamp.
		StatementGenerator.setContext(FeatureExprFactory.True());
	}

	private static String trace() throws Exception {
		return TestPrograms.output(StatementGenerator::print);
	}

	@Test
	public void recordsObjectsByTheirText() throws Exception {
		Object plain = new Object();
		Object recording = new Object() {
			@Override
			public String toString() {
				StatementGenerator.localInstruction("inner", "nested", 0, 1);
				return "recording";
			}
		};
		StatementGenerator.localInstruction(plain, "plain", 0, 1);
		StatementGenerator.localInstruction(null, "none", 0, 2);
		StatementGenerator.localInstruction(Thread.State.NEW, "state", 0, 3);
		StatementGenerator.localInstruction(recording, "outer", 0, 4);

		// No line is expected for the plain object, whose text is the default Object text, or for
		// the nested call made while the outer value's text was taken.
		assertEquals("test/Rules.run\n"
				+ "  local none = null (line 2)\n"
				+ "  local state = NEW (line 3)\n"
				+ "  local outer = recording (line 4)\n", trace());
	}

	@Test
	public void countsDecisionsPerMethodAndIndex() throws Exception {
		Collector.whys.add("test/Rules.run");
		StatementGenerator.decision(4, 10);
		StatementGenerator.decision(4, 10);
		StatementGenerator.decision(7, 11);

		// Keys join the method name and the index with no separator, and the two calls at index 4
		// count 2.
		assertEquals(Integer.valueOf(2), StatementGenerator.decisionMap.get("test/Rules.run4"));
		assertEquals(Integer.valueOf(1), StatementGenerator.decisionMap.get("test/Rules.run7"));
		assertTrue(trace().endsWith("  if (line 10)\n  if (line 10)\n  if (line 11)\n"));
	}

	@Test
	public void stampsStatementsWithTheContext() throws Exception {
		StatementGenerator.localInstruction(1, "before", 0, 1);
		StatementGenerator.setContext(FeatureExprFactory.createDefinedExternal("BIG"));
		StatementGenerator.localInstruction(2, "after", 0, 2);

		String trace = trace();
		assertTrue(trace, trace.contains("  local before = 1 (line 1)\n"));
		assertTrue(trace, trace.contains("  local after = 2 (line 2) [def(BIG)]\n"));
	}

	@Test
	public void builderPrintsTheOverloadsAsTheyStand() throws Exception {
		String source = new String(Files.readAllBytes(
				Paths.get("src/main/java/cmu/samplej/instrumentation/instruction/StatementGenerator.java")));
		String out = TestPrograms.output(() -> StatementGeneratorBuilder.main(new String[0]));

		for (String type : new String[] { "boolean", "byte", "short", "char", "int" }) {
			assertTrue(out, out.contains("\t// " + type + "\n"));
		}
		// Splitting before each tab-indented public static gives one preamble piece plus four
		// methods for each of five types, 21 pieces in all. Each method, cut just after its first
		// closing brace at one tab, must appear verbatim in the source.
		String[] methods = out.split("\n(?=\tpublic static)");
		assertEquals(1 + 5 * 4, methods.length);
		for (int i = 1; i < methods.length; i++) {
			String method = methods[i].substring(0, methods[i].indexOf("\n\t}") + 3);
			assertTrue(method, source.contains(method));
		}
	}
}
