/*
 * Replaces each read of a class's $assertionsDisabled flag with the constant false, so code that
 * branches on that flag takes its assertions-enabled path.
 */
package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

public class AssertInstrumenter extends IInstrumenter {

	public AssertInstrumenter(Instrumenter instrumenter) {
		super(instrumenter);
	}

	@Override
	public boolean instrumentInstruction(ClassNode node, MethodNode method,
			InsnList instructions, AbstractInsnNode instr, int line) {
		// The original GETSTATIC is not added back, so this constant takes the field load's place
		// on the stack.
		instructions.add(new LdcInsnNode(false));
		return false;
	}

	@Override
	public boolean applies(AbstractInsnNode instr, MethodNode method) {
		// The cast below holds because every GETSTATIC node is a FieldInsnNode.
		if (instr.getOpcode() == GETSTATIC) {
			FieldInsnNode fin = (FieldInsnNode) instr;
			if ("$assertionsDisabled".equals(fin.name)) {
				return true;
			}
		}
		return false;
	}

}
