package ly.warp.sdk.io.models;

import ly.warp.sdk.utils.constants.WarpConstants;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Identifier;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The message posted to the "beacon" micro-app for one ranged beacon.
 */
public class BeaconMessage {

    /**
     * JSON keys.
     */
    private static final String KEY_UUID = "uuid";
    /**
     * Major and minor carry the second and third identifiers, whatever kind of beacon these come
     * from.
     */
    private static final String KEY_MAJOR = "major";
    private static final String KEY_MINOR = "minor";
    private static final String KEY_DISTANCE = "distance";

    private final String mId1;
    private final String mId2;
    private final String mId3;
    private final double mDistance;

    /**
     * Reads the three identifiers and the distance of a ranged beacon.
     *
     * @param beacon the ranged beacon
     */
    public BeaconMessage(Beacon beacon) {
        // Beacon.getId2() and getId3() throw when the beacon has fewer identifiers, so the count
        // is checked first; an absent identifier gives "".
        int count = beacon.getIdentifiers().size();
        this.mId1 = count > 0 ? idString(beacon.getId1()) : "";
        this.mId2 = count > 1 ? idString(beacon.getId2()) : "";
        this.mId3 = count > 2 ? idString(beacon.getId3()) : "";
        this.mDistance = beacon.getDistance();
    }

    private static String idString(Identifier id) {
        return id != null ? id.toString() : "";
    }

    /**
     * @return "id1:id2:id3", which identifies the beacon (used to time resends).
     */
    public String getSignature() {
        // A beacon with only one identifier "x" gives "x::".
        return mId1 + ":" + mId2 + ":" + mId3;
    }

    /**
     * @return {"uuid": id1, "major": id2, "minor": id3, "distance": distance}. A distance JSON
     * cannot hold (NaN or infinite) is left out.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_UUID, mId1);
            json.put(KEY_MAJOR, mId2);
            json.put(KEY_MINOR, mId3);
            // Put last: JSONObject.put throws for a NaN or infinite double, and by then the three
            // identifiers are already in.
            json.put(KEY_DISTANCE, mDistance);
        } catch (JSONException e) {
            if (WarpConstants.DEBUG) {
                e.printStackTrace();
            }
        }
        return json;
    }

}
