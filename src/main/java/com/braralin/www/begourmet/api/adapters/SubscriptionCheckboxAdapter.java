/*
 * Shows products as checkboxes that act as a single choice: at most one product, held in
 * selectedItem, counts as selected, and rows are matched to it by title. A click updates
 * selectedItem and reports it to the listener, as null once it is cleared. It then rebinds every
 * row so all boxes reflect the new choice.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public class SubscriptionCheckboxAdapter extends BaseAdapter<Product, SubscriptionCheckboxAdapter.ViewHolder> {

    /**
     * Public, so callers can read or preset the choice; rows match it by title, not by identity.
     */
    public Product selectedItem = null;
    private OnSelectedValueChangeListener listener;

    public SubscriptionCheckboxAdapter(Context context, List<Product> models, OnSelectedValueChangeListener listener) {
        super (models, context);
        this.listener = listener;
    }


    @NonNull
    @Override
    public SubscriptionCheckboxAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_check_box, parent, false);
        return new SubscriptionCheckboxAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionCheckboxAdapter.ViewHolder holder, int position) {
        Product model = listItems.get(position);

        holder.checkbox.setText(model.title);
        holder.checkbox.setOnClickListener(view -> {
            // Checking a row selects it unless its title already matches the choice. Unchecking
            // clears the choice only if this row was the selected one.
            if(((CheckBox)view).isChecked()) {
                if(!checkSelectedItem(model)) {
                    selectedItem = model;
                }
            } else if(checkSelectedItem(model)) {
                selectedItem = null;
            }

            if(listener != null)
                listener.onSelectedValueChange(selectedItem);

            // A full rebind clears the checkmark on the previously chosen row.
            notifyDataSetChanged();
        });

        if(selectedItem != null && checkSelectedItem(model)) {
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }
    }

    private boolean checkSelectedItem(Product model) {
        // False when nothing is selected or either title is null; otherwise true for equal titles,
        // so products that share a title match each other.
        return selectedItem != null && (selectedItem.title != null && model.title != null)  && selectedItem.title.equals(model.title);
    }

    @Override
    public long getItemId(int i) {
        // The id comes from the position alone: SHA-1 over the position written twice, read as a
        // long. The same position always yields the same id, whatever product sits there.
        return getUniqueId(i, i);
    }

    protected long getUniqueId(long first, long second) {
        return Hashing.sha1().newHasher()
                .putLong(first)
                .putLong(second).hash()
                .asLong();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private CheckBox checkbox;

        ViewHolder(View view) {
            super(view);
            checkbox = view.findViewById(R.id.checkbox);
        }
    }

    public boolean isValid() {
        return true;
    }

    @Override
    protected boolean checkValidity(@NotNull Product item) {
        return false;
    }

    @Override
    protected void removeValidationMessage(@NotNull Product item) {

    }
}
