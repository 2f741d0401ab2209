/*
 * Logs each IINC on a named V local. Before the increment it rebuilds the new value on the stack
 * from the current local plus the increment, puts the old value beside it, and passes both with
 * the name, index and line to the logger's localInstruction. The IINC is then appended unchanged.
 * The analysis frame after this instruction gives the value type for the call descriptor.
 */
package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.InstrumentationUtils;
import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.IincInsnNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.LocalVariableNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.VarInsnNode;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;
import jdk.internal.org.objectweb.asm.tree.analysis.Frame;

public class IINCInstrumenter extends IInstrumenter {

	public IINCInstrumenter(Instrumenter instrumenter) {
		super(instrumenter);
	}

	@Override
	public boolean instrumentInstruction(ClassNode node, MethodNode method, InsnList instructions, AbstractInsnNode instr, int line) {
		boolean instrumentedSomething = instrumentIincInstruction(method, instructions, (IincInsnNode) instr, line);		
		instructions.add(instr);
		return instrumentedSomething;
	}

	private boolean instrumentIincInstruction(MethodNode method, InsnList instructions, IincInsnNode instr, int line) {
		int local = instr.var;
		//get name
		LocalVariableNode vn = InstrumentationUtils.getLocalVariableNode(method, local, instr);
		// With no debug name for this slot at this instruction, the log entry has no label, so it
		// is skipped.
		if (vn == null) {
			return false;
		}
		// Only log increments of V locals.
		if (!isVLocal(local)) {
			return false;
		}
		// Make up: iload x, dup, ldc incr, iadd, swap
		// 		(ex: iinc x by 1: value = value + 1)
		//		the next frame holds the value after this opcode.
		instructions.add(new VarInsnNode(ILOAD, vn.index)); // push
		instructions.add(new InsnNode(DUP));
		instructions.add(new LdcInsnNode(instr.incr)); 
		instructions.add(new InsnNode(IADD));
		// Example, x=5 and incr=1: the stack goes 5, then 5,5, then 5,5,1, then 5,6, then 6,5,
		// leaving the new value under the old one.
		instructions.add(new InsnNode(SWAP));
		// The frame at index+1 is the state after the IINC, so it needs a following instruction.
		Frame<BasicValue> frame = instrumenter.frames[instrumenter.index+1];
		BasicValue nextValue = frame.getLocal(vn.index);
		instructions.add(new LdcInsnNode(vn.name));
		instructions.add(new LdcInsnNode(instrumenter.index));
		instructions.add(new LdcInsnNode(line));
		// The descriptor repeats the value type for the new and old values, then String, int, int;
		// the call consumes all five pushed items.
		instructions.add(new MethodInsnNode(INVOKESTATIC, getLoggerClass(), "localInstruction",
				createSignature(method, nextValue.toString()+nextValue.toString(), 
						String.class, int.class, int.class), false));
		return true;
	}

	@Override
	public boolean applies(AbstractInsnNode instr, MethodNode method) {
		return (instr instanceof IincInsnNode);
	}
	
}
