package cmu.samplej.instrumentation.analysis;

import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;

/**
 * The result of a method call.
 */
public class MethodValue extends TaggedValue {

	/**
	 * Name of the called method.
	 */
	public final String name;

	public MethodValue(MethodInsnNode call, BasicValue plainValue) {
		// The type comes from the call's descriptor, so a call returning boolean is tagged
		// boolean.
		super(plainValue, Type.getReturnType(call.desc));
		this.name = call.name;
	}
}
