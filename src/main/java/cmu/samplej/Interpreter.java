/*
 * Extends ASM's BasicInterpreter so that the frames an Analyzer computes remember where some
 * values came from. An int read by ILOAD becomes a LocalValue holding its slot, and a value read
 * by GETFIELD or GETSTATIC becomes a FieldValue holding the field name. Every other value is what
 * BasicInterpreter returns. Instrumenter reads these tags to name branch operands.
 */
package cmu.samplej;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.VarInsnNode;
import jdk.internal.org.objectweb.asm.tree.analysis.AnalyzerException;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicInterpreter;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;

public class Interpreter extends BasicInterpreter {
	/**
	 * Equality and hashing are inherited from BasicValue, so a tagged value still equals a plain
	 * value of the same type when frames are merged.
	 */
	class LocalValue extends BasicValue {

		int index;

		public LocalValue(int index, Type type) {
			super(type);
			this.index = index;
		}

	}
	/**
	 * Wraps the value BasicInterpreter produced and forwards size, reference test and string form
	 * to it. A field read therefore behaves like that value in frames and wherever Instrumenter
	 * prints frame values into descriptors.
	 */
	class FieldValue extends BasicValue {

		String name;
		private BasicValue superValue;

		public FieldValue(String name, BasicValue superValue) {
			super(superValue.getType());
			this.name = name;
			this.superValue = superValue;
		}

		@Override
		public int getSize() {
			return superValue.getSize();
		}
		@Override
		public boolean isReference() {
			return superValue.isReference();
		}
		
		@Override
		public String toString() {
			return superValue.toString();
		}

		@Override
		public boolean equals(Object value) {
			return super.equals(value);
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

	}

	@Override
	public BasicValue copyOperation(AbstractInsnNode insn, BasicValue value) throws AnalyzerException {
		// Only ILOAD is tagged; other loads, stores and DUP-family copies return the incoming
		// value unchanged, so a tag survives duplication.
		if (insn.getOpcode() == Opcodes.ILOAD) {
			return new LocalValue(((VarInsnNode) insn).var, value.getType());
		}
		return value;
	}

	@Override
	public BasicValue unaryOperation(AbstractInsnNode insn, BasicValue value) throws AnalyzerException {
		BasicValue unaryOperation = super.unaryOperation(insn, value);
		// GETFIELD reaches this method because it pops the object reference. GETSTATIC pops
		// nothing and reaches newOperation instead, which is why both overrides check both
		// opcodes.
		if (insn.getOpcode() == Opcodes.GETFIELD || insn.getOpcode() == Opcodes.GETSTATIC) {
			return new FieldValue(((FieldInsnNode) insn).name, unaryOperation);
		}
		return unaryOperation;
	}
	
	@Override
	public BasicValue newOperation(AbstractInsnNode insn) throws AnalyzerException {
		BasicValue newOperation = super.newOperation(insn);
		if (insn.getOpcode() == Opcodes.GETFIELD || insn.getOpcode() == Opcodes.GETSTATIC) {
			return new FieldValue(((FieldInsnNode) insn).name, newOperation);
		}
		return newOperation;
	}
}
