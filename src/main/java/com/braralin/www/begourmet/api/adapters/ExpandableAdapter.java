/*
 * Renders a multi-level tree of ExpandableItem options through the MultiLevelAdapter library. Each
 * row shows a plain title or a radio button, a price, and an expand arrow, and is indented by its
 * view type. A click toggles the item's selection only under a selectable parent with more than
 * one child. If that parent's min/max are "1"/"1" or "0"/"1", siblings and up to two levels of
 * their descendants are cleared first. The expand button asks the MultiLevelRecyclerView to toggle
 * the group. mViewHolder and mItem are shared fields that each bind and click overwrite.
 */
package com.braralin.www.begourmet.api.adapters;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ExpandableItem;
import com.multilevelview.MultiLevelAdapter;
import com.multilevelview.MultiLevelRecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ExpandableAdapter extends MultiLevelAdapter {
    private List<ExpandableItem> mListItems;
    private Holder mViewHolder;
    private ExpandableItem mItem;
    private Context mContext;
    private MultiLevelRecyclerView mMultiLevelRecyclerView;

    // Constructor
    public ExpandableAdapter(Context mContext, List<ExpandableItem> list, MultiLevelRecyclerView mMultiLevelRecyclerView) {
        super(list);
        this.mListItems = list;
        this.mContext = mContext;
        this.mMultiLevelRecyclerView = mMultiLevelRecyclerView;
    }

    private void setExpandButton(ImageView imageView, boolean expanded) {
        // Expanded shows the down arrow and collapsed shows the up arrow.
        imageView.setImageResource(expanded ? R.drawable.ic_keyboard_arrow_down_black_24dp
                :
                R.drawable.ic_keyboard_arrow_up_black_24dp);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_expandable, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        mViewHolder = (Holder) holder;
        mItem = mListItems.get(position);
        // getRadio picks one of two widgets for the same text: the radio button is shown and the
        // title hidden, or the reverse.
        mViewHolder.mTitle.setVisibility(mItem.getRadio() ? View.GONE : View.VISIBLE);
        mViewHolder.rbTitle.setVisibility(mItem.getRadio() ? View.VISIBLE : View.GONE);
        mViewHolder.mTitle.setText(mItem.getText());
        mViewHolder.rbTitle.setText(mItem.getText());
        mViewHolder.rbTitle.setChecked(mItem.getSelected());
        mViewHolder.mPrice.setText(mItem.getPrice());

        // The expand control appears only when there are children and the list is non-empty.
        if (mItem.hasChildren() && mItem.getChildren().size() > 0) {
            setExpandButton(mViewHolder.mExpandIcon, mItem.isExpanded());
            mViewHolder.mExpandButton.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.mExpandButton.setVisibility(View.GONE);
        }

        // Indentation is 20 dp per view-type step, converted with rounding. For example, view type
        // 2 at density 3.0 gives 20*2*3+0.5 = 120.5, which becomes 120 px.
        float mScale = this.mContext.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (20 * getItemViewType(position) * mScale + 0.5f);

        // The margin is written into the existing layout params object of mTextBox.
        LinearLayout.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mViewHolder.mTextBox.getLayoutParams();
        params.leftMargin = dpAsPixels;
    }

    private class Holder extends RecyclerView.ViewHolder {
        TextView mTitle, mPrice;
        RadioButton rbTitle;
        ImageView mExpandIcon;
        LinearLayout mExpandButton;
        LinearLayout mTextBox;

        Holder(View v) {
            super(v);
            mTitle = v.findViewById(R.id.tvTitle);
            mPrice = v.findViewById(R.id.tvPrice);
            rbTitle = v.findViewById(R.id.rbTitle);
            mExpandIcon = v.findViewById(R.id.image_view);
            mTextBox = v.findViewById(R.id.text_box);
            mExpandButton = v.findViewById(R.id.expand_field);


            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is re-read at click time from the holder's current adapter
                    // position, and it replaces the shared mItem.
                    mItem = mListItems.get(getAdapterPosition());
                    // If the parent is not selectable, or it has only one child, the click changes
                    // no selection.
                    if ((mItem.parent != null) &&
                            (mItem.parent.children != null) &&
                            (mItem.parent.children.size() > 1) &&
                            (mItem.parent.selectable != null) &&
                            (mItem.parent.selectable)) {

                        List<ExpandableItem> items = new ArrayList<>();
                        List<ExpandableItem> elements = null;

                        // Java streams need API 24, so newer devices filter here. Older ones use
                        // VerificationExtra on a throwaway ExpandableItem(0). Siblings are items
                        // at the same level with the same parent but a different element.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                             elements = mListItems.stream()
                                    .filter(op -> ((op.getLevel() == mItem.getLevel()) && (op.parent == mItem.parent) && op.element != mItem.element))
                                    .collect(Collectors.toList());
                        } else {
                            elements = new ExpandableItem(0).VerificationExtra(mListItems, mItem);
                        }

                        // Since && binds tighter than ||, this reads (min 1 and max 1) or (min 0
                        // and max 1). A group with min "0" and max "2" skips the clearing, so
                        // several options can stay selected.
                        if ((mItem.parent.min != null && mItem.parent.min.equals("1"))
                                && (mItem.parent.max != null && mItem.parent.max.equals("1"))
                                || ((mItem.parent.min != null && mItem.parent.min.equals("0"))
                                && (mItem.parent.max != null && mItem.parent.max.equals("1")))) {
                            // Deselect all items of the same section
                            for (ExpandableItem item : elements
                            ) {
                                item.setSelected(false);
                                // Refresh uses each item's own stored position, not the click
                                // position.
                                notifyItemChanged(item.getPosition());
                                if (item.getChildren() != null) {
                                    // Descendants are the items one level deeper whose parent is
                                    // this item's element. Clearing goes down to grandchildren and
                                    // stops there.
                                    List<ExpandableItem> subItems = new ArrayList<>();

                                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                        subItems = mListItems.stream()
                                                .filter(op ->  ((op.getLevel() == item.getLevel() + 1) && (op.parent == item.element)))
                                                .collect(Collectors.toList());
                                    } else {
                                        subItems = new ExpandableItem(0).Verification(mListItems, item);
                                    }

                                    for (ExpandableItem childItem : subItems
                                    ) {
                                        childItem.setSelected(false);
                                        notifyItemChanged(childItem.getPosition());

                                        if (childItem.getChildren() != null) {
                                            List<ExpandableItem> subChildren = new ArrayList<>();

                                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                                subChildren = mListItems.stream()
                                                        .filter(op -> ((op.getLevel() == childItem.getLevel() + 1) && (op.parent == childItem.element)))
                                                        .collect(Collectors.toList());
                                            } else {
                                                subChildren = new ExpandableItem(0).Verification(mListItems, childItem);
                                            }

                                            for (ExpandableItem item_child : subChildren
                                            ) {
                                                item_child.setSelected(false);
                                                notifyItemChanged(item_child.getPosition());
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Toggle the clicked item
                        mItem.setSelected(!(mItem.getSelected()));
                        // Because this is a toggle, clicking the option that is already selected
                        // clears it, even in a "1"/"1" group.
                        notifyItemChanged(getAdapterPosition());
                    }
                }
            });

            // isExpanded is read after the group is toggled. The arrow rotates to -180 when the
            // group is now expanded and back to 0 otherwise.
            mExpandButton.setOnClickListener(view -> {
                mMultiLevelRecyclerView.toggleItemsGroup(getAdapterPosition());
                mExpandIcon.animate().rotation(mListItems.get(getAdapterPosition()).isExpanded() ? -180 : 0).start();
            });
        }
    }
}
