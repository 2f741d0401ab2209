/*
 * Tests the analyses and rewriting on the Branches demo. They check which values the V interpreter
 * marks variational and which instructions the control-flow graph marks as depending on a
 * variational branch. They also check how frames and branch decisions are logged, and that a class
 * failing the check after rewriting is refused or left untouched. Instructions are located through
 * the indices of int stores, looked up by variable name in the table that -g provides.
 */
package cmu.samplej.instrumentation.instruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmu.samplej.Collector;
import cmu.samplej.Statistics;
import cmu.samplej.TestPrograms;
import cmu.samplej.instrumentation.InstrumentationException;
import cmu.samplej.instrumentation.Instrumenter;
import cmu.samplej.instrumentation.controlflow.AControlFLowGraph;
import cmu.samplej.instrumentation.controlflow.ControlFlowGraph;
import cmu.samplej.instrumentation.controlflow.ControlFlowGraphAnalyzer;
import cmu.samplej.instrumentation.vanalysis.VInterpreter;
import cmu.samplej.instrumentation.vanalysis.VValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.IincInsnNode;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.LocalVariableNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.VarInsnNode;
import jdk.internal.org.objectweb.asm.tree.analysis.Analyzer;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicInterpreter;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;
import jdk.internal.org.objectweb.asm.tree.analysis.Frame;

import org.junit.Before;
import org.junit.Test;

public class AnalysisTest {

	/**
	 * Compiled once and shared by the tests that only read it; tests that rewrite code compile
	 * their own copy.
	 */
	private static File classes;
	private ControlFlowGraph cfg;
	/** "name@index" of each int store and increment of the analyzed method, in code order */
	private List<String> stores;

	@Before
	public void setUp() throws IOException {
		TestPrograms.resetCollector();
		if (classes == null) {
			classes = TestPrograms.compile("demo/Branches.java", "gov/nasa/jpf/annotation/Conditional.java");
		}
	}

	private static ClassNode branches() throws IOException {
		return read(classes);
	}

	private static ClassNode read(File folder) throws IOException {
		try (InputStream in = new FileInputStream(new File(folder, "demo/Branches.class"))) {
			return new Instrumenter(new Statistics()).createClassNode(in);
		}
	}

	private static MethodNode method(ClassNode classNode, String name) {
		// Matches by name alone, so among overloads the first one in the class wins.
		return classNode.methods.stream().filter(m -> m.name.equals(name)).findFirst().get();
	}

	/** The V analysis over the control-flow graph, as Instrumenter runs them. */
	private Frame<BasicValue>[] vFrames(String name) throws Exception {
		MethodNode method = method(branches(), name);
		// A first pass with the plain interpreter only collects the edges. The V interpreter needs
		// the finished graph, because it marks dependent instructions in cfg while it analyzes.
		ControlFlowGraphAnalyzer analyzer = new ControlFlowGraphAnalyzer(new BasicInterpreter());
		analyzer.analyze("demo/Branches", method);
		cfg = analyzer.getCFG();
		Frame<BasicValue>[] frames = new Analyzer<>(new VInterpreter(cfg)).analyze("demo/Branches", method);
		stores = new ArrayList<>();
		for (AbstractInsnNode insn : method.instructions) {
			// An IINC changes its slot in place, so it counts as a store. Every other opcode gets
			// -1, which no table entry matches.
			int var = insn instanceof IincInsnNode ? ((IincInsnNode) insn).var
					: insn.getOpcode() == Opcodes.ISTORE ? ((VarInsnNode) insn).var : -1;
			// Entries are matched by slot alone, with scope unchecked, so a slot shared by two
			// variables lists the store under both names.
			for (LocalVariableNode local : method.localVariables) {
				if (local.index == var) {
					// indexOf gives the same instruction index that the analyzer's frames and cfg
					// use.
					stores.add(local.name + "@" + method.instructions.indexOf(insn));
				}
			}
		}
		return frames;
	}

	private int store(String name, int occurrence) {
		// Picks the occurrence-th store of name, counting from 0, and parses what follows the '@'.
		// For example, with "sum@4" and "sum@17" listed, occurrence 1 gives 17.
		return Integer.parseInt(stores.stream().filter(s -> s.startsWith(name + "@")).skip(occurrence).findFirst().get()
				.substring(name.length() + 1));
	}

	@Test
	public void parameterFieldCallResultAndWhatIsMadeOfThemAreVariationalAndAConstantIsNot() throws Exception {
		Frame<BasicValue>[] frames = vFrames("values");
		for (String name : new String[] { "fromParam", "fromField", "fromCall", "negated", "constant" }) {
			// A frame holds the state before its instruction runs, so the stack top at a store is
			// the value about to be stored.
			Frame<BasicValue> frame = frames[store(name, 0)];
			assertEquals(name, !name.equals("constant"), frame.getStack(frame.getStackSize() - 1) instanceof VValue);
		}
	}

	@Test
	public void marksWhatDependsOnAVariationalBranch() throws Exception {
		vFrames("join");
		// The first store of inside is unmarked and the second is marked. after stays unmarked
		// because setV stops at the branch's immediate post-dominator.
		assertFalse(cfg.isV(store("inside", 0)));
		assertTrue(cfg.isV(store("inside", 1)));
		assertFalse(cfg.isV(store("after", 0)));

		vFrames("loop");
		// sum's first store is unmarked, while its second store and i's second store are marked,
		// since they lie on the paths leaving the loop's variational branch.
		assertFalse(cfg.isV(store("sum", 0)));
		assertTrue(cfg.isV(store("sum", 1)));
		assertTrue(cfg.isV(store("i", 1)));
	}

	@Test
	public void mergeKeepsAVariationalValueVariational() {
		VInterpreter interpreter = new VInterpreter(new AControlFLowGraph());
		// One variational side makes the merged value variational, in either order.
		assertTrue(interpreter.merge(VValue.V_INT_VALUE, BasicValue.INT_VALUE) instanceof VValue);
		assertTrue(interpreter.merge(BasicValue.INT_VALUE, VValue.V_INT_VALUE) instanceof VValue);
		assertFalse(interpreter.merge(BasicValue.INT_VALUE, BasicValue.INT_VALUE) instanceof VValue);
	}

	private static List<MethodInsnNode> loggerCalls(MethodNode method, String name) {
		List<MethodInsnNode> calls = new ArrayList<>();
		for (AbstractInsnNode insn : method.instructions) {
			if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals(name)) {
				calls.add((MethodInsnNode) insn);
			}
		}
		return calls;
	}

	/** Branches as the instrumenter rewrites it in place. */
	private static ClassNode instrumented(String... whys) throws IOException {
		// The whys stay in the static set until the next test's reset; the methods listed get full
		// logging.
		Collector.whys.addAll(Arrays.asList(whys));
		// A fresh copy is needed, because run rewrites the class files in place and the shared
		// folder must stay as compiled.
		File folder = TestPrograms.compile("demo/Branches.java", "gov/nasa/jpf/annotation/Conditional.java");
		new Instrumenter(new Statistics(), folder.getPath()).run();
		return read(folder);
	}

	@Test
	public void logsAFrameOnlyAtALabelWithMoreThanOnePredecessor() throws Exception {
		// the loop's condition is reached from before the loop and from its end; its exit only from the condition
		assertEquals(1, loggerCalls(method(instrumented("demo/Branches.loop"), "loop"), "frame").size());
	}

	@Test
	public void namesBranchOperandsAfterTheirSource() throws Exception {
		List<String> names = new ArrayList<>();
		List<String> descriptors = new ArrayList<>();
		for (MethodInsnNode call : loggerCalls(method(instrumented("demo/Branches.names"), "names"), "decision")) {
			// The operand's name is loaded by an LDC three instructions before the decision call.
			// Where something else sits there, the operand got no name.
			AbstractInsnNode name = call.getPrevious().getPrevious().getPrevious();
			names.add(name instanceof LdcInsnNode ? (String) ((LdcInsnNode) name).cst : null);
			descriptors.add(call.desc);
		}
		// a feature is left unnamed, also as one of two operands
		assertEquals(Arrays.asList("flag", "open", "check", "?", null, null), names);
		// The first, named decision takes a boolean, the name and two ints, while the unnamed ones
		// take only the two ints.
		assertEquals("(ZLjava/lang/String;II)V", descriptors.get(0));
		assertEquals("(II)V", descriptors.get(4));
		assertEquals("(II)V", descriptors.get(5));
	}

	@Test(expected = InstrumentationException.class)
	public void signatureRejectsAPrefixHoldingADot() {
		IInstrumenter.createSignature(new MethodNode(), ".", int.class);
	}

	@Test(expected = RuntimeException.class)
	public void postProcessAnalysisRejectsCodeThatNoLongerAnalyzes() throws Exception {
		// The shared compiled class is changed here only in memory.
		ClassNode classNode = branches();
		// an addition with nothing on the stack
		method(classNode, "size").instructions.insert(new InsnNode(Opcodes.IADD));
		// writeClass analyzes the rewritten method again and throws instead of writing the bytes.
		new Instrumenter(new Statistics()).writeClass(classNode, new ByteArrayOutputStream());
	}

	@Test
	public void aClassThatFailsThePostAnalysisKeepsItsFile() throws Exception {
		File folder = TestPrograms.compile("demo/Branches.java", "gov/nasa/jpf/annotation/Conditional.java");
		byte[] before = Files.readAllBytes(new File(folder, "demo/Branches.class").toPath());
		// The subclass injects the broken addition after the regular logging, so the failure
		// arises in the check that follows.
		new Instrumenter(new Statistics(), folder.getPath()) {
			@Override
			public void addLogging(ClassNode classNode) {
				super.addLogging(classNode);
				if (classNode.name.equals("demo/Branches")) {
					method(classNode, "size").instructions.insert(new InsnNode(Opcodes.IADD));
				}
			}
		}.run();
		// The file keeps its compiled bytes, since the failing class is not written back.
		assertArrayEquals(before, Files.readAllBytes(new File(folder, "demo/Branches.class").toPath()));
	}
}
