/*
 * Stand-in for the outside trace library, which no registry serves: only what this project calls.
 * An element of the trace tree, recorded under a method in the order the events happened.
 */
package cmu.varviz.trace;

import de.fosd.typechef.featureexpr.FeatureExpr;

import java.io.PrintWriter;

public abstract class MethodElement {

	private final Method parent;
	protected final int line;
	private final FeatureExpr ctx;
	/** the instruction index the element was recorded at */
	private int index;

	/**
	 * A parent of null makes a root; any other parent takes the element as its last child.
	 */
	protected MethodElement(Method parent, int line, FeatureExpr ctx) {
		this.parent = parent;
		this.line = line;
		this.ctx = ctx;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	public Method getParent() {
		return parent;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/** the element's own text, without its context */
	protected abstract String label();

	/** one line: the label, and the context where it is other than True */
	void print(PrintWriter out, String indent) {
		out.print(indent + label());
		if (!ctx.isTautology()) {
			out.print(" [" + ctx + "]");
		}
		out.println();
	}
}
