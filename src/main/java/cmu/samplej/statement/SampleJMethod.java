/*
 * A call node in the trace tree, linked to its caller through parent. Its label adds the source
 * file in parentheses once setFile has supplied one, while toString stays the bare name.
 */
package cmu.samplej.statement;

import cmu.varviz.trace.Method;

import de.fosd.typechef.featureexpr.FeatureExpr;

/**
 * A call in the trace, named "owner/Name.method" like the keys of Collector.whys.
 */
public class SampleJMethod extends Method {

	private String name;
	private String file;

	public SampleJMethod(String name, SampleJMethod parent, int line, FeatureExpr ctx) {
		super(parent, line, ctx);
		this.name = name;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	protected String label() {
		return file == null ? name : name + " (" + file + ")";
	}

	@Override
	public String toString() {
		return name;
	}
}
