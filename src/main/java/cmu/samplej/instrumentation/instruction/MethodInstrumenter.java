/*
 * Wraps every method-call instruction in logger calls: it pushes the callee's owner and name, the
 * instruction index and the line, invokes enter, emits the call itself, then invokes exit with no
 * arguments. Calls to any method named main pass through untouched. For a constructor call while
 * instrumenter.newCalls is positive, the extra reference left on the stack by NEWInstrumenter's
 * DUP is passed, with index and line, to newObject, and the counter is decremented. The two
 * instrumenters must therefore share one Instrumenter and run in instruction order.
 */
package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

/**
 * instruments InvocationInstructions
 * 
 *INVOKE* Instructions are instrumented.
 * 
 * signature: (Ljava/lang/String;II)V
 * 
 * example (invocation of method bla/gab/Bum.buh(...) at instruction index 21, line 25):
 * 
 *		    ldc           "bla/gab/Bum.buh"
 *		    ldc           21
 *		    ldc           25
 *		    invokestatic  LoggerClass.enter (Ljava/lang/String;II)V
 *			invokevirtual bla/gab/Bum buh
 *			invokestatic  LoggerClass.exit ()V
 *
 */
public class MethodInstrumenter extends IInstrumenter {


	private static final String EXIT = "exit";
	private static final String ENTER = "enter";

	public MethodInstrumenter(final Instrumenter instrumenter) {
		super(instrumenter);
	}
	
	@Override
	public boolean instrumentInstruction(final ClassNode classNode, final MethodNode method,
			final InsnList newInstructions, final AbstractInsnNode instruction,
			final int line) {
		final MethodInsnNode invocation = (MethodInsnNode) instruction;
		// Returning false here reports the call as not a line opcode, and no logging is added
		// around it.
		if("main".equals(invocation.name)){
			newInstructions.add(instruction);
			return false;
		}
		newInstructions.add(new LdcInsnNode(invocation.owner + "." + invocation.name));
		//index of the current instruction
		newInstructions.add(new LdcInsnNode(instrumenter.index));
		newInstructions.add(new LdcInsnNode(line));
		// The resulting signature is (Ljava/lang/String;II)V, matching the three constants just
		// pushed.
		newInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(),
				ENTER, createSignature(method, String.class, int.class, int.class), false));
		
		newInstructions.add(instruction);
		//exit after the call
		newInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(),
				EXIT, createSignature(method), false));
		// newObject has signature (Ljava/lang/Object;II)V and consumes the surplus reference below
		// the two pushed ints.
		if(invocation.name.equals("<init>") && instrumenter.newCalls > 0){
			newInstructions.add(new LdcInsnNode(instrumenter.index));
			newInstructions.add(new LdcInsnNode(line));
			newInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, 
					getLoggerClass(), 
					"newObject", createSignature(method, Object.class, int.class, int.class), false));
			instrumenter.newCalls--;
		}
		return true;

	}

	@Override
	public boolean applies(AbstractInsnNode insn, MethodNode method) {
		if(insn.getType() == AbstractInsnNode.METHOD_INSN){
			return true;
		}
		return false;
	}



}
