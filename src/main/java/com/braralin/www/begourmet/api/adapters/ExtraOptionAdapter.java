/*
 * Shows a tree of extra options as nested lists. Rows whose type is "option" are bound as groups
 * with a heading and a selection rule, and all other rows are bound as selectable items. Any row
 * with children gets its own ExtraOptionAdapter, one depth lower, in an inner RecyclerView, and
 * every adapter in a tree shares the order request, supplier, context, update listener and
 * validationMessages map. A click toggles an item's mark, then adds a copy of the item without its
 * children to the parent's value list, or removes it and clears the values below it. Radio groups
 * also clear their siblings. After each change the parent's count is checked against its min and
 * max, an error keyed by its _id is put into or removed from the shared map, the list is redrawn
 * and updateListener is called.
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
import com.braralin.www.begourmet.api.ExtraOptions;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.OnProductListener;
import com.braralin.www.begourmet.api.listeners.ExtraOptionListener;
import com.braralin.www.begourmet.ui.components.LeftSideCheckedTextView;
import com.braralin.www.begourmet.utils.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExtraOptionAdapter extends NestedRecyclerViewAdapter<ExtraOptions, ExtraOptionAdapter.GroupViewHolder, ExtraOptionAdapter.ItemViewHolder> {

    private Context cxt;
    /**
     * The option whose children this adapter lists. Selections made here are stored in its value
     * list, and item rows read its selectable, min and max to choose radio or checkbox behaviour.
     */
    private ExtraOptions parent = null;
    /**
     * Nested lists at a depth up to expandableDepth always stay visible. Deeper ones show only
     * when their row is checked or the parent is marked not selectable. Each nested adapter gets
     * depth + 1.
     */
    private int expandableDepth = 0;
    private int depth = 0;
    private OnProductListener productListener;

    public ExtraOptionListener listener;
    private Supplier supplier;
    private Session session;
    private ArticleOrderRequestDetails articleOrderRequest;
    /**
     * The constructor replaces this with the caller's map, and every nested adapter gets the same
     * one, so the errors of all groups at all depths end up in one map keyed by group _id.
     */
    private HashMap<String, String> validationMessages = new HashMap<>();
    private Resources res;
    /**
     * Overwritten by every group bind and every checkValidity call, so these hold the limits of
     * whichever group was handled last.
     */
    public int minSelection = 0;
    public int maxSelection = 0;
    private RecyclerView.ViewHolder parentHolder = null;
    /**
     * Copied into each nested adapter when it is built, so a change at any depth calls the same
     * listener.
     */
    public BaseInterface updateListener;

    public ExtraOptionAdapter(ArticleOrderRequestDetails articleOrderRequest, List<ExtraOptions> children, Supplier supplier, ExtraOptions parent, int expandableDepth, int start, OnProductListener listener, HashMap<String, String> validationMessages, Context cxt) {
        this.addAll(children);
        this.cxt = cxt;
        this.parent = parent;
        this.expandableDepth = expandableDepth;
        this.depth = start;
        this.productListener = listener;
        this.validationMessages = validationMessages;
        this.articleOrderRequest = articleOrderRequest;
        // Ids come from getItemId, which builds them from the row position.
        this.setHasStableIds(true);
        session = new Session(cxt);
        this.supplier = supplier;
        this.res = cxt.getResources();
        this.listener = new ExtraOptionListener() {
            @Override
            public void checkBoxItemClick(ExtraOptionAdapter.ItemViewHolder mItemViewHolder, ExtraOptions parent, ExtraOptions item, int position) {
                super.checkBoxItemClick(mItemViewHolder, parent, item, position);
                // The view's mark is flipped first, and its new state decides whether the item is
                // added to or removed from the parent's value list.
                mItemViewHolder.ctv_title.setChecked(!mItemViewHolder.ctv_title.isChecked());
                Boolean checked = mItemViewHolder.ctv_title.isChecked();
                // The value list stores copies, and the copy has its children stripped so a stored
                // selection does not carry the option's subtree.
                ExtraOptions optClone = item.cloneObject();
                if (optClone.children != null)
                    optClone = removeFields(optClone);
                if (checked)
                    parent.value.add(optClone);
                else {
                    Util.removeItem(parent.value, optClone);
                    // Unchecking also clears the selections made under this item at every depth,
                    // so choices in a now-hidden nested list do not remain.
                    if (item.children != null)
                        uncheckChildren(item.children);
                }
                notifyDataSetChanged();
                // Validation runs after the value list has changed, so the shared error map
                // matches the new count before updateListener is called.
                checkValidity(parent);
                if (updateListener != null)
                    updateListener.updateData();
            }


            @Override
            public void radioButtonItemClick(ExtraOptionAdapter.ItemViewHolder mItemViewHolder, ExtraOptions parent, ExtraOptions item, int position) {
                super.radioButtonItemClick(mItemViewHolder, parent, item, position);
                mItemViewHolder.ctv_title.setChecked(!mItemViewHolder.ctv_title.isChecked());
                Boolean checked = mItemViewHolder.ctv_title.isChecked();
                // The whole selection is cleared first, so a radio group holds at most one item.
                // Tapping the checked item again leaves the group empty.
                parent.value.clear();
                if (checked) {
                    ExtraOptions optClone = item.cloneObject();
                    if (optClone.children != null)
                        optClone = removeFields(optClone);
                    parent.value.add(optClone);
                } else if (item.children != null) {
                    uncheckChildren(item.children);
                }
                // This uses the adapter's own parent. It clears the nested selections of every
                // other option in the group, matched by _id.
                uncheckSiblings(item);
                notifyDataSetChanged();
                checkValidity(parent);
                if (updateListener != null)
                    updateListener.updateData();
            }
        };
    }

    /**
     * Hands the public "children" field to Util.removeFields. If the field lookup or access fails,
     * the stack trace is printed and the option is returned as received.
     */
    private ExtraOptions removeFields(ExtraOptions option) {
        List<Field> fieldsToRemove = null;
        try {
            fieldsToRemove = new ArrayList<>();
            fieldsToRemove.add(option.getClass().getField("children"));
            option = Util.removeFields(option, fieldsToRemove);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return option;
    }

    /**
     * Recursively clears the value list of every option in the subtree. Options with a null or
     * empty children list end the recursion.
     */
    private void uncheckChildren(List<ExtraOptions> children) {
        for (ExtraOptions item : children) {
            item.value.clear();
            if (item.children != null && item.children.size() > 0) {
                uncheckChildren(item.children);
            }
        }
    }

    /**
     * Does nothing when the adapter has no parent. Only options whose _id differs from the clicked
     * item are cleared.
     */
    private void uncheckSiblings(ExtraOptions item) {
        if (parent != null) {
            for (ExtraOptions option : parent.children) {
                if (!option._id.equals(item._id)) {
                    option.value.clear();
                    if (option.children != null && option.children.size() > 0) {
                        uncheckChildren(option.children);
                    }
                }
            }
        }
    }

    @Override
    protected ExtraOptionAdapter.GroupViewHolder onCreateGroupViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_extra_option_group, parent, false);
        return new ExtraOptionAdapter.GroupViewHolder(view);
    }

    @Override
    protected void onBindGroupViewHolder(final ExtraOptionAdapter.GroupViewHolder mParentHolder, ExtraOptions group, int position) {
        mParentHolder.tv_title.setText(group.title);
        // Subtitle examples: min 0 with max 3 gives "Choose up to 3 items", and max 1 gives
        // "Choose up to 1 item". min 1 with max 4 gives "Choose 1 to 4 items". min 1 with max 1, 0
        // or null gives "Choose one". A group that is not selectable gets an empty subtitle.
        if (group.selectable != null && group.selectable) {
            if (group.min != null) {
                if (group.min == 0) {
                    if (group.max != null && group.max != 0) {
                        minSelection = 0;
                        maxSelection = group.max;
                        mParentHolder.tv_subtitle.setText(String.format("Choose up to %s item%s", group.max, group.max != 1 ? "s" : ""));
                    } else {
                        maxSelection = 0;
                        minSelection = 0;
                        mParentHolder.tv_subtitle.setText("Optional");
                    }
                } else if (group.min == 1) {
                    if (group.max != null && group.max != 0 && group.max != 1) {
                        minSelection = 1;
                        maxSelection = group.max;
                        mParentHolder.tv_subtitle.setText(String.format("Choose 1 to %s items", group.max));
                    } else {
                        minSelection = 1;
                        maxSelection = 1;
                        mParentHolder.tv_subtitle.setText("Choose one");
                    }
                } else {
                    // For min 2 or more: min 2 with max 5 gives "Choose 2 to 5 items". With max
                    // null, 0 or 1 the text is "Choose one or more".
                    if (group.max != null && group.max != 0 && group.max != 1) {
                        mParentHolder.tv_subtitle.setText(String.format("Choose %s to %s items", group.min, group.max));
                    } else {
                        minSelection = 1;
                        maxSelection = 0;
                        mParentHolder.tv_subtitle.setText("Choose one or more");
                    }
                }
            } else {
                if (group.max != null && group.max != 0) {
                    minSelection = 0;
                    maxSelection = group.max;
                    mParentHolder.tv_subtitle.setText(String.format("Choose up to %s item%s", group.max, group.max != 1 ? "s" : ""));
                } else {
                    minSelection = 0;
                    maxSelection = 0;
                    mParentHolder.tv_subtitle.setText("Optional");
                }
            }
        } else {
            mParentHolder.tv_subtitle.setText("");
        }
        // A child adapter is built for each group the holder shows. Rebinding the same group only
        // refreshes it.
        if ((mParentHolder.mAdapter == null || mParentHolder.mAdapter.parent != group) && group.children != null && group.children.size() > 0) {
            // A nested adapter gets no product listener and one more depth. It shares the request,
            // supplier, error map and context with this adapter.
            mParentHolder.mAdapter = new ExtraOptionAdapter(this.articleOrderRequest, group.children, this.supplier, group, this.expandableDepth, this.depth + 1, null, this.validationMessages, this.cxt);
            mParentHolder.mAdapter.parentHolder = mParentHolder;
            mParentHolder.mAdapter.updateListener = updateListener;
            MyCustomLayoutManager mLayoutManager = new MyCustomLayoutManager(cxt);
            mLayoutManager.isAutoMeasureEnabled();
            mParentHolder.rv_list.setLayoutManager(mLayoutManager);
            mParentHolder.rv_list.setHasFixedSize(true);
            mParentHolder.rv_list.setItemAnimator(new DefaultItemAnimator());
            mParentHolder.rv_list.setAdapter(mParentHolder.mAdapter);
            mParentHolder.rv_list.setNestedScrollingEnabled(false);
            mParentHolder.rv_list.setClipToPadding(false);
            ((SimpleItemAnimator) mParentHolder.rv_list.getItemAnimator()).setSupportsChangeAnimations(false);
            // The pool for view type 0 first allows as many recycled views as there are children.
            // The posted task lowers the limit to 1 once the current message on this thread's
            // looper has finished.
            mParentHolder.rv_list.getRecycledViewPool().setMaxRecycledViews(0, group.children.size());

            new Handler().post(() -> mParentHolder.rv_list.getRecycledViewPool().setMaxRecycledViews(0, 1));
        } else if (mParentHolder.mAdapter != null && mParentHolder.mAdapter.parent == group) {
            mParentHolder.mAdapter.notifyDataSetChanged();
        } else if (mParentHolder.mAdapter != null) {
            mParentHolder.mAdapter = null;
            mParentHolder.rv_list.setAdapter(null);
        }

        // Validation also runs on every bind, so a group's error is in the shared map before the
        // user taps anything.
        checkValidity(group);
    }

    /**
     * Works out the limits from selectable, min and max, then compares them with the size of
     * group.value. A group that is not selectable keeps both limits at 0, so its error entry is
     * always removed.
     */
    private void checkValidity(ExtraOptions group) {
        minSelection = 0;
        maxSelection = 0;
        if (group.selectable != null && group.selectable) {
            if (group.min != null) {
                if (group.min == 0) {
                    if (group.max != null && group.max != 0) {
                        minSelection = 0;
                        maxSelection = group.max;
                    } else {
                        maxSelection = 0;
                        minSelection = 0;
                    }
                } else if (group.min == 1) {
                    // A max of null, 0 or 1 with min 1 means exactly one. For example, min 1 and
                    // max 3 gives a range of 1 to 3.
                    if (group.max != null && group.max != 0 && group.max != 1) {
                        minSelection = 1;
                        maxSelection = group.max;
                    } else {
                        minSelection = 1;
                        maxSelection = 1;
                    }
                } else {
                    // For min 2 or more, a max of null, 0 or 1 leaves no upper limit. For example,
                    // min 2 and max 1 gives minSelection 2 and maxSelection 0.
                    if (group.max != null && group.max != 0 && group.max != 1) {
                        minSelection = group.min;
                        maxSelection = group.max;
                    } else {
                        minSelection = group.min;
                        maxSelection = 0;
                    }
                }
            } else {
                if (group.max != null && group.max != 0) {
                    minSelection = 0;
                    maxSelection = group.max;
                } else {
                    minSelection = 0;
                    maxSelection = 0;
                }
            }
        }
        String error = "";
        // A limit of 0 disables its check. For example, with min 1 and an empty value list the
        // error is "You must select at least 1 " followed by the title. With max 2 and three
        // selected items the error is "You must select at most 2 " followed by the title.
        if (minSelection > 0) {
            if (group.value.size() < minSelection)
                error = String.format("You must select at least %s %s", minSelection, group.title);
        }
        if (maxSelection > 0) {
            if (group.value.size() > maxSelection) {
                error = String.format("You must select at most %s %s", maxSelection, group.title);
            }
        }
        // An empty error means the count fits, so any earlier entry for this _id is removed.
        if (!error.equals(""))
            validationMessages.put(group._id, error);
        else
            validationMessages.remove(group._id);
    }

    @Override
    protected ExtraOptionAdapter.ItemViewHolder onCreateItemViewHolder(final ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_extra_option_item, parent, false);
        return new ExtraOptionAdapter.ItemViewHolder(view);
    }

    @Override
    protected void onBindItemViewHolder(final ExtraOptionAdapter.ItemViewHolder mItemViewHolder, final ExtraOptions child, final int position) {

        // A positive quantity is prefixed to the title. For example, quantity 2 shows "2 X "
        // before the title.
        mItemViewHolder.ctv_title.setText((child.quantity != null && child.quantity > 0 ? child.quantity + " X " : "") + child.title);

        if (this.parent.selectable != null && this.parent.selectable) {
            // Radio behaviour applies only when the parent's min and max are both exactly 1. Any
            // other selectable group uses checkboxes.
            if (this.parent.min != null && this.parent.max != null && this.parent.min == 1 && this.parent.max == 1) {
                mItemViewHolder.ctv_title.setCheckMarkDrawable(R.drawable.abc_btn_radio_material);
                mItemViewHolder.ctv_title.setOnClickListener(v -> radioButtonClicked(mItemViewHolder, this.parent, child, position));
            } else {
                mItemViewHolder.ctv_title.setCheckMarkDrawable(R.drawable.abc_btn_check_material);
                mItemViewHolder.ctv_title.setOnClickListener(v -> checkBoxClicked(mItemViewHolder, this.parent, child, position));
            }
        } else {
            //Not selectable
            mItemViewHolder.ctv_title.setCheckMarkDrawable(null);
            mItemViewHolder.ctv_title.setOnClickListener(null);
        }

        // The mark is rebuilt from the parent's value list on every bind, so it survives recycling
        // and notifyDataSetChanged.
        if (this.parent != null && Util.checkItemExists(this.parent.value, child))
            mItemViewHolder.ctv_title.setChecked(true);
        else
            mItemViewHolder.ctv_title.setChecked(false);

        // The reference price is shown only when it differs from the price. It is followed by the
        // order's currency code, or by nothing when the code is absent.
        if (child.referencePrice != child.price) {
            mItemViewHolder.tvReferencePrice.setVisibility(View.VISIBLE);
            mItemViewHolder.tvReferencePrice.setText(String.format("%s %s", child.referencePrice, articleOrderRequest != null && articleOrderRequest.currency != null && articleOrderRequest.currency.code != null ? articleOrderRequest.currency.code : ""));
        } else
            mItemViewHolder.tvReferencePrice.setVisibility(View.GONE);


        // A price of 0 hides the label. Otherwise the price gets a "+" prefix unless the category
        // is "model"; for example, a price of 2.5 shows "+2.5" followed by the currency code.
        if (child.price != 0) {
            mItemViewHolder.tv_price.setText(String.format("%s%s %s", child.category != null && child.category.equals("model") ? "" : "+", child.price, articleOrderRequest != null && articleOrderRequest.currency != null && articleOrderRequest.currency.code != null ? articleOrderRequest.currency.code : ""));
            mItemViewHolder.tv_price.setVisibility(View.VISIBLE);
        } else {
            mItemViewHolder.tv_price.setVisibility(View.GONE);
        }

        // For example, an execution time of 15 shows "(15 ')".
        if (child.executionTime != null && child.executionTime > 0) {
            mItemViewHolder.tv_execution_time.setText(String.format("(%s ')", child.executionTime != null && child.executionTime > 0 ? child.executionTime : ""));
            mItemViewHolder.tv_execution_time.setVisibility(View.VISIBLE);
        } else {
            mItemViewHolder.tv_execution_time.setVisibility(View.GONE);
        }

        // Same rebuild, refresh or detach rule as for group rows, applied to an item's own
        // children.
        if ((mItemViewHolder.mAdapter == null || mItemViewHolder.mAdapter.parent != child) && child.children != null && child.children.size() > 0) {
            mItemViewHolder.mAdapter = new ExtraOptionAdapter(this.articleOrderRequest, child.children, this.supplier, child, this.expandableDepth, this.depth + 1, null, this.validationMessages, this.cxt);
            mItemViewHolder.mAdapter.parentHolder = mItemViewHolder;
            mItemViewHolder.mAdapter.updateListener = updateListener;
            MyCustomLayoutManager mLayoutManager = new MyCustomLayoutManager(cxt);
            mLayoutManager.isAutoMeasureEnabled();
            mItemViewHolder.rv_list.setLayoutManager(mLayoutManager);
            mItemViewHolder.rv_list.setHasFixedSize(true);
            mItemViewHolder.rv_list.setItemAnimator(new DefaultItemAnimator());
            mItemViewHolder.rv_list.setAdapter(mItemViewHolder.mAdapter);
            mItemViewHolder.rv_list.setNestedScrollingEnabled(false);
            mItemViewHolder.rv_list.setClipToPadding(false);
            ((SimpleItemAnimator) mItemViewHolder.rv_list.getItemAnimator()).setSupportsChangeAnimations(false);
            mItemViewHolder.rv_list.getRecycledViewPool().setMaxRecycledViews(0, child.children.size());

            new Handler().post(() -> mItemViewHolder.rv_list.getRecycledViewPool().setMaxRecycledViews(0, 1));

        } else if (mItemViewHolder.mAdapter != null && mItemViewHolder.mAdapter.parent == child) {
            mItemViewHolder.mAdapter.notifyDataSetChanged();
        } else if (mItemViewHolder.mAdapter != null) {
            mItemViewHolder.mAdapter = null;
            mItemViewHolder.rv_list.setAdapter(null);
        }

        // Only an explicit false in selectable counts here; a null selectable does not force the
        // nested list open.
        if ((this.parent.selectable != null && !this.parent.selectable) || mItemViewHolder.ctv_title.isChecked() || depth <= this.expandableDepth) {
            mItemViewHolder.rv_list.setVisibility(View.VISIBLE);
        } else {
            mItemViewHolder.rv_list.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isGroup(ExtraOptions item) {
        // Group rows are the ones whose type is exactly "option". A null type makes an item row.
        return item.type != null && item.type.equals("option");
    }

    /**
     * Both click methods forward to the listener field, which is public.
     */
    public void radioButtonClicked(ItemViewHolder mItemViewHolder, ExtraOptions parent, ExtraOptions item, int position) {
        listener.radioButtonItemClick(mItemViewHolder, parent, item, position);
    }

    public void checkBoxClicked(ItemViewHolder mItemViewHolder, ExtraOptions parent, ExtraOptions item, int position) {
        listener.checkBoxItemClick(mItemViewHolder, parent, item, position);
    }

    @Override
    public long getItemId(int position) {
        // The position is passed as both arguments, so an id follows the row's position rather
        // than the option itself.
        long id = position;
        return this.getUniqueId(id, id);
    }

    public class GroupViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView rv_list;
        private TextView tv_title;
        private TextView tv_subtitle;
        /**
         * Kept on the holder so a later bind can compare this adapter's parent with the new row
         * and decide whether to rebuild.
         */
        private ExtraOptionAdapter mAdapter;

        GroupViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_subtitle = itemView.findViewById(R.id.tv_subtitle);
            rv_list = itemView.findViewById(R.id.rv_items);
            res = itemView.getResources();
        }
    }


    public class ItemViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView rv_list;
        private LeftSideCheckedTextView ctv_title;
        private ExtraOptionAdapter mAdapter;
        private TextView tv_price;
        private TextView tvReferencePrice;
        private TextView tv_execution_time;

        ItemViewHolder(View itemView) {
            super(itemView);
            ctv_title = itemView.findViewById(R.id.ctv_title);
            rv_list = itemView.findViewById(R.id.rv_groups);
            tv_price = itemView.findViewById(R.id.tv_price);
            tvReferencePrice = itemView.findViewById(R.id.tvReferencePrice);
            tv_execution_time = itemView.findViewById(R.id.tv_execution_time);
            // Overwrites the outer adapter's res with this view's resources.
            res = itemView.getResources();
        }
    }
}
