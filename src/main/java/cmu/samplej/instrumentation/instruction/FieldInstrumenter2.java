package cmu.samplej.instrumentation.instruction;

import cmu.samplej.Collector;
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
 * Same field-write logging as FieldInstrumenter, but limited to owner and field names listed in
 * Collector.fields.
 */
public class FieldInstrumenter2 extends IInstrumenter {

	public FieldInstrumenter2(Instrumenter instrumenter) {
		super(instrumenter);
	}
	
	@Override
	public boolean instrumentInstruction(ClassNode node, MethodNode method, InsnList instructions, AbstractInsnNode instr, int line) {
		boolean instrumentedSomething = instrumentFieldInstruction(method, instructions, (FieldInsnNode) instr, line);
		instructions.add(instr);
		return instrumentedSomething;
	}
	
	private boolean instrumentFieldInstruction(MethodNode method,
			InsnList instructions, FieldInsnNode instr, int line) {
		
		// Check in fields list for filtering.
		if (Collector.fields.isEmpty()) return false;
		// Fields are keyed by owner internal name; a field is logged only if both its owner and
		// its name are listed, and an empty map disables all logging.
		if (!Collector.fields.containsKey(instr.owner)) return false;
		if (!Collector.fields.get(instr.owner).contains(instr.name)) return false;
		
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
				// SWAP puts the value under the copied ref, so the logger gets the new value, then
				// the receiver, then the GETFIELD result.
				instructions.add(new InsnNode(SWAP));
			} else {
				// Original: ref, value*2
				// DUP2_X1 twice: value*2, value*2, ref, value*2
				instructions.add(new InsnNode(DUP2_X1));
				// For a long or double value the ref is copied around the two-slot value instead
				// of being SWAPped, which only works on one-slot values.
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
		// This step puts the ref back under the wide value so the original PUTFIELD sees ref,
		// value*2.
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
