package org.apache.commons.lang3;

/**
 * Stand-in for commons-lang's pair with public left and right fields, which no served version
 * of commons-lang3 has: an immutable pair read through those fields.
 */
public class Pair<L, R> {
	public final L left;
	public final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
