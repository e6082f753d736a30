package ly.warp.sdk.io.callbacks;

/**
 * Base class for receivers of an asynchronous SDK result: exactly one of the two methods is
 * called.
 *
 * @param <T> type of the result on success
 */
public abstract class SimpleCallbackReceiver<T> {

    /**
     * Called when the call succeeded.
     *
     * @param result the result; may be null where the caller documents it
     */
    public abstract void onSuccess(T result);

    /**
     * Called when the call failed.
     *
     * @param errorCode code describing the failure
     */
    public abstract void onFailure(int errorCode);
}
