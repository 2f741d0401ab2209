/*
 * Demo input for the instrumentation. Its methods give locals fed from a parameter, a field, a
 * call, a constant and a negation, a value set inside a branch, a loop, and branch conditions
 * drawn from each of these sources.
 */
package demo;

import gov.nasa.jpf.annotation.Conditional;

public class Branches {
	@Conditional
	static boolean feature;
	@Conditional
	static int level;
	int count;
	boolean open;

	static int size() {
		return 3;
	}

	static boolean check() {
		return true;
	}

	int values(int param) {
		int fromParam = param;
		int fromField = count;
		int fromCall = size();
		int constant = 7;
		int negated = -param;
		return fromParam + fromField + fromCall + constant;
	}

	int join(int param) {
		int inside = 0;
		if (param > 0) {
			inside = 1;
		}
		int after = 2;
		return inside + after;
	}

	int loop(int times) {
		int sum = 0;
		for (int i = 0; i < times; i++) {
			sum += i;
		}
		return sum;
	}

	int names(int param, boolean flag) {
		int hits = 0;
		if (flag) {
			hits++;
		}
		if (open) {
			hits++;
		}
		if (check()) {
			hits++;
		}
		if (param + 1 > 0) {
			hits++;
		}
		// Only feature and level carry @Conditional, unlike count and open.
		if (feature) {
			hits++;
		}
		if (level > param) {
			hits++;
		}
		return hits;
	}
}
