/*
 * Stand-in for the outside trace library, which no registry serves: only what this project calls.
 * A statement in the trace tree: what happened, to which name, at which line, with which value.
 */
package cmu.varviz.trace;

import cmu.conditional.Conditional;

import de.fosd.typechef.featureexpr.FeatureExpr;

public abstract class Statement extends MethodElement {

	private final String kind;
	private final String name;
	private Conditional<?> value;
	private Conditional<?> oldValue;

	/**
	 * @param kind
	 *            what kind of statement this is, such as "local"
	 */
	protected Statement(String kind, String name, Method method, int line, FeatureExpr ctx) {
		super(method, line, ctx);
		this.kind = kind;
		this.name = name;
	}

	public void setValue(Conditional<?> value) {
		this.value = value;
	}

	public void setOldValue(Conditional<?> oldValue) {
		this.oldValue = oldValue;
	}

	protected boolean showsOldValue() {
		return oldValue != null;
	}

	/**
	 * The kind, the name where it is not the kind itself, the value as "old → new" where an old
	 * value is shown, and the line.
	 */
	@Override
	protected String label() {
		StringBuilder sb = new StringBuilder(kind);
		if (!kind.equals(name)) {
			sb.append(' ').append(name);
		}
		if (value != null) {
			sb.append(" = ");
			if (showsOldValue()) {
				sb.append(oldValue).append(" → ");
			}
			sb.append(value);
		}
		return sb.append(" (line ").append(line).append(')').toString();
	}
}
