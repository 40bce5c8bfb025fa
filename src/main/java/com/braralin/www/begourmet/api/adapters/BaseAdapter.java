/*
 * Base for list adapters that keep their rows in one shared list and tell RecyclerView about each
 * change. The constructor loads the first items through addAll and reads the session user and app
 * resources for subclasses to use. Single deletes and additions send exact change notices.
 * onNewData, addAll and clear replace, extend or empty the list, and each of them clears the
 * validation messages as well. Subclasses supply the view holders and the three validation hooks.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.callbacks.DiffCallBack;
import com.braralin.www.begourmet.api.entities.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base Adapter Class for recycle view Adapters
 *
 * @param <T> Type of entity class implemented with this class
 * @param <V> Type of View holder class implemented with this class.
 */
public abstract class BaseAdapter<T, V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V> {
    public boolean required;
    /**
     * All row methods read this list. Code that edits it from outside must call the matching
     * notify method itself, or the list and the screen drift apart.
     */
    public List<T> listItems = new ArrayList<>();
    /**
     * Emptied in full whenever the list is replaced, added to or cleared. Subclasses drop single
     * entries through removeValidationMessage when a row is deleted.
     */
    public HashMap<String, String> validationMessages = new HashMap<>();
    public Session session;
    public User user;
    public Resources res;

    public Context cxt;

    public BaseAdapter(List<T> listItems, Context context) {
        // addAll runs before cxt is set, so it must not use the context. A null list leaves the
        // adapter empty and announces a range of zero items.
        this.addAll(listItems);
        cxt = context;
        session = new Session(cxt);
        user = session.getUser();
        res = context.getResources();
    }

    public Context getContext() {
        return cxt;
    }


    public abstract boolean isValid();

    protected abstract boolean checkValidity(T obj);

    protected abstract void removeValidationMessage(T obj);


    public void deleteItem(int pos) {
        // pos must be below getItemCount, or get throws. A negative pos, such as -1 from a holder
        // that is no longer in the list, is ignored.
        if (pos >= 0) {
            T obj = listItems.get(pos);
            listItems.remove(obj);
            removeValidationMessage(obj);
            notifyItemRemoved(pos);
        }
    }

    public void deleteItem(T obj) {
        // The lookup uses equals. An object that is not in the list gives -1, so nothing is
        // removed and no change is announced.
        int pos = listItems.indexOf(obj);
        if (pos >= 0) {
            listItems.remove(obj);
            removeValidationMessage(obj);
            notifyItemRemoved(pos);
        }

    }

    public void addItem(T obj) {
        listItems.add(obj);
        notifyItemInserted(listItems.size() - 1);
    }

    @NonNull
    @Override
    public V onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull V holder, int position) {

    }


    @Override
    public int getItemCount() {
        return listItems.size();
    }

    public void onNewData(List<T> items) {
        // The diff must be worked out while this.listItems still holds the old rows. After the
        // clear and addAll below, the old and new contents can no longer be compared.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallBack(items, this.listItems));
        this.listItems.clear();
        this.listItems.addAll(items);
        if (this.validationMessages != null)
            this.validationMessages.clear();
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Append items and notify the inserted range
     *
     * @param list List of items
     */
    public void addAll(List<T> list) {
        // The old size is read before appending so that only the new range is announced. For
        // example, with 3 rows, adding 2 gives notifyItemRangeInserted(3, 2).
        int last = getItemCount();
        if (this.listItems == null) {
            this.listItems = new ArrayList<>();
        }
        if (list != null) {
            this.listItems.addAll(list);
        }
        if (this.validationMessages != null)
            this.validationMessages.clear();
        notifyItemRangeInserted(last, getItemCount() - last);
    }

    public void clear() {

        this.listItems.clear();
        if (this.validationMessages != null)
            this.validationMessages.clear();
        // Every row is gone, so the exact positions don't matter and a full refresh is enough.
        notifyDataSetChanged();


    }
}
