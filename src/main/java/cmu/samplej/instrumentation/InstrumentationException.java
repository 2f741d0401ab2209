/*
 * Unchecked exception for instrumentation failures, built either from a message or by wrapping an
 * ASM analyzer failure as its cause.
 */
package cmu.samplej.instrumentation;

import jdk.internal.org.objectweb.asm.tree.analysis.AnalyzerException;

public class InstrumentationException extends RuntimeException {

	private static final long serialVersionUID = -4067016379798050562L;

	public InstrumentationException(String message) {
		super(message);
	}

	public InstrumentationException(AnalyzerException e) {
		super(e);
	}

}
