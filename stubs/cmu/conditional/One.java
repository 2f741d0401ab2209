/*
 * Stand-in for the outside library of conditional values, which no registry serves: only what this
 * project calls. A One is a Conditional that holds one value in every context.
 */
package cmu.conditional;

public class One<T> implements Conditional<T> {

	/** the value null */
	public static final One<Object> NULL = new One<>(null);

	private final T value;

	public One(T value) {
		this.value = value;
	}

	public static <T> One<T> valueOf(T value) {
		return new One<>(value);
	}

	/** the value's text */
	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
