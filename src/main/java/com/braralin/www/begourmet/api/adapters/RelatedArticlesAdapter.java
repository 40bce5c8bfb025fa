/*
 * Shows related articles as a two-level list. Entries of type "option" become groups with a title,
 * a subtitle saying how many choices are allowed, and a nested ProductsAdapter over their
 * children; other entries become plain item rows. Binding a group recomputes the adapter-wide
 * minSelection and maxSelection and removes that group's entry from the validation map, which is
 * the caller's own map passed to the constructor. The add, subtract, book and detail listeners
 * held here are handed to each nested adapter, and the due date is pushed into it on every bind.
 * The current user is read from Session once, at construction.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.OrganizationCampaign;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.RelatedArticles;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OnProductListener;
import com.braralin.www.begourmet.api.interfaces.OnSelectedValueChangeListener;
import com.braralin.www.begourmet.api.listeners.ExtraOptionListener;
import com.braralin.www.begourmet.ui.components.LeftSideCheckedTextView;
import com.braralin.www.begourmet.utils.Util;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RelatedArticlesAdapter extends NestedRecyclerViewAdapter<RelatedArticles, RelatedArticlesAdapter.GroupViewHolder, RelatedArticlesAdapter.ItemViewHolder> {
    @Override
    protected GroupViewHolder onCreateGroupViewHolder(ViewGroup parent) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_related_article_group, parent, false);

        return new GroupViewHolder(v);
    }

    @Override
    protected void onBindGroupViewHolder(GroupViewHolder holder, RelatedArticles articleTag, int position) {
        holder.tv_title.setText(articleTag.title);

        // A group whose selectable is null or false gets an empty subtitle. Otherwise the wording
        // follows min and max: min 0 with max 3 gives "Choose up to 3 items", max 1 gives "Choose
        // up to 1 item", and min 1 with a null, 0 or 1 max gives "Choose one".
        if (articleTag.selectable == null || !articleTag.selectable) {
            holder.tv_subtitle.setText("");
        } else if (articleTag.min != null) {
            if (articleTag.min == 0) {
                if (articleTag.max == null || articleTag.max == 0) {
                    minSelection = 0;
                    maxSelection = 0;
                    holder.tv_subtitle.setText("Optional");
                } else {
                    minSelection = 0;
                    maxSelection = articleTag.max;
                    holder.tv_subtitle.setText(String.format("Choose up to %s item%s", articleTag.max, articleTag.max != 1 ? "s" : ""));
                }
            } else if (articleTag.min == 1) {
                if (articleTag.max == null || articleTag.max == 0 || articleTag.max == 1) {
                    minSelection = 1;
                    maxSelection = 1;
                    holder.tv_subtitle.setText("Choose one");
                } else {
                    minSelection = 1;
                    maxSelection = articleTag.max;
                    holder.tv_subtitle.setText(String.format("Choose 1 to %s items", articleTag.max));
                }
            } else {
                if (articleTag.max == null || articleTag.max == 0 || articleTag.max == 1) {
                    minSelection = 1;
                    maxSelection = 0;
                    holder.tv_subtitle.setText("Choose one or more");
                } else {
                    holder.tv_subtitle.setText(String.format("Choose %s to %s items", articleTag.min, articleTag.max));
                }
            }
        } else {
            // With no min, the group is handled exactly like the min 0 branch.
            if (articleTag.max == null || articleTag.max == 0) {
                minSelection = 0;
                maxSelection = 0;
                holder.tv_subtitle.setText("Optional");
            } else {
                minSelection = 0;
                maxSelection = articleTag.max;
                holder.tv_subtitle.setText(String.format("Choose up to %s item%s", articleTag.max, articleTag.max != 1 ? "s" : ""));
            }

        }
        // Groups are compared by reference, so binding this holder to another RelatedArticles
        // object, even one with equal content, drops the nested adapter and lets the next step
        // rebuild it for the new children.
        if (holder.mGroup != articleTag) {
            holder.mGroup = articleTag;
            holder.mAdapter = null;
            holder.rv_list.setAdapter(null);
        }
        // The nested adapter is built on the first bind of a group with children, and again when
        // the holder is bound to a different group. Later binds of the same group only refresh
        // dueDate.
        if(holder.mAdapter == null && articleTag.children != null && articleTag.children.size() > 0) {
            holder.mAdapter = new ProductsAdapter(articleTag.children,supplier,splitByArticleType);
            // Rows become read-only only when both tests hold. The supplier must have non-null
            // privileges but getPrivilege("articleOrderRequest") must return null. There must also
            // be no user, no user type, or a type that Util.isEmployee rejects. An employee user
            // therefore keeps editing even with such a supplier.
            boolean roSupplier = supplier != null && supplier.privileges != null && supplier.getPrivilege("articleOrderRequest") == null;
            boolean roUser = user == null || user.userType == null || !Util.isEmployee(user.userType.userTypeID);

            if (roSupplier && roUser) {
                holder.mAdapter.readOnly = true;
            }
            holder.mAdapter.organizationCampaignListener = organizationCampaignListener;
            holder.mAdapter.displayCategoryHeader = false;
            holder.mAdapter.dueDate = dueDate;

            // The nested adapter receives the listener objects held at this moment; setting a
            // listener afterwards does not reach a group's adapter until that adapter is rebuilt.
            holder.mAdapter.onAddButtonClickedListener(addButtonClickedListener);
            holder.mAdapter.onSubtractButtonClickedListener(subtractButtonClickedListener);
            holder.mAdapter.onBookButtonClickedListener(bookButtonClickedListener);
            holder.mAdapter.onDetailClickedListener(detailClickedListener);

            MyCustomLayoutManager customLayoutManager = new MyCustomLayoutManager(cxt);
            holder.rv_list.setLayoutManager(customLayoutManager);
            customLayoutManager.isAutoMeasureEnabled();
            holder.rv_list.setHasFixedSize(true);
            holder.rv_list.setItemAnimator(new DefaultItemAnimator());
            holder.rv_list.setAdapter(holder.mAdapter);
            // Nested scrolling is switched off so the inner list does not scroll on its own inside
            // the outer one.
            holder.rv_list.setNestedScrollingEnabled(false);
            holder.rv_list.setClipToPadding(false);
            ((SimpleItemAnimator) holder.rv_list.getItemAnimator()).setSupportsChangeAnimations(false);
            // For now the pool may keep as many type-0 views as the group has children, for
            // example 6 for a group with 6 children.
            holder.rv_list.getRecycledViewPool().setMaxRecycledViews(0, articleTag.children.size());

            // Shrink the recycled view pool again once the first layout has been posted
            new Handler().post(() -> holder.rv_list.getRecycledViewPool().setMaxRecycledViews(0, 1));

        } else if (holder.mAdapter != null ){
            // Same group with an existing adapter: only the due date is refreshed and the whole
            // nested list is redrawn. A group with null or empty children never gets a nested
            // adapter, so its list stays without one.
            holder.mAdapter.dueDate = dueDate;
            holder.mAdapter.notifyDataSetChanged();
        }
        // This runs last, so the minSelection and maxSelection left after a bind come from
        // checkValidity, not from the subtitle branches above. Because these fields are shared by
        // the whole adapter, they describe the group bound most recently.
        checkValidity(articleTag);
    }

    /**
     * Works out the bounds for the group, starting from 0 and 0, so non-selectable
     * groups end at 0 and 0. It also drops any stored
     * validation message for this group.
     */
    private void checkValidity( RelatedArticles articleTag) {
        minSelection = 0;
        maxSelection = 0;
        if (articleTag.selectable != null && articleTag.selectable) {

            if (articleTag.min != null) {
                if (articleTag.min == 0) {
                    if (articleTag.max == null || articleTag.max == 0) {
                        minSelection = 0;
                        maxSelection = 0;
                    } else {
                        minSelection = 0;
                        maxSelection = articleTag.max;
                    }
                } else if (articleTag.min == 1) {
                    if (articleTag.max == null || articleTag.max == 0 || articleTag.max == 1) {
                        minSelection = 1;
                        maxSelection = 1;
                    } else {
                        minSelection = 1;
                        maxSelection = articleTag.max;
                    }
                } else {
                    // For a min above 1 the minimum is kept as given: min 3 with max 1 ends as 3
                    // and 0, and min 2 with max 5 ends as 2 and 5.
                    if (articleTag.max == null || articleTag.max == 0 || articleTag.max == 1) {
                        minSelection = articleTag.min;
                        maxSelection = 0;
                    } else {
                        minSelection = articleTag.min;
                        maxSelection = articleTag.max;
                    }
                }
            } else {
                if (articleTag.max == null || articleTag.max == 0) {
                    minSelection = 0;
                    maxSelection = 0;
                } else {
                    minSelection = 0;
                    maxSelection = articleTag.max;
                }
            }
        }
        // The map is the one handed to the constructor, so the caller sees the entry for this _id
        // gone; a missing key leaves it unchanged.
        validationMessages.remove(articleTag._id);
    }

    /**
     * Forwards to the add listener when one is set; otherwise the click is ignored.
     */
    public void onAddButtonClicked(Product product, int quantity) {
        if (addButtonClickedListener != null) {
            addButtonClickedListener.onClick(product, quantity);
        }
    }

    public void onSubtractButtonClicked(Product product, int quantity) {
        if (subtractButtonClickedListener != null) {
            subtractButtonClickedListener.onClick(product, quantity);
        }
    }

    /**
     * Passes adapterPosition and openTextOnly through unchanged, or does nothing when no detail
     * listener is set.
     */
    public void onDetailClicked(Product product, int adapterPosition, boolean openTextOnly) {
        if (detailClickedListener != null) {
            detailClickedListener.onClick(product, adapterPosition, openTextOnly);
        }
    }

    /**
     * Handed to each nested ProductsAdapter when it is built; while null, onAddButtonClicked drops
     * the click.
     */
    private ProductsAdapter.OnAddButtonClickedListener addButtonClickedListener;
    public void onAddButtonClickedListener(ProductsAdapter.OnAddButtonClickedListener listener) {
        this.addButtonClickedListener = listener;
    }

    private ProductsAdapter.OnSubtractButtonClickedListener subtractButtonClickedListener;
    public void onSubtractButtonClickedListener(ProductsAdapter.OnSubtractButtonClickedListener listener) {
        this.subtractButtonClickedListener = listener;
    }

    private ProductsAdapter.OnDetailClickedListener detailClickedListener;
    public void onDetailClickedListener(ProductsAdapter.OnDetailClickedListener listener) {
        this.detailClickedListener = listener;
    }

    private ProductsAdapter.OnBookButtonClickedListener bookButtonClickedListener;
    public void onBookButtonClickedListener(ProductsAdapter.OnBookButtonClickedListener listener) {
        this.bookButtonClickedListener = listener;
    }

    public void onBookButtonClicked(Product product, int quantity) {
        if (bookButtonClickedListener != null) {
            bookButtonClickedListener.onClick(product, quantity);
        }
    }

    /**
     * Keeps the group's views along with the nested adapter and the group it was built for.
     * onBindGroupViewHolder compares that group to decide whether to rebuild.
     */
    public class GroupViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_title;
        private TextView tv_subtitle;
        private RecyclerView rv_list;
        private ProductsAdapter mAdapter;
        private RelatedArticles mGroup;

        GroupViewHolder(View v) {
            super(v);
            tv_title = v.findViewById(R.id.tv_title);
            tv_subtitle = v.findViewById(R.id.tv_subtitle);
            rv_list = v.findViewById(R.id.rv_items);
            // As an inner class, the holder writes the adapter's own res field, replacing it with
            // this view's resources.
            res = v.getResources();
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private LeftSideCheckedTextView ctv_title;
        private RecyclerView rv_list;
        private TextView tv_price;
        private TextView tvReferencePrice;
        private TextView tv_execution_time;

        ItemViewHolder(View v) {
            super(v);
            ctv_title = v.findViewById(R.id.ctv_title);
            rv_list = v.findViewById(R.id.rv_groups);
            tv_price = v.findViewById(R.id.tv_price);
            tvReferencePrice = v.findViewById(R.id.tvReferencePrice);
            tv_execution_time = v.findViewById(R.id.tv_execution_time);
            res = v.getResources();
        }
    }

    private Supplier supplier;
    /**
     * Shared by all groups and rewritten on each group bind; 0 and 0 is what an "Optional" group
     * produces.
     */
    public int minSelection = 0;
    public int maxSelection = 0;
    private Resources res;
    private Context cxt;
    public OnSelectedValueChangeListener  organizationCampaignListener;
    public List<OrganizationCampaign> organizationCampaigns;
    /**
     * The empty map created here is always replaced by the constructor's argument, which must be
     * non-null because checkValidity removes from it on every group bind.
     */
    private HashMap<String, String> validationMessages = new HashMap<>();
    public BaseInterface updateListener;
    private ArticleOrderRequestDetails articleOrderRequest;
    private OnProductListener productListener;
    public boolean splitByArticleType = true;
    /**
     * Copied into nested adapters when they are built and on each rebind of the same group, so a
     * new value reaches the nested lists only after the groups are bound again.
     */
    public Date dueDate;
    public boolean readOnly;
    private Session session;
    /**
     * Read once from Session in the constructor and used only for the read-only check.
     */
    private User user;
    /**
     * Only entries whose type equals "option", compared case-sensitively, count as groups; a null
     * or any other type makes an item.
     */
    @Override
    protected boolean isGroup(RelatedArticles item) {
        return item.type != null && item.type.equals("option");
    }

    private RelatedArticles parent = null;
    private int expandableDepth = 0;
    private int depth = 0;
    public ExtraOptionListener listener;
    private RecyclerView.ViewHolder parentHolder = null;

    @Override
    protected void onBindItemViewHolder(ItemViewHolder holder, RelatedArticles article,int position) {
        holder.ctv_title.setText(article.title);

        // The nested list shows when the parent is explicitly not selectable, when the title is
        // checked, or when depth is within expandableDepth; otherwise it is set to GONE. With
        // depth and expandableDepth both at their starting 0, the depth test passes.
        if (parent != null && parent.selectable != null && !parent.selectable) {
            holder.rv_list.setVisibility(View.VISIBLE);
        } else if (holder.ctv_title.isChecked() || depth <= expandableDepth){
            holder.rv_list.setVisibility(View.VISIBLE);
        } else {
            holder.rv_list.setVisibility(View.GONE);
        }
    }

    @Override
    public long getItemId(int position) {
        // The position is passed as both arguments of getUniqueId, so an id follows the row's
        // position rather than its content.
        return getUniqueId(position, position);
    }

    @Override
    protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_related_article_item, parent, false);

        return new ItemViewHolder(v);
    }

    /**
     * The Context must be non-null: it builds the Session and supplies resources. The user is
     * captured from that Session only once, here.
     */
    public RelatedArticlesAdapter(List<RelatedArticles> articleTags, Supplier supplier, OnProductListener productListener, HashMap<String, String> validationMessages, Context cxt) {
        addAll(articleTags);
        this.cxt = cxt;
        this.productListener = productListener;
        this.validationMessages = validationMessages;
        setHasStableIds(true);
        session = new Session(cxt);
        this.supplier = supplier;
        res = cxt.getResources();
        this.user = session.getUser();
    }
}
