/*
 * Lists payment options as checkboxes that behave as a single choice, keeping the chosen option in
 * selectedItem and reporting each change to a listener. A tap either selects the option or clears
 * the selection, then every row is rebound so only the option matching selectedItem by title stays
 * checked. Row IDs come from a SHA-1 hash of the position.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.PaymentTypeOption;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;

import java.util.List;

public class PaymentTypeOptionCheckboxAdapter extends BaseAdapter<PaymentTypeOption, PaymentTypeOptionCheckboxAdapter.ViewHolder> {
    private OnSelectedValueChangeListener listener;
    /**
     * Currently chosen option or null; public so callers can read the choice directly.
     */
    public PaymentTypeOption  selectedItem = null;
    class ViewHolder extends RecyclerView.ViewHolder
    {
        private CheckBox checkbox;
        ViewHolder(View itemView) {
            super(itemView);

            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }
    public PaymentTypeOptionCheckboxAdapter(Context context, List<PaymentTypeOption> listItems, OnSelectedValueChangeListener listener){

        super(listItems,context);
        this.listener = listener;
    }

    @Override
    public PaymentTypeOptionCheckboxAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_check_box, parent, false);

        return new PaymentTypeOptionCheckboxAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PaymentTypeOptionCheckboxAdapter.ViewHolder holder, final int position) {

        final PaymentTypeOption option = listItems.get(position);
        holder.checkbox.setText(option.title);
        // Checking an option replaces any earlier choice, and unchecking clears the choice only
        // when the unchecked option is the selected one.
        holder.checkbox.setOnClickListener((View view) -> {
            if (((CheckBox)view).isChecked()) {
                if (!checkSelectedItem(option))
                    selectedItem = option;
            } else {
                if (checkSelectedItem(option))
                    selectedItem = null;
            }

            if (listener !=  null)
                listener.onSelectedValueChange(selectedItem);

            // Rebinding all rows unchecks the option chosen before, which keeps at most one title
            // checked.
            notifyDataSetChanged();
        });

        // Options are matched by title, so two options with the same title show as checked
        // together.
        if (selectedItem != null && checkSelectedItem(option)){
            holder.checkbox.setChecked(true);
        } else {
            holder.checkbox.setChecked(false);
        }
    }

    /**
     * False when either title is null, so an option without a title can never show as selected.
     */
    private boolean checkSelectedItem(PaymentTypeOption option) {
        return selectedItem != null && selectedItem.title != null && option.title != null && selectedItem.title.equals(option.title);
    }

    @Override
    protected boolean checkValidity(PaymentTypeOption item) {
        return false;
    }

    /**
     * The selection is not required for this adapter to count as valid.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(PaymentTypeOption item) {

    }

    @Override
    public long getItemId(int position) {

        // Hashes the position twice through getUniqueId, so the ID depends only on the position
        // and moves with it.
        return getUniqueId(position, position);
    }

    protected long getUniqueId(long id1, long id2) {
        return Hashing.sha1().newHasher().putLong(id1).
                putLong(id2).hash().asLong();
    }
}
