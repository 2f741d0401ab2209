package cmu.samplej;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts per name what the instrumentation did, e.g. "#Methods".
 */
public class Statistics {

	/**
	 * Linked, so toString lists names in the order they were first counted.
	 */
	private final Map<String, Integer> counts = new LinkedHashMap<>();

	public void incStats(String name) {
		incStats(name, 1);
	}

	public void incStats(String name, int value) {
		// Adds to any earlier count; a new name starts at value.
		counts.merge(name, value, Integer::sum);
	}

	/** one line "name: count" per name, in the order the names first came */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			sb.append(entry.getKey()).append(": ").append(entry.getValue()).append(System.lineSeparator());
		}
		return sb.toString();
	}
}
