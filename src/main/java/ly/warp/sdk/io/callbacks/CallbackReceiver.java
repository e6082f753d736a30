package ly.warp.sdk.io.callbacks;

/**
 * Receives the result of an asynchronous SDK call: exactly one of the two methods is called.
 *
 * @param <T> type of the result on success
 */
public interface CallbackReceiver<T> {

    /**
     * Called when the call succeeded.
     *
     * @param result the result; may be null where the caller documents it
     */
    void onSuccess(T result);

    /**
     * Called when the call failed.
     *
     * @param errorCode code describing the failure
     */
    void onFailure(int errorCode);
}
