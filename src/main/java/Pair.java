/**
 * A pair read through getters; pairs sort by their second element.
 */
public class Pair<A, B> implements Comparable<Pair<A, B>> {
	private final A first;
	private final B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@SuppressWarnings("unchecked")
	@Override
	public int compareTo(Pair<A, B> o) {
		// Only the second element counts. It must be Comparable and non-null, or this throws.
		return ((Comparable<B>) second).compareTo(o.second);
	}
}
