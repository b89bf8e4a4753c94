/*
 * Callback that hands one String, named tokenValue, back to its implementer.
 */
package callbacks;

public interface StringCallback {
    void onResult(String tokenValue);
}
