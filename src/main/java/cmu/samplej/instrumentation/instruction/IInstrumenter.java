package cmu.samplej.instrumentation.instruction;

import cmu.samplej.instrumentation.InstrumentationException;
import cmu.samplej.instrumentation.Instrumenter;
import cmu.samplej.instrumentation.vanalysis.VValue;

import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.AnnotationNode;
import jdk.internal.org.objectweb.asm.tree.ClassNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.FieldNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;
import jdk.internal.org.objectweb.asm.tree.analysis.Frame;

/**
 * An instrumentation for a certain kind of {@link AbstractInsnNode}
 * 
 * @see Instrumenter
 */
public abstract class IInstrumenter implements Opcodes {
	protected static final String LOCAL_INSTRUCTION = "localInstruction";
	protected static final String FIELD_INSTRUCTION = "fieldInstruction";
	protected static final String LGOV_NASA_JPF_ANNOTATION_CONDITIONAL = "Lgov/nasa/jpf/annotation/Conditional;";
    /**
     * Stored as an internal name (slashes, not dots), the form INVOKESTATIC expects for its owner.
     */
    private static final String LOGGER_CLASS = Type.getInternalName(StatementGenerator.class);

    public static String getLoggerClass() {
	return LOGGER_CLASS;
    }
	
	protected final Instrumenter instrumenter;
	
	public IInstrumenter(Instrumenter instrumenter) {
		this.instrumenter = instrumenter;
	}
	
    /**
     * Builds a void method descriptor; prefix is raw descriptor text placed before the
     * class-derived parameters, e.g. prefix "J" with int, int gives "(JII)V". Result is interned.
     */
    protected static String createSignature(final MethodNode method, final String prefix, final Class<?>... types) {
	// A dot cannot appear in a valid descriptor, so dotted prefix text is rejected.
	if (prefix.contains("."))
	    throw new InstrumentationException("prefix contains uninitialized values: \"" + prefix + "\" @ " + method.name);
	final StringBuilder sb = new StringBuilder();
	sb.append('(');
	sb.append(prefix);
	for (final Class<?> c : types)
	    sb.append(Type.getDescriptor(c));
	sb.append(")V");
	return sb.toString().intern();
    }

    public static String createSignature(final MethodNode method, final Class<?>... types) {
	return createSignature(method, "" , types);
    }

	
	/**
	 * @param insn any instruction
	 * @param method the MethodNode insn is part of
	 * @return whether this instrumentation defines the instrumentation for insn
	 */
	public abstract boolean applies(final AbstractInsnNode insn, final MethodNode method);
	
	/**
	 * instrument a method
	 * 
	 * @param classNode
	 *            the class the method belongs to
	 * @param method
	 *            the method in whose instructions instruction is located
	 * @param newInstructions
	 *            the list to add the instrumented instructions to
	 * @param instruction
	 *            the instruction to instrument
	 * @param line
	 *            the current line number
	 * @return if this should be treated as a line opcode;
	 */
	public abstract boolean instrumentInstruction(final ClassNode classNode,
 final MethodNode method,
			final InsnList newInstructions, final AbstractInsnNode instruction,
			final int line);
	
	/**
	 * True only if the owner class is known to the instrumenter and a field of that name carries
	 * the annotation descriptor; any exception is printed and reported as false.
	 */
	public boolean hasAnnotation(final FieldInsnNode f, final String annotation){
		try{
			// Classes outside nameToClassNode (e.g. library classes) are treated as unannotated.
			final ClassNode c = instrumenter.nameToClassNode.get(f.owner);
			if (c == null)
				return false;
			for(final FieldNode fn : c.fields){
				if(fn.name.equals(f.name)){
					if(fn.visibleAnnotations == null) 
						continue;
					for(final AnnotationNode a : fn.visibleAnnotations){
						if(annotation.equals(a.desc))
							return true;
					}
				}
			}
		}
		catch(final Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads the frame after the current instruction, so the local reflects a store just performed;
	 * needs instrumenter.index + 1 within vFrames.
	 */
	protected boolean isVLocal(final int var) {
		//the VFrame after the current instruction
		final Frame<BasicValue> vframe = instrumenter.vFrames[instrumenter.index + 1];
		//is the local variable a VValue?
		final BasicValue value = vframe.getLocal(var);
		return value instanceof VValue;
	}

	/**
	 * offset 0 is the top of the stack in the frame before the current instruction executes.
	 */
	public boolean isVStack(final int offset) {
		//the VFrame of the current instruction
		final Frame<BasicValue> vframe = instrumenter.vFrames[instrumenter.index];
		//is the stack value at offset from the top a VValue?
		final BasicValue value = vframe.getStack(vframe.getStackSize() - offset - 1);
		return value instanceof VValue;
	}

	
}
