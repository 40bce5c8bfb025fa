/*
 * Shows a list of images as full-screen pages the user can swipe through. onCreate unwraps the
 * path list from the "imagePaths" binder extra and builds one ProductImageView fragment per path.
 * It then shows the pages in a ViewPager starting at the first; the close button finishes the
 * activity.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.ui.fragments.productTabs.ProductImageView;

import java.util.ArrayList;
import java.util.List;

public class ImageSliderFullscreen extends AppCompatActivity {
	private Button btnClose;
	/**
	 * Starts empty so a missing extra gives the pager zero pages instead of a null list.
	 */
	private ArrayList<String> imagePaths = new ArrayList<>();
	private Resources res;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_slider_fullscreen);

		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().getBinder("imagePaths") instanceof ObjectWrapperForBinder) {
				ObjectWrapperForBinder data = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("imagePaths");
				if (data != null) {
					// This cast is unchecked: a wrapped object that is not an ArrayList throws
					// ClassCastException, and the element types are never checked.
					imagePaths = (ArrayList<String>) data.getData();
				}
			}
		}

		ViewPager viewPager = findViewById(R.id.viewPager);
		btnClose = findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageSliderFullscreen.this.finish();
			}
		});

		FullScreenImageAdapter adapter = new FullScreenImageAdapter(getSupportFragmentManager(), this, imagePaths);

		viewPager.setAdapter(adapter);
		// Keeps one page on each side of the current page alive, so the next swipe does not have
		// to rebuild it.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setCurrentItem(0);
	}

	/**
	 * Creates every fragment up front and keeps them in mFragmentList, so getItem returns the same
	 * instance for a position and the count always equals the number of paths.
	 */
	class FullScreenImageAdapter extends FragmentStatePagerAdapter {
		private Activity _activity;
		private ArrayList<String> _imagePaths;
		private LayoutInflater inflater;
		private final List<Fragment> mFragmentList = new ArrayList<>();

		// constructor
		public FullScreenImageAdapter(FragmentManager fm, Context context, ArrayList<String> imagePaths) {
			// With this behavior only the visible page is resumed; the pages kept alive beside it
			// stop at STARTED.
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			this._activity = (Activity) context;
			this._imagePaths = imagePaths;

			ProductImageView fragment;
			// Three paths, for example, give three fragments at positions 0, 1 and 2, in list
			// order.
			for (String imagePath : imagePaths) {
				fragment = new ProductImageView(ImageSliderFullscreen.this);
				fragment.imagePath = imagePath;
				mFragmentList.add(fragment);
			}
		}

		@Override
		public Fragment getItem(int position) {
			// The pager only asks for positions below getCount(), so the index is always within
			// the list.
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}
	}
}
