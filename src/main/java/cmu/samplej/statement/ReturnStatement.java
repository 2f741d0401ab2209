package cmu.samplej.statement;

import cmu.varviz.trace.Statement;

import de.fosd.typechef.featureexpr.FeatureExpr;

/**
 * Records a returned value.
 */
public class ReturnStatement extends Statement {

	public ReturnStatement(String name, SampleJMethod method, int line, FeatureExpr ctx) {
		super("return", name, method, line, ctx);
	}
}
