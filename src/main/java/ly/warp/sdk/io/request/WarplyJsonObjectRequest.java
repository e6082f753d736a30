/*
 * Extends Volley's JsonObjectRequest so that each request built through it carries identifying
 * headers, plus a web id and a signature once the app is registered. The constructor hands
 * everything to the parent unchanged. Volley asks for headers through getHeaders, which rebuilds
 * them on every call from the shared Warply context and the current time.
 */
package ly.warp.sdk.io.request;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.HashMap;
import java.util.Map;

import ly.warp.sdk.Warply;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import ly.warp.sdk.utils.WarpUtils;
import ly.warp.sdk.utils.WarplyDeviceInfoCollector;

import org.json.JSONObject;

/**
 * Custom {@link JsonObjectRequest} to add specific headers to make WARP requests
 */
public class WarplyJsonObjectRequest extends JsonObjectRequest {

    public WarplyJsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on each call, so no header set is shared between requests.
        Map<String, String> headers = new HashMap<String, String>();
        // The context is dereferenced below for the package name and the device info, so a null
        // here ends in a NullPointerException.
        Context context = Warply.getWarplyContext();
        // The same string goes into the loyalty-date header and the signature input, so both must
        // come from this one value, on the 24-hour clock.
        String currentDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString();

        headers.put("loyalty-bundle-id", "android:" + context.getPackageName());
        headers.put("loyalty-date", currentDate);
        // Two separate collectors are built from the same context, one for the device id and one
        // for the advertising id.
        headers.put("unique-device-id", new WarplyDeviceInfoCollector(context).getUniqueDeviceId());
        headers.put("advertising-id", new WarplyDeviceInfoCollector(context).getAdvertisementId());
        headers.put("channel", "mobile");

        // An unregistered app sends only the five base headers.
        if (WarpUtils.isRegisteredWarply(context)) {
            String apiKey = WarpUtils.getApiKey(context);

            headers.put("loyalty-web-id", WarpUtils.getWebId(context));
            // The signature input is the API key with the date string appended: key K and date D
            // give produceSignature(K + D).
            headers.put("loyalty-signature", WarpUtils.produceSignature(apiKey + currentDate));
        }

        return headers;
    }
}
