package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

/**
 * Logs each thrown exception with its index and line just before the ATHROW runs.
 */
public class ExceptionInstrumenter extends IInstrumenter {

	private static final String EX_INSTRUCTION = "exception";

	public ExceptionInstrumenter(Instrumenter instrumenter) {
		super(instrumenter);
	}
	
	@Override
	public boolean instrumentInstruction(ClassNode node, MethodNode method, InsnList instructions, 
			AbstractInsnNode instr, int line) {
		// Precondition: (throwable exception is already on top of stack)
		
		// Make a copy of the exception. (Type: Throwable)
		instructions.add(new InsnNode(DUP));
		// Put samplej index on top of stack. (Type: int)
		instructions.add(new LdcInsnNode(instrumenter.index));
		// Put the line number on top of stack. (Type: int)
		instructions.add(new LdcInsnNode(line));
		// Call logger (removes index, line and exception dup from stack).
		instructions.add(new MethodInsnNode(INVOKESTATIC, getLoggerClass(), EX_INSTRUCTION, 
			createSignature(method, Throwable.class, int.class, int.class), false));
		// Re-add the original throw instruction.
		instructions.add(instr);
		// The DUP keeps the original Throwable under the logger arguments, so ATHROW still finds
		// it after the logger call consumes the copy.
		return true;
	}

	@Override
	public boolean applies(AbstractInsnNode instr, MethodNode method) {
		int opcode = instr.getOpcode();
		if (opcode == ATHROW) return true;
		return false;
	}

}
