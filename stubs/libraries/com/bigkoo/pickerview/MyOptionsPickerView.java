/*
 * Stand-in for the unpublished MyOptionsPickerView (com.bigkoo.pickerview), which no registry
 * serves: a dialog that lists the options and reports the index of the one picked.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

public class MyOptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int option2, int options3);
    }

    private final Context context;
    private ArrayList<T> items = new ArrayList<>();
    private String title;
    private int selected;
    private OnOptionsSelectListener listener;

    public MyOptionsPickerView(Context context) {
        this.context = context;
    }

    /**
     * The list is kept by reference and read when the picker is shown.
     */
    public void setPicker(ArrayList<T> items) {
        this.items = items;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A list of options does not wrap around, so this has nothing to change.
     */
    public void setCyclic(boolean cyclic) {
    }

    public void setSelectOptions(int option) {
        this.selected = option;
    }

    public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            T item = items.get(i);
            // Map entries show their key, the label the callers display for them.
            labels[i] = String.valueOf(item instanceof Map.Entry ? ((Map.Entry<?, ?>) item).getKey() : item);
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(labels, selected < labels.length ? selected : -1, (dialog, which) -> {
                    selected = which;
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onOptionsSelect(which, 0, 0);
                    }
                })
                .show();
    }
}
