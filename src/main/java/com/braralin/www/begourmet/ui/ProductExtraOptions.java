/*
 * An Android activity that lets the user edit one order line (quantity, extra options and a
 * free-text note) and hands the edited line back to the caller as its result. onCreate unwraps the
 * supplier, order line and product from binder extras and keeps a clone of the order line; the
 * plus and minus buttons and the ExtraOptionAdapter edit the clone. Each such change goes through
 * computeTotal, which recomputes the clone and refreshes the total label. The validationMessages
 * map is shared with the adapter, and confirmAndClose only copies the clone's values back into the
 * original and finishes while that map is empty. A share button sends a text message with a web
 * link for the product.
 */
package com.braralin.www.begourmet.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.MyCustomLayoutManager;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.adapters.ExtraOptionAdapter;
import com.braralin.www.begourmet.api.entities.ArticleOrderRequestDetails;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.utils.FirebaseAnalyticsUtil;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProductExtraOptions extends BaseActivity {
	Context cxt = this;
	private RecyclerView rv_list;
	private ExtraOptionAdapter mAdapter;
	private TextView tvTitle;
	private TextView tvTitle_footer;
	private TextView tvPrice;
	private TextView tvTotal;
	private TextView tvReferencePrice;
	private TextView tvReferenceTotal;
	private TextView tvDescription;
	private RelativeLayout rl_quantity_panel;
	private Button btnPlus;
	private Button btnMinus;
	private Button btnSubmit;
	private Button btnShare;
	private Product product;
	private Supplier supplier;
	/**
	 * The caller's order line stays untouched until confirmAndClose; the clone below receives all
	 * edits made on this screen.
	 */
	ArticleOrderRequestDetails articleOrderRequestDetail;
	ArticleOrderRequestDetails clonedArticleOrderRequestDetail;
	/**
	 * Passed to ExtraOptionAdapter; isValid treats any entry as a blocking error.
	 */
	HashMap<String, String> validationMessages = new HashMap<String, String>();
	EditText etChanges;
	EditText etQuantity;
	private Session session;
	/**
	 * Read from the intent (default -1) and returned unchanged in the result so the caller can
	 * locate the line.
	 */
	private int position;
	private boolean readOnly;
	private boolean bookMode;
	Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_extra_options);

		LinearLayout backbutton = (LinearLayout) this.findViewById(R.id.backbutton);
		backbutton.setOnClickListener(v -> close());

		btnPlus = (Button) findViewById(R.id.btnPlus);
		btnPlus.setOnClickListener(v -> addQuantity());

		btnMinus = (Button) findViewById(R.id.btnMinus);
		btnMinus.setOnClickListener(v -> subtractQuantity());

		etChanges = (EditText) findViewById(R.id.etChanges);
		etQuantity = (EditText) findViewById(R.id.etQuantity);

		btnSubmit = (Button) findViewById(R.id.btnSubmit);
		btnShare = (Button) findViewById(R.id.btnShare);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle_footer = (TextView) findViewById(R.id.tvTitle_footer);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvTotal = (TextView) findViewById(R.id.tvTotal);
		tvReferencePrice = (TextView) findViewById(R.id.tvReferencePrice);
		tvReferenceTotal = (TextView) findViewById(R.id.tvReferenceTotal);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		rl_quantity_panel = (RelativeLayout) findViewById(R.id.rl_quantity_panel);
		rv_list = (RecyclerView) findViewById(R.id.rv_list);
		session = new Session(this);
		res = getResources();

		// Each object arrives wrapped in ObjectWrapperForBinder; when the extra is missing the
		// instanceof test fails and the field stays null.
		if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("supplier") instanceof ObjectWrapperForBinder) {
			ObjectWrapperForBinder wrapperForSupplier = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("supplier");
			supplier = (Supplier) wrapperForSupplier.getData();
		}

		if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("articleOrderRequestDetail") instanceof ObjectWrapperForBinder){
			ObjectWrapperForBinder wrapperForArticleOrderRequestDetail = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("articleOrderRequestDetail");
			articleOrderRequestDetail = (ArticleOrderRequestDetails) wrapperForArticleOrderRequestDetail.getData();
			clonedArticleOrderRequestDetail = articleOrderRequestDetail != null ? articleOrderRequestDetail.cloneObject() : null;
		}

		if(getIntent().getExtras() != null && getIntent().getExtras().getBinder("product") instanceof ObjectWrapperForBinder){
			ObjectWrapperForBinder wrapperForarticle = (ObjectWrapperForBinder) getIntent().getExtras().getBinder("product");
			product = (Product) wrapperForarticle.getData();
		}

		// readOnly and bookMode default to false when the extras are absent.
		readOnly = getIntent().getBooleanExtra("readOnly", false);
		bookMode = getIntent().getBooleanExtra("bookMode", false);
		position = getIntent().getIntExtra("position", -1);

		// Runs after res is set, because the bookMode branch reads a string resource.
		setPageVisibility();
		
		// From here on the code reads the order line and its clone without null checks, so the
		// caller must always pass an order line.
		if (articleOrderRequestDetail.detail != null) {
			etChanges.setText(articleOrderRequestDetail.detail);
		}
		etQuantity.setText(String.valueOf(articleOrderRequestDetail.quantity));

		String logo = null;
		// The article's own image wins, then the product image; null lets DisplayLogo fall back to
		// the placeholder drawable.
		if(articleOrderRequestDetail != null && articleOrderRequestDetail.article != null && articleOrderRequestDetail.article.image != null)
			logo = articleOrderRequestDetail.article.image;
		else
			logo = product == null ? null : product.image;
		
		DisplayLogo(logo);

		String name = articleOrderRequestDetail.article.title;
		String description = articleOrderRequestDetail.description != null ? articleOrderRequestDetail.description : (product != null ? product.description : null);
		DisplayLogoAndName(name, description);

		// Shows the discounted price followed by the currency code, or by nothing when the line
		// has no currency.
		tvPrice.setText(String.format("%s %s", clonedArticleOrderRequestDetail.getPriceByDiscount().toString(), clonedArticleOrderRequestDetail.currency != null ? clonedArticleOrderRequestDetail.currency.code : ""));

		// The reference price is shown only when it differs from the discounted price; for
		// example, a reference of 10 against a discounted 8 shows both labels.
		if(!clonedArticleOrderRequestDetail.article.referencePrice.equals(clonedArticleOrderRequestDetail.getPriceByDiscount())){
			tvReferencePrice.setVisibility(View.VISIBLE);
			tvReferencePrice.setText(String.format("%s %s", clonedArticleOrderRequestDetail.article.referencePrice.toString(), clonedArticleOrderRequestDetail.currency != null ? clonedArticleOrderRequestDetail.currency.code : ""));
		} else {
			tvReferencePrice.setVisibility(View.GONE);
		}
		// When the line's price and referencePrice are both zero, both labels are hidden,
		// overriding the branch above.
		if (clonedArticleOrderRequestDetail.price.floatValue() == 0.0F && clonedArticleOrderRequestDetail.referencePrice.floatValue() == 0.0F) {
			tvReferencePrice.setVisibility(View.GONE);
			tvPrice.setVisibility(View.GONE);
		}
		// Fills in the total once before the adapter exists, so the label is correct before any
		// option changes.
		computeTotal();

		mAdapter = new ExtraOptionAdapter(clonedArticleOrderRequestDetail, clonedArticleOrderRequestDetail.extraOptions, supplier, null, 1, 1, null, validationMessages, this);
		// After an option change the adapter calls updateData, which recomputes the total;
		// selection events are ignored here.
		mAdapter.updateListener = new BaseInterface() {
			@Override
			public void onSelect(Object object) {

			}

			@Override
			public void updateData() {
				computeTotal();
			}
		};

		MyCustomLayoutManager mLayoutManager = new MyCustomLayoutManager(getApplicationContext());

		mLayoutManager.isAutoMeasureEnabled();
		rv_list.setLayoutManager(mLayoutManager);
		rv_list.setHasFixedSize(true);

		rv_list.setItemAnimator(new DefaultItemAnimator());
		rv_list.setAdapter(mAdapter);
		rv_list.setNestedScrollingEnabled(false);
		rv_list.setClipToPadding(false);

		((SimpleItemAnimator) rv_list.getItemAnimator()).setSupportsChangeAnimations(false);
		// The pool for view type 0 starts sized to the number of extra options, and the posted
		// runnable cuts it to one once the first layout pass has run.
		rv_list.getRecycledViewPool().setMaxRecycledViews(0, articleOrderRequestDetail.extraOptions != null ? articleOrderRequestDetail.extraOptions.size() : 0);
		new Handler().post(() -> rv_list.getRecycledViewPool().setMaxRecycledViews(0, 1));


		// Uses the original line's total, not the clone's, so the shared price leaves out
		// unconfirmed edits. This handler reads supplier fields, so a supplier extra is required.
		btnShare.setOnClickListener(v -> {

			Intent setIntent = new Intent(Intent.ACTION_SEND);
			String mainMessage = "Lets have " + articleOrderRequestDetail.article.title + " at " +
					supplier.title + " for only " +
					articleOrderRequestDetail.total + " " +
					(articleOrderRequestDetail.currency == null || articleOrderRequestDetail.currency.code == null ? "" : articleOrderRequestDetail.currency.code) +
					" on " + res.getString(R.string.app_name);
			Uri imageUri = Uri.parse(supplier.logo != null ? supplier.logo : "");
			setIntent.setType("text/plain");

			// Builds webSite + /en/place/<organizationID>/<kebab supplier
			// title>/menu/product/<articleID>/<kebab article title>.
			String url = res.getString(R.string.webSite) +"/en/place/"  +
					supplier.organizationID +"/"+  Util.kebapCase(supplier.title) +
					"/menu/product/"+
					articleOrderRequestDetail.article.articleID
					+"/"
					+  Util.kebapCase(articleOrderRequestDetail.article.title);
			setIntent.putExtra(Intent.EXTRA_TEXT, mainMessage + "\n" + url);
			// If starting the chooser throws, the exception is only logged.
			try {
				//Trigger share alert
				cxt.startActivity(Intent.createChooser(setIntent, "Share using"));
			} catch (Exception e) {
				Log.e("RestaurantItemsAdapter", "Exception: "+e.getMessage());
			}

		});
	}

	/**
	 * compute() updates the clone's total from its current state, and the label then shows that
	 * total with the currency code.
	 */
	private void computeTotal() {
		clonedArticleOrderRequestDetail.compute();
		tvTotal.setText(String.format("%s %s", clonedArticleOrderRequestDetail.total.toString(), clonedArticleOrderRequestDetail.currency != null ? clonedArticleOrderRequestDetail.currency.code : ""));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The session is rebuilt on each resume so the location label picks up changes made
		// elsewhere; a null or empty address leaves the label as it was.
		session = new Session(this);
		TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
		if (session.getLocationAddress() != null && !session.getLocationAddress().equals("")) {
			tvLocation.setText(session.getLocationAddress());
		}

	}

	/**
	 * readOnly is checked first, so a read-only screen never shows the book-now label even when
	 * bookMode is set.
	 */
	private void setPageVisibility(){
		if(readOnly){
			rl_quantity_panel.setVisibility(View.GONE);
			btnSubmit.setVisibility(View.GONE);
			etChanges.setEnabled(false);
			etQuantity.setEnabled(false);
		}
		else if(bookMode){
			btnSubmit.setText(res.getString(R.string.button_book_now));
		}
	}

	public void confirmAndClose(View v) {
		if (isValid()) {
			// Logs an add event only when the clone's quantity exceeds the original. Equal
			// quantities, such as 1 and 1, log a remove event.
			if (articleOrderRequestDetail.quantity < clonedArticleOrderRequestDetail.quantity) { // add or edit..
				FirebaseAnalyticsUtil.addProductToCart(cxt, clonedArticleOrderRequestDetail);
			} else {
				FirebaseAnalyticsUtil.removeProductFromCart(cxt, clonedArticleOrderRequestDetail);
			}

			// The quantity comes from the text field, not the clone, so a typed value counts here;
			// empty text becomes 0.
			articleOrderRequestDetail.quantity = Integer.valueOf((etQuantity.getText() != null && etQuantity.getText().toString() != null && !etQuantity.getText().toString().equals("") ? etQuantity.getText().toString() : "0"));
			articleOrderRequestDetail.extraOptions = clonedArticleOrderRequestDetail.extraOptions;
			articleOrderRequestDetail.executionTime = clonedArticleOrderRequestDetail.executionTime;
			articleOrderRequestDetail.price = clonedArticleOrderRequestDetail.price;
			// compute() runs after every field is copied, so the returned total matches the
			// confirmed quantity and options.
			articleOrderRequestDetail.detail = etChanges.getText().toString();
			articleOrderRequestDetail.compute();
			// Reuses the launching intent, so its other extras travel back with the result
			// alongside the new bundle entries.
			Intent intent = getIntent();
			Bundle bundle = new Bundle();
			bundle.putBinder("articleOrderRequestDetail", new ObjectWrapperForBinder(articleOrderRequestDetail));
			if (product != null) {
				bundle.putBinder("product", new ObjectWrapperForBinder(product));
			}
			intent.putExtras(bundle);
			intent.putExtra("position", position);
			intent.putExtra("bookMode", bookMode);
			// The result code comes from ActivityRequestCode rather than RESULT_OK, so the caller
			// must match that value.
			setResult(ActivityRequestCode.ProductExtraOptions.getActivityRequestCode(), intent);
			finish();
		}
	}

	protected boolean isValid() {
		if (validationMessages != null && validationMessages.size() > 0) {
			// HashMap iteration order is unspecified, so when several messages exist, any one of
			// them may be shown.
			Toast.makeText(cxt, validationMessages.entrySet().iterator().next().getValue(), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Back and the back button finish without setting a result, so edits held in the clone are
	 * discarded.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

	public void close() {
		finish();
	}

	/**
	 * A null or empty url loads the restaurant drawable; the same drawable is the error fallback
	 * for a failed load.
	 */
	protected void DisplayLogo(String url) {
		ImageView logo = (ImageView) findViewById(R.id.ivLogo);
		if (url != null && !url.equals("")) {
			Picasso.get().load(url).fit().centerCrop().error(R.drawable.restaurant).placeholder(R.drawable.progress_animation).into(logo);
		} else {
			Picasso.get().load(R.drawable.restaurant).error(R.drawable.restaurant).placeholder(R.drawable.progress_animation).into(logo);
		}

		// Tapping opens a one-image fullscreen slider. Unlike the displayed logo, the product
		// image is preferred here over the article image; with neither image set, the tap does
		// nothing.
		logo.setOnClickListener(v -> {
			List<String> images = new ArrayList<>();
			if (product != null && product.image != null) {
				images.add(product.image);
				Intent intent = new Intent(this, ImageSliderFullscreen.class);
				Bundle bundle = new Bundle();
				bundle.putBinder("imagePaths", new ObjectWrapperForBinder(images));
				intent.putExtras(bundle);
				startActivity(intent);
			} else if (articleOrderRequestDetail != null && articleOrderRequestDetail.article != null && articleOrderRequestDetail.article.image != null) {
				images.add(articleOrderRequestDetail.article.image);
				Intent intent = new Intent(this, ImageSliderFullscreen.class);
				Bundle bundle = new Bundle();
				bundle.putBinder("imagePaths", new ObjectWrapperForBinder(images));
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}

	/**
	 * Null values leave whatever text the layout already holds.
	 */
	public void DisplayLogoAndName(String name, String description) {
		if (name != null) {
			tvTitle.setText(name);
			tvTitle_footer.setText(name);
		}
		if (description != null) {
			tvDescription.setText(description);
		}
	}

	/**
	 * Only the clone changes; the field is rewritten so confirmAndClose reads the new number.
	 */
	protected void addQuantity() {
		clonedArticleOrderRequestDetail.quantity += 1;
		computeTotal();
		etQuantity.setText(String.valueOf(clonedArticleOrderRequestDetail.quantity));
	}

	protected void subtractQuantity() {
		// Stops at zero: from 1 it goes to 0, and at 0 the tap does nothing.
		if (clonedArticleOrderRequestDetail.quantity >= 1) {
			clonedArticleOrderRequestDetail.quantity -= 1;
			computeTotal();
			etQuantity.setText(String.valueOf(clonedArticleOrderRequestDetail.quantity));
		}

	}
}
