/*
 * Callback that delivers a single int value to its implementer.
 */
package callbacks;

public interface IntCallback {
    void onResult(int value);
}
