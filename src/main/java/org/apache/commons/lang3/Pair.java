package org.apache.commons.lang3;

/**
 * An immutable pair read through its public fields.
 */
public class Pair<L, R> {
	public final L left;
	public final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
