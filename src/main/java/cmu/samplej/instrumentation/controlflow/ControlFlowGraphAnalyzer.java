/*
 * Runs ASM's frame analysis over a method and collects each normal edge, reported through the
 * newControlFlowEdge hook, into one ControlFlowGraph. getCFG holds the full graph only after
 * analyze has returned.
 */
package cmu.samplej.instrumentation.controlflow;

import jdk.internal.org.objectweb.asm.tree.analysis.Analyzer;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;
import jdk.internal.org.objectweb.asm.tree.analysis.Interpreter;

/**
 * An analyzer that records every normal control-flow edge of the analyzed method.
 */
public class ControlFlowGraphAnalyzer extends Analyzer<BasicValue> {

	private final ControlFlowGraph cfg = new ControlFlowGraph();

	public ControlFlowGraphAnalyzer(Interpreter<BasicValue> interpreter) {
		super(interpreter);
	}

	@Override
	protected void newControlFlowEdge(int insnIndex, int successorIndex) {
		// The analyzer reports an edge again each time it revisits an instruction; addEdge drops
		// the repeats.
		cfg.addEdge(insnIndex, successorIndex);
	}

	public ControlFlowGraph getCFG() {
		return cfg;
	}
}
