/*
 * Extends the basic analyzer interpreter so that values in a method's frames remember where they
 * came from. Each xLOAD yields a LocalValue, GETFIELD and GETSTATIC yield a FieldValue, and each
 * call with a result yields a MethodValue. The wrapped values keep the basic value's size and
 * text, so the frame analysis runs as it would with the plain interpreter. Later code can then
 * name a branch operand after its local, field or method.
 */
package cmu.samplej.instrumentation.analysis;

import cmu.samplej.instrumentation.InstrumentationUtils;

import java.util.List;

import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.LocalVariableNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.VarInsnNode;
import jdk.internal.org.objectweb.asm.tree.analysis.AnalyzerException;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicInterpreter;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;

/**
 * Tags values during analysis so branch operands can be named after the local, field or method
 * they came from.
 */
public class SampleJInterpreter extends BasicInterpreter {

	private final MethodNode method;

	public SampleJInterpreter(MethodNode method) {
		super(ASM8);
		this.method = method;
	}

	@Override
	public BasicValue copyOperation(AbstractInsnNode insn, BasicValue value) throws AnalyzerException {
		// Loads are tagged; stores and DUPs pass the value on as it is.
		if (insn.getOpcode() >= ILOAD && insn.getOpcode() <= ALOAD) {
			int var = ((VarInsnNode) insn).var;
			// The variable table entry gives the local's declared type. Without an entry, for
			// example in a class compiled without -g, the type stays null and the value is never
			// reported as boolean.
			LocalVariableNode local = InstrumentationUtils.getLocalVariableNode(method, var, insn);
			return new LocalValue(var, value, local == null ? null : Type.getType(local.desc));
		}
		return value;
	}

	@Override
	public BasicValue unaryOperation(AbstractInsnNode insn, BasicValue value) throws AnalyzerException {
		BasicValue result = super.unaryOperation(insn, value);
		if (insn.getOpcode() == GETFIELD) {
			return new FieldValue((FieldInsnNode) insn, result);
		}
		return result;
	}

	@Override
	public BasicValue newOperation(AbstractInsnNode insn) throws AnalyzerException {
		BasicValue result = super.newOperation(insn);
		// GETSTATIC pops nothing from the stack, so the analyzer routes it here rather than to
		// unaryOperation.
		if (insn.getOpcode() == GETSTATIC) {
			return new FieldValue((FieldInsnNode) insn, result);
		}
		return result;
	}

	@Override
	public BasicValue naryOperation(AbstractInsnNode insn, List<? extends BasicValue> values)
			throws AnalyzerException {
		BasicValue result = super.naryOperation(insn, values);
		// Void calls give null, which stays null.
		if (result != null && insn instanceof MethodInsnNode) {
			return new MethodValue((MethodInsnNode) insn, result);
		}
		return result;
	}
}
