/*
 * Shimmer loading placeholder that inflates its own layout and drives the inner shimmer container:
 * starting shows the view, stopping hides it with GONE.
 */
package com.braralin.www.begourmet.ui.components;

import android.content.Context;
import android.util.AttributeSet;

import com.braralin.www.begourmet.R;
import com.facebook.shimmer.ShimmerFrameLayout;

public class CustomShimmer extends ShimmerFrameLayout {

	ShimmerFrameLayout shimmer_view_container;
	private Context context;

	/**
	 * This constructor does not inflate, so startShimmer and stopShimmer need an instance built
	 * from XML through the two-argument constructor.
	 */
	public CustomShimmer(Context context) {
		super(context);

	}

	public CustomShimmer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context, attrs);

	}


	private void init(Context context, AttributeSet attrs){
		this.context = context;
		inflate(context, R.layout.activity_order_shimmer, this);
		initComponents();
	}

	private void initComponents(){
		shimmer_view_container = findViewById(R.id.shimmer_view_container);
	}

	@Override
	public void startShimmer() {
		shimmer_view_container.startShimmer();
		this.setVisibility(VISIBLE);
	}

	@Override
	public void stopShimmer() {
		shimmer_view_container.stopShimmer();
		this.setVisibility(GONE);
	}
}
