/*
 * Emits each NEW instruction followed by an extra DUP and increments instrumenter.newCalls. This
 * leaves a second copy of the new reference that survives the constructor call. MethodInstrumenter
 * later hands that copy to newObject after the matching <init> call and decrements the counter.
 */
package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

public class NEWInstrumenter extends IInstrumenter {

	public NEWInstrumenter(final Instrumenter i) {
		super(i);
	}

	@Override
	public boolean instrumentInstruction(final ClassNode classNode, 
			final MethodNode method,
			final InsnList newInstructions, final AbstractInsnNode instruction,
			final int line) {

		newInstructions.add(instruction);
		newInstructions.add(new InsnNode(Opcodes.DUP));
		instrumenter.newCalls++;
		return true;

		
	}

	@Override
	public boolean applies(final AbstractInsnNode insn, final MethodNode method) {
		if(insn.getOpcode() == Opcodes.NEW){
			return true;
		}
		return false;
	}

}
