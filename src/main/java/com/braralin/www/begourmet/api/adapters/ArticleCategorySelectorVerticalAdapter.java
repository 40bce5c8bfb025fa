/*
 * Backs a grid-style RecyclerView of article categories where one row is selected and rows are
 * styled by category level. Binding shows the title and a Picasso-loaded image and marks the row
 * selected when its index equals selectedPosition. Level-0 categories get a bold title and a
 * bordered background. A click calls onItemSelected, which moves the selection through
 * switchPosition and reports it to the listener given to the constructor. setSelectedItem moves
 * the selection without any callback.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.ArticleCategory;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.utils.Util;
import com.google.common.hash.Hashing;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ArticleCategorySelectorVerticalAdapter  extends BaseAdapter<ArticleCategory, ArticleCategorySelectorVerticalAdapter.ViewHolder>{

    /**
     * Starts at 0, so the first row is highlighted before any selection; -1 means none.
     */
    public int selectedPosition=0;
    public OnAdapterItemChangedListener<ArticleCategory> mListener;

    public ArticleCategorySelectorVerticalAdapter(Context mContext, List<ArticleCategory> ArticleCategoryList, OnAdapterItemChangedListener<ArticleCategory> mListener) {
        super(ArticleCategoryList, mContext);
        this.mListener=mListener;
    }

    @Override
    public ArticleCategorySelectorVerticalAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every row uses the grid layout.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.article_category_selector_grid, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ArticleCategorySelectorVerticalAdapter.ViewHolder holder, final int position) {
        final ArticleCategory ArticleCategory = listItems.get(position);

        holder.tv_title.setText(ArticleCategory.title);

        if(selectedPosition==position)
            holder.ll_panel.setSelected(true);
        else holder.ll_panel.setSelected(false);

        // A null or empty image hides the view. Otherwise Picasso shows progress_animation while
        // loading and ic_logo_transparent on failure.
        if (ArticleCategory.image != null && !ArticleCategory.image.equals("")) {
            Picasso.get().load(ArticleCategory.image).error(R.drawable.ic_logo_transparent).placeholder(R.drawable.progress_animation).into(holder.iv_logo);
            holder.iv_logo.setVisibility(View.VISIBLE);
        } else holder.iv_logo.setVisibility(View.GONE);

        // Non-level-0 rows get a typeface rebuilt with NORMAL, so a recycled holder that last
        // showed a level-0 row loses its bold style.
        if(ArticleCategory.level==0)
            holder.tv_title.setTypeface(holder.tv_title.getTypeface(), Typeface.BOLD);
        else holder.tv_title.setTypeface(Typeface.create(holder.tv_title.getTypeface(), Typeface.NORMAL));

        // The position is captured at bind time, and user=true marks the change as coming from a
        // tap.
        holder.ll_panel.setOnClickListener(view -> onItemSelected(ArticleCategory, position, true));

        // Resource 0 clears the background, which is also needed because holders are reused.
        if(ArticleCategory.level==0)
            holder.rl_parent.setBackgroundResource(R.drawable.badge_border_5);
        else holder.rl_parent.setBackgroundResource(0);
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is a SHA-1 hash of the position written twice, so it follows the position and not
        // the item.
        return getUniqueId(position, position);
    }

    public void onItemSelected(ArticleCategory item, int position, boolean user) {
        switchPosition(position);
        if(mListener!=null)
            mListener.onItemChanged(item,position,user);
    }

    public void switchPosition(int position)  {
        // Notifying both the old and the new index makes the two rows rebind, so their selected
        // state flips; -1 has no row to refresh.
        if(selectedPosition !=-1) notifyItemChanged(selectedPosition);
        selectedPosition=position;
        notifyItemChanged(position);
    }

    /**
     * Looks up the index with Util.getArticleCategoryIndexByID and moves the selection only when
     * that index lies inside the list. The listener is never called from here.
     */
    public void setSelectedItem(ArticleCategory articleCategory) {
        if(articleCategory!=null) {
            int position = Util.getArticleCategoryIndexByID(listItems, articleCategory);
            if (position >= 0 && position >= 0 && listItems != null && listItems.size() > position)
                switchPosition(position);
        }
    }

    /**
     * Returns null when the list is null or the index is at or past its end.
     */
    public ArticleCategory getItem(int nIndex) {
        return (listItems!=null && listItems.size()>nIndex?listItems.get(nIndex):null);
    }

    /**
     * Any row other than a present item with level 1 counts as a header: level-0 or level-2 rows,
     * null entries and indices past the end all return true.
     */
    public boolean isHeader(int position) {
        ArticleCategory oItem=getItem(position);
        return (listItems == null|| oItem==null || oItem.level !=1);
    }

    /**
     * The validation hooks from BaseAdapter do nothing here, and isValid always reports true.
     */
    @Override
    protected void removeValidationMessage(ArticleCategory object) { }

    @Override
    protected boolean checkValidity(ArticleCategory object) { return false;  }

    @Override
    public boolean isValid() { return true;}

    /**
     * Writes both longs into a SHA-1 hasher and keeps a long taken from the digest.
     */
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
        private RelativeLayout rl_parent;
        private TextView tv_title;
        private ImageView iv_logo;

        /**
         * Each lookup expects its id in article_category_selector_grid; rl_parent carries the
         * level-0 border.
         */
        ViewHolder(View itemView) {
            super(itemView);
            ll_panel    = itemView.findViewById(R.id.ll_panel);
            tv_title = itemView.findViewById(R.id.tv_title);
            iv_logo    = itemView.findViewById(R.id.iv_logo);
            rl_parent        = itemView.findViewById(R.id.rl_parent);
        }
    }

}
