/*
 * Checks registration and request signing against the test backend. One test shows that a second
 * init adds no device, and that a later post is stored under the same web id with no refused
 * signature. The other replaces the stored API key with one the backend never issued and expects a
 * 401 failure.
 */
package ly.warp.sdk;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import ly.warp.sdk.io.callbacks.CallbackReceiver;
import ly.warp.sdk.utils.WarpUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class WarplyTest extends WarplyTestBase {

    @Test
    public void initRegistersOnceAndSignsLaterPosts() throws Exception {
        initWarply();
        String webId = WarpUtils.getWebId(app);
        // Registration already happened, so this second init must leave the device count at 1.
        Warply.getInitializer(app).init();
        assertEquals(1, backend.deviceCount());
        assertFalse(WarpUtils.getApiKey(app).isEmpty());

        Warply.postMicroappData("consumer_data", new JSONObject().put("custom_data", new JSONObject().put("k", 1)), true);
        await(() -> device().posts("data", "consumer_data").size() == 1);
        assertEquals(webId, device().webId);
        assertEquals(0, backend.refusedSignatures());
    }

    @Test
    public void requestSignedWithWrongKeyIsRefused() {
        initWarply();
        WarpUtils.setApiKey(app, "not-the-issued-key");
        AtomicInteger code = new AtomicInteger();
        Warply.getContext(new CallbackReceiver<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
            }

            @Override
            public void onFailure(int errorCode) {
                code.set(errorCode);
            }
        });
        // The failure code starts at 0, so any delivered code ends the wait.
        await(() -> code.get() != 0);
        assertEquals(401, code.get());
        assertTrue(backend.refusedSignatures() > 0);
    }
}
