package de.brabevia.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import de.brabevia.android.R;

import java.util.concurrent.atomic.AtomicInteger;

public class UiHelper {

    /**
     * Create a new error toast notification.
     *
     * @param context Context for which the toast notification should be shown
     * @param errMsg  error text to display in the notification view
     */
    public static void createErrorToast(Context context, int errMsg) {
        if (context == null) {
            return;
        }
        final View toastRoot = View.inflate(context, R.layout.view_toast_error, null);
        TextView textview = toastRoot.findViewById(R.id.textView1);
        textview.setText(errMsg);
        final Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastRoot);
        toast.show();
    }

    /**
     * Create a new error toast notification.
     *
     * @param context Context for which the toast notification should be shown
     * @param errMsg  error text to display in the notification view
     */
    public static void createErrorToast(Context context, String errMsg) {
        if (context == null) {
            return;
        }
        final View toastRoot = View.inflate(context, R.layout.view_toast_error, null);
        TextView textview = toastRoot.findViewById(R.id.textView1);
        textview.setText(errMsg);
        final Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastRoot);
        toast.show();
    }

    /**
     * Create a new ok toast notification.
     *
     * @param context Context for which the toast notification should be shown
     * @param okMsg   text to display in the notification view
     */
    public static void createOkToast(Context context, String okMsg) {
        if (context == null) {
            return;
        }
        final View toastRoot = View.inflate(context, R.layout.view_toast_ok, null);
        TextView textview = toastRoot.findViewById(R.id.textView1);
        textview.setText(okMsg);
        final Toast toast = new Toast(context);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastRoot);
        toast.show();
    }

    /**
     * Create a new cancelable progress dialog showing a spinner.
     *
     * @param activity activity who calls this function
     * @param infoMsg  text to display in the notification view
     * @return the new progress dialog
     */
    public static ProgressDialog createProgressDialog(Context activity, int infoMsg) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(infoMsg));
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        return progressDialog;
    }

    /**
     * Creates a warning alert dialog with given ressource text message and
     * a Ok button, which closes the dialog
     *
     * @param context Context in which the alert dialog should be displayed
     * @param string  text message for the warning
     * @return the alert dialog, that still has to be shown by the caller
     */
    public static AlertDialog createWarningDialog(Context context, int string) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setPositiveButton(android.R.string.ok, null);
        alert.setMessage(string);
        return alert.create();
    }

    /**
     * Creates a warning alert dialog with given text message and
     * a Ok button, which closes the dialog
     *
     * @param context Context in which the alert dialog should be displayed
     * @param string  message text message for the warning
     * @return the alert dialog, that still has to be shown by the caller
     */
    public static AlertDialog createWarningDialog(Context context, String string) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setPositiveButton(android.R.string.ok, null);
        alert.setMessage(string);
        return alert.create();
    }

    /**
     * Makes the device vibrate for given milliseconds
     *
     * @param context Context used to access the vibrator service
     * @param milliseconds length of time in milliseconds to vibrate the device
     */
    public static void vibrate(Context context, int milliseconds) {
        if (context == null) {
            return;
        }
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for given milliseconds
        vibrator.vibrate(milliseconds);
    }

    /**
     * Makes the device vibrate for a given pattern of vibration time
     *
     * @param context Context used to access the vibrator service
     * @param pattern array of instructions for timing on and timing off
     */
    public static void vibrate(Context context, long[] pattern) {
        if (context == null) {
            return;
        }
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate with given pattern
        vibrator.vibrate(pattern, -1); // -1 plays the pattern only once
    }

    /**
     * Shows a message as short Toast
     */
    public static void showSnackbar(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Creates a message as Snackbar
     */
    public static void createSnackbar(View view, int resId) {
        final Snackbar snackbar = Snackbar.make(view, resId, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    // Converts a given size from pixel to density-independent-pixel
    public static int convertPixelToDp(int pixel, Context context) {
        float scale = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return (int) (pixel / scale);
    }

    // Converts a given size from density-independent-pixel to pixel
    public static int convertDpToPixel(int dp, Context context) {
        float scale = context.getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        return (int) (dp * scale);
    }

    // get the screen width
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    // get the screen height
    public static int getScreenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    private static final int DEFAULT_PROFILE_PICTURE_DP = 40;

    public static int getDefaultUserPictureSize(Context context) {
        return convertDpToPixel(DEFAULT_PROFILE_PICTURE_DP, context);
    }

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

}
