/*
 * Relays checkbox and radio button clicks on extra option items to one registered
 * OnExtraOptionListener. Each relay passes the item's view holder, the clicked option, its parent
 * option and the parent's position.
 */
package com.braralin.www.begourmet.api.listeners;

import com.braralin.www.begourmet.api.ExtraOptions;
import com.braralin.www.begourmet.api.adapters.ExtraOptionAdapter;
import com.braralin.www.begourmet.api.interfaces.OnExtraOptionListener;

public class ExtraOptionListener {
    private OnExtraOptionListener extraOptionListener;

    /**
     * Clicks that arrive before a listener is set, or after null is set, are ignored.
     */
    public void setOnExtraOptionListener(OnExtraOptionListener extraOptionListener)
    {
        this.extraOptionListener = extraOptionListener;
    }

    public void checkBoxItemClick(
            ExtraOptionAdapter.ItemViewHolder holder, ExtraOptions options, ExtraOptions parentOption, int parentPosition)
    {
        if (extraOptionListener != null)
            extraOptionListener.onCheckBoxItemClick(holder, options, parentOption, parentPosition);
    }

    public void radioButtonItemClick(
            ExtraOptionAdapter.ItemViewHolder holder, ExtraOptions options, ExtraOptions parentOption, int parentPosition)
    {
        if (extraOptionListener != null)
            extraOptionListener.onRadioButtonItemClick(holder, options, parentOption, parentPosition);
    }
}
