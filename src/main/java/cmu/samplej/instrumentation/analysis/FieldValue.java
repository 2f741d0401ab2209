/*
 * Tags a value read by GETFIELD or GETSTATIC with the instruction that read it. getName gives the
 * field's name, and the field's descriptor decides whether getType answers boolean.
 */
package cmu.samplej.instrumentation.analysis;

import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;

/**
 * A value read by GETFIELD or GETSTATIC.
 */
public class FieldValue extends TaggedValue {

	private final FieldInsnNode fieldNode;

	public FieldValue(FieldInsnNode fieldNode, BasicValue plainValue) {
		super(plainValue, Type.getType(fieldNode.desc));
		this.fieldNode = fieldNode;
	}

	public String getName() {
		return fieldNode.name;
	}

	public FieldInsnNode getFieldNode() {
		return fieldNode;
	}
}
