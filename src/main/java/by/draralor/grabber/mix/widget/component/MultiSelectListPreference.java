package by.draralor.grabber.mix.widget.component;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link ListPreference} that displays a list of entries as a dialog and allows multiple selections
 * <p>
 * This preference will store a string into the SharedPreferences. This string will be the values
 * selected from the {@link #setEntryValues(CharSequence[])} array.
 * </p>
 */
public class MultiSelectListPreference extends ListPreference {


    /**
     * Display names of the entries matched by the last sync, rebuilt on each sync that has a
     * non-empty value.
     */
    private List<String> selectedEntries = new ArrayList<String>();


    /**
     * One flag per entry, indexed like getEntries(). The dialog edits it in place through
     * ChoiceListener, and onDialogClosed reads it.
     */
    boolean[] checkedItems = new boolean[getEntries() == null ? 0 : getEntries().length];

    public MultiSelectListPreference(Context context) {
        this(context, null);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * String.split takes a regex. This separator has no regex metacharacters, so it matches
     * literally; adding one would change how stored values split.
     */
    private static final String SEPARATOR = "OV=I=XseparatorX=I=VO";



    /**
     * Appends the separator after every value, including the last. For {"a","b"} the result is "a"
     * SEP "b" SEP. Returns null for a null or empty set.
     */
    public static String joinValues(Set<String> values) {
        if (values!=null && values.size()>0) {
            StringBuffer res = new StringBuffer();
            for (String v: values) {
                res.append(v).append(SEPARATOR);
            }
            return res.toString();
        } else
            return null;
    }

    public static Set<String> splitValues(String valuesStr) {
        if (valuesStr!= null && valuesStr.length()>0) {
            // split drops trailing empty strings, so the trailing separator from joinValues yields
            // no extra empty value.
            String[] values = valuesStr.split(SEPARATOR);
            // A string made only of separators splits to an empty array, so it also returns null.
            if (values!=null && values.length>0) {
                // LinkedHashSet keeps the stored order and drops duplicate values.
                Set<String> res = new LinkedHashSet<String>();
                for (String value:values) {
                    res.add(value);
                }
                return res;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Checks exactly the entries whose value appears in the stored value, matched after trimming.
     * Stored values with no matching entry are skipped. Indexes entries by entryValues position,
     * so both arrays must be the same length.
     */
    private void syncCheckedState() {
        // Update selected item
        CharSequence[] entryValues = getEntryValues();
        CharSequence[] entries = getEntries();

        String[] splitValues = splitValue(getValue());
        Arrays.fill(checkedItems, false);

        if (splitValues != null) {
            selectedEntries = new ArrayList<String>();
            for (int j = 0; j < splitValues.length; j++) {
                String sValue = splitValues[j].trim();
                for (int i = 0; i < entryValues.length; i++) {
                    CharSequence entry = entryValues[i];
                    CharSequence entryName = entries[i];
                    if (entry.equals(sValue)) {
                        selectedEntries.add(entryName.toString());
                        checkedItems[i] = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the array of selected entries.
     * 
     * @return an array of the selected entries of the preference
     */
    public Object[] getSelectedEntries() {
        syncCheckedState();
        return selectedEntries.toArray();
    }





    /**
     * Returns the array of values of each entry in MultiSelectListPreference
     * 
     * @param value the stored preference value
     * @return String array of preference values
     */
    public String[] splitValue(CharSequence value) {
        // Null or "" gives null rather than an empty array. Callers then leave the current
        // selection untouched.
        return value == null || "".equals(value) ? null : ((String)value).split(SEPARATOR);
    }

    /**
     * Same matching as syncCheckedState, but against the given value instead of the stored one.
     * For a null or empty value it returns the previous selection unchanged.
     */
    public Object[] syncSelectedEntries(CharSequence value) {
        CharSequence[] entryValues = getEntryValues();
        CharSequence[] entries = getEntries();
        String[] splitValue = splitValue(value);

        if (splitValue != null) {
            selectedEntries = new ArrayList<String>();
            for (int i = 0; i < splitValue.length; i++) {
                String val = splitValue[i].trim();

                for (int j = 0; j < entryValues.length; j++) {

                    CharSequence entryVal = entryValues[j];
                    CharSequence entry = entries[j];

                    if (entryVal.equals(val)) {
                        selectedEntries.add(entry.toString());
                        checkedItems[j] = true;
                        break;
                    }
                }
            }
        }
        return selectedEntries.toArray();
    }



    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = this.getEntryValues();
        if (positiveResult && entryValues != null) {
            StringBuffer value = new StringBuffer();
            for (int i = 0; i < entryValues.length; i++) {
                if (checkedItems[i]) {
                    value.append(entryValues[i]).append(SEPARATOR);
                }
            }

            // The listener gets the raw buffer, which still ends with a separator.
            if (callChangeListener(value)) {
                String val = value.toString();
                // Strips the final separator: "a" SEP "b" SEP becomes "a" SEP "b". With nothing
                // checked, "" is stored.
                if (val.length() > 0) {
                    val = val.substring(0, val.length() - SEPARATOR.length());
                }
                setValue(val);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // Checked before syncCheckedState, which indexes entries and checkedItems by entryValues
        // position.
        if (entries == null || entryValues == null || entries.length != entryValues.length) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        syncCheckedState();

        builder.setMultiChoiceItems(entries, checkedItems, new ChoiceListener(this));
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        selectedEntries = new ArrayList<String>();
        // Resizes the flags to the new entries, so all checks and selected names are reset.
        checkedItems = new boolean[entries.length];
    }


}
