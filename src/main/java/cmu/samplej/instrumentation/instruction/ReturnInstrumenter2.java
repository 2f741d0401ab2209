/*
 * Logs the value about to be returned. Before each IRETURN, LRETURN, FRETURN, DRETURN or ARETURN,
 * it duplicates the top-of-stack value, pushes the instruction index and line, and calls
 * returnInstr. The original value therefore stays on the stack for the return itself. For
 * primitives the logger overload comes from the method's own return descriptor; for references it
 * comes from Object.
 */
package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.InstrumentationException;
import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

/**
 * instruments value-returning instructions
 * 
 * placed right before the instruction.
 * 
 * instrumentation: LoggerClass.returnInstr(value, index, line)
 * 
 */
public class ReturnInstrumenter2 extends IInstrumenter {

	private static final String RETURN_INSTRUCTION = "returnInstr";

	public ReturnInstrumenter2(final Instrumenter i) {
		super(i);
	}

	@Override
	public boolean instrumentInstruction(final ClassNode classNode,
 final MethodNode method,
			final InsnList newInstructions, final AbstractInsnNode instruction,
			final int line) {

		// This is the text after the closing parenthesis of the descriptor: "(I)J" gives "J", so
		// the signature becomes (JII)V, and an IRETURN in a boolean method gives (ZII)V.
		final String returnType = method.desc.substring(method.desc.lastIndexOf(')') + 1);

		switch(instruction.getOpcode()){

		case Opcodes.DRETURN:
		case Opcodes.LRETURN:
			// long and double take two stack slots, so DUP2 copies the whole value.
			newInstructions.add(new InsnNode(Opcodes.DUP2));
			newInstructions.add(new LdcInsnNode(instrumenter.index));
			newInstructions.add(new LdcInsnNode(line));	
			newInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(),
					RETURN_INSTRUCTION, createSignature(method, returnType, int.class, int.class), false));
			break;
		case Opcodes.IRETURN:
		case Opcodes.FRETURN:
			newInstructions.add(new InsnNode(Opcodes.DUP));
			newInstructions.add(new LdcInsnNode(instrumenter.index));
			newInstructions.add(new LdcInsnNode(line));	
			newInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(),
					RETURN_INSTRUCTION, createSignature(method, returnType, int.class, int.class), false));
			break;

		//reference return value is passed as Object
		case Opcodes.ARETURN:
			newInstructions.add(new InsnNode(Opcodes.DUP));
			newInstructions.add(new LdcInsnNode(instrumenter.index));
			newInstructions.add(new LdcInsnNode(line));	
			newInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(),
					RETURN_INSTRUCTION, createSignature(method, Object.class, int.class, int.class), false));
			break;
		// Reached only if called on an opcode that applies would reject.
		default: throw new InstrumentationException(instruction.getOpcode() + " not a return instruction");
		}
		newInstructions.add(instruction);
		return true;

	}

	@Override
	public boolean applies(final AbstractInsnNode insn, final MethodNode method) {
		return isReturnInstruction(insn);
	}

	/**
	 * Void RETURN is not included; ReturnInstrumenter1 handles it for main and <clinit>.
	 */
	private static boolean isReturnInstruction(final AbstractInsnNode instruction) {
		switch(instruction.getOpcode()){
		case Opcodes.IRETURN:
		case Opcodes.LRETURN:
		case Opcodes.FRETURN:
		case Opcodes.DRETURN:
		case Opcodes.ARETURN:
			return true;
		default: return false;
		}
	}

}
