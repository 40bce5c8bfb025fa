/*
 * A spinner that lets the user pick several strings in a multi-choice dialog and shows the picks
 * as one comma-joined line. setItems stores the items with a matching boolean array of selection
 * flags, and the last item is placeholder text: the dialog leaves it out, and the spinner shows it
 * when nothing is picked. Dialog checks, the three dialog buttons and the setSelection overloads
 * all end in setSelectedValues, which rewrites the adapter's single entry with the summary.
 * performClick takes a copy of the flags so the negative button can roll back. setItems must run
 * before the summary or the setSelection overloads are used.
 */
package com.braralin.www.begourmet.ui.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.braralin.www.begourmet.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MultiSelectionSpinner extends AppCompatSpinner implements
        DialogInterface.OnMultiChoiceClickListener {

    /**
     * The last entry is the placeholder: setItems(List) appends "Choose", while setItems(String[])
     * expects the caller to put it last.
     */
    String[] _items = null;
    /**
     * Same length as _items, and index i is true when _items[i] is picked; the last slot belongs
     * to the placeholder and has no checkbox in the dialog.
     */
    boolean[] mSelection = null;
    ArrayAdapter<String> simple_adapter;
    /**
     * Copy taken each time the dialog opens, which the negative button restores.
     */
    boolean[] mInitialSelection=null;
    /**
     * Set to true by a dialog check or by the neutral button; nothing in this class sets it back
     * to false.
     */
    public boolean filterChanged;

    public MultiSelectionSpinner(Context context) {
        super(context);

        simple_adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        // Goes through super because this class's setAdapter override throws.
        super.setAdapter(simple_adapter);
    }

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        simple_adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item);
        super.setAdapter(simple_adapter);
    }

    /**
     * `which` indexes the shortened dialog list, which matches _items because only the final entry
     * was dropped.
     */
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        if (mSelection != null && which < mSelection.length) {
            mSelection[which] = isChecked;
            filterChanged=true;
            setSelectedValues();
        } else {
            throw new IllegalArgumentException(
                    "Argument 'which' is out of bounds.");
        }
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.MyDialogTheme);

        // Cloned so that edits to mSelection while the dialog is open leave the copy untouched;
        // null stays null.
        mInitialSelection = mSelection!=null?mSelection.clone():mSelection;

        String[] filteredItems = _items;

        // The last item is the placeholder text and is not offered as a choice
        if(_items!=null && _items.length>0){
            String lastElementText = _items[_items.length - 1];
            filteredItems = deleteElement(lastElementText, _items);
        }

        builder.setMultiChoiceItems(
                filteredItems, mSelection, this);
        builder.setPositiveButton(R.string.ok,
                (dialog, which) -> {
                    // Checks were already applied by onClick, so the positive button only closes
                    // the dialog.
                    dialog.cancel();
                });

        builder.setNegativeButton(R.string.cancel,
                (dialog, which) -> {
                    if(mSelection!=null) {
                        // Restores a clone, so the saved copy stays unchanged if the dialog is
                        // opened again.
                        mSelection = mInitialSelection != null ? mInitialSelection.clone() : mInitialSelection;
                        setSelectedValues();
                    }
                    dialog.cancel();
                });

        builder.setNeutralButton(R.string.clear,
                (dialog, which) -> {
                    if(mSelection!=null) {
                        Arrays.fill(mSelection, false);
                        filterChanged = true;
                        setSelectedValues();
                    }
                    dialog.cancel();
                });

        // With back and outside touches disabled, the three buttons are the only way to close the
        // dialog.
        builder.setCancelable(false);
        builder.show();
        // Returning true without calling super means the spinner's own dropdown never opens.
        return true;
    }

    /**
     * Returns the array with the last entry equal to `element` removed. For example,
     * ["Fish","Meat","Choose"] with "Choose" gives index 2 and returns ["Fish","Meat"].
     */
    private static String[] deleteElement(String element, String[] array) {
        String[] result = new String[array.length];

        ArrayList<String> arrayList = new ArrayList<>();

        for (int i = 0; i < array.length; i++) {
            arrayList.add(array[i]);
        }

        // Removes the last occurrence; falls back to the first element if not found
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(element)) {
                index = i;
            }
        }

        // If nothing matches, index stays 0 and the first entry is dropped; an empty array makes
        // remove(0) throw IndexOutOfBoundsException.
        arrayList.remove(index);

        result = arrayList.toArray(new String[arrayList.size()]);

        return result;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        // The summary display depends on simple_adapter, so no other adapter can be set.
        throw new RuntimeException(
                "setAdapter is not supported by MultiSelectSpinner.");
    }

    /**
     * Clear followed by add leaves the adapter holding exactly one entry, the summary string.
     */
    public void setSelectedValues(){
        simple_adapter.clear();
        simple_adapter.add(buildSelectedItemString());
    }

    /**
     * The array is stored as given and must be non-empty, because the summary reads its last
     * element.
     */
    public void setItems(String[] items) {
        _items = items;
        mSelection = new boolean[_items.length];
        setSelectedValues();
        Arrays.fill(mSelection, false);
    }

    public void setItems(List<String> items) {
        // This mutates the caller's list, so the list must support add, and passing the same list
        // twice appends "Choose" twice.
        items.add("Choose");
        _items = items.toArray(new String[items.size()]);
        mSelection = new boolean[_items.length];
        setSelectedValues();
        Arrays.fill(mSelection, false);
    }

    /**
     * Additive: earlier flags are kept, strings not found are ignored, and every item with
     * matching text is set.
     */
    public void setSelection(String[] selection) {
        for (String cell : selection) {
            for (int j = 0; j < _items.length; ++j) {
                if (_items[j].equals(cell)) {
                    mSelection[j] = true;
                }
            }
        }
        setSelectedValues();
    }

    public void setSelection(List<String> selection) {
        // Clears first, so that afterwards only the given strings are selected.
        for (int i = 0; i < mSelection.length; i++) {
            mSelection[i] = false;
        }
        for (String sel : selection) {
            for (int j = 0; j < _items.length; ++j) {
                if (_items[j].equals(sel)) {
                    mSelection[j] = true;
                }
            }
        }
        setSelectedValues();
    }

    @Override
    public void setSelection(int index) {
        if(mSelection!=null){
            for (int i = 0; i < mSelection.length; i++) {
                mSelection[i] = false;
            }
        }

        if (mSelection != null && index >= 0 && index < mSelection.length) {
            mSelection[index] = true;
        } else {
            if(mSelection!=null)
                throw new IllegalArgumentException("Index " + index
                    + " is out of bounds.");
        }
        setSelectedValues();
    }

    public void setSelection(int[] selectedIndicies) {
        if(mSelection!=null) {
            for (int i = 0; i < mSelection.length; i++) {
                mSelection[i] = false;
            }
        }
        // An out-of-range index throws after the old flags were cleared and earlier indices were
        // set, and the summary is not refreshed.
        for (int index : selectedIndicies) {
            if (index >= 0 && index < mSelection.length) {
                mSelection[index] = true;
            } else {
                throw new IllegalArgumentException("Index " + index
                        + " is out of bounds.");
            }
        }
        setSelectedValues();
    }

    /**
     * Results follow _items order, and the placeholder is included if its flag is set.
     */
    public List<String> getSelectedStrings() {
        List<String> selection = new LinkedList<String>();
        if(_items!=null){
            for (int i = 0; i < _items.length; ++i) {
                if (mSelection[i]) {
                    selection.add(_items[i]);
                }
            }
        }
        return selection;
    }

    public List<Integer> getSelectedIndicies() {
        List<Integer> selection = new LinkedList<Integer>();

        if(_items!=null) {
            for (int i = 0; i < _items.length; ++i) {
                if (mSelection[i]) {
                    selection.add(i);
                }
            }
        }
        return selection;
    }

    /**
     * Joins picked items with ", ". For example, flags [true,true,false] over
     * ["Fish","Meat","Choose"] give "Fish, Meat", and all-false flags give "Choose".
     */
    private String buildSelectedItemString() {
        StringBuilder sb = new StringBuilder();
        boolean someUnselected = false;

        if(_items!=null) {
            for (int i = 0; i < _items.length; ++i) {
                if (mSelection[i]) {
                    if (someUnselected) {
                        sb.append(", ");
                    }
                    sb.append(_items[i]);
                    // Despite its name, someUnselected records that at least one item has been
                    // appended, and so decides whether a comma comes next.
                    someUnselected = true;
                }
            }
        }
        // Nothing selected: show the placeholder text
        if (!someUnselected) {
            sb.append(_items[_items.length - 1]);
        }
        return sb.toString();
    }

    /**
     * Joins the same way as buildSelectedItemString, but returns "" when nothing is picked instead
     * of the placeholder.
     */
    public String getSelectedItemsAsString() {
        StringBuilder sb = new StringBuilder();
        boolean someUnselected = false;

        if(_items!=null) {
            for (int i = 0; i < _items.length; ++i) {
                if (mSelection[i]) {
                    if (someUnselected) {
                        sb.append(", ");
                    }
                    sb.append(_items[i]);
                    someUnselected = true;
                }
            }
        }
        return sb.toString();
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return count > 0 ? count - 1 : count;
    }
}
