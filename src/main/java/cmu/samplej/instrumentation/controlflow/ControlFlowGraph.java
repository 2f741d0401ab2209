package cmu.samplej.instrumentation.controlflow;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The normal control-flow edges of one method, between instruction indices.
 */
public class ControlFlowGraph extends AControlFLowGraph {

	/** an instruction's index to the indices of its predecessors */
	public Map<Integer, List<Integer>> toFrom = new HashMap<>();
	/**
	 * Each successor list holds no duplicates, and neither does toFrom, since both are added to
	 * together.
	 */
	private final Map<Integer, List<Integer>> fromTo = new HashMap<>();
	/**
	 * One more than the largest index in any edge: edges 0→1 and 1→5 give 6. Instructions without
	 * edges beyond that have no post-dominator row.
	 */
	private int size = 0;
	/** postDominators[i]: the instructions that every path from i to an exit passes through */
	private BitSet[] postDominators;

	void addEdge(int from, int to) {
		List<Integer> successors = fromTo.computeIfAbsent(from, k -> new ArrayList<>());
		// The analyzer visits an instruction again whenever its frame changes.
		if (!successors.contains(to)) {
			successors.add(to);
			toFrom.computeIfAbsent(to, k -> new ArrayList<>()).add(from);
		}
		size = Math.max(size, Math.max(from, to) + 1);
	}

	/**
	 * Marks the branch at index and every instruction whose execution depends on its outcome: those
	 * on the paths from its successors up to, not including, its immediate post-dominator, or up to
	 * the method's exits where the paths meet only there.
	 */
	@Override
	public void setV(int index) {
		super.setV(index);
		// join is -1 where there is none; no node matches, so the walk runs to the exits.
		int join = immediatePostDominator(index);
		Set<Integer> visited = new HashSet<>();
		Deque<Integer> work = new ArrayDeque<>(successors(index));
		while (!work.isEmpty()) {
			int node = work.pop();
			// visited stops loops, including a path back to the branch itself. The walk neither
			// marks join nor passes it.
			if (node != join && visited.add(node)) {
				super.setV(node);
				work.addAll(successors(node));
			}
		}
	}

	private List<Integer> successors(int index) {
		return fromTo.getOrDefault(index, Collections.emptyList());
	}

	/**
	 * The first instruction that every path from index passes through, or -1 where there is none.
	 */
	private int immediatePostDominator(int index) {
		if (postDominators == null) {
			computePostDominators();
		}
		// An index past every edge has no row.
		if (index >= size) {
			return -1;
		}
		// Cloned because the row is shared; clearing in place would corrupt later lookups.
		// Example: chain 0→1→2, row of 0 is {0,1,2}, strict is {1,2}, which equals the row of 1,
		// so 1 is returned.
		BitSet strict = (BitSet) postDominators[index].clone();
		strict.clear(index);
		// The post-dominators of a node form a chain; the nearest one has all the others as its own.
		for (int node = strict.nextSetBit(0); node >= 0; node = strict.nextSetBit(node + 1)) {
			if (postDominators[node].equals(strict)) {
				return node;
			}
		}
		return -1;
	}

	private void computePostDominators() {
		// Computed once, on first use; edges added afterwards are not seen.
		postDominators = new BitSet[size];
		for (int node = 0; node < size; node++) {
			postDominators[node] = new BitSet(size);
			// A node without successors is an exit and post-dominated only by itself. This
			// includes indices without edges. Every other node starts at the full set and can only
			// shrink.
			if (successors(node).isEmpty()) {
				postDominators[node].set(node);
			} else {
				postDominators[node].set(0, size);
			}
		}
		boolean changed = true;
		while (changed) {
			changed = false;
			// Successors mostly have higher indices, so going backwards needs fewer passes. The
			// result does not depend on the order.
			for (int node = size - 1; node >= 0; node--) {
				if (successors(node).isEmpty()) {
					continue;
				}
				BitSet dominators = new BitSet(size);
				dominators.set(0, size);
				for (int successor : successors(node)) {
					dominators.and(postDominators[successor]);
				}
				// A node's set is itself plus what all of its successors share.
				dominators.set(node);
				// The loop stops after a pass that changes nothing; since the sets only shrink, it
				// ends.
				if (!dominators.equals(postDominators[node])) {
					postDominators[node] = dominators;
					changed = true;
				}
			}
		}
	}
}
