package cmu.samplej.statement;

import cmu.varviz.trace.Statement;

import de.fosd.typechef.featureexpr.FeatureExpr;

/**
 * Records a value written to a field.
 */
public class FieldStatement extends Statement {

	public FieldStatement(String name, SampleJMethod method, int line, FeatureExpr ctx) {
		// The owner is set separately and stays 0, the value for a static field, until then.
		super("field", name, method, line, ctx);
	}

	/** identity hash of the object whose field was written; 0 for a static field */
	private int owner;

	public void setOwner(int owner) {
		this.owner = owner;
	}
}
