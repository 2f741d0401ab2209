/*
 * Stand-in for the outside library of conditional values, which no registry serves: only what this
 * project calls. A Conditional is a value that may differ per feature context.
 */
package cmu.conditional;

public interface Conditional<T> {
}
