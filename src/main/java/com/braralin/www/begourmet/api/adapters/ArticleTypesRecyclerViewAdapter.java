/*
 * Base adapter that shows two kinds of article rows. getArticleType decides for each item whether
 * it is a service, and the matching abstract create and bind methods build and fill its holder.
 * data is the list on screen, while allItems keeps a separate copy of the last batch given to
 * addAll.
 */
package com.braralin.www.begourmet.api.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.api.enums.ProductTypeEnum;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.List;

public abstract class ArticleTypesRecyclerViewAdapter<T, VG extends RecyclerView.ViewHolder, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> allItems;
    protected List<T> data = new ArrayList<>();

    /**
     * Appends to data but replaces allItems with this batch alone. Insertion is reported at the
     * old count: with 3 rows shown, adding 2 reports 2 items inserted at position 3.
     */
    public void addAll(List<T> articles) {

        int recyclerOffset = getItemCount();
        this.allItems = new ArrayList<>(articles);
        this.data.addAll(new ArrayList<>(articles));
        notifyItemRangeInserted(recyclerOffset, getItemCount() - recyclerOffset);
    }

    /**
     * Clears only data; allItems keeps its last batch until the next addAll.
     */
    public void clearAll() {

        this.data.clear();
        notifyDataSetChanged();
    }

    public void reload(List<T> articles) {

        clearAll();
        addAll(articles);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every type other than the service type gets the generic holder.
        if(viewType != ProductTypeEnum.Service.getProductType())
            return onCreateGenericViewHolder(parent);
        else return onCreateServiceViewHolder(parent);

    }

    @Override
    public int getItemViewType(int position) {

        return getArticleType(data.get(position));

    }

    protected abstract int getArticleType(T article);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        T article = data.get(position);
        // The unchecked casts hold because onCreateViewHolder chose the holder class from the same
        // getArticleType value, passed in through getItemViewType.
        if (getArticleType(article) != ProductTypeEnum.Service.getProductType()) {
            onBindGenericViewHolder((VG) holder, article, position);
        } else {
            onBindServiceViewHolder((VH) holder, article, position);
        }
    }

    /**
     * Create the holder for a generic product type
     */
    protected abstract VG onCreateGenericViewHolder(ViewGroup parent);

    /**
     * Create the holder for a service product type
     */
    protected abstract VH onCreateServiceViewHolder(ViewGroup parent);

    /**
     * Bind data to the generic product type holder
     */
    protected abstract void onBindGenericViewHolder(VG holder, T article, int position);

    /**
     * Bind data to the service product type holder
     */
    protected abstract void onBindServiceViewHolder(VH holder, T article, int position);

    @Override
    public int getItemCount() {

        return data.size();

    }

    /**
     * Hashes both keys in order with SHA-1 and returns the first eight digest bytes as a long, so
     * the order of the keys matters.
     */
    protected long getUniqueId(long key1, long key2) {

        return Hashing.sha1()
                .newHasher()
                .putLong(key1)
                .putLong(key2)
                .hash()
                .asLong();
    }

}
