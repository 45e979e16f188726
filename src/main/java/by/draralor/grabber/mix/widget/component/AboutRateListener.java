/*
 * Opens the running app's store page when a dialog button is pressed, by viewing a market: URI
 * built from the package name.
 */
package by.draralor.grabber.mix.widget.component;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Rate button of the About dialog: opens the app's page in the store.
 */
class AboutRateListener implements DialogInterface.OnClickListener {

    private final Context context;

    AboutRateListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (Exception e) {
            // Any start failure, such as no app handling market: URIs, is only logged.
            Log.e("AboutHelper", e.toString());
        }
    }
}
