/*
 * Checks that each list model finds its elements at its own key path in a backend response. Each
 * parsed element must also keep every source key through toJSONObject, a Parcel copy and Java
 * serialization. A case pairs a list class with a response template whose $E is replaced by one
 * element written with single quotes, which json turns into double quotes. The models are reached
 * by reflection: a constructor taking the response and a request signature, getRequestSignature,
 * the static CREATOR field and toJSONObject. The second test covers null responses, missing keys
 * and defaults in InboxStats, MerchantCategory, Merchant and Consumer.
 */
package ly.warp.sdk.io;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import ly.warp.sdk.io.models.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Templates shared by several lists; each spells out the key path a list reads, and $E marks
     * where the element goes.
     */
    private static final String RESULT = "{'result':[$E]}";
    private static final String SHOPS = "{'context':{'MAPP_SHOPS':{'result':[$E]}}}";
    private static final String TAGGING = "{'context':{'USER_TAGGING_MA':{'result':[$E]}}}";
    private static final String CAMPAIGNS = "{'context':{'MAPP_CAMPAIGNING':{'campaigns':[$E]}}}";

    /** List class, backend response ($E stands for the element), element. */
    private static final Object[][] CASES = {
            {CampaignList.class, CAMPAIGNS, "{'session_uuid':'s1','title':'T','subtitle':'S','logo_url':'lu',"
                    + "'event':'ev','is_new':true,'extra':{'n':1}}"},
            {NewCampaignList.class, CAMPAIGNS, "{'campaign_type':'ct','communication_uuid':'cu','end_date':'ed',"
                    + "'extra_fields':'{}','index_url':'iu','is_new':true,'message':'m','sorting':3,'title':'T'}"},
            {ContentList.class, "{'context':{'CONTENT':[$E]}}", "{'title':'T','body':{'html':'<p>'}}"},
            {ProductList.class, "{'context':{'MAPP_PRODUCTS':{'result':[$E]}}}", "{'uuid':'p1','name':'P','price':2.5}"},
            {TransactionsList.class, RESULT, "{'uuid':'x1','amount':4.5,'product':{'name':'P'}}"},
            {MerchantList.class, SHOPS, "{'uuid':'m1','name':'M','latitude':37.5,'longitude':23.5,'active':true,"
                    + "'sorting':2,'distance':7,'hidden':true,'city':'C','country':'GR','extra_fields':{'x':1},'img':['i'],"
                    + "'merchant_metadata':{'m':1},'working_hours':{'w':1},'tags':['t'],'product':{'p':1}}"},
            {MerchantCategoriesList.class, SHOPS, "{'uuid':'mc1','admin_name':'an','parent':'p','count':4,'name':'N',"
                    + "'fields':'[\\\"f\\\"]','children':['c']}"},
            {TagsCategoriesList.class, TAGGING, "{'uuid':'tc1','admin_name':'an','name':'N','count':2}"},
            {TagsList.class, TAGGING, "{'uuid':'t1','admin_name':'an','name':'N','created':'cr','language':'en',"
                    + "'category':'c'}"},
            {CardList.class, RESULT, "{'active':true,'card_issuer':'visa','card_number':'4111',"
                    + "'cardholder_name':'H','last_used':'lu','token':'tk','extra_fields':{'x':1}}"},
            {CouponList.class, RESULT, "{'barcode':'b','coupon':'CP','discount':'10%','name':'n','status':1,"
                    + "'transaction_uuid':'tu','couponset_uuid':'cs','changes_dates':{'redeemed':'d'}}"},
            {PointsList.class, RESULT, "{'cause':'c','created':'cr','expire_date':'ed','expired':true,"
                    + "'merchant_uuid':'mu','type':'t','uuid':'p1','value':12.5}"},
            {CouponsetsList.class, "{'MAPP_COUPON':[$E]}", "{'uuid':'cs1','sorting':1,'active':true,'visible':true,"
                    + "'user_generated':true,'points':30,'expiration':'e','name':'N','discount':'5','availability':5,'img':['i'],'limits':{'l':1}}"},
    };

    @Test
    public void listsParseResponsesIntoModelsThatRoundTrip() throws Exception {
        for (Object[] c : CASES) {
            Class<?> cls = (Class<?>) c[0];
            JSONObject element = json((String) c[2]);
            // For TagsList, TAGGING becomes {'context':{'USER_TAGGING_MA':{'result':[element]}}},
            // which must give exactly one entry.
            List<?> list = list(cls, json(((String) c[1]).replace("$E", (String) c[2])));
            assertEquals(cls.getSimpleName(), 1, list.size());
            // Compares against the element alone, not the whole response, since only the element's
            // keys belong to the model.
            roundTrips(cls.getSimpleName(), element, list.get(0));

            // Missing levels of the path leave an empty list that keeps the signature.
            assertEquals(0, list(cls, json("{'context':{'MAPP_SHOPS':{}}}")).size());
        }
        // Consumer is built from a bare object, not from a list, so it is checked once outside the
        // loop.
        roundTrips("Consumer", json(CONSUMER), new Consumer(json(CONSUMER)));
    }

    /**
     * Nested optin flags and fractional point totals, so both booleans and doubles must survive
     * every copy.
     */
    private static final String CONSUMER = "{'uuid':'u1','firstname':'F','email':'e','ack_optin':true,"
            + "'burnt_points':1.5,'redeemed_points':2.5,'retrieved_points':3.5,'user_points':4.5,'optin':{"
            + "'newsletter':true,'sms':false,'segmentation':true,'sms_segmentation':true},'verified':true,"
            + "'password_set':true,'tax_id':'tx'}";

    @Test
    public void nullSafetyAndDefaults() throws Exception {
        // Readers of a top-level key take a null response.
        for (Class<?> cls : new Class<?>[]{CardList.class, CouponList.class, CouponsetsList.class, PointsList.class,
                TransactionsList.class}) {
            // list still checks the signature, so even with no response each list must keep "sig"
            // and be empty.
            assertEquals(0, list(cls, null).size());
        }

        // This constructor takes the response as text; toJSONObject must give back exactly the
        // three MAPP_OFFER counts.
        InboxStats stats = new InboxStats("{\"context\":{\"MAPP_OFFER\":{\"count\":5,\"new\":2,\"unread\":3}}}");
        assertEquals("{\"count\":5,\"new\":2,\"unread\":3}", stats.toJSONObject().toString());
        // With no MAPP_OFFER object, the total count defaults to 0.
        assertEquals(0, new InboxStats(json("{'context':{}}")).getTotalCount());
        stats = new InboxStats(json("{'context':{'MAPP_OFFER':{'unread':1}}}"));
        // Only unread was sent, so the total stays 0 while unread reads 1; each count is read on
        // its own.
        assertEquals(0, stats.getTotalCount());
        assertEquals(1, stats.getUnreadCount());

        // MerchantCategory's fields arrive as text holding an array; anything else gives [].
        assertEquals("[\"a\"]", new MerchantCategory(json("{'fields':'[\\\"a\\\"]'}")).toJSONObject()
                .getJSONArray("fields").toString());
        // Text that holds an object rather than an array falls back to an empty array.
        assertEquals(0, new MerchantCategory(json("{'fields':'{}'}")).toJSONObject().getJSONArray("fields").length());

        // A missing number loses no later key; a consumer without optin has all four flags off,
        // and without points has none.
        roundTrips("Merchant", json("{'region':'R','city':'C'}"), new Merchant(json("{'region':'R','city':'C'}")));
        // An empty object must still give user_points 0 and an optin object with exactly four
        // false flags.
        JSONObject consumer = new Consumer(json("{}")).toJSONObject();
        assertEquals(0, consumer.getDouble("user_points"), 0);
        JSONObject optin = consumer.getJSONObject("optin");
        assertEquals(4, optin.length());
        for (String key : new String[]{"newsletter", "sms", "segmentation", "sms_segmentation"}) {
            assertTrue(key, !optin.getBoolean(key));
        }
    }

    /** The model's JSON and its copies through a Parcel and Java serialization hold every key of the source. */
    private static void roundTrips(String name, JSONObject source, Object model) throws Exception {
        assertHolds(name, source, toJson(model));
        // The read position is reset to 0 after writing so that createFromParcel reads from the
        // start; recycle returns the Parcel to its pool.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) model).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Each model class must expose a public static CREATOR field, which is reached by
        // reflection.
        Object copy = ((Parcelable.Creator<?>) model.getClass().getField("CREATOR").get(null)).createFromParcel(parcel);
        parcel.recycle();
        assertHolds(name + " parcel", source, toJson(copy));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(model);
        }
        // The model and everything it holds must be Serializable, or writeObject throws and the
        // case fails.
        copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertHolds(name + " serialized", source, toJson(copy));
    }

    /**
     * Only keys of expected are checked, so extra keys in actual pass; nested objects recurse, and
     * their name path shows which key failed.
     */
    private static void assertHolds(String name, JSONObject expected, JSONObject actual) throws Exception {
        for (java.util.Iterator<String> it = expected.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = expected.get(key);
            if (value instanceof JSONObject) {
                assertHolds(name + "." + key, (JSONObject) value, actual.getJSONObject(key));
            } else {
                // Values compare as strings, so an array must keep its order and JSON text, and a
                // missing key reads as "null".
                assertEquals(name + "." + key, String.valueOf(value), String.valueOf(actual.opt(key)));
            }
        }
    }

    private static JSONObject toJson(Object model) throws Exception {
        return (JSONObject) model.getClass().getMethod("toJSONObject").invoke(model);
    }

    private static List<?> list(Class<?> cls, JSONObject response) throws Exception {
        // Each list class needs a (JSONObject, String) constructor, and the signature "sig" must
        // come back unchanged.
        List<?> list = (List<?>) cls.getConstructor(JSONObject.class, String.class).newInstance(response, "sig");
        assertEquals("sig", cls.getMethod("getRequestSignature").invoke(list));
        return list;
    }

    private static JSONObject json(String s) throws Exception {
        // Swapping single quotes for double quotes lets cases be written inside Java strings
        // without escaping every quote.
        return new JSONObject(s.replace('\'', '"'));
    }
}
