package cmu.samplej.instrumentation.controlflow;

import java.util.HashSet;
import java.util.Set;

import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;
import jdk.internal.org.objectweb.asm.tree.analysis.Frame;

/**
 * What the analyses and instrumenters know of one method's instructions, by instruction index. On
 * its own it knows no edges, so it stands as the empty graph where none could be built.
 */
public class AControlFLowGraph {

	/** instructions that got logging code */
	public final Set<Integer> instrumentedNodes = new HashSet<>();
	/** instructions whose execution depends on a variational decision */
	public final Set<Integer> vNodes = new HashSet<>();
	/** instructions that yield a variational value */
	private final Set<Integer> vLocals = new HashSet<>();
	private Frame<BasicValue>[] frames;

	public void setInstrumented(int index) {
		// Repeated indices are ignored.
		instrumentedNodes.add(index);
	}

	public void setFrames(Frame<BasicValue>[] frames) {
		this.frames = frames;
	}

	/**
	 * Marks the instruction as variational; knowing no edges, only that one.
	 */
	public void setV(int index) {
		// This base version marks the index alone; ControlFlowGraph overrides it to also mark the
		// instructions that depend on the branch.
		vNodes.add(index);
	}

	public boolean isV(int index) {
		return vNodes.contains(index);
	}

	public void setVlocal(int index, boolean isV) {
		// False removes the mark, so a later pass can clear it; removing an absent index does
		// nothing.
		if (isV) {
			vLocals.add(index);
		} else {
			vLocals.remove(index);
		}
	}
}
