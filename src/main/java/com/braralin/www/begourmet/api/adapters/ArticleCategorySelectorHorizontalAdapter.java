/*
 * Backs a horizontal RecyclerView of article categories where one row at a time is shown as
 * selected. Binding sets the title, marks the panel selected when its index equals
 * selectedPosition and, unless minimized, loads the category image with Picasso. Clicks and
 * in-range programmatic selections go through switchPosition, which stores the new index and asks
 * RecyclerView to rebind the old and new rows. onItemSelected then reports the change to
 * mListener, which callers assign directly because the constructor does not take it.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.ArticleCategory;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.utils.Util;
import com.google.common.hash.Hashing;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ArticleCategorySelectorHorizontalAdapter extends BaseAdapter<ArticleCategory, ArticleCategorySelectorHorizontalAdapter.ViewHolder>{

    /**
     * Set once by the constructor; picks the layout in onCreateViewHolder and skips all image
     * handling at bind time.
     */
    public boolean minimized;
    /**
     * Index of the highlighted row. It starts at 0, so the first row shows as selected before any
     * click, and -1 means no selection. The setter methods can also store an index beyond the
     * list.
     */
    public int selectedPosition=0;
    public OnAdapterItemChangedListener<ArticleCategory> mListener;
    public Integer selectedArticleCategoryID;

    public ArticleCategorySelectorHorizontalAdapter(Context mContext, List<ArticleCategory> ArticleCategoryList, Boolean minimized) {
        super(ArticleCategoryList, mContext);
        this.minimized=minimized;
    }

    @Override
    public ArticleCategorySelectorHorizontalAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every holder uses the one layout chosen by minimized.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(minimized?R.layout.article_category_selector_minimized:R.layout.article_category_selector, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArticleCategorySelectorHorizontalAdapter.ViewHolder holder, final int position) {
        final ArticleCategory ArticleCategory = listItems.get(position);

        holder.tv_title.setText(ArticleCategory.title);

        // Both branches set the state because holders are recycled, and a holder that last showed
        // the selected row must be cleared.
        if(selectedPosition==position)
            holder.ll_panel.setSelected(true);
        else holder.ll_panel.setSelected(false);

        if(!minimized) {
            // A null or empty image hides the view. Otherwise Picasso shows progress_animation
            // while loading and ic_logo_transparent if the load fails.
            if (ArticleCategory.image != null && !ArticleCategory.image.equals("")) {
                Picasso.get().load(ArticleCategory.image).error(R.drawable.ic_logo_transparent).placeholder(R.drawable.progress_animation).into(holder.iv_logo);
                holder.iv_logo.setVisibility(View.VISIBLE);
            } else holder.iv_logo.setVisibility(View.GONE);
        }

        // The position is captured at bind time, and user=true marks the change as coming from a
        // tap.
        holder.ll_panel.setOnClickListener(view -> onItemSelected(ArticleCategory, position, true));

    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id depends on the position alone: it is the SHA-1 of the position written twice,
        // turned into a long by getUniqueId, so moving an item changes its id.
        return getUniqueId(position, position);
    }

    public void onItemSelected(ArticleCategory item, int position, boolean user) {
        switchPosition(position);
        if(mListener!=null)
            mListener.onItemChanged(item,position,user);
    }

    public void switchPosition(int position)  {
        // Skipping -1 avoids notifying a nonexistent row. Notifying both the old and the new row
        // makes each rebind, so setSelected flips on both.
        if(selectedPosition !=-1)
            notifyItemChanged(selectedPosition);
        selectedPosition=position;
        notifyItemChanged(position);
    }

    public int getArticleCategoryPosition(ArticleCategory item) {
        return Util.getArticleCategoryIndex(listItems, item);
    }

    /**
     * Finds the item's index through Util. An index inside the list switches the selection and
     * calls onItemHighlight with the stored item and the one passed in. An index at or past the
     * end is only stored, with no rebind and no callback.
     */
    public void setSelectedPosition(ArticleCategory Selected) {
        if(Selected!=null) {
            int nPosition = getArticleCategoryPosition(Selected);
            if (nPosition >= 0) {
                if (nPosition >= 0 && listItems != null && listItems.size() > nPosition) {
                    switchPosition(nPosition);
                    if (mListener != null)
                        mListener.onItemHighlight(listItems.get(nPosition), nPosition, Selected);
                } else selectedPosition = nPosition;
            }
        }
    }

    /**
     * With three items, selectPosition(1, false) selects row 1 and fires onItemChanged with
     * user=false. selectPosition(5, ...) or (-1, ...) only stores the value, so getSelectedItem
     * then returns null. A null entry at a valid index changes nothing.
     */
    public void selectPosition(int position, boolean user) {
        if(position >= 0 && listItems != null && listItems.size() > position) {
            ArticleCategory oArticleCategory = listItems.get(position);
            if(oArticleCategory!=null)
                onItemSelected(oArticleCategory, position, user);
        } else selectedPosition = position;
    }

    public ArticleCategory getSelectedItem() {
        if(selectedPosition >=0 && listItems!=null && listItems.size() > selectedPosition)
            return listItems.get(selectedPosition);
        return null;
    }

    /**
     * The validation hooks from BaseAdapter do nothing here, and isValid always reports true.
     */
    @Override
    protected void removeValidationMessage(ArticleCategory object) {}

    @Override
    protected boolean checkValidity(ArticleCategory object) {return false;}

    @Override
    public boolean isValid() {return true;}

    protected long getUniqueId(long id1, long id2) {
        return Hashing.sha1()
                .newHasher()
                .putLong(id1)
                .putLong(id2)
                .hash()
                .asLong();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout ll_panel;
        private TextView tv_title;
        private ImageView iv_logo;

        ViewHolder(View itemView) {
            super(itemView);
            ll_panel    = itemView.findViewById(R.id.ll_panel);
            tv_title = itemView.findViewById(R.id.tv_title);
            iv_logo    = itemView.findViewById(R.id.iv_logo);
        }
    }

}
