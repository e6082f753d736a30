/*
 * Builds the body for exchanging a stored refresh token for new tokens. Each time toJson runs, it
 * pulls the client ID, client secret and refresh token from the local database helper. The request
 * itself carries no token data; its filter map and cache interval only serve equality, hashing and
 * the cache key. Because the values are read at serialization time, a request built early and sent
 * later uses whatever is stored by then.
 */
package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WarplyRefreshTokenRequest
 * Request data-object, used to send data to Warp API
 *
 */
public class WarplyRefreshTokenRequest {

    private final String KEY_GRANT_TYPE = "grant_type";
    private final String KEY_REFRESH_TOKEN = "refresh_token";
    private final String KEY_CLIENT_ID = "client_id";
    private final String KEY_CLIENT_SECRET = "client_secret";
    /**
     * Created by the no-argument constructor; the copy constructor reuses the source's map object
     * instead.
     */
    private HashMap<String, String> mFilters;
    private long mCacheUpdateInterval = 0;


    public WarplyRefreshTokenRequest() {

        mFilters = new HashMap<>();
    }

    // -----------------------
    public WarplyRefreshTokenRequest(WarplyRefreshTokenRequest request) {

        if (request != null) {

            // The map object is shared with the source, not duplicated.
            mFilters = request.mFilters;
            mCacheUpdateInterval = request.mCacheUpdateInterval;
        }
    }

    // -------------------------------------------------------------------------

    @Override
    public boolean equals(Object object) {

        boolean isEqual = false;

        if (object instanceof WarplyRefreshTokenRequest) {

            WarplyRefreshTokenRequest other = (WarplyRefreshTokenRequest) object;

            isEqual = (other == this) || ((mFilters == other.mFilters) || (
                    (mFilters != null) && mFilters.equals(other.mFilters)));
        }

        return isEqual;
    }

    // -----------------------
    @Override
    public int hashCode() {

        return mFilters.hashCode();
    }

    // -----------------------------------------
    public long getCacheUpdateInterval() {

        return mCacheUpdateInterval;
    }

    public WarplyRefreshTokenRequest setCacheUpdateInterval(long interval) {

        mCacheUpdateInterval = interval;
        // Negative values become 0, which disables caching.
        if (mCacheUpdateInterval < 0) {

            mCacheUpdateInterval = 0;
        }
        return this;
    }

    // -----------------------------------------
    public boolean isUseCache() {

        return mCacheUpdateInterval > 0;
    }

    public WarplyRefreshTokenRequest setUseCache(boolean isUse) {

        if (isUse) {

            // Set default value
            if (mCacheUpdateInterval <= 0) {

                mCacheUpdateInterval = 10 * 60 * 1000;
            }
        } else {

            mCacheUpdateInterval = 0;
        }

        return this;
    }

    // -------------------------------------------------------------------------
    public JSONObject toJson() {

        //{"grant_type": "refresh_token",
        // "refresh_token": "<refresh_token>",
        // "client_id": "<client_id>",
        // "client_secret": "<client_secret>" }

        JSONObject json = new JSONObject();
        try {

            // The grant type is a constant, so only the three stored values vary between calls.
            json.putOpt(KEY_GRANT_TYPE, "refresh_token");
            // Each value is looked up by its JSON key name in the helper's client or auth storage;
            // putOpt omits any value that comes back null.
            json.putOpt(
                    KEY_CLIENT_ID, WarplyDBHelper.getInstance(Warply.getWarplyContext())
                                                 .getClientValue(KEY_CLIENT_ID));
            json.putOpt(
                    KEY_CLIENT_SECRET, WarplyDBHelper.getInstance(Warply.getWarplyContext())
                                                     .getClientValue(KEY_CLIENT_SECRET));
            json.putOpt(
                    KEY_REFRESH_TOKEN, WarplyDBHelper.getInstance(Warply.getWarplyContext())
                                                     .getAuthValue(KEY_REFRESH_TOKEN));
        } catch (JSONException e) {

            if (WarpConstants.DEBUG) {

                e.printStackTrace();
            }
        }

        return json;
    }

    // -----------------------
    public String getSignature() {

        String signature = null;

        // A null or empty map, including the null left by copying from a null source, yields the
        // fixed default string.
        if (mFilters == null || mFilters.size() <= 0) {

            signature = "default_refresh_token_request";
        } else {

            signature = String.valueOf(mFilters.hashCode());
        }
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-256");
            final byte[] digest = md.digest(signature.getBytes("UTF-8"));
            // The SHA-256 digest is Base64 encoded without line breaks; on failure the unhashed
            // string is returned.
            signature = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (final NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return signature;
    }
}
