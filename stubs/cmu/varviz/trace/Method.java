/*
 * Stand-in for the outside trace library, which no registry serves: only what this project calls.
 * A method call in the trace tree; its children are what happened in it, calls included.
 */
package cmu.varviz.trace;

import de.fosd.typechef.featureexpr.FeatureExpr;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public abstract class Method extends MethodElement {

	final List<MethodElement> children = new ArrayList<>();

	protected Method(Method parent, int line, FeatureExpr ctx) {
		super(parent, line, ctx);
	}

	/**
	 * Prints this method and everything under it, one line per element, indented by call depth.
	 */
	public void printLabel(PrintWriter out) {
		print(out, "");
		out.flush();
	}

	@Override
	void print(PrintWriter out, String indent) {
		super.print(out, indent);
		for (MethodElement child : children) {
			child.print(out, indent + "  ");
		}
	}
}
