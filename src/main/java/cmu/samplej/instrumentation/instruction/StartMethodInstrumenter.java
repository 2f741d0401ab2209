/*
 * Builds the entry instrumentation for a method. For main and <clinit> it emits an enter call with
 * the qualified method name, the current index and a marker line of -1 or -2. When Collector.whys
 * is non-empty or Collector.instrumentAll is set, it also emits a setFile call with the derived
 * source path and the qualified method name. The given instruction is never added to
 * newInstructions, and applies accepts any instruction, so where this runs is decided by the
 * caller.
 */
package cmu.samplej.instrumentation.instruction;

import cmu.samplej.Collector;
import cmu.samplej.instrumentation.Instrumenter;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.LdcInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;

/**
 * instruments the start of a method
 * 
 * for main and &lt;clinit&gt;: LoggerClass.enter(Ljava/lang/String;II)V with line -1 (main) or -2 (&lt;clinit&gt;)
 * 
 * if needed by the Collector: LoggerClass.setFile(Ljava/lang/String;Ljava/lang/String;)V
 * with the source file and the qualified method name
 * 
 */
public class StartMethodInstrumenter extends IInstrumenter {

	private static final String ENTER = "enter";

	
	public StartMethodInstrumenter(final Instrumenter instrumenter) {
		super(instrumenter);
	}

	@Override
	public boolean instrumentInstruction(final ClassNode classNode, final MethodNode method, final InsnList newInstructions,
			final AbstractInsnNode instruction, final int line) {
		String sourceFile = classNode.name;
		// Keeps the package path with its trailing slash: "a/b/C" gives "a/b/", and a name with no
		// slash gives "" because lastIndexOf returns -1.
		sourceFile = sourceFile.substring(0, sourceFile.lastIndexOf("/") +1 );
		if(classNode.sourceFile != null){
			// With a source attribute of "C.java" the path becomes "a/b/C.java"; if the attribute
			// is absent, only the package path is passed.
			sourceFile += classNode.sourceFile.replace(".class", ".java");
		}
		
		if("main".equals(method.name) || "<clinit>".equals(method.name)){
			newInstructions.add(new LdcInsnNode(classNode.name + "." + method.name));
			newInstructions.add(new LdcInsnNode(instrumenter.index));
			newInstructions.add(new LdcInsnNode("main".equals(method.name) ? -1 : -2));	
			newInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(),
					ENTER, createSignature(method, String.class, int.class, int.class), false));	
		}
		if(!Collector.whys.isEmpty() || Collector.instrumentAll){
			newInstructions.add(new LdcInsnNode(sourceFile));
			newInstructions.add(new LdcInsnNode(classNode.name + "." + method.name));
			newInstructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC, getLoggerClass(),
					"setFile", createSignature(method, String.class, String.class), false));
		}
		
		return true;
	}

	@Override
	public boolean applies(final AbstractInsnNode insn, final MethodNode method) {
		return true;

	}

	

}
