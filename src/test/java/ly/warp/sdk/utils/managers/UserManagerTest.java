/*
 * Tests WarplyUserManager against the test backend. Consumer fields and custom data are sent and
 * then read back. Tags change both the local database and the backend. A first login that the
 * backend refuses is retried as a register, the notification switch is stored and read back, and a
 * stopped backend reaches onFailure. Each getter answers into a Received. The local await overload
 * waits for that receiver's done flag and returns it, so its value or error can be read on the
 * same line.
 */
package ly.warp.sdk.utils.managers;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.db.WarplyDBHelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UserManagerTest extends WarplyTestBase {

    private static <T> Received<T> await(Received<T> received) {
        await(() -> received.done);
        return received;
    }

    @Test
    public void consumerDataIsReadBack() throws Exception {
        initWarply();
        WarplyUserManager.sendName("Ann");
        WarplyUserManager.sendEmail("ann@example.com");
        WarplyUserManager.sendMsisdn("+300000000");
        WarplyUserManager.sendCustomData(new JSONObject().put("level", 3).put("city", "Athens"));
        // A null name posts nothing to clear.
        WarplyUserManager.sendName(null);
        // Both kinds of post must arrive before the values are read back.
        await(() -> device().posts("data", "login_data").size() == 4
                && device().posts("data", "consumer_data").size() == 1);

        Received<String> name = new Received<>(), email = new Received<>(), msisdn = new Received<>();
        Received<JSONObject> custom = new Received<>();
        WarplyUserManager.getName(name);
        WarplyUserManager.getEmail(email);
        WarplyUserManager.getMsisdn(msisdn);
        WarplyUserManager.getCustomData(custom);
        assertEquals("Ann", await(name).value);
        assertEquals("ann@example.com", await(email).value);
        assertEquals("+300000000", await(msisdn).value);
        assertEquals(3, await(custom).value.getInt("level"));
        // custom was already awaited on the line above.
        assertEquals("Athens", custom.value.getString("city"));
    }

    @Test
    public void tagsChangeDatabaseAndBackend() {
        initWarply();
        WarplyDBHelper db = WarplyDBHelper.getInstance(app);
        WarplyUserManager.addTags(new String[]{"a", "b", "c"});
        // All three tags reach the backend.
        await(() -> device().tags.size() == 3);
        WarplyUserManager.removeTag("b");
        await(() -> !device().tags.contains("b"));
        // An empty add changes nothing: the database still holds a and c, in order.
        WarplyUserManager.addTags(new String[0]);
        assertArrayEquals(new String[]{"a", "c"}, db.getTags());

        // The backend drifted; a rewrite sets it back to the local list.
        device().tags.add("x");
        // Sends the local list again, replacing the backend's list, which now holds an extra x.
        WarplyUserManager.rewriteTags();
        await(() -> !device().tags.contains("x"));
        Received<String[]> remote = new Received<>(), local = new Received<>();
        WarplyUserManager.getTags(remote);
        WarplyUserManager.getTagsLocal(local);
        // remote is awaited first; local is read without an await of its own.
        assertArrayEquals(new String[]{"a", "c"}, await(remote).value);
        assertArrayEquals(new String[]{"a", "c"}, local.value);

        WarplyUserManager.removeAllTags();
        // The database is emptied at once, and getTags then gives null rather than an empty array.
        // The backend catches up asynchronously.
        assertNull(db.getTags());
        await(() -> device().tags.isEmpty());
        // Five tag calls were made, and four tag posts arrived.
        assertEquals(4, device().posts("data", "tags").size());
    }

    @Test
    public void firstLoginIsRetriedAsRegisterThenLogout() {
        initWarply();
        WarplyUserManager.sessionLogin("token");
        // The backend refuses the first login, and the manager retries the same token as a
        // register.
        await(() -> device().sessionActions.contains("register:token"));
        // The refused login comes first, then the register.
        assertEquals(Arrays.asList("refused:login:token", "register:token"), device().sessionActions);
        WarplyUserManager.sessionLogout("token");
        await(() -> device().sessionActions.contains("logout:token"));
        // Each action arrives once: an urgent send carries nothing more of them.
        WarplyUserManager.sendName("Ann");
        await(() -> device().posts("data", "login_data").size() == 1);
        assertEquals(Arrays.asList("refused:login:token", "register:token", "logout:token"), device().sessionActions);
    }

    @Test
    public void notificationSwitchIsReadBack() {
        initWarply();
        Received<Boolean> unset = new Received<>();
        WarplyUserManager.getWarplyNotificationsEnabled(unset);
        // Before any set, the read fails with error code 3.
        assertEquals(3, await(unset).error);
        // false comes first, so the true pass shows that the value changed rather than reading
        // back a default.
        for (boolean enabled : new boolean[]{false, true}) {
            Received<Boolean> set = new Received<>(), get = new Received<>();
            WarplyUserManager.setWarplyNotificationsEnabled(enabled, set);
            // The setter answers with the value it stored.
            assertEquals(enabled, await(set).value);
            WarplyUserManager.getWarplyNotificationsEnabled(get);
            assertEquals(enabled, await(get).value);
        }
    }

    @Test
    public void backendFailureReachesOnFailure() {
        initWarply();
        // Stopping the backend makes every request below fail.
        backend.stop();
        Received<String[]> tags = new Received<>();
        Received<String> name = new Received<>();
        Received<Boolean> set = new Received<>();
        WarplyUserManager.getTags(tags);
        WarplyUserManager.getName(name);
        WarplyUserManager.setWarplyNotificationsEnabled(true, set);
        for (Received<?> received : List.of(tags, name, set)) {
            // Each receiver gets error -1 and no value.
            assertEquals(-1, await(received).error);
            assertNull(received.value);
        }
    }
}
