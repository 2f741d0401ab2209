/*
 * Adds a call after every stack-map frame node that passes the current instruction index to the
 * logger's frame2 method. Unlike FrameInstrumenter, it does not consult the control-flow graph or
 * count predecessors.
 */
package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

public class FrameInstrumenter2 extends IInstrumenter {

	public FrameInstrumenter2(Instrumenter instrumenter) {
		super(instrumenter);
	}

	@Override
	public boolean instrumentInstruction(ClassNode node, MethodNode method, InsnList instructions, AbstractInsnNode instr,
			int line) {
		// The frame node goes in first, so the logging call runs at the start of the code that the
		// frame describes.
		instructions.add(instr);
		instructions.add(new LdcInsnNode(instrumenter.index));
		instructions.add(
				new MethodInsnNode(INVOKESTATIC, getLoggerClass(), "frame2", createSignature(method, int.class), false));
		return false;
	}

	@Override
	public boolean applies(AbstractInsnNode instr, MethodNode method) {
		// FRAME is a node type rather than an opcode, so it is tested with getType.
		if (instr.getType() == AbstractInsnNode.FRAME)
			return true;
		return false;
	}

}
