package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.InstrumentationUtils;
import cmu.samplej.instrumentation.Instrumenter;
import cmu.samplej.instrumentation.analysis.FieldValue;
import cmu.samplej.instrumentation.analysis.LocalValue;
import cmu.samplej.instrumentation.analysis.MethodValue;

import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.LocalVariableNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;
import jdk.internal.org.objectweb.asm.tree.analysis.Frame;

/**
 * Logs branch decisions and the names of the values compared before each conditional jump.
 */
public class IFInstrumenter extends IInstrumenter {
	
	private static final String PARAMETER = "parameter";
	private static final String DECISION = "decision";

	public IFInstrumenter(Instrumenter instrumenter) {
		super(instrumenter);
	}

	@Override
	public boolean instrumentInstruction(ClassNode node, MethodNode method, InsnList instructions, AbstractInsnNode instr, int line) {
		boolean instrumentedSomething = instrumentIfInstruction(method, instructions, instr, line);
		instructions.add(instr);
		return instrumentedSomething;
	}

	private boolean instrumentIfInstruction(MethodNode method, InsnList instructions, AbstractInsnNode instr, int line) {
		// The result is 1 or 2 for IF opcodes, the number of stack operands, and 3 for LCMP/DCMPx.
		int size = isIFInstruction(instr);
		// Both branches are V.
		if (!isVStack(0)) { // (this == 0). If one is L don't instrument.
			// If is only one argument.
			if (size == 1) return false;
			// If is two arguments. If one of them is L, don't instrument.
			if (!isVStack(1)) return false;
		}
		// Main instrumentation.
		
		// Get local variable name and relative frame.
		Frame<BasicValue> frame = instrumenter.frames[instrumenter.index];
		int stackSize = frame.getStackSize();	
		// The top stack slot is the operand the jump checks; with two operands it is the one
		// pushed last.
		BasicValue value = frame.getStack(stackSize-1);
		// After a long or double compare the operand is an int result with no variable, so no name
		// is logged and only the plain decision call is made.
		String parName = (isLongCompare(instr))? null : getParName(method, instr, value);
		// Default signature
		String signature = createSignature(method, int.class, int.class);
		// Depending on the cases.
		
		if (parName == null || size > 1 && getParName(method, instr, frame.getStack(stackSize-2)) == null) {
			// if a par name is null, then skip to default 
			//   (3: lcompare or sub-polylocal). No parameter
		} else if (size == 1) {
			// 1: just duplicate the one argument on stack.
			// og: value op ....
			// dup: value value op ....
			instructions.add(new InsnNode(DUP));
			// 		Method name space depending on int/ref
			if (value.isReference()) {
				signature = createSignature(method, Object.class, String.class, int.class, int.class);
			} else {
				Class<?> c = int.class;
				// Boolean operands use a boolean signature so the logger receives them typed as
				// booleans.
				if (value.getType() ==  Type.BOOLEAN_TYPE) c = boolean.class;
				signature = createSignature(method, c, String.class, int.class, int.class);
			}
			// 		Push parameter name.
			instructions.add(new LdcInsnNode(parName));
		} else if (size == 2) {
			// 2: dup2 the 2 arguments on stack.
			// og: value2, value1 op ....
			// dup: value2, value1, value2, value1 op ....
			instructions.add(new InsnNode(DUP2));
			// 		parName2: variable name of the 'under' variable.
			BasicValue value2 = frame.getStack(stackSize-2);
			String parName2 = getParName(method, instr, value2);
			instructions.add(new LdcInsnNode(parName2));
			// The lower operand's name is pushed first so the names are in the same order as the
			// duplicated values.
			instructions.add(new LdcInsnNode(parName));
			// Finally method signature. Depending on references or primitives.
			if (value.isReference()) {
				signature = createSignature(method, Object.class, Object.class, String.class, String.class, int.class, int.class);
			} else {
				signature = createSignature(method, int.class, int.class, String.class, String.class, int.class, int.class);
			}
		} else {
			// Size 3 only comes from applies() on LCMP/DCMPx, whose two operands are wide, so each
			// is logged by its own parameter call.
			signature = createSignature(method, value.toString(), String.class, int.class, int.class);
			// (size > 2) 
			//		we cannot log more than 2 arguments at a time (stack arrangement).
			//		do: two parameter logging commands instead.
			instructions.add(new InsnNode(DUP2_X2));
			instructions.add(new LdcInsnNode(parName));
			instructions.add(new LdcInsnNode(instrumenter.index));
			instructions.add(new LdcInsnNode(line));
			instructions.add(new MethodInsnNode(INVOKESTATIC, getLoggerClass(), PARAMETER, signature, false));

			BasicValue value2 = frame.getStack(stackSize-2);
			String parName2 = getParName(method, instr, value2);
			signature = createSignature(method, value2.toString(), String.class, int.class, int.class);
			instructions.add(new InsnNode(DUP2_X2));
			instructions.add(new LdcInsnNode(parName2));
			instructions.add(new LdcInsnNode(instrumenter.index));
			instructions.add(new LdcInsnNode(line));
			instructions.add(new MethodInsnNode(INVOKESTATIC, getLoggerClass(), PARAMETER, signature, false));
			// The decision itself is not logged here; the following IF on the compare result is
			// handled on its own.
			return true;
		}
		
		instructions.add(new LdcInsnNode(instrumenter.index));
		instructions.add(new LdcInsnNode(line));
		instructions.add(new MethodInsnNode(INVOKESTATIC, getLoggerClass(), DECISION, signature, false));
		return true;
	}

	private static boolean isLongCompare(AbstractInsnNode instr) {
		AbstractInsnNode previous = instr.getPrevious();
		// Assumes the jump has a previous node; an IF at the start of the list would cause a null
		// dereference here.
		switch(previous.getOpcode()) {
			// lcmp and dcmp leave one single value in the stack.
			case LCMP : 
			case DCMPG:
			case DCMPL: return true;
		}
		return false;
	}

	@Override
	public boolean applies(AbstractInsnNode instr, MethodNode method) {
		if (isIFInstruction(instr) != 0) return true;
		return false;
	}
	
	private String getParName(MethodNode method, AbstractInsnNode instr, BasicValue value) {
		if (value instanceof LocalValue) {
			LocalValue localValue = (LocalValue) value;
			LocalVariableNode var = InstrumentationUtils.getLocalVariableNode(method, localValue.index, instr);
			if (var != null) return var.name;
		} else if (value instanceof FieldValue) {
			FieldInsnNode fnode = ((FieldValue)value).getFieldNode();
			if (hasAnnotation(fnode, "Lgov/nasa/jpf/annotation/Conditional;"))
				return null;
			return ((FieldValue)value).getName();
		} else if (value instanceof MethodValue) {
			return ((MethodValue)value).name;
		}
		// Values not tracked to a local, field or method call are named "?".
		return "?";
	}

	/** Instruction Utilities. */
	
	public static int isIFInstruction(AbstractInsnNode instr) {
		switch (instr.getOpcode()) {
		case IFEQ:
		case IFNE:	
		case IFLT:
		case IFGE:
		case IFGT:
		case IFLE:
		case IFNULL:
		case IFNONNULL:
			return 1;
		case IF_ICMPEQ:
		case IF_ICMPNE:
		case IF_ICMPLT:
		case IF_ICMPGE:
		case IF_ICMPGT:
		case IF_ICMPLE:
		case IF_ACMPEQ:
		case IF_ACMPNE:
			return 2;
		case LCMP:
		case DCMPG:
		case DCMPL:
			return 3;
		default: 
			return 0;
		}
	}

}
