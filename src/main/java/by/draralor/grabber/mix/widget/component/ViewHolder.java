/*
 * Caches a camera row's child views so getView looks them up only once per inflated row.
 */
package by.draralor.grabber.mix.widget.component;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

class ViewHolder {

    ImageView statusIcon;
    TextView title;
    ImageView deleteIcon;
    LinearLayout settingsLayout;
    ProgressBar progressBar;

}
