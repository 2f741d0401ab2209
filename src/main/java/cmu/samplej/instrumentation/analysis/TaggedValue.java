package cmu.samplej.instrumentation.analysis;

import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;

/**
 * A value that SampleJInterpreter traced back to where it came from. It keeps the plain analyzer
 * value's size, reference check, equality and text, since the instrumenters use the text as a type
 * descriptor; only a value declared boolean answers Type.BOOLEAN_TYPE from getType().
 */
abstract class TaggedValue extends BasicValue {

	private final BasicValue plainValue;
	private final boolean declaredBoolean;

	TaggedValue(BasicValue plainValue, Type declaredType) {
		super(plainValue.getType());
		this.plainValue = plainValue;
		// Only a boolean declared type matters; a null declaredType counts as not boolean.
		this.declaredBoolean = Type.BOOLEAN_TYPE.equals(declaredType);
	}

	@Override
	public Type getType() {
		return declaredBoolean ? Type.BOOLEAN_TYPE : super.getType();
	}

	@Override
	public String toString() {
		// The plain text, because instrumenters read it as a descriptor; a boolean still prints as
		// int.
		return plainValue.toString();
	}
}
