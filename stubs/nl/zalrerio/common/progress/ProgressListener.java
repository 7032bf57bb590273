// Stand-in for the maker's utility library interface nl.zalrerio.common.progress.ProgressListener
// (not served by any registry).
package nl.zalrerio.common.progress;

public interface ProgressListener {

	/** @param max The total, or -1 when it is unknown. */
	void onProgress(int value, int max, String message);

	void onFinished(String message);

}
