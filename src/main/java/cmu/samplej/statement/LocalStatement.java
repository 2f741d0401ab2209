package cmu.samplej.statement;

import cmu.varviz.trace.Statement;

import de.fosd.typechef.featureexpr.FeatureExpr;

/**
 * Records a value stored in a local variable.
 */
public class LocalStatement extends Statement {

	public LocalStatement(String name, SampleJMethod method, int line, FeatureExpr ctx) {
		super("local", name, method, line, ctx);
	}

	/**
	 * False by default, so a store shows its old value unless marked as an initialisation.
	 */
	private boolean initStatement = false;

	/**
	 * An initialisation shows no old value.
	 */
	public void setInitStatement(boolean initStatement) {
		this.initStatement = initStatement;
	}

	@Override
	protected boolean showsOldValue() {
		// The first store of "left" reads "local left = 3"; a later one reads "3 → 2".
		return !initStatement && super.showsOldValue();
	}
}
