/*
 * Rewrites compiled classes so that, when run, they report their execution to the static methods
 * of StatementGenerator. run walks binPath, parses every .class file into a ClassNode, rewrites
 * each method's instruction list and writes the bytes back over the same file. For each method,
 * addLog first runs an ASM Analyzer with the custom Interpreter and keeps its frames in a field.
 * It then copies the instructions one by one into a new list, inserting calls that receive copies
 * of stack values, variable or field names and the current source line. The instrument helpers
 * read the shared frames and index fields, so they only give correct results inside addLog's loop.
 */
package cmu.samplej;

import static jdk.internal.org.objectweb.asm.Opcodes.*;

import cmu.samplej.instrumentation.instruction.StatementGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import jdk.internal.org.objectweb.asm.ClassReader;
import jdk.internal.org.objectweb.asm.ClassWriter;
import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.AnnotationNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.FieldNode;
import jdk.internal.org.objectweb.asm.tree.IincInsnNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.LineNumberNode;
import jdk.internal.org.objectweb.asm.tree.LocalVariableNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.VarInsnNode;
import jdk.internal.org.objectweb.asm.tree.analysis.Analyzer;
import jdk.internal.org.objectweb.asm.tree.analysis.AnalyzerException;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;
import jdk.internal.org.objectweb.asm.tree.analysis.Frame;

public class Instrumenter {

	/**
	 * Names of the static methods on the logger class that the inserted INVOKESTATIC instructions
	 * call.
	 */
	private static final String EX_INSTRUCTION = "exception";
	private static final String DECISION = "decision";
	private static final String INSTRUCTION = "instruction";
	private static final String EXIT = "exit";
	private static final String ENTER = "enter";
	private static final String RETURN_INSTRUCTION = "returnInstr";

	public static void main(String[] args) throws IOException {
		// Runs cmu.samplej.instrumentation.Instrumenter, not this class, on the directory named by
		// args[0].
		new cmu.samplej.instrumentation.Instrumenter(new Statistics(), args[0]).run();
	}

	/**
	 * Filled by createClassNodes. The file key tells addLogging where to write the rewritten
	 * class, and the name map lets hasAnnotation find a field's declaring class by its internal
	 * name.
	 */
	private final Map<File, ClassNode> fileToClassNodes = new HashMap<>();
	private final Map<String, ClassNode> nameToClassNode = new HashMap<>();
	/**
	 * Root of the class tree. It is null with the no-arg constructor, which serves callers of the
	 * per-class methods createClassNode, addLogging(ClassNode) and writeClass.
	 */
	private final String binPath;

	/**
	 * Analyzer frames of the method being rewritten, indexed by original instruction position;
	 * replaced at the start of each addLog call.
	 */
	private Frame<BasicValue>[] frames;

	public Instrumenter(String binPath) {
		this.binPath = binPath;
	}

	public Instrumenter() {
		binPath = null;
	}

	public void run() {
		// Both maps must be complete before any rewriting starts, because hasAnnotation may
		// consult classes that are found later in the walk.
		createClassNodes(new File(binPath));
		addLogging();
	}

	/**
	 * Recursive walk. Only names with a dot after the first character and the extension "class"
	 * are parsed, so a file named just ".class" is skipped. A file that cannot be read is reported
	 * and left out.
	 */
	private void createClassNodes(final File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				createClassNodes(child);
			}
		} else {
			String fileName = file.getName();
			int i = fileName.lastIndexOf('.');
			if (i > 0) {
				String extension = fileName.substring(i + 1);
				if (extension.equals("class")) {
					try (InputStream in = new FileInputStream(file)) {
						ClassReader classReader = new ClassReader(in);
						ClassNode classNode = new ClassNode();
						classReader.accept(classNode, 0);
						fileToClassNodes.put(file, classNode);
						nameToClassNode.put(classNode.name, classNode);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public ClassNode createClassNode(InputStream in) throws IOException {
		ClassReader classReader = new ClassReader(in);
		ClassNode classNode = new ClassNode();
		classReader.accept(classNode, 0);
		return classNode;
	}

	private void addLogging() {
		// Each class file is overwritten in place with its instrumented bytes; a write failure is
		// printed and the loop moves on to the next file.
		for (Map.Entry<File, ClassNode> entry : fileToClassNodes.entrySet()) {
			File file = entry.getKey();
			ClassNode classNode = entry.getValue();
			addLogging(classNode);
			try (OutputStream out = new FileOutputStream(file)) {
				writeClass(classNode, out);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void addLogging(ClassNode cn) {
		for (MethodNode mn : cn.methods) {
			addLog(mn, cn);
		}
	}

	public void writeClass(ClassNode classNode, OutputStream out) throws IOException {
		// COMPUTE_MAXS makes ASM recompute max stack and max locals, which the inserted DUPs and
		// argument pushes raise; stack map frames are not recomputed.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		classNode.accept(cw);
		out.write(cw.toByteArray());
	}

	/**
	 * Position of the current node in the original list, kept in step with frames. It is reset per
	 * method and advanced for every node, labels and line numbers included, because the Analyzer's
	 * frames array has one entry per node.
	 */
	private int index = 0;

	private void addLog(MethodNode mn, ClassNode classNode) {
		// Abstract methods carry no code and are left untouched.
		if ((mn.access & Opcodes.ACC_ABSTRACT) != 0) {
			return;
		}
		// Frames are computed on the unmodified instructions, before anything is inserted, so
		// frames[index] describes the state just before the node being copied.
		Analyzer<BasicValue> a = new Analyzer<>(new Interpreter());
		try {
			a.analyze(classNode.name, mn);
			frames = a.getFrames();
		} catch (AnalyzerException e) {
			e.printStackTrace();
			// The previous method's frames must not be read for this one.
			frames = new Frame[0];
		} catch (Throwable e) {
			e.printStackTrace();
			frames = new Frame[0];
		}
		// Builds a path from the class's package and its source-file attribute. For example, class
		// a/b/C with source C.java gives "a/b/C.java"; without the attribute only "a/b/" remains.
		String sourceFile = classNode.name;
		sourceFile = sourceFile.substring(0, sourceFile.lastIndexOf("/") + 1);
		if (classNode.sourceFile != null) {
			sourceFile += classNode.sourceFile.replace(".class", ".java");
		}

		InsnList newInsts = new InsnList();

		ListIterator<AbstractInsnNode> instructionsIterator = mn.instructions.iterator();
		// Stays -1 until the first line-number node is seen, so instructions before it are logged
		// with line -1.
		int line = -1;

		// Entry points and static initializers are bracketed with enter at the start and exit
		// before each plain RETURN.
		if ("main".equals(mn.name) || "<clinit>".equals(mn.name)) {
			newInsts.add(new LdcInsnNode(classNode.name + "." + mn.name));
			newInsts.add(new LdcInsnNode(-1));
			newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), ENTER,
					createSignature(String.class, int.class), false));
		}

		// Every method starts by telling the logger which source file the events that follow
		// belong to.
		newInsts.add(new LdcInsnNode(sourceFile));
		newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), "setFile",
				createSignature(String.class), false));
		index = 0;
		while (instructionsIterator.hasNext()) {
			AbstractInsnNode next = instructionsIterator.next();
			if (next.getType() == AbstractInsnNode.LINE) {
				line = ((LineNumberNode) next).line;
			}
			instrumentInstruction(classNode, mn, newInsts, line, next);
			index++;
		}
		// Labels were carried over as the same objects, so jump targets, try-catch ranges and
		// local-variable scopes still point into the new list.
		mn.instructions = newInsts;
	}

	/**
	 * Labels pass through unchanged. Method calls are handled entirely by
	 * instrumentMethodInstruction, which also adds the call itself. For other nodes the matching
	 * hooks go in front of the instruction, so they see its operands before it consumes them, and
	 * the instruction is copied last.
	 */
	private void instrumentInstruction(ClassNode classNode, MethodNode mn, InsnList newInsts, int line,
			AbstractInsnNode next) {
		if (next.getType() == AbstractInsnNode.LABEL) {
			newInsts.add(next);
			return;
		}
		if (next.getType() == AbstractInsnNode.METHOD_INSN) {
			instrumentMethodInstruction(newInsts, line, (MethodInsnNode) next);
			return;
		}
		if (next.getOpcode() == Opcodes.RETURN && ("main".equals(mn.name) || "<clinit>".equals(mn.name))) {
			newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), EXIT, createSignature(), false));
		}
		if (next.getOpcode() == Opcodes.PUTFIELD || next.getOpcode() == Opcodes.PUTSTATIC) {
			instrumentFieldInstruction(newInsts, line, (FieldInsnNode) next);
		}
		if (next instanceof VarInsnNode) {
			instrumentLocalVarInstruction(mn, newInsts, line, (VarInsnNode) next);
		}
		if (next instanceof IincInsnNode) {
			instrumentIincInstruction(mn, newInsts, line, (IincInsnNode) next);
		}
		if (isIFInstruction(next) != 0) {
			instrumentIfInstruction(newInsts, line, next, mn);
		}
		if (next.getOpcode() == Opcodes.ATHROW) {
			instrumentException(newInsts, line);
		}
		if (isReturn(next)) {
			instrumentReturn(mn, newInsts, next, line);
		}
		// The read of the assertion flag is replaced by constant false, so assert statements in
		// the rewritten method are always evaluated.
		if (next.getOpcode() == Opcodes.GETSTATIC && "$assertionsDisabled".equals(((FieldInsnNode) next).name)) {
			newInsts.add(new LdcInsnNode(false));
		} else {
			newInsts.add(next);
		}
	}

	/**
	 * Emulates the increment on the stack before the IINC itself runs. With x = 5 and incr 2,
	 * ILOAD, DUP, LDC 2, IADD and SWAP leave 7 then 5. The call then receives the new value, the
	 * old value, the name, the line and true; the descriptor repeats the frame value's string for
	 * the slot, e.g. "II".
	 */
	private void instrumentIincInstruction(MethodNode mn, InsnList newInsts, int line, IincInsnNode next) {
		LocalVariableNode localVariableNode = getLocalVariableNode(next.var, next, mn);
		// A slot with no debug-info entry covering this instruction is not logged.
		if (localVariableNode == null) {
			return;
		}
		newInsts.add(new VarInsnNode(Opcodes.ILOAD, localVariableNode.index));
		newInsts.add(new InsnNode(DUP));
		newInsts.add(new LdcInsnNode(next.incr));
		newInsts.add(new InsnNode(IADD));
		newInsts.add(new InsnNode(SWAP));
		Frame<BasicValue> currentFrame = frames[index];
		BasicValue local = currentFrame.getLocal(localVariableNode.index);
		newInsts.add(new LdcInsnNode(localVariableNode.name));
		newInsts.add(new LdcInsnNode(line));
		newInsts.add(new LdcInsnNode(true));
		newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), INSTRUCTION,
				createSignature(local.toString() + local.toString(), String.class, int.class, boolean.class), false));
	}

	/**
	 * Covers value-returning opcodes only; plain RETURN is handled separately, and only for main
	 * and <clinit>.
	 */
	private static boolean isReturn(AbstractInsnNode next) {
		switch (next.getOpcode()) {
		case Opcodes.IRETURN:
		case Opcodes.LRETURN:
		case Opcodes.FRETURN:
		case Opcodes.DRETURN:
		case Opcodes.ARETURN:
			return true;
		}
		return false;
	}

	/**
	 * Duplicates the return value so the logger gets a copy and the original still reaches the
	 * return. rt is the descriptor after ')', e.g. "J" for long. LRETURN and DRETURN use DUP2 for
	 * their two-slot value, while IRETURN and FRETURN use DUP with the declared type, which may
	 * also be Z, B, C or S.
	 */
	private void instrumentReturn(MethodNode mn, InsnList newInsts, AbstractInsnNode next, int line) {
		String rt = mn.desc.substring(mn.desc.lastIndexOf(')') + 1);
		if (next.getOpcode() == Opcodes.ARETURN) {
			newInsts.add(new InsnNode(DUP));
			newInsts.add(new LdcInsnNode(line));
			newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), RETURN_INSTRUCTION,
					createSignature(Object.class, int.class), false));
		} else if (next.getOpcode() != Opcodes.IRETURN && next.getOpcode() != Opcodes.FRETURN) {
			newInsts.add(new InsnNode(DUP2));
			newInsts.add(new LdcInsnNode(line));
			newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), RETURN_INSTRUCTION,
					createSignature(rt, int.class), false));
		} else {
			newInsts.add(new InsnNode(DUP));
			newInsts.add(new LdcInsnNode(line));
			newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), RETURN_INSTRUCTION,
					createSignature(rt, int.class), false));
		}
	}

	/**
	 * The thrown object is duplicated so that ATHROW still finds it after exception(Throwable,
	 * line) returns.
	 */
	private void instrumentException(InsnList newInsts, int line) {
		newInsts.add(new InsnNode(DUP));
		newInsts.add(new LdcInsnNode(line));
		newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), EX_INSTRUCTION,
				createSignature(Throwable.class, int.class), false));
	}

	/**
	 * size is the branch's operand count. The operands are duplicated and passed to decision with
	 * their names, the tag "IF" and the line. Only the top value is tested to choose the Object
	 * overload. For two operands, par1Name comes from the top of the stack, which is the second
	 * operand pushed, and par2Name from the slot beneath it.
	 */
	private void instrumentIfInstruction(InsnList newInsts, int line, AbstractInsnNode next, MethodNode mn) {
		int size = isIFInstruction(next);
		Frame<BasicValue> frame = frames[index];
		BasicValue stack = frame.getStack(frame.getStackSize() - 1);
		String par1Name = getParName(stack, next, mn);
		String signature;
		if (size == 1) {
			newInsts.add(new InsnNode(DUP));
			if (BasicValue.REFERENCE_VALUE.equals(stack)) {
				signature = createSignature(Object.class, String.class, String.class, int.class);
			} else {
				signature = createSignature(int.class, String.class, String.class, int.class);

			}
			newInsts.add(new LdcInsnNode(par1Name));
		} else {
			BasicValue stack2 = frame.getStack(frame.getStackSize() - 2);
			String par2Name = getParName(stack2, next, mn);
			newInsts.add(new InsnNode(DUP2));
			if (BasicValue.REFERENCE_VALUE.equals(stack)) {
				signature = createSignature(Object.class, Object.class, String.class, String.class, String.class,
						int.class);
			} else {
				signature = createSignature(int.class, int.class, String.class, String.class, String.class, int.class);
			}
			newInsts.add(new LdcInsnNode(par1Name));
			newInsts.add(new LdcInsnNode(par2Name));
		}
		newInsts.add(new LdcInsnNode("IF"));
		newInsts.add(new LdcInsnNode(line));
		newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), DECISION, signature, false));
	}

	/**
	 * Names come from the custom Interpreter's tags. An int read by ILOAD is named through the
	 * local-variable table, and a field read by the field's name. Anything else, such as a
	 * constant or a computed value, becomes "?".
	 */
	private String getParName(BasicValue stack, AbstractInsnNode next, MethodNode mn) {
		if (stack instanceof Interpreter.LocalValue) {
			Interpreter.LocalValue localValue = (Interpreter.LocalValue) stack;
			LocalVariableNode localVariableNode = getLocalVariableNode(localValue.index, next, mn);
			if (localVariableNode != null) {
				return localVariableNode.name;
			}
		} else if (stack instanceof Interpreter.FieldValue) {
			return ((Interpreter.FieldValue) stack).name;
		}
		return "?";
	}

	/**
	 * Only ISTORE and ASTORE emit logging; other variable instructions are looked up but not
	 * logged. A store counts as a reassignment when the slot has the same type before and after
	 * it, unless the variable's scope begins right after this store, which marks its declaration.
	 * A reassignment also loads the old value and passes new, old, name, line and true; a first
	 * assignment passes only new value, name and line.
	 */
	private void instrumentLocalVarInstruction(MethodNode mn, InsnList newInsts, int line, VarInsnNode next) {
		LocalVariableNode localVariableNode = getLocalVariableNode(next.var, next, mn);
		if (localVariableNode == null) {
			return;
		}
		Frame<BasicValue> currentFrame = frames[index];
		BasicValue local = currentFrame.getLocal(localVariableNode.index);
		// frames[index + 1] is the state after the store, so its slot holds the type just written.
		BasicValue nextLocal = frames[index + 1].getLocal(localVariableNode.index);
		boolean isInitialized = local.getType() != null && local.getType().equals(nextLocal.getType());
		if (isInitialized) {
			// FIXME this is a hack to check if the var is already initiliazed.
			if (localVariableNode.start.equals(next.getNext())) {
				isInitialized = false;
			}
		}

		if (next.getOpcode() == Opcodes.ISTORE) {
			newInsts.add(new InsnNode(DUP));
			if (isInitialized) {
				newInsts.add(new VarInsnNode(Opcodes.ILOAD, localVariableNode.index));
			}
			newInsts.add(new LdcInsnNode(localVariableNode.name));
			newInsts.add(new LdcInsnNode(line));
			if (isInitialized) {
				newInsts.add(new LdcInsnNode(true));
				newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), INSTRUCTION, createSignature(
						nextLocal.toString() + nextLocal.toString(), String.class, int.class, boolean.class), false));
			} else {
				newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), INSTRUCTION,
						createSignature(nextLocal.toString(), String.class, int.class), false));
			}
		}
		if (next.getOpcode() == Opcodes.ASTORE) {
			newInsts.add(new InsnNode(DUP));
			if (isInitialized) {
				newInsts.add(new VarInsnNode(Opcodes.ALOAD, localVariableNode.index));
			}
			newInsts.add(new LdcInsnNode(localVariableNode.name));
			newInsts.add(new LdcInsnNode(line));
			if (isInitialized) {
				newInsts.add(new LdcInsnNode(true));
				newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), INSTRUCTION,
						createSignature(Object.class, Object.class, String.class, int.class, boolean.class), false));
			} else {
				newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), INSTRUCTION,
						createSignature(Object.class, String.class, int.class), false));
			}
		}
	}

	private void instrumentFieldInstruction(InsnList newInsts, int line, FieldInsnNode next) {
		if ("$assertionsDisabled".equals(next.name)) {
			return;
		}
		if (hasAnnotation(next, "Lgov/nasa/jpf/annotation/Conditional;")) {
			return;
		}
		if (line == 1) {
			return;
		}
		int size = Type.getType(next.desc).getSize();

		boolean isStatic = next.getOpcode() == Opcodes.PUTSTATIC;
		if (!isStatic) {
			// For a one-slot instance field, DUP2 then SWAP turn obj,val into obj,val,val,obj, and
			// GETFIELD leaves obj,val,val,old. Fields whose name contains this$ are skipped.
			if (size == 1) {
				if (next.name.contains("this$")) {
					return;
				}
				newInsts.add(new InsnNode(DUP2));
				newInsts.add(new InsnNode(SWAP));
			} else {
				// For long or double, DUP2_X1, DUP2_X1, POP2 and DUP_X2 turn obj,v into
				// v,obj,v,obj, so GETFIELD leaves v,obj,v,old.
				newInsts.add(new InsnNode(DUP2_X1));
				newInsts.add(new InsnNode(DUP2_X1));
				newInsts.add(new InsnNode(POP2));
				newInsts.add(new InsnNode(DUP_X2));
			}
		} else {
			// A static field needs no object, so only the value is duplicated, using one or two
			// slots depending on its size.
			newInsts.add(new InsnNode((size == 1) ? DUP : DUP2));
		}
		newInsts.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, next.owner, next.name,
				next.desc));
		newInsts.add(new LdcInsnNode(next.name));
		newInsts.add(new LdcInsnNode(line));
		newInsts.add(new LdcInsnNode(false));
		// A one-character descriptor is a primitive, so its letter is doubled, e.g. "JJ" for long;
		// arrays and objects use the Object overload.
		if (next.desc.length() == 1) {
			newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), INSTRUCTION,
					createSignature(next.desc + next.desc, String.class, int.class, boolean.class), false));
		} else {
			newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), INSTRUCTION,
					createSignature(Object.class, Object.class, String.class, int.class, boolean.class), false));
		}
		// After the call, v,obj remains for long or double; DUP_X2 and POP restore obj,v for the
		// PUTFIELD.
		if (!isStatic && size == 2) {
			newInsts.add(new InsnNode(DUP_X2));
			newInsts.add(new InsnNode(POP));
		}
	}

	/**
	 * Returns true only when the written field is declared by that name in a class loaded from
	 * binPath and has the descriptor among its runtime-visible annotations. Inherited fields, and
	 * owners outside the tree, give false.
	 */
	private boolean hasAnnotation(FieldInsnNode next, String conditional) {
		try {
			ClassNode ownerCn = nameToClassNode.get(next.owner);
			if (ownerCn == null) {
				return false;
			}
			for (FieldNode fieldNode : ownerCn.fields) {
				if (fieldNode.name.equals(next.name)) {
					List<AnnotationNode> visibleAnnotations = fieldNode.visibleAnnotations;
					if (visibleAnnotations == null) {
						continue;
					}
					for (AnnotationNode annotation : visibleAnnotations) {
						if (conditional.equals(annotation.desc)) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Calls to owners whose internal name does not start with "java" are bracketed by
	 * enter(owner.name, line) and exit(); all other calls are copied without logging.
	 */
	private void instrumentMethodInstruction(InsnList newInsts, int line, MethodInsnNode next) {
		if (!next.owner.startsWith("java")) {
			newInsts.add(new LdcInsnNode(next.owner + "." + next.name));
			newInsts.add(new LdcInsnNode(line));
			newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), ENTER,
					createSignature(String.class, int.class), false));
			newInsts.add(next);
			newInsts.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), EXIT, createSignature(), false));
		} else {
			newInsts.add(next);
		}
	}

	/**
	 * Returns the first table entry for the slot whose scope end is at or after the instruction,
	 * or null if none matches. The scope start is not compared, so when two variables share a slot
	 * in sequential scopes, the one listed first whose end is not yet passed wins.
	 */
	private LocalVariableNode getLocalVariableNode(int varIdx, AbstractInsnNode varInsnNode, MethodNode mn) {
		int instrIdx = getInstrIndex(varInsnNode);

		List<LocalVariableNode> localVariables = mn.localVariables;

		for (int i = 0; i < localVariables.size(); i++) {
			LocalVariableNode lvn = localVariables.get(i);
			if (lvn.index == varIdx) {
				int scopeEndInstrIndex = getInstrIndex(lvn.end);
				if (scopeEndInstrIndex >= instrIdx) {
					return lvn;
				}
			}
		}

		return null;
	}

	/**
	 * Reads the non-public index field of AbstractInsnNode by reflection and uses it as the node's
	 * position; any reflection failure is rethrown unchecked.
	 */
	private int getInstrIndex(AbstractInsnNode ai) {
		try {
			Field indexFld = AbstractInsnNode.class.getDeclaredField("index");
			indexFld.setAccessible(true);
			return (Integer) indexFld.get(ai);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String getLoggerClass() {
		return Type.getInternalName(StatementGenerator.class);
	}

	/**
	 * Returns how many stack operands the conditional branch pops: 2 for int and reference
	 * comparisons, 1 for tests against zero or null, and 0 for every other opcode, which callers
	 * treat as not a branch.
	 */
	private static int isIFInstruction(AbstractInsnNode next) {
		switch (next.getOpcode()) {
		case Opcodes.IF_ICMPEQ:
		case Opcodes.IF_ICMPGE:
		case Opcodes.IF_ICMPGT:
		case Opcodes.IF_ICMPLE:
		case Opcodes.IF_ICMPLT:
		case Opcodes.IF_ICMPNE:
		case Opcodes.IF_ACMPEQ:
		case Opcodes.IF_ACMPNE:
			return 2;
		case Opcodes.IFEQ:
		case Opcodes.IFNE:
		case Opcodes.IFGE:
		case Opcodes.IFGT:
		case Opcodes.IFLE:
		case Opcodes.IFLT:
		case Opcodes.IFNULL:
		case Opcodes.IFNONNULL:
			return 1;
		}
		return 0;
	}

	/**
	 * Builds a void method descriptor from raw descriptor text followed by each class's
	 * descriptor. For example, prefix "II" with String, int and boolean gives
	 * "(IILjava/lang/String;IZ)V".
	 */
	private static String createSignature(String prefix, Class<?>... params) {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		sb.append(prefix);
		for (Class<?> param : params) {
			sb.append(Type.getDescriptor(param));
		}
		sb.append(')');
		sb.append('V');
		return sb.toString().intern();
	}

	private static String createSignature(Class<?>... params) {
		return createSignature("", params);
	}
}
