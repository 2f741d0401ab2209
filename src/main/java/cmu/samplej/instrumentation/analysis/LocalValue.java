/*
 * Tags a value loaded from a local with its slot number; the declared type from the variable
 * table, which may be null, decides whether the value reports as boolean.
 */
package cmu.samplej.instrumentation.analysis;

import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;

/**
 * A value loaded from a local variable.
 */
public class LocalValue extends TaggedValue {

	public final int index;

	public LocalValue(int index, BasicValue plainValue, Type declaredType) {
		super(plainValue, declaredType);
		this.index = index;
	}
}
