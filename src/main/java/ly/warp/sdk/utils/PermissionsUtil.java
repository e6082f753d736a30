package ly.warp.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a set of runtime permissions and asks the user for the missing ones, then reports the
 * outcome to a {@link PermissionCallback}.
 */
public class PermissionsUtil {

    private final Context mContext;
    private final PermissionCallback mCallback;
    /**
     * The array is kept as passed, not copied.
     */
    private final String[] mPermissions;

    /**
     * @param context     the context the permissions are checked and asked with
     * @param callback    receives the outcome
     * @param permissions the permissions to request
     */
    public PermissionsUtil(Context context, PermissionCallback callback, String... permissions) {
        mContext = context;
        mCallback = callback;
        mPermissions = permissions;
    }

    /**
     * Calls {@link PermissionCallback#onPermissionsGranted()} at once when every permission is
     * already granted. Otherwise Dexter asks the user, from its own transparent activity when the
     * context is not an {@link Activity}.
     */
    public void requestPermissions() {
        // Only the missing permissions decide whether Dexter runs; Dexter is still asked for all
        // of them.
        List<String> missing = new ArrayList<>();
        for (String permission : mPermissions) {
            if (ContextCompat.checkSelfPermission(mContext, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // An empty permission list also counts as all granted.
        if (missing.isEmpty()) {
            mCallback.onPermissionsGranted();
            return;
        }
        // check() returns at once; the outcome comes later through the listeners.
        Dexter.withContext(mContext)
                .withPermissions(mPermissions)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // One denial is enough to report denied, and only the denied responses are
                        // passed on.
                        if (report.areAllPermissionsGranted()) {
                            mCallback.onPermissionsGranted();
                        } else {
                            mCallback.onPermissionDenied(report.getDeniedPermissionResponses());
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token) {
                        // No rationale UI of our own: go on to the system request.
                        token.continuePermissionRequest();
                    }
                })
                .withErrorListener(new PermissionRequestErrorListener() {
                    @Override
                    public void onError(DexterError error) {
                        // Dexter reports errors here, such as a request made while another one is
                        // running.
                        mCallback.onError(error);
                    }
                })
                .check();
    }

    /**
     * Receives the outcome of {@link #requestPermissions()}: exactly one method is called.
     */
    public interface PermissionCallback {

        /**
         * The request could not be made, for example because another one is running.
         *
         * @param error the reason
         */
        void onError(DexterError error);

        /**
         * At least one permission is denied.
         *
         * @param deniedPermissionResponses one entry for each denied permission
         */
        void onPermissionDenied(List<PermissionDeniedResponse> deniedPermissionResponses);

        /**
         * Every requested permission is granted.
         */
        void onPermissionsGranted();
    }
}
