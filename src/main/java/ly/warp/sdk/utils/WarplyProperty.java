package ly.warp.sdk.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the SDK settings from the assets file "warply.properties". The file is read once, on the
 * first call, and kept for the life of the process.
 */
public class WarplyProperty {

    private static final String PROPERTIES_FILE = "warply.properties";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_APP_UUID = "app_uuid";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_MERCHANT_ID = "merchant_id";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_PUSH_ICON = "push_icon";
    private static final String KEY_PUSH_COLOR = "push_color";
    private static final String KEY_PROGRESS_DRAWABLE = "progress_drawable";
    private static final String RES_TYPE_DRAWABLE = "drawable";

    /**
     * Guarded by the class lock that getProperty holds; filled once and never reset.
     */
    private static Properties sProperties;

    private static synchronized String getProperty(Context context, String key) {
        // Only the first caller's context opens the file; every later context is served from the
        // cache.
        if (sProperties == null) {
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open(PROPERTIES_FILE)) {
                properties.load(in);
            } catch (IOException e) {
                WarpUtils.warn("Could not read " + PROPERTIES_FILE, e);
            }
            // Cached even after a failed read, so a missing file is never retried and every key
            // reads as null until the process ends.
            sProperties = properties;
        }
        // Gives null for a key the file lacks.
        return sProperties.getProperty(key);
    }

    /**
     * @param context any context of the application
     * @return the backend's base URL, without a trailing slash (base_url)
     */
    public static String getBaseUrl(Context context) {
        return getProperty(context, KEY_BASE_URL);
    }

    /**
     * @param context any context of the application
     * @return the application's uuid at the backend (app_uuid)
     */
    public static String getAppUuid(Context context) {
        return getProperty(context, KEY_APP_UUID);
    }

    /**
     * @param context any context of the application
     * @return the language of multilingual content (language)
     */
    public static String getLanguage(Context context) {
        return getProperty(context, KEY_LANGUAGE);
    }

    /**
     * @param context any context of the application
     * @return the merchant id used by product requests (merchant_id)
     */
    public static String getMerchantId(Context context) {
        return getProperty(context, KEY_MERCHANT_ID);
    }

    /**
     * @param context any context of the application
     * @return the login type, the first word of the token scope (login_type)
     */
    public static String getLoginType(Context context) {
        return getProperty(context, KEY_LOGIN_TYPE);
    }

    /**
     * @param context any context of the application
     * @return the resource id of the notifications' small icon, the drawable named by push_icon
     * (0 when there is no such drawable)
     */
    public static int getPushIconResId(Context context) {
        // getIdentifier returns 0 when no drawable has that name.
        return context.getResources().getIdentifier(getProperty(context, KEY_PUSH_ICON),
                RES_TYPE_DRAWABLE, context.getPackageName());
    }

    /**
     * @param context any context of the application
     * @return the notifications' accent colour, parsed from push_color ("#RRGGBB")
     */
    public static int getPushColor(Context context) {
        // "#FF0000" gives 0xFFFF0000, opaque red; "#AARRGGBB" is accepted too. An unknown value
        // throws IllegalArgumentException.
        return Color.parseColor(getProperty(context, KEY_PUSH_COLOR));
    }

    /**
     * @param context any context of the application
     * @return the placeholder shown while a campaign loads, the drawable named by
     * progress_drawable
     */
    public static Drawable getProgressDrawable(Context context) {
        int resId = context.getResources().getIdentifier(getProperty(context, KEY_PROGRESS_DRAWABLE),
                RES_TYPE_DRAWABLE, context.getPackageName());
        // When the drawable is not found, resId is 0 and getDrawable throws
        // Resources.NotFoundException.
        return ContextCompat.getDrawable(context, resId);
    }
}
