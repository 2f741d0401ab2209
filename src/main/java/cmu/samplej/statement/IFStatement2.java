package cmu.samplej.statement;

import cmu.varviz.trace.Statement;

import de.fosd.typechef.featureexpr.FeatureExpr;

/**
 * Records a branch decision.
 */
public class IFStatement2 extends Statement {

	/**
	 * @param ctx2
	 *            the context after the decision; the trace shows the one it was taken in
	 */
	public IFStatement2(String name, SampleJMethod method, int line, FeatureExpr ctx, FeatureExpr ctx2) {
		super("if", name, method, line, ctx);
	}
}
