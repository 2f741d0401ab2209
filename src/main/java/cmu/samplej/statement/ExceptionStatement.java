package cmu.samplej.statement;

import cmu.varviz.trace.Statement;

import de.fosd.typechef.featureexpr.FeatureExpr;

/**
 * Records a thrown exception with its class and message.
 */
public class ExceptionStatement extends Statement {

	private final Class<?> type;
	private final String message;

	public ExceptionStatement(Class<?> type, String simpleName, String message, SampleJMethod method, int line,
			FeatureExpr ctx) {
		// The statement is named by the simple name while the label shows the full class name; a
		// null message prints as "null".
		super("exception", simpleName, method, line, ctx);
		this.type = type;
		this.message = message;
	}

	@Override
	protected String label() {
		return "exception " + type.getName() + ": " + message + " (line " + line + ")";
	}
}
