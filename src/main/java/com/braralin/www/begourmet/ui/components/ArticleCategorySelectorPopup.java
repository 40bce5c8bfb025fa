/*
 * Shows a full-screen popup of article categories in a three-column grid, where rows the adapter
 * marks as headers span the full width. showPopupWindow sizes the body to 90% of the screen
 * height. After a 100 ms delay it creates the window, flattens listItems for the adapter,
 * highlights selectedArticleCategory and scrolls to it. The shown flag ties dismiss() to that
 * delayed step.
 */
package com.braralin.www.begourmet.ui.components;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.adapters.ArticleCategorySelectorVerticalAdapter;
import com.braralin.www.begourmet.api.entities.ArticleCategory;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;

import java.util.ArrayList;
import java.util.List;

public class ArticleCategorySelectorPopup {

	private PopupWindow popupWindow;
	private RelativeLayout rl_btn_close;
	private RecyclerView rvList;
	private ArticleCategorySelectorVerticalAdapter mAdapter;
	/**
	 * Set by the caller before showPopupWindow; when non-null the adapter marks it, and the list
	 * scrolls to the adapter's selectedPosition.
	 */
	public ArticleCategory selectedArticleCategory;

	public List<ArticleCategory> listItems = new ArrayList<>();
	public OnAdapterItemChangedListener<ArticleCategory> mListener;

	private boolean shown = false;

	public ArticleCategorySelectorPopup(){
		shown = true;
	}

	public ArticleCategorySelectorPopup(List<ArticleCategory> listItems, OnAdapterItemChangedListener<ArticleCategory> mListener){
		this.listItems = listItems;
		this.mListener = mListener;
		shown = true;
	}

	public View getView(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		View inflatedView = inflater.inflate(R.layout.component_article_category_selector, null);
		return inflatedView;
	}

	public boolean isShown() {
		return shown;
	}

	public void showPopupWindow(final View view) {

		shown = true;
		final View popupView = getView(view.getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
				.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0,100,0,0);
		popupView.setLayoutParams(params);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		// Metrics come from the Activity behind the view's context, unwrapping one appcompat
		// ContextThemeWrapper layer; any other context type fails the cast with
		// ClassCastException.
		if (view.getContext() instanceof ContextThemeWrapper) {
			Context baseContext = ((ContextThemeWrapper) view.getContext()).getBaseContext();
			((Activity) (baseContext)).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		} else {
			((Activity) view.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		}
		int height = displayMetrics.heightPixels;

		RelativeLayout rl_body = popupView.findViewById(R.id.rl_body);

		// Body height is 90% of the display height, e.g. 2000 px gives 1800; if the metrics stay
		// zero, the layout's own height is kept.
		if(height>0){
			rl_body.getLayoutParams().height = (int)( height* 0.9f);
		}

		// The window is built and shown 100 ms later, so every field set in the runnable stays
		// null until then; if dismiss() ran or the view left its window meanwhile, nothing is
		// shown.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!shown || !view.isAttachedToWindow())
					return;
				popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
				popupWindow.setOutsideTouchable(true);
				popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);

				popupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
				rl_btn_close = popupView.findViewById(R.id.rl_btn_close);
				rvList = popupView.findViewById(R.id.rvList);

				GridLayoutManager gridLayoutManager
						= new GridLayoutManager(view.getContext(), 3);
				// Header rows take all three spans so they sit alone on a row; every other
				// category takes one cell, giving three per row.
				gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						if (mAdapter.isHeader(position)) {
							return gridLayoutManager.getSpanCount();
						} else {
							return 1;
						}
					}
				});
				gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
				rvList.setLayoutManager(gridLayoutManager);

				rl_btn_close.setOnClickListener(v ->{
					dismiss();
				});

				// The flattened copy goes to the adapter only, so listItems keeps its nesting for
				// later shows.
				List<ArticleCategory> flatItems = updateArticleCategoriesOnOneLevel(listItems);
				mAdapter = new ArticleCategorySelectorVerticalAdapter(view.getContext(), flatItems, mListener);
				rvList.setAdapter(mAdapter);
				// The pool for view type 0 is raised to hold every item, then the posted message
				// lowers it back to one after the current work on this thread finishes.
				rvList.getRecycledViewPool().setMaxRecycledViews(0, mAdapter.getItemCount());

				Handler handler = new Handler();
				handler.post(()-> rvList.getRecycledViewPool().setMaxRecycledViews(0, 1));

				if(selectedArticleCategory != null )
					mAdapter.setSelectedItem(selectedArticleCategory);

				RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(view.getContext()) {
					private static final float MILLISECONDS_PER_INCH = 10f;

					@Override
					protected int getVerticalSnapPreference() {
						return LinearSmoothScroller.SNAP_TO_START;
					}

					@Override
					protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
						// Returns milliseconds per pixel: 10 ms per inch over the screen density,
						// e.g. 10 / 420 dpi ≈ 0.024 ms, so a 2000 px jump takes about 48 ms.
						return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
					}
				};

				smoothScroller.setTargetPosition(mAdapter.selectedPosition);
				rvList.getLayoutManager().startSmoothScroll(smoothScroller);

				// Touches that no child consumes fall through to the root view and close the
				// popup, so tapping empty space dismisses it.
				popupView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						dismiss();
						return true;
					}
				});
			}
		}, 100L);
	}

	/**
	 * Flattens one level: each visible item becomes a clone with its children cleared and level 0,
	 * followed by its original children. E.g. [A(visible; B, C), D(hidden)] gives [A', B, C];
	 * children are not checked for visibility, and null yields an empty list.
	 */
	public List<ArticleCategory> updateArticleCategoriesOnOneLevel(List<ArticleCategory> items){
		List<ArticleCategory> result = new ArrayList<>();

		if(items!= null) {
			for (ArticleCategory item : items) {
				if (item.isVisible) {
					ArticleCategory parentItem = item.cloneObject();
					if (parentItem.children != null && parentItem.children.size() > 0)
						parentItem.children.clear();
					parentItem.level = 0;
					result.add(parentItem);
					if (item.children != null && item.children.size() > 0)
						result.addAll(item.children);
				}
			}
		}
		return result;
	}

	public void dismiss() {
		// Cleared before dismissing so a still-pending delayed runnable sees it and returns;
		// popupWindow is null until that runnable runs, hence the check.
		shown = false;
		if(popupWindow != null)
			popupWindow.dismiss();
	}
}
