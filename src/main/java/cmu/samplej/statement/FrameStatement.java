package cmu.samplej.statement;

import cmu.varviz.trace.Statement;

import de.fosd.typechef.featureexpr.FeatureExpr;

/**
 * Records that execution reached the stack map frame at an instruction index.
 */
public class FrameStatement extends Statement {

	public FrameStatement(int index, SampleJMethod method, int line, FeatureExpr ctx) {
		// The name is the instruction index as text.
		super("frame", String.valueOf(index), method, line, ctx);
	}
}
