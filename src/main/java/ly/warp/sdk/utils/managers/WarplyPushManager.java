package ly.warp.sdk.utils.managers;

import android.app.IntentService;
import android.content.Context;

import org.json.JSONObject;

/**
 * Subclasses receive push payloads on the IntentService worker thread and decide how to handle
 * each push type.
 */
public abstract class WarplyPushManager extends IntentService {

    public WarplyPushManager(String name) {
        super(name);
    }

    /**
     * abstract method that handle push notification data sent from Warply server
     * @param context current {@link Context}
     * @param pushType type of the received push
     * @param data data sent by Warply server
     */
    public abstract void onPushReceived(Context context, int pushType, JSONObject data);

}
