package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

/**
 * Logs PUTFIELD and PUTSTATIC writes by calling the logger with the new value and the old value
 * before the write.
 */
public class FieldInstrumenter extends IInstrumenter {

	public FieldInstrumenter(Instrumenter instrumenter) {
		super(instrumenter);
	}
	
	@Override
	public boolean instrumentInstruction(ClassNode node, MethodNode method, InsnList instructions, AbstractInsnNode instr, int line) {
		boolean instrumentedSomething = instrumentFieldInstruction(method, instructions, (FieldInsnNode) instr, line);
		// The original write is always re-added after any logging code, so skipping
		// instrumentation never drops it.
		instructions.add(instr);
		return instrumentedSomething;
	}
	
	private boolean instrumentFieldInstruction(MethodNode method,
			InsnList instructions, FieldInsnNode instr, int line) {
		//We don't want to touch assert stuff..
		if ("$assertionsDisabled".equals(instr.name)) {
			return false;
		}
		if (hasAnnotation(instr, "Lgov/nasa/jpf/annotation/Conditional;")) {
			return false;
		}
		// To avoid possible hidden line number inside method write.
		if (line == 1) {
			return false;
		}
		// Skip writes in constructors if neither this nor the class are V.
		if (instr.getOpcode() == PUTFIELD && method.name.equals("<init>") && !instrumenter.cfg.isV(instrumenter.index) && !isVStack(0)) {
			return false;
		}
		// Skip writes in static constructors if neither this nor the class are V.
		if (instr.getOpcode() == PUTSTATIC && method.name.equals("<clinit>") && !instrumenter.cfg.isV(instrumenter.index) && !isVStack(0)) {
			return false;
		}
		// Gather some info.
		int size = Type.getType(instr.desc).getSize();
		// PUTFIELD has a receiver ref under the value; PUTSTATIC has only the value, which is what
		// isObjectField separates.
		boolean isObjectField = instr.getOpcode() != PUTSTATIC;
		if (!isObjectField) {
			// Duplicate value
			instructions.add(new InsnNode((size == 1) ? DUP : DUP2));
		} else {
			// Dup value then ref.
			if (size == 1) {
				// Original: ref, value
				if (instr.name.contains("this$"))
					// Forget about putfields at anonymous class constructors.
					return false;
				// DUP2 and SWAP: ref, value, value, ref
				instructions.add(new InsnNode(DUP2));
				// After DUP2 the stack is ref, value, ref, value; SWAP leaves value, ref on top
				// for the logger while the lower ref, value pair stays for the write.
				instructions.add(new InsnNode(SWAP));
			} else {
				// Original: ref, value*2
				// DUP2_X1 twice: value*2, value*2, ref, value*2
				instructions.add(new InsnNode(DUP2_X1));
				// Category-2 values (long, double) cannot be rearranged with DUP2 and SWAP, so
				// this sequence rebuilds the copies around the ref instead.
				instructions.add(new InsnNode(DUP2_X1));
				// Pop2. Pop the remaining dups.
				instructions.add(new InsnNode(POP2));
				// DUP_X2: value*2, ref, value*2, ref
				instructions.add(new InsnNode(DUP_X2));
			}
			// Dup ref.
			instructions.add(new InsnNode(DUP));
		}
		// Load value.
		instructions.add(new FieldInsnNode((!isObjectField) ? GETSTATIC : GETFIELD, 
			instr.owner, instr.name, instr.desc));
		// Load field name.
		instructions.add(new LdcInsnNode(instr.name));
		// Load index.
		instructions.add(new LdcInsnNode(instrumenter.index));
		// Load line.
		instructions.add(new LdcInsnNode(line));
		// Prepare loading the method. Notice .name and .owner are different from above.
		if (instr.desc.length() == 1) {
			String desc;
			// Operation with base types.
			if (!isObjectField) {
				// static, second param is the argument instead of the ref
				desc = instr.desc + instr.desc;
			} else {
				// Example: an int instance field gives "ILjava/lang/Object;I", which is the new
				// value, the receiver and the old value from GETFIELD.
				desc = instr.desc + Type.getDescriptor(java.lang.Object.class) + instr.desc;
			}
			instructions.add(new MethodInsnNode(INVOKESTATIC, getLoggerClass(), "fieldInstruction", 
				createSignature(method, desc, String.class, int.class, int.class), false));
		} else {
			// Operation with references.
			if (!isObjectField) {
				instructions.add(new MethodInsnNode(INVOKESTATIC, getLoggerClass(), "fieldInstruction", 
					createSignature(method, Object.class, 
							Object.class, // static so whatever ref object
							String.class, int.class, int.class), false));
			} else {
				instructions.add(new MethodInsnNode(INVOKESTATIC, getLoggerClass(), "fieldInstruction", 
					createSignature(method, Object.class, 
							Object.class, 
							Object.class, 
							String.class, int.class, int.class), false));
			}
		}
		// Only wide instance-field writes need their order restored; the other cases already leave
		// ref, value ready for PUTFIELD.
		if (isObjectField && size == 2) {
			// Restore the ref, value*2 order for the putfield.
			// 		DUP_X2: ref, value*2, ref
			instructions.add(new InsnNode(DUP_X2));
			//      POP: ref, value*2
			instructions.add(new InsnNode(POP));
		}
		
		return true;
	}

	@Override
	public boolean applies(AbstractInsnNode instr, MethodNode method) {
		if ((instr.getOpcode() == PUTFIELD) || (instr.getOpcode() == PUTSTATIC)) 
			return true;
		return false;
	}
	
}
