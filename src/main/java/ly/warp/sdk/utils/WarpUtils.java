package ly.warp.sdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ly.warp.sdk.utils.constants.WarpConstants;

/**
 * Static helpers for logging, simple view animations, the registration identity and request
 * signing.
 */
public class WarpUtils {

    private static final String TAG = "WarplySDK";
    private static final long VISIBILITY_ANIMATION_DURATION = 300L;
    private static final long PULSE_ANIMATION_DURATION = 800L;
    /**
     * Lowercase digits are part of the signature's form; switching case changes every signature
     * produced.
     */
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Logs a debug message, only when {@link WarpConstants#DEBUG} is true.
     *
     * @param message the message to log
     */
    public static void log(String message) {
        // DEBUG is read on every call, so switching it at run time takes effect at once.
        if (WarpConstants.DEBUG) {
            Log.d(TAG, message);
        }
    }

    /**
     * Logs a debug message with its cause, only when {@link WarpConstants#DEBUG} is true.
     *
     * @param message the message to log
     * @param t       the cause
     */
    public static void log(String message, Throwable t) {
        if (WarpConstants.DEBUG) {
            Log.d(TAG, message, t);
        }
    }

    /**
     * Logs a warning with its cause, whatever {@link WarpConstants#DEBUG} says.
     *
     * @param message the message to log
     * @param t       the cause
     */
    public static void warn(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    /**
     * Sets the view's visibility with a short fade in or fade out. Nothing happens when the view
     * already has that visibility.
     *
     * @param view       the view to show or hide
     * @param visibility {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}
     */
    public static void animateVisibility(View view, int visibility) {
        // Returning early keeps a repeated call from restarting the fade and making the view
        // flicker.
        if (view.getVisibility() == visibility) {
            return;
        }
        // Any value other than VISIBLE, that is INVISIBLE or GONE, fades the view out.
        Animation animation = visibility == View.VISIBLE
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);
        animation.setDuration(VISIBILITY_ANIMATION_DURATION);
        // A parent still draws a hidden child while its animation runs, so the fade out shows.
        view.startAnimation(animation);
        // The visibility is set at once, not when the fade ends. A second call made during the
        // fade therefore sees the target value and returns early.
        view.setVisibility(visibility);
    }

    /**
     * @return a new endless animation that fades a view out and in, used on progress placeholders
     */
    public static Animation getPulseAnimation() {
        // Fades only to 30% opacity, so the view never disappears. With REVERSE, one out-and-back
        // cycle takes 2 × 800 ms = 1.6 s.
        Animation pulse = new AlphaAnimation(1f, 0.3f);
        pulse.setDuration(PULSE_ANIMATION_DURATION);
        pulse.setRepeatMode(Animation.REVERSE);
        // The animation never ends by itself; it stops only when it is cleared from the view or
        // replaced.
        pulse.setRepeatCount(Animation.INFINITE);
        return pulse;
    }

    /**
     * @param context any context of the application
     * @return the stored status of the lifecycle analytics micro-app (true until the server says
     * otherwise)
     */
    public static boolean getIsLIFECYCLEANALYTICSENABLED(Context context) {
        return new WarplyPreferences(context).getLifeCycleAnalyticsStatus();
    }

    /**
     * @param context any context of the application
     * @return true once both a web id and an api key are stored
     */
    public static boolean isRegisteredWarply(Context context) {
        // TextUtils.isEmpty treats null and "" alike, so a stored empty string counts as not
        // registered.
        return !TextUtils.isEmpty(getWebId(context)) && !TextUtils.isEmpty(getApiKey(context));
    }

    /**
     * @param context any context of the application
     * @return the stored web id, or "" before registration
     */
    public static String getWebId(Context context) {
        return new WarplyPreferences(context).getWebId();
    }

    /**
     * Stores the web id given at registration.
     *
     * @param context any context of the application
     * @param webId   the web id
     */
    public static void setWebId(Context context, String webId) {
        new WarplyPreferences(context).saveWebId(webId);
    }

    /**
     * @param context any context of the application
     * @return the stored api key, or "" before registration
     */
    public static String getApiKey(Context context) {
        return new WarplyPreferences(context).getApiKey();
    }

    /**
     * Stores the api key given at registration.
     *
     * @param context any context of the application
     * @param apiKey  the api key
     */
    public static void setApiKey(Context context, String apiKey) {
        new WarplyPreferences(context).saveApiKey(apiKey);
    }

    /**
     * @param input the text to sign
     * @return the lowercase hex SHA-256 digest of the UTF-8 bytes of input
     */
    public static String produceSignature(String input) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime must provide SHA-256.
            throw new IllegalStateException(e);
        }
        // Fixing UTF-8 keeps the digest independent of the platform's default charset; a null
        // input throws here.
        byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes, so the result is always 64 characters long.
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The mask after the shift drops the sign extension of a negative byte. For example,
            // 0xA7 (-89) shifts to -6, masks to 10 ('a'), then 7, giving "a7".
            hex.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
        }
        return hex.toString();
    }
}
