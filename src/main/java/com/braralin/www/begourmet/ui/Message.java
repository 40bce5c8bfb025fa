/*
 * Shows a title and message passed as intent extras, with a close button. Closing finishes the
 * screen with a slide animation. When the "redirect" extra is "MainActivity", it also opens the
 * main activity named in the string resources, with clear-top so activities above it are removed.
 */
package com.braralin.www.begourmet.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.utils.Util;

public class Message extends AppCompatActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Portrait is locked only on API levels above 26, and before super.onCreate.
		if(Build.VERSION.SDK_INT > 26)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		String message = getIntent().getStringExtra("message");
		String title = getIntent().getStringExtra("title");
		final String redirect = getIntent().getStringExtra("redirect");

		TextView messageContainer = (TextView)findViewById(R.id.tvMessage);
		messageContainer.setText(message);

		TextView titleContainer = (TextView)findViewById(R.id.tvTitle);
		titleContainer.setText(title);

		Button btnClose = (Button)findViewById(R.id.btnClose);
		btnClose.setOnClickListener(view -> {
			finish();
			overridePendingTransition(R.anim.bottom_in, R.anim.top_out);

			if(redirect != null && redirect.equals("MainActivity")) {
				String mainActivity = getApplicationContext().getResources().getString(R.string.mainActivity);
				// The target class is resolved by Util from the name in R.string.mainActivity, and
				// Util.setIntent then adds that class's extras to the intent.
				MainActivityClass mainActivityClass = Util.getMainActivityClass(mainActivity, getApplicationContext());
				Intent mainRedirect = new Intent(getApplicationContext(), mainActivityClass.activity);
				Util.setIntent(mainActivityClass, mainRedirect);
				mainRedirect.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainRedirect);
			}else if(redirect != null && redirect.equals("Settlement"))
				finish();
		});
	}
}
