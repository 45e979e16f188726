/*
 * Builds and shows the app's two information dialogs, a "what's new" message and an about box,
 * each with a close button and a rate button whose listener gets the same context. The version
 * name shown in both comes from the package manager. Each dialog method logs and swallows any
 * exception, so a missing resource or an unusable context never reaches the caller. The about box
 * uses a custom TextView instead of a plain message so that links in its text can be tapped.
 */
package by.draralor.grabber.mix.widget.component;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.TextView;

import by.draralor.grabber.mix.R;

import java.text.MessageFormat;

public class AboutHelper {
	
	private static final String TAG = AboutHelper.class.getSimpleName();

    /**
     * Looks up this package's versionName; if the lookup throws, the error is logged and the
     * default "1" is returned.
     */
    public static String getAppVersion(Context appContext) {

        String res = "1";
        try {
            res = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (Exception e) {
          Log.e(TAG, e.toString());
        }
        return res;
    }

    public static void showWhatsNew(Context appContext) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setIcon(R.drawable.control_panel);
            // MessageFormat fills argument {0} of the whats_new text with the app name and {1}
            // with the version.
            builder.setCancelable(true)
                    .setTitle(R.string.whats_new_title)
                    .setMessage(MessageFormat.format(appContext.getString(R.string.whats_new), appContext.getString(R.string.app_name), AboutHelper.getAppVersion(appContext)))
                    .setNegativeButton(R.string.close, null)
                    .setNeutralButton(R.string.rate_app,
                            new WhatsNewRateListener(appContext));
            // Creating or showing can throw for an unsuitable context; the catch below only logs
            // it.
            Dialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    public static void showAbout(Context appContext) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setIcon(R.drawable.control_panel);
            // The body is a TextView from buildAboutView, not setMessage, so its auto-links work.
            builder.setView(buildAboutView(appContext));
            builder.setTitle(R.string.app_name);
            builder.setCancelable(true)
                    .setNegativeButton(R.string.close, null)
                    .setNeutralButton(R.string.rate_app,
                            new AboutRateListener(appContext));
            Dialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Each piece is prefixed with "\n", so the text begins with a blank line, e.g. "\n<version
     * label> 2.0\n<general info>\n<about info>". If the package lookup throws, nothing is appended
     * and "" is returned; a later failure leaves the pieces added so far.
     */
    private static String buildAboutText(Context context)
    {
        String buff = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            buff = buff + "\n" + context.getString(R.string.version) + " " + pInfo.versionName;
            buff += "\n" + context.getString(R.string.general_info_info);
            buff = buff + "\n" + context.getString(R.string.about_info);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return buff;
    }

    private static TextView buildAboutView(Context appContext)
    {
        String messageString = buildAboutText(appContext);
        TextView message = new TextView(appContext);
        // Linkify.ALL marks web addresses, emails, phone numbers and map addresses;
        // LinkMovementMethod is what makes those links respond to taps.
        message.setAutoLinkMask(Linkify.ALL);
        message.setText(messageString);
        message.setMovementMethod(LinkMovementMethod.getInstance());
        // Text size is in scaled pixels; the left padding is 8 raw pixels.
        message.setTextSize(18);
        message.setPadding(8, 0, 0, 0);
        return message;
    }
}
