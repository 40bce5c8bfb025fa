/*
 * Adapts an old and a new list of the same element type to DiffUtil so RecyclerView changes can be
 * computed. Whether two positions hold the same item is decided by Convert's compareFields over
 * the chosen reflective fields, and whether their content changed by the element's equals. Both
 * lists are kept by reference, not copied.
 */
package com.braralin.www.begourmet.api.callbacks;

import androidx.recyclerview.widget.DiffUtil;

import com.braralin.www.begourmet.utils.Convert;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.annotation.Nullable;

public class DiffCallBack<T> extends DiffUtil.Callback {
    private List<T> newData;
    private List<T> oldData;
    private Field[] fields;

    public DiffCallBack(List<T> newData, List<T> oldData) {
        // Leaves fields null, so item identity depends on how compareFields treats a null field
        // array.
        this(newData, oldData, null);
    }

    public DiffCallBack(List<T> newData, List<T> oldData, Field[] fields) {
        this.newData = newData;
        this.oldData = oldData;
        this.fields = fields;
    }

    @Override
    public int getOldListSize() {
        return oldData.size();
    }

    @Override
    public int getNewListSize() {
        return newData.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        T newItem = newData.get(newItemPosition);
        T oldItem = oldData.get(oldItemPosition);
        try {
            return new Convert<T>().compareFields(oldItem, newItem, fields);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            return false;
        }
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        T oldItem = oldData.get(oldItemPosition);
        T newItem = newData.get(newItemPosition);

        return oldItem.equals(newItem);
    }

    @Nullable
    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        // The base callback returns null, so changed items get a full rebind and no partial
        // payload.
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }
}
