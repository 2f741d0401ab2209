package cmu.samplej.statement;

import cmu.varviz.trace.Statement;

import de.fosd.typechef.featureexpr.FeatureExpr;

/**
 * Records a new object, named by its identity hash as the owners of field statements are.
 */
public class NewStatement extends Statement {

	public NewStatement(int identityHash, SampleJMethod method, int line, FeatureExpr ctx) {
		// Hex of the identity hash; 255 gives "ff".
		super("new object", Integer.toHexString(identityHash), method, line, ctx);
	}
}
