/**
 * Progress reported by long jobs to the window's progress bar.
 */
public interface ProgressCallback {
	void setMax(int max);

	/**
	 * The bar's value is increased by progress, not set to it.
	 */
	void incrementProgress(int progress);

	void resetProgress();
}
