package ly.warp.sdk.io.request;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import ly.warp.sdk.Warply;
import ly.warp.sdk.utils.WarplyProperty;
import ly.warp.sdk.utils.constants.WarpConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request used to verify a ticket.
 */
public class WarplyVerifyTicketRequest {

    /**
     * The body carries guid, app uuid and ticket; filters and the interval only affect caching and
     * equality.
     */
    private final String KEY_GUID = "guid";
    private final String KEY_APP_UUID = "app_uuid";
    private final String KEY_TICKET = "ticket";

    private HashMap<String, String> mFilters = new HashMap<>();
    private long mCacheUpdateInterval;
    private String mTicket;
    private String mGuid;

    public WarplyVerifyTicketRequest() {
        mCacheUpdateInterval = 0;
        mTicket = "";
        mGuid = "";
    }

    /**
     * Copy Constructor of {@link WarplyVerifyTicketRequest}
     * @param other: {@link WarplyVerifyTicketRequest} with parameters that should be copied to the new object.
     */
    public WarplyVerifyTicketRequest(WarplyVerifyTicketRequest other) {
        mCacheUpdateInterval = 0;
        // Ticket and guid start empty and are copied from other when it is given.
        mTicket = "";
        mGuid = "";
        if (other != null) {
            // The copy keeps its own filters map.
            this.mTicket = other.mTicket;
            this.mGuid = other.mGuid;
            this.mFilters.putAll(other.mFilters);
            this.mCacheUpdateInterval = other.mCacheUpdateInterval;
        }
    }

    /**
     * Checks if two WarplyVerifyTicketRequest objects are equals.
     * If the WarplyVerifyTicketRequest has the same filters to another one, they are treated as the same.
     * @param obj: The other object that is tested.
     * @return true if equals, else false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WarplyVerifyTicketRequest) {
            WarplyVerifyTicketRequest request = (WarplyVerifyTicketRequest) obj;
            // Equality looks only at the filters, which setTicket and setGuid fill.
            return (request == this) || (mFilters == request.mFilters) || (mFilters != null && mFilters.equals(request.mFilters));
        }
        return false;
    }

    /**
     * Generates a hashcode from the hashcode of the filters.
     * @return the generated hashcode.
     */
    @Override
    public int hashCode() {
        // Matches equals by hashing only the filters.
        return mFilters.hashCode();
    }

    /**
     * Set a ticket that should be verified to this WarplyVerifyTicketRequest.
     * @param ticket: A ticket that should be verified.
     * @return WarplyVerifyTicketRequest pointer of this instance.
     */
    public WarplyVerifyTicketRequest setTicket(String ticket) {
        this.mTicket = ticket;
        this.mFilters.put(KEY_TICKET, ticket);
        return this;
    }

    /**
     * Sets the guid of the user to be verified.
     * @param guid: A new guid of the user.
     * @return WarplyVerifyTicketRequest pointer of this instance.
     */
    public WarplyVerifyTicketRequest setGuid(String guid) {
        this.mGuid = guid;
        this.mFilters.put(KEY_GUID, guid);
        return this;
    }

    /**
     * Returns the time period the cached answer is actual. It is only used when the cache is used.
     * @return A time period in ms.
     */
    public long getCacheUpdateInterval() {
        return mCacheUpdateInterval;
    }

    /**
     * Sets the time period the cached answer is actual. It is only used when the cache is used.
     * @param updateInterval: A new time period in ms.
     * @return WarplyVerifyTicketRequest pointer of this instance.
     */
    public WarplyVerifyTicketRequest setCacheUpdateInterval(long updateInterval) {
        // Negative values are clamped to 0, which turns caching off (see isUseCache).
        mCacheUpdateInterval = updateInterval;
        if (mCacheUpdateInterval < 0) {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Returns true when using a cached answer, else false.
     * @return the use-cache flag
     */
    public boolean isUseCache() {
        // Caching is on exactly when the interval is positive; there is no separate flag.
        return mCacheUpdateInterval > 0;
    }

    /**
     * Sets if the cached answer should be used or not.
     * @param useCache: determines if cache is used.
     * @return WarplyVerifyTicketRequest pointer of this instance.
     */
    public WarplyVerifyTicketRequest setUseCache(boolean useCache) {
        if (useCache) {
            // Enabling the cache keeps an interval already set; only a non-positive one gets the
            // default of 600000 ms, which is 10 minutes.
            mCacheUpdateInterval = mCacheUpdateInterval <= 0 ? 600000 : mCacheUpdateInterval;
        }
        else {
            mCacheUpdateInterval = 0;
        }
        return this;
    }

    /**
     * Builds a JSONObject of this Request needed to query Warp API.
     * @return the generated JSONObject of this request.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            // putOpt skips null values, so a null guid or ticket leaves its key out of the body.
            json.putOpt(KEY_GUID, mGuid);
            // The app uuid is read from the global Warply context each time the body is built, not
            // stored on the request.
            json.putOpt(KEY_APP_UUID, WarplyProperty.getAppUuid(Warply.getWarplyContext()));
            json.putOpt(KEY_TICKET, mTicket);

        } catch (JSONException e) {
            if (WarpConstants.DEBUG) { e.printStackTrace(); }
        }

        return json;
    }

    /**
     * Returns a generated String signature of this request to store the cached answer.
     * @return The generated signature.
     */
    public String getSignature() {
        String sourceString;
        String returnString;

        // With no filters, that is with no ticket or guid set, the source is a fixed string.
        if (mFilters != null && mFilters.size() > 0) {
            sourceString = String.valueOf(mFilters.hashCode());
        }
        else {
            sourceString = "default_verify_ticket_request";
        }

        // hash sourceString with SHA-256
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(sourceString.getBytes("UTF-8"));
            byte[] digest = md.digest();
            // NO_WRAP keeps the Base64 text on one line, so a SHA-256 digest becomes a
            // 44-character key.
            returnString = Base64.encodeToString(digest, android.util.Base64.NO_WRAP);

        } catch (NullPointerException | NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
            // On failure the unhashed source string is used as the key, so the signature format
            // differs from the success path.
            returnString = sourceString;
        }

        return returnString;
    }
}
