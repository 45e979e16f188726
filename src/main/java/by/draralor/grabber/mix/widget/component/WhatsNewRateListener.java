package by.draralor.grabber.mix.widget.component;

import android.content.Context;

/**
 * Rate button of the What's New dialog: opens the app's page in the store, as the About one does.
 */
class WhatsNewRateListener extends AboutRateListener {

    WhatsNewRateListener(Context context) {
        super(context);
    }
}
