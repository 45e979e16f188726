/*
 * Records each tick or untick in the multi-choice dialog into the preference's checkedItems, at
 * the same index as the list item, for onDialogClosed to read later.
 */
package by.draralor.grabber.mix.widget.component;

import android.content.DialogInterface;

class ChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

    final MultiSelectListPreference preference;

    ChoiceListener(MultiSelectListPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        preference.checkedItems[which] = isChecked;
    }
}
