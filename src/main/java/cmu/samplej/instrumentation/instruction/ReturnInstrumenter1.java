/*
 * Inserts a no-argument exit call before each void RETURN in methods named main or <clinit>. This
 * closes the enter call that StartMethodInstrumenter emits at their start with line -1 or -2.
 */
package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

/**
 * instruments the void return instruction of main and &lt;clinit&gt;
 * 
 * placed right before the instruction.
 * 
 * instrumentation: LoggerClass.exit()
 * 
 */
public class ReturnInstrumenter1 extends IInstrumenter {

	private static final String EXIT = "exit";

	public ReturnInstrumenter1(final Instrumenter i) {
		super(i);
	}

	@Override
	public boolean instrumentInstruction(final ClassNode classNode, 
			final MethodNode method,
			final InsnList newInstructions, final AbstractInsnNode instruction,
			final int line) {

		// The exit call must come before the instruction, since nothing after a RETURN runs.
		newInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(), EXIT,
				createSignature(method), false));
		newInstructions.add(instruction);
		return true;

	}

	@Override
	public boolean applies(final AbstractInsnNode insn, final MethodNode method) {
		// Only the void RETURN opcode is matched here; value-returning opcodes are matched by
		// ReturnInstrumenter2 instead.
		if(insn.getOpcode() == Opcodes.RETURN 
				&& ("main".equals(method.name) || "<clinit>".equals(method.name))){
			return true;
		}
		return false;
	}

}
