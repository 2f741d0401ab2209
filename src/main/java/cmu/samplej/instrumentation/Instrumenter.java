/*
 * Rewrites compiled classes so their methods call a logger, either in place over a directory of
 * class files or one ClassNode at a time for other callers. run reads every .class file under
 * binPath into ClassNode trees, then addLogging instruments each method and writes the bytes back
 * over its source file. For each method it runs two frame analyses and a control-flow analysis,
 * keeping the results in public fields the instruction instrumenters receive through this object.
 * It then builds a new instruction list by handing each instruction to the first instrumenter that
 * applies. Written classes are read back and checked with a basic analyzer before their bytes are
 * emitted.
 */
package cmu.samplej.instrumentation;

import cmu.samplej.Collector;
import cmu.samplej.Statistics;
import cmu.samplej.instrumentation.analysis.SampleJInterpreter;
import cmu.samplej.instrumentation.controlflow.AControlFLowGraph;
import cmu.samplej.instrumentation.controlflow.ControlFlowGraphAnalyzer;
import cmu.samplej.instrumentation.instruction.AssertInstrumenter;
import cmu.samplej.instrumentation.instruction.ExceptionInstrumenter;
import cmu.samplej.instrumentation.instruction.FieldInstrumenter;
import cmu.samplej.instrumentation.instruction.FieldInstrumenter2;
import cmu.samplej.instrumentation.instruction.FrameInstrumenter;
import cmu.samplej.instrumentation.instruction.IFInstrumenter;
import cmu.samplej.instrumentation.instruction.IINCInstrumenter;
import cmu.samplej.instrumentation.instruction.IInstrumenter;
import cmu.samplej.instrumentation.instruction.MethodInstrumenter;
import cmu.samplej.instrumentation.instruction.NEWInstrumenter;
import cmu.samplej.instrumentation.instruction.ReturnInstrumenter1;
import cmu.samplej.instrumentation.instruction.ReturnInstrumenter2;
import cmu.samplej.instrumentation.instruction.StartMethodInstrumenter;
import cmu.samplej.instrumentation.instruction.VarInstrumenter;
import cmu.samplej.instrumentation.vanalysis.VInterpreter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.ClassWriter;
import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.LineNumberNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.TryCatchBlockNode;
import jdk.internal.org.objectweb.asm.tree.analysis.Analyzer;
import jdk.internal.org.objectweb.asm.tree.analysis.AnalyzerException;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicInterpreter;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;
import jdk.internal.org.objectweb.asm.tree.analysis.Frame;
import jdk.internal.org.objectweb.asm.tree.analysis.Interpreter;

public class Instrumenter {
	/**
	 * When true, each method also gets a control-flow graph, which feeds the VInterpreter analysis
	 * and records the indices of instrumented instructions.
	 */
	private static final boolean CONTROL_FLOW_ANALYSIS = true;
	private static final boolean PRINT_CFG = false;

	private final Map<File, ClassNode> fileToClassNodes = new HashMap<>();
	/**
	 * Keyed by internal class name as in ClassNode.name; filled only by createClassNodes, so jar
	 * runs leave it empty.
	 */
	public final Map<String, ClassNode> nameToClassNode = new HashMap<>();

	private String binPath;
	private final Statistics stats;
	public int newCalls = 0;
	/**
	 * Frames of the method currently being instrumented, indexed like its original instruction
	 * list and replaced for every method.
	 */
	public Frame<BasicValue>[] frames;
	public Frame<BasicValue>[] vFrames;
	/**
	 * Position of the current node in the original instruction list, counting labels, line nodes
	 * and frames, so it lines up with frames and vFrames.
	 */
	public int index = 0;
	/**
	 * Static and keyed by internal class name plus method name without descriptor, so overloads of
	 * one method share a key and the last one analyzed wins.
	 */
	public static Map<String, AControlFLowGraph> cfgMap = new HashMap<>();
	public AControlFLowGraph cfg = null;

	/**
	 * Runs once per method before any original instruction, with a null instruction and line -1.
	 */
	final StartMethodInstrumenter startMethodInstrumenter = new StartMethodInstrumenter(this);

	/**
	 * Smaller set used for methods not selected for full logging; order matters because only the
	 * first instrumenter that applies handles an instruction.
	 */
	private final IInstrumenter[] phase1Instrumenter = { new MethodInstrumenter(this), new ReturnInstrumenter1(this),
			new ExceptionInstrumenter(this), new FieldInstrumenter2(this) };

	/**
	 * Used when Collector.instrumentAll is set or the method is listed in Collector.whys.
	 */
	private final IInstrumenter[] phase2Instrumenter = { new MethodInstrumenter(this), new ReturnInstrumenter1(this),
			new ReturnInstrumenter2(this), new FieldInstrumenter(this), new VarInstrumenter(this),
			new IINCInstrumenter(this), new IFInstrumenter(this), new ExceptionInstrumenter(this),
			new AssertInstrumenter(this), new NEWInstrumenter(this), new FrameInstrumenter(this) };

	/**
	 * Chosen afresh in instrumentMethod; like frames, cfg and index this is per-method state, so
	 * one Instrumenter handles one method at a time.
	 */
	private IInstrumenter[] instrumenters = null;
	private static final boolean POST_ANALYSIS = true;

	public Instrumenter(Statistics stats) {
		this.stats = stats;
	}

	public Instrumenter(Statistics stats, String binPath) {
		this(stats);
		this.binPath = binPath;
	}

	/**
	 * binPath comes only from the two-argument constructor; with the other constructor new
	 * File(null) throws NullPointerException here.
	 */
	public void run() {
		createClassNodes(new File(binPath));
		addLogging();
	}

	private void createClassNodes(File file) {
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				createClassNodes(f);
			}
			return;
		}
		final String f = file.getName();
		// Only names with a dot after the first character and the extension class are read; for
		// example ".class" gives i == 0 and "A.txt" has another extension, so both are skipped.
		final int i = f.lastIndexOf('.');
		if (i > 0) {
			final String extension = f.substring(i + 1);
			if (!extension.equals("class")) {
				return;
			}
		} else {
			return;
		}

		try (InputStream in = new FileInputStream(file)) {
			ClassReader classReader = new ClassReader(in);
			ClassNode classNode = new ClassNode();
			// Flags 0 keep debug data such as line numbers and stack map frames, which
			// instrumentMethod reads.
			classReader.accept(classNode, 0);
			fileToClassNodes.put(file, classNode);
			nameToClassNode.put(classNode.name, classNode);
		} catch (final IOException e) {
			// An unreadable file is reported and skipped, and the scan goes on with the remaining
			// files.
			e.printStackTrace();
		}
	}

	/**
	 * Same parsing as createClassNodes but without registering the class in either map;
	 * JarInstrumenter uses this for jar entries.
	 */
	public ClassNode createClassNode(InputStream in) throws IOException {
		ClassReader classReader = new ClassReader(in);
		ClassNode classNode = new ClassNode();
		classReader.accept(classNode, 0);
		return classNode;
	}

	private void addLogging() {
		for (Map.Entry<File, ClassNode> entry : fileToClassNodes.entrySet()) {
			File file = entry.getKey();
			ClassNode classNode = entry.getValue();

			// The ClassNode is changed in place, and exceptions from instrumenting are not caught
			// here, so an InstrumentationException ends the whole loop.
			addLogging(classNode);

			// The bytes are made before the file is opened, so a class that fails the check keeps its
			// original file and the run goes on with the next class.
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				writeClass(classNode, out);
				Files.write(file.toPath(), out.toByteArray());
			} catch (final IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** instruments all methods of the given class */
	public void addLogging(ClassNode classNode) {
		stats.incStats("#Classes");
		for (MethodNode method : classNode.methods) {
			instrumentMethod(classNode, method);
		}
	}

	/** writes the class node to the given stream */
	public void writeClass(ClassNode classNode, OutputStream out) throws IOException {
		// COMPUTE_MAXS recomputes max stack and locals to cover the added calls; stack map frames
		// are not recomputed, so they are written as they stand in the node.
		ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		classNode.accept(classWriter);
		if (POST_ANALYSIS) {
			postProcessAnalysis(classWriter); // may throw RT-Exception
		}

		// Bytes are written only after the check passes, so out gets either the whole class or
		// nothing from this call.
		out.write(classWriter.toByteArray());
	}

	/**
	 * Runs a basic analysis over every method of the written class and fails
	 * if the generated code cannot be analyzed
	 */
	public void postProcessAnalysis(ClassWriter classWriter) {
		// Reading the class back from its bytes makes the check see exactly the code that will be
		// emitted.
		ClassReader classReader = new ClassReader(classWriter.toByteArray());
		ClassNode classNode = new ClassNode();
		classReader.accept(classNode, 0);
		for (MethodNode method : classNode.methods) {
			// BasicInterpreter tracks only value kinds, treating all object references alike, so
			// this catches stack and local shape errors but not reference type mismatches.
			Analyzer<BasicValue> postProcessAnalyzer = new Analyzer<>(new BasicInterpreter());
			try {
				postProcessAnalyzer.analyze(classNode.name, method);
			} catch (AnalyzerException e) {
				System.err.println(method.name + " @ " + classNode.name);
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Methods with these names, whatever their descriptor, are left uninstrumented.
	 */
	static Set<String> ignoredMethods = new HashSet<>();
	static {
		ignoredMethods.add("toString");
		ignoredMethods.add("equals");
		ignoredMethods.add("hashCode");
	}

	private void instrumentMethod(ClassNode classNode, MethodNode method) {
		// Abstract methods have no code to rewrite.
		if ((method.access & Opcodes.ACC_ABSTRACT) != 0) {
			return;
		}

		if (ignoredMethods.contains(method.name)) {
			return;
		}

		// Collector.whys entries take the form internalClassName.methodName, for example
		// com/x/A.run, the same form as the cfgMap key.
		boolean containsMethod = Collector.whys.contains(classNode.name + "." + method.name);

		boolean instrumentThis = Collector.instrumentAll || containsMethod;

		if (instrumentThis) {
			instrumenters = phase2Instrumenter;
		} else {
			instrumenters = phase1Instrumenter;
		}

		stats.incStats("#Methods");
		// Frames are computed on the original instructions before any are replaced; an analysis
		// failure aborts with InstrumentationException.
		frames = analyze(classNode, method, new SampleJInterpreter(method));
		int line = -1;
		if (CONTROL_FLOW_ANALYSIS) {
			ControlFlowGraphAnalyzer analyzer = new ControlFlowGraphAnalyzer(new BasicInterpreter());
			try {
				analyzer.analyze(classNode.name, method);
				cfg = analyzer.getCFG();
			} catch (AnalyzerException e) {
				// A failed graph analysis is only reported, so instrumentation still proceeds for
				// this method.
				e.printStackTrace();
				cfg = new AControlFLowGraph(); // fall back to an empty graph
			}
			cfg.setFrames(frames);
			cfgMap.put(classNode.name + "." + method.name, cfg);
			// VInterpreter needs the graph with its frames already set, so these steps must keep
			// this order.
			vFrames = analyze(classNode, method, new VInterpreter(cfg));
		}
		index = 0;
		// Original nodes are collected into this new list, which replaces method.instructions at
		// the end.
		InsnList newInstructions = new InsnList();

		startMethodInstrumenter.instrumentInstruction(classNode, method, newInstructions, null, line);
		boolean foundCatchBlock = false;
		for (final ListIterator<AbstractInsnNode> it = method.instructions.iterator(); it.hasNext();) {
			final AbstractInsnNode instr = it.next();
			if (instr.getType() == AbstractInsnNode.LABEL) {
				// Each label resets the flag, so it stays true only from a handler label up to the
				// first real instruction after it.
				foundCatchBlock = tableIsCatchBlock(instr, method);
				newInstructions.add(instr);
			} else if (instr.getType() == AbstractInsnNode.LINE) {
				// This source line is passed to every instrumenter until the next line node;
				// before any line node it is -1.
				line = ((LineNumberNode) instr).line;
				newInstructions.add(instr);
			} else {
				// Frame nodes are let through first because a stack map frame must stay directly
				// before the code it describes, so the exitAll call lands on the handler's first
				// real instruction.
				if (foundCatchBlock && instr.getType() != AbstractInsnNode.FRAME) {
					newInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, IInstrumenter.getLoggerClass(),
							"exitAll", IInstrumenter.createSignature(method), false));
					foundCatchBlock = false;
				}
				final boolean instrumented = instrumentInstruction(classNode, method, newInstructions, instr, line);

				if (CONTROL_FLOW_ANALYSIS && instrumented) {
					cfg.setInstrumented(index);
				}
			}
			// Counting every node kind keeps index matched with the analyzer's frame arrays.
			index++;
		}
		// The added count is the new list's size minus the original size, read before
		// method.instructions is replaced.
		stats.incStats("#Old Instr.", method.instructions.size());
		stats.incStats("#Add Instr.", newInstructions.size() - method.instructions.size());
		stats.incStats("#Instructions", cfg.instrumentedNodes.size());
		method.instructions = newInstructions;
	}

	/**
	 * True when the label starts the handler of any try-catch entry; several entries may share one
	 * handler.
	 */
	private static final boolean tableIsCatchBlock(AbstractInsnNode label, MethodNode method) {
		for (TryCatchBlockNode tryCatchBlock : method.tryCatchBlocks) {
			if (tryCatchBlock.handler.equals(label)) {
				return true;
			}
		}
		return false;
	}

	private Frame<BasicValue>[] analyze(ClassNode classNode, MethodNode method, Interpreter<BasicValue> interpreter) {
		try {
			final Analyzer<BasicValue> a = new Analyzer<>(interpreter);
			a.analyze(classNode.name, method);
			return a.getFrames();
		} catch (AnalyzerException e) {
			System.err.println(method.name + " @ " + classNode.name);
			e.printStackTrace();
			// The analyzer error and its cause are both printed before the failure is rethrown
			// unchecked.
			if (e.getCause() != null) {
				e.getCause().printStackTrace();
			}
			throw new InstrumentationException(e);
		}
	}

	/**
	 * instruments the instruction
	 * 
	 * @param instr
	 *            the AbstractInsnNode for the instruction
	 * @return whether the instruction got instrumented
	 */
	private boolean instrumentInstruction(ClassNode classNode, MethodNode method, InsnList instructions,
			AbstractInsnNode instr, int line) {
		// Only the first instrumenter that applies handles the instruction and must add the
		// original node itself, since it is not added again here; when none applies, the node is
		// copied unchanged and counts as not instrumented.
		for (IInstrumenter instrumenter : instrumenters) {
			if (instrumenter.applies(instr, method)) {
				return instrumenter.instrumentInstruction(classNode, method, instructions, instr, line);
			}
		}
		instructions.add(instr);
		return false;
	}
}
