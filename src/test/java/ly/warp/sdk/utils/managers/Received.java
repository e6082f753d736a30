package ly.warp.sdk.utils.managers;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.io.callbacks.SimpleCallbackReceiver;

/** Keeps the one answer a manager gives, for either kind of receiver it takes. */
class Received<T> extends SimpleCallbackReceiver<T> implements CallbackReceiver<T> {

    /**
     * Volatile because the answer may come on another thread while the test polls it. The value
     * and the error are written before done, so a reader that sees done also sees them.
     */
    volatile boolean done;
    T value;
    int error;

    @Override
    public void onSuccess(T result) {
        value = result;
        done = true;
    }

    @Override
    public void onFailure(int errorCode) {
        error = errorCode;
        done = true;
    }
}
