package cmu.samplej.statement;

import cmu.varviz.trace.Statement;

import de.fosd.typechef.featureexpr.FeatureExpr;

/**
 * Records a parameter, or a value that a branch compares.
 */
public class ParameterStatement extends Statement {

	public ParameterStatement(String name, SampleJMethod method, int line, FeatureExpr ctx) {
		// Compared values share this kind, so a compared field shows as "parameter stock".
		super("parameter", name, method, line, ctx);
	}
}
