/*
 * Shows message templates as checkbox buttons allowing one to be chosen, keeping the chosen
 * MessageTemplate object in selectedMessageTemplate. A click stores or clears it, passes it to the
 * listener and rebinds all rows. Binding checks the button whose template code equals the selected
 * one's. Item ids are SHA-1 hashes of the position.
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
import com.braralin.www.begourmet.api.entities.MessageTemplate;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.google.common.hash.Hashing;

import java.util.List;

public class TicketMessageTemplateAdapter extends BaseAdapter<MessageTemplate, TicketMessageTemplateAdapter.ViewHolder> {

    private OnSelectedValueChangeListener listener;
    /**
     * Rows are matched to it by code, so the selected template's code must be non-null, and any
     * template sharing that code shows as checked.
     */
    public MessageTemplate selectedMessageTemplate;

    class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox btn_message_template;

        ViewHolder(View v) {
            super(v);
            btn_message_template = (CheckBox) v.findViewById(R.id.btn_message_template);
        }

    }

    public TicketMessageTemplateAdapter(Context context, List<MessageTemplate> items, OnSelectedValueChangeListener listener) {
        super(items, context);
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ticket_message_template, parent, false);

        return new TicketMessageTemplateAdapter.ViewHolder(v);

    }

    @Override
    public void onBindViewHolder(@NonNull TicketMessageTemplateAdapter.ViewHolder holder, final int position) {

        final MessageTemplate template = listItems.get(position);
        holder.btn_message_template.setText(template.title);
        holder.btn_message_template.setOnClickListener(v -> {

            // The listener receives the template object itself, or null once its button is
            // unchecked.
            selectedMessageTemplate = (((CheckBox) v).isChecked() ? template : null);

            if(listener != null)
                listener.onSelectedValueChange(selectedMessageTemplate);

            //notifyDataSetChanged() must be the last instruction
            notifyDataSetChanged();
        });

        if(selectedMessageTemplate != null && selectedMessageTemplate.code.equals(template.code)) {
            holder.btn_message_template.setChecked(true);
        } else {
            holder.btn_message_template.setChecked(false);
        }
    }

    @Override
    public long getItemId(int position) {
        final MessageTemplate value = listItems.get(position);
        return getUniqueId(position, position);
    }


    /**
     * Feeds both arguments into SHA-1 and returns the digest's first eight bytes as a long, so the
     * same position always yields the same id; getItemId passes the position for both arguments.
     */
    protected long getUniqueId(long parentposition, long chileposition) {
        return Hashing.sha1().newHasher().putLong(parentposition).putLong(chileposition).hash().asLong();
    }

    /**
     * Reports valid whatever the selection: checkValidity is false and isValid is true.
     */
    @Override
    protected boolean checkValidity(MessageTemplate entity) {
        return false;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    protected void removeValidationMessage(MessageTemplate entity) {

    }
}
