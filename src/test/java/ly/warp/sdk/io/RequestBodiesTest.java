/*
 * Checks, for each request builder, the JSON body it builds and the signature it reports. Cases
 * are collected with add, and a single loop then calls toJson and getSignature by reflection.
 * Expected bodies are written with single quotes and $WEB, $APP and $BASE placeholders, which j
 * expands. Both sides are put through canon, so key order does not matter. Later checks cover how
 * query values change signatures and equality, copy constructors, the location fields, and a
 * refresh-token body that reads values stored in the database.
 */
package ly.warp.sdk.io;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import backend.BackendStub;
import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.db.WarplyDBHelper;
import ly.warp.sdk.io.request.*;
import ly.warp.sdk.utils.WarpUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

public class RequestBodiesTest extends WarplyTestBase {

    /**
     * Value that j puts in place of every $APP. Bodies that carry app_uuid must hold exactly this
     * string.
     */
    private static final String APP = "3f9a1c2e7b4d4e0a9c6f1b2d8e5a7c40";
    /**
     * A fragment, not a whole object: cases wrap it as "{" + OTP + ",...}". Its $APP is expanded
     * later, when j runs over the full expected string.
     */
    private static final String OTP = "'channel':'mobile','app_uuid':'$APP'";
    /**
     * An open prefix: each case appends the action and any data, then closes both objects with
     * "}}".
     */
    private static final String MAPP = "{'consumer_data':{'action':";
    /**
     * Each entry is {request, expected body, signature tag or null}, checked in insertion order.
     */
    private final List<Object[]> cases = new ArrayList<>();

    /** A builder, the body it must build and its default signature tag (null: not checked). */
    private void add(Object request, String body, String tag) {
        // Kept untyped, so the checking loop reaches toJson and getSignature by reflection.
        cases.add(new Object[]{request, body, tag});
    }

    @Test
    public void buildersMakeTheirDocumentedBodiesAndSignatures() throws Exception {
        // Runs before the web id is read; that id is then put into the login and register bodies
        // through $WEB.
        initWarply();
        String web = WarpUtils.getWebId(app);
        // With a blank id, $WEB would expand to '' and could match a body whose web_id is empty,
        // so a blank id is rejected first.
        assertFalse(web.isEmpty());
        // One-element list, reused as tags and as merchant categories; it shows up as ['t1'] in
        // the bodies.
        ArrayList<String> tags = new ArrayList<>(Arrays.asList("t1"));

        add(new WarplyChangePasswordRequest().setOldPassword("o").setNewPassword("n"),
                "{'channel':'mobile','old_password':'o','new_password':'n'}", "default_change_password_request");
        add(new WarplyConsumerRequest(), MAPP + "'handle_user_details','process':'get'}}", "default_consumer_request");
        // A null contact number is expected to go out as 'msisdn':'', the same as the empty
        // message.
        add(new WarplyContactRequest().setContactSubject("s").setContactName("n").setContactEmail("e")
                        .setContactNumber(null).setContactMessage(""),
                "{'action':'addContact','contact_type':'s','name':'n','email':'e','msisdn':'','message':''}",
                "default_contact_request");
        // Unset category and tags are sent as JSON null, not left out, and language defaults to
        // 'en'.
        add(new WarplyContentRequest(), "{'action':'retrieve_multilingual','active':true,'language':'en',"
                + "'category':null,'tags':null}", "default_content_request");
        add(new WarplyContentRequest().setContentCategory("c").setTags(tags).setLanguage("el"),
                "{'action':'retrieve_multilingual','active':true,'language':'el','category':'c','tags':['t1']}", null);
        add(new WarplyDeleteAddressRequest().setUuid("a1"), MAPP + "'handle_addresses_new','process':'delete',"
                + "'data':{'uuid':'a1'}}}", "default_delete_address_request");
        // Nothing set: data is an empty object, so unset profile fields are left out rather than
        // sent empty.
        add(new WarplyEditConsumerRequest(), MAPP + "'handle_user_details','process':'edit','del_empty':false,"
                + "'data':{}}}", "default_edit_consumer_request");
        // Shows the field mapping: setBirthDate fills 'birthday'. In optin, setNewsletter becomes
        // newsletter:true and setPersonalizedSms becomes sms_segmentation:true, while sms and
        // segmentation stay false even with setOptin(true).
        add(new WarplyEditConsumerRequest().setFirstName("f").setLastName("l").setEmail("e").setSalutation("s")
                        .setMsisdn("m").setNickname("k").setGender("g").setBirthDate("b").setNameday("d")
                        .setOptin(true).setNewsletter(true).setPersonalizedSms(true).setHasProfileMetadata(true)
                        .setProfileMetadata(new JSONObject().put("p", 1)).setTaxId("x"),
                MAPP + "'handle_user_details','process':'edit','del_empty':false,'data':{'firstname':'f',"
                        + "'lastname':'l','email':'e','salutation':'s','msisdn':'m','nickname':'k','gender':'g',"
                        + "'birthday':'b','nameday':'d','optin':{'newsletter':true,'sms':false,'segmentation':false,"
                        + "'sms_segmentation':true},'profile_metadata':{'p':1},'tax_id':'x'}}}", null);
        // This builder has its id set yet is still expected to carry the default tag, so the id
        // does not enter the signature. The OTP fields appear only once set, as the next case
        // shows.
        add(new WarplyForgotPasswordRequest().setId("i"), "{" + OTP + ",'id':'i'}", "default_forgot_password_request");
        add(new WarplyForgotPasswordRequest().setId("i").setOtp("123").setOtpUuid("ou"),
                "{" + OTP + ",'id':'i','conf_code':'123','otp_uuid':'ou'}", null);
        add(new WarplyGetAddressRequest(), MAPP + "'handle_addresses_new','process':'get'}}", "default_get_address_request");
        add(new WarplyInboxRequest(), "{'campaigns':{'action':'retrieve_inbox'}}", "default_inbox_request");
        // The password is not set and is expected as ''; the web id and app uuid are filled in by
        // the placeholders.
        add(new WarplyLoginRequest().setId("u"), "{'id':'u','password':'','web_id':'$WEB','app_uuid':'$APP'}",
                "default_login_request");
        add(new WarplyMerchantCategoriesRequest(), "{'action':'retrieve_categories','language':'en'}",
                "default_shopcategories_request");
        add(new WarplyMerchantsRequest(), "{'action':'get_by_parent'}", "default_shops_request");
        // The multilingual flag changes the action from get_by_parent and adds these defaulted
        // query keys.
        add(new WarplyMerchantsRequest().setIsMultilingual(true), "{'action':'retrieve_multilingual','active':true,"
                + "'categories':[],'default_shown':null,'language':'en','location':null,'tags':null}", null);
        // setDistance(5) is given without a center, so location stays null and no distance key
        // appears. The merchant uuid adds 'uuid'.
        add(new WarplyMerchantsRequest().setIsMultilingual(true).setCategories(tags).setDefault(true)
                        .setTags(tags).setMerchantUuid("mu").setLanguage("el").setDistance(5),
                "{'action':'retrieve_multilingual','active':true,'categories':['t1'],'default_shown':true,"
                        + "'language':'el','location':null,'tags':['t1'],'uuid':'mu'}", null);
        add(new WarplyPointHistoryRequest(), MAPP + "'get_points_history'}}", "default_point_history_request");
        // merchant_id '20000001' appears here without any setter, as it does in the redeem-product
        // case.
        add(new WarplyProductsRequest(), "{'action':'get_all_multilingual','language':'en','merchant_id':'20000001',"
                + "'filters':{'category_name':null}}", "default_products_request");
        add(new WarplyProductsRequest().setProductFilter("Apparel").setLanguage("el"), "{'action':'get_all_multilingual',"
                + "'language':'el','merchant_id':'20000001','filters':{'category_name':'Apparel'}}", null);
        add(new WarplyRedeemCouponRequest().setCouponsetUuid("cs"), "{'action':'retrieve_coupon','coupon_set':'cs'}",
                "default_redeem_coupon_request");
        add(new WarplyRedeemProductRequest().setSku("sku").setUuid("pu"), "{'action':'vcurrency_purchase',"
                + "'merchant_id':'20000001','product_id':'sku','product_uuid':'pu','cause':'coupon'}",
                "default_redeem_product_request");
        // setSms(true) is expected as sms:true and setPersonalizedNewsletter(true) as
        // segmentation:true. Text fields that are not set go out as ''.
        add(new WarplyRegisterRequest().setId("i").setFirstName("f").setSms(true).setPersonalizedNewsletter(true),
                "{'id':'i','password':'','first_name':'f','last_name':'','email':'','salutation':'','msisdn':'',"
                        + "'nickname':'','gender':'','birthday':'','web_id':'$WEB','optin':{'newsletter':false,"
                        + "'sms':true,'segmentation':true,'sms_segmentation':false}}", "default_register_request");
        add(new WarplyRequestOTPRequest().setMsisdn("m").setScope("sc"), "{" + OTP + ",'msisdn':'m','scope':'sc'}",
                "default_request_otp_request");
        add(new WarplyResetPasswordRequest().setPassword("p"), "{" + OTP + ",'new_password':'p'}",
                "default_reset_password_request");
        add(new WarplyResetPasswordRequest().setPassword("p").setConfToken("ct").setOtp("123").setOtpUuid("ou"),
                "{" + OTP + ",'conf_token':'ct','new_password':'p','conf_code':'123','otp_uuid':'ou'}", null);
        add(new WarplyTagsCategoriesRequest(), "{'action':'retrieve_multilingual_categories','language':'en',"
                + "'active':true}", "default_tagscategories_request");
        add(new WarplyTagsRequest(), "{'action':'retrieve_multilingual','language':'en','active':true}",
                "default_tags_request");
        // Arguments fill, in order, the code, client_id and client_secret. $BASE is still in the
        // string after format and is replaced when the loop passes it through j.
        String auth = "{'grant_type':'authorization_code','code':'%s','scope':'password app_id',"
                + "'redirect_uri':'$BASE/oauth/authorized','client_id':'%s','client_secret':'%s'}";
        // The authorize data is passed through j only to turn its single quotes into double
        // quotes; it has no placeholders.
        add(new WarplyTokenAuthorizeRequest().setAuthorizeData(new JSONObject(
                j("{'code':'c','client_id':'ci','client_secret':'cs'}", web))), String.format(auth, "c", "ci", "cs"), null);
        // With setIsRegister(true), the client id and secret are expected to come from the nested
        // 'message' object, not from the top level.
        add(new WarplyTokenAuthorizeRequest().setIsRegister(true).setAuthorizeData(new JSONObject(
                        j("{'code':'c','message':{'client_id':'ri','client_secret':'rs'}}", web))),
                String.format(auth, "c", "ri", "rs"), null);
        add(new WarplyTransactionHistoryRequest(), MAPP + "'get_transaction_history','product_detail':'minimal'}}",
                "default_transaction_history_request");
        add(new WarplyUploadConsumerPhotoRequest().setUserId("u").setImageBase64("b64"),
                "{'action':'upload','user_id':'u','imageOnBase64':'b64','filename':null}",
                "default_upload_consumer_photo_request");
        add(new WarplyUserCouponsRequest(), "{'action':'get_user_coupons','fetch_data':['transaction']}",
                "default_user_coupon_request");
        add(new WarplyValidateCouponRequest(), "{'action':'validate','coupon':''}", "default_validate_coupon_request");
        add(new WarplyValidateCouponRequest().setCoupon("cp"), "{'action':'validate','coupon':'cp'}", null);
        add(new WarplyVerifyOTPRequest(), "{" + OTP + ",'conf_code':'','otp_uuid':''}", "default_verify_otp_request");
        add(new WarplyVerifyOTPRequest().setOtp("123").setOtpUuid("ou"), "{" + OTP + ",'conf_code':'123','otp_uuid':'ou'}",
                null);
        add(new WarplyVerifyTicketRequest(), "{'guid':'','app_uuid':'$APP','ticket':''}", "default_verify_ticket_request");
        add(new WarplyVerifyTicketRequest().setTicket("t").setGuid("g"), "{'guid':'g','app_uuid':'$APP','ticket':'t'}",
                null);
        // Kept in a variable because its body is built again at the end, after client and auth
        // rows exist. Here the store is empty and only grant_type is expected.
        WarplyRefreshTokenRequest refresh = new WarplyRefreshTokenRequest();
        add(refresh, "{'grant_type':'refresh_token'}", "default_refresh_token_request");

        for (Object[] c : cases) {
            Object request = c[0];
            String name = request.getClass().getSimpleName();
            // Needs a public no-argument toJson on each builder class.
            JSONObject body = (JSONObject) request.getClass().getMethod("toJson").invoke(request);
            // The class name is the failure message, but several cases share a class; when one
            // fails, tell them apart by the expected body.
            assertEquals(name, canon(new JSONObject(j((String) c[1], web))), canon(body));
            if (c[2] != null) {
                // The expected value is the Base64 of SHA-256 over the tag's UTF-8 bytes. Only
                // cases with a tag are checked, and some of those have fields set, so those fields
                // do not change the signature.
                assertEquals(name, sha256((String) c[2]), request.getClass().getMethod("getSignature").invoke(request));
            }
        }

        // The query values make a request's identity, so a cached answer is kept per query; a
        // copy has the same values, body and signature, and filters of its own.
        Object[] queries = {new WarplyMerchantsRequest().setIsMultilingual(true).setCategories(tags).setDefault(true)
                .setTags(tags).setMerchantUuid("mu").setLanguage("el").setDistance(5)
                .setCenter(new ArrayList<>(Arrays.asList(37.9, 23.7))),
                new WarplyMerchantCategoriesRequest().setLanguage("el"),
                new WarplyContentRequest().setContentCategory("c").setTags(tags).setLanguage("el"),
                new WarplyProductsRequest().setProductFilter("Apparel").setLanguage("el"),
                new WarplyTagsRequest().setLanguage("el"), new WarplyTagsCategoriesRequest().setLanguage("el"),
                new WarplyValidateCouponRequest().setCoupon("cp"),
                new WarplyVerifyOTPRequest().setOtp("123").setOtpUuid("ou"),
                new WarplyVerifyTicketRequest().setTicket("t").setGuid("g")};
        for (Object request : queries) {
            // Needs a public no-argument constructor; that instance is the same request with no
            // query values.
            Object empty = request.getClass().getConstructor().newInstance();
            // Query values must change the signature, so a request filtered differently does not
            // share an identity with the plain one.
            assertNotEquals(request.getClass().getSimpleName(), invoke(empty, "getSignature"),
                    invoke(request, "getSignature"));
            // Equality follows the query values as well, not only the signature.
            assertNotEquals(empty, request);
            assertCopies(request);
        }
        // These two are checked for copying only, not against an empty instance.
        assertCopies(new WarplyRedeemCouponRequest().setCouponsetUuid("cs"));
        assertCopies(new WarplyRedeemProductRequest().setSku("sku").setUuid("pu"));
        WarplyValidateCouponRequest coupon = new WarplyValidateCouponRequest().setCoupon("cp");
        String signature = coupon.getSignature();
        // Changing the copy must leave the source's signature unchanged.
        new WarplyValidateCouponRequest(coupon).setCoupon("other");
        assertEquals(signature, coupon.getSignature());

        // Location is sent only with both a distance and a center.
        JSONObject located = new WarplyMerchantsRequest().setIsMultilingual(true).setDistance(5)
                .setCenter(new ArrayList<>(Arrays.asList(37.9, 23.7))).toJson();
        // With both distance and center set, they are expected inside location and also at the top
        // level of the body.
        assertEquals(5, located.getJSONObject("location").getInt("distance"));
        assertEquals(5, located.getInt("distance"));
        assertEquals("[37.9,23.7]", located.getJSONArray("center").toString());
        assertEquals("[37.9,23.7]", located.getJSONObject("location").getJSONArray("center").toString());

        // The refresh-token body reads the stored client and auth values when it is built.
        SQLiteDatabase db = WarplyDBHelper.getInstance(app).getWritableDatabase();
        // Each table is written as key/value rows. insertOrThrow makes a failed insert stop the
        // test instead of passing unnoticed.
        insert(db, "client", "client_id", "ci");
        insert(db, "client", "client_secret", "cs");
        insert(db, "auth", "refresh_token", "rt");
        // The same instance built at the start now gives the full body, so the values are read
        // when toJson is called, not when the request is built.
        assertEquals(canon(new JSONObject(j("{'grant_type':'refresh_token','client_id':'ci','client_secret':'cs',"
                + "'refresh_token':'rt'}", web))), canon(refresh.toJson()));
    }

    /**
     * Needs a public constructor that takes an instance of the same class. The copy must match the
     * source on body, signature and equals.
     */
    private static void assertCopies(Object request) throws Exception {
        String name = request.getClass().getSimpleName();
        Object copy = request.getClass().getConstructor(request.getClass()).newInstance(request);
        assertEquals(name, canon(invoke(request, "toJson")), canon(invoke(copy, "toJson")));
        assertEquals(name, invoke(request, "getSignature"), invoke(copy, "getSignature"));
        assertEquals(name, request, copy);
    }

    /**
     * Only public methods with no parameters can be reached this way.
     */
    private static Object invoke(Object request, String method) throws Exception {
        return request.getClass().getMethod(method).invoke(request);
    }

    private static void insert(SQLiteDatabase db, String table, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insertOrThrow(table, null, values);
    }

    /**
     * For example, {'id':'u'} becomes {"id":"u"}. Because every apostrophe becomes a double quote,
     * expected values cannot contain one. $BASE expands to the local backend stub's address and
     * port.
     */
    private static String j(String s, String web) {
        return s.replace('\'', '"').replace("$WEB", web).replace("$APP", APP)
                .replace("$BASE", "http://127.0.0.1:" + BackendStub.PORT);
    }

    /**
     * SHA-256 gives 32 bytes, so the result is always a 44-character Base64 string with one
     * trailing '='.
     */
    private static String sha256(String tag) throws Exception {
        return Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(tag.getBytes(StandardCharsets.UTF_8)));
    }

    /** Order-free form of a JSON value, so bodies compare by content. */
    private static Object canon(Object v) throws Exception {
        if (v instanceof JSONObject) {
            // TreeMap sorts the keys, so two objects with the same entries give equal maps
            // whatever their insertion order.
            Map<String, Object> map = new TreeMap<>();
            for (java.util.Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, canon(((JSONObject) v).get(k)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            // Array order is kept, because it is part of the content, for example for tags or the
            // center coordinates.
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) v).length(); i++) list.add(canon(((JSONArray) v).get(i)));
            return list;
        }
        // Strings, numbers, booleans and JSON null are returned as they are and compared with
        // their own equals.
        return v;
    }
}
