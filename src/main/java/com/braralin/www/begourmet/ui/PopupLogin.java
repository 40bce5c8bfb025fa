/*
 * Shows a side menu for the signed-in account and sends each menu button to its own screen.
 * populateMenu reads the user from Session on create and on every resume. It switches the top
 * button between log in and log out and picks which buttons are visible from the user type.
 * Logging out runs logout, which may ask whether to sign out only the current user or the host as
 * well, then confirmUserLogout, which calls the server asynchronously and, on success, signs out
 * of Facebook and Google, rewrites the Session and restarts the main activity in a fresh task. A
 * leftward fling closes the screen.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.transition.Slide;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.LogoutResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.MainActivityClass;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.VoucherCategoryEnum;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.orders.OrderHistory;
import com.braralin.www.begourmet.ui.reservations.ReservationHistory;
import com.braralin.www.begourmet.ui.reservations.UserReservations;
import com.braralin.www.begourmet.ui.tickets.TicketHistory;
import com.braralin.www.begourmet.ui.tickets.UserTickets;
import com.braralin.www.begourmet.ui.vouchers.Vouchers;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PopupLogin extends BaseActivity implements GestureDetector.OnGestureListener {
    /**
     * Source of the stored user, the host user and the app version; created in onCreate and read
     * again on every populateMenu and logout.
     */
    Session            session;
    private Button     btnChangePassword, btnMenu, btnVoucher, btnLoyalty, btnProperties, btnKYC, btnValidations, btnSettings, btnReservation, btnTicket, btnHistory, btnHistoryReservations, btnHistoryTickets, btnRequests, btnSmartContracts, btnInvite, btnEvents;
    private ImageView  imageView;
    Resources          res;                             
    private AlertDialog alertDialog;
    /**
     * Set by a field initializer to the activity itself, so the instanceof Activity checks before
     * showing dialogs always pass and only the isFinishing test decides.
     */
    Context cxt = this;
    private TextView   tv_appversion, tvName;
    /**
     * Cached copy of the session user, refreshed at the start of populateMenu; the log in or log
     * out click reads this field, so it matches the most recent populateMenu run.
     */
    User               user;                         
    Supplier           supplier;

    /**
     * Receives the touches passed on by onTouchEvent and reports them back to this activity's
     * gesture callbacks, of which only onFling acts.
     */
    GestureDetector gestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // On API levels above 26 the orientation is set to unspecified before the layout is
        // inflated; on 26 and below this call is skipped.
        if (Build.VERSION.SDK_INT > 26) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_login);
        res = getResources();                                                                                              
        gestureDetector = new GestureDetector(this, this);
        session = new Session(this);
        user = session.getUser();
        tvName = (TextView) findViewById(R.id.tvName);
        btnMenu = (Button) findViewById(R.id.btnLog);
        btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
        btnProperties = (Button) findViewById(R.id.btnProperties);
        btnKYC = (Button) findViewById(R.id.btnKYC);
        btnValidations = (Button) findViewById(R.id.btnValidations);
        btnSettings = (Button) findViewById(R.id.btnSettings);
        btnReservation = (Button) findViewById(R.id.btnReservations);
        btnTicket = (Button) findViewById(R.id.btnTickets);
        btnHistory = (Button) findViewById(R.id.btnHistory);
        btnVoucher = (Button) findViewById(R.id.btnVoucher);
        btnLoyalty = (Button) findViewById(R.id.btnLoyalty);
        btnHistoryReservations = (Button) findViewById(R.id.btnHistoryReservations);
        btnHistoryTickets = (Button) findViewById(R.id.btnHistoryTickets);
        btnInvite = (Button) findViewById(R.id.btnInvite);
        btnEvents = (Button) findViewById(R.id.btnEvents);
        btnRequests = (Button) findViewById(R.id.btnRequests);
        imageView = findViewById(R.id.ivIcon);
        tv_appversion = findViewById(R.id.tv_appversion);
        // The label is set once here and is not refreshed in onResume.
        tv_appversion.setText("Version " + session.getVersion());

        // Runs here so the buttons show the right state on first display; onResume runs it again
        // straight after, so on a fresh start it runs twice.
        populateMenu();

        // A null user, a null token or an empty token counts as signed out and opens Login; any
        // other token goes through logout, which may show the host or user chooser first.
        btnMenu.setOnClickListener(view -> {
            if (user == null || user.token == null || Objects.equals(user.token, "")) {
                Intent intent = new Intent(getApplicationContext(), Login.class);
                startActivity(intent);
                finish();
            } else logout();
        });

        Button btnHome = (Button) findViewById(R.id.btnHome);
        // Restarts the splash screen as the only activity. CLEAR_TASK together with NEW_TASK
        // removes every activity in the current task, and the EXIT extra is passed for the splash
        // screen to read.
        btnHome.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXIT", true);
            startActivity(intent);
            finish();
        });

        ImageView btnClose = (ImageView) findViewById(R.id.ivExit);
        // overridePendingTransition has to follow finish directly to replace the default close
        // animation with these two.
        btnClose.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        });

        // Each menu button opens its screen and then finishes this menu, so Back from that screen
        // does not return here.
        btnChangePassword.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), ChangePassword.class);
            startActivity(intent);
            finish();
        });

        btnProperties.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), Properties.class);
            startActivity(intent);
            finish();
        });

        btnKYC.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), KYC.class);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivity(intent);
            finish();
        });

        btnValidations.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), Validation.class);
            startActivity(intent);
            finish();
        });

        btnSettings.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), Settings.class);
            startActivity(intent);
            finish();
        });

        btnReservation.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), UserReservations.class);
            startActivity(intent);
            finish();
        });

        btnTicket.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), UserTickets.class);
            startActivity(intent);
            finish();
        });

        btnHistory.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), OrderHistory.class);
            startActivity(intent);
            finish();
        });

        btnVoucher.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), Vouchers.class);
            startActivity(intent);
            finish();
        });

        // Reuses the Vouchers screen as a loyalty card list: the category selector is hidden, the
        // category is fixed to Loyalty, the title comes from the loyalty string and selecting an
        // item does not close the screen.
        btnLoyalty.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), Vouchers.class);
            intent.putExtra("closeOnSelect", false);
            intent.putExtra("hideVoucherCategorySelector", true);
            intent.putExtra("title", res.getString(R.string.loyalty_cards));
            intent.putExtra("voucherCategoryID", VoucherCategoryEnum.Loyalty.getVoucherCategory()); //default loyalty              
            startActivity(intent);
            finish();
        });

        btnHistoryReservations.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), ReservationHistory.class);
            startActivity(intent);
            finish();
        });

        btnHistoryTickets.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), TicketHistory.class);
            startActivity(intent);
            finish();
        });

        btnInvite.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), Contact.class);
            startActivity(intent);
            finish();
        });

        btnRequests.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), Requests.class);
            startActivity(intent);
            finish();
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        populateMenu();
    }

    /**
     * Sets the menu from the current session user. When signed out it only changes the top
     * button's text, so the avatar, name and button visibility stay as the layout or an earlier
     * call left them.
     */
    private void populateMenu() {
        user = session.getUser();

        if (user == null || user.token == null || user.token.equals("")) {
            btnMenu.setText("   Log In");
        } else {
            String currentAvatarPath = null;
            // An empty avatar path is turned into null; Picasso then draws the placeholder logo,
            // and a path that fails to load falls back to the same logo through error().
            if (user.avatarPath != null && !user.avatarPath.equals("")) {
                currentAvatarPath = user.avatarPath;
            }
            // The image is scaled to a square whose side is the Dim100 dimension, and its corners
            // are rounded with radius Dim50 and margin Dim1.
            Picasso.get().load(currentAvatarPath).error(R.drawable.ic_logo_transparent).placeholder(R.drawable.ic_logo_transparent).transform(new RoundedCornersTransformation((int) res.getDimension(R.dimen.Dim50), (int) res.getDimension(R.dimen.Dim1))).resize((int) res.getDimension(R.dimen.Dim100), (int) res.getDimension(R.dimen.Dim100)).into(imageView);
            imageView.setVisibility(View.VISIBLE);
            btnMenu.setText("   Log Out");
            tvName.setText((user.firstName == null ? "" : user.firstName) + " " + (user.lastName == null ? "" : user.lastName));
            // These four buttons are hidden for every signed-in user first, and the branches below
            // show them again only for the matching user types; with a null userType all four stay
            // hidden.
            btnChangePassword.setVisibility(View.GONE);
            btnHistory.setVisibility(View.GONE);
            btnVoucher.setVisibility(View.GONE);
            btnLoyalty.setVisibility(View.GONE);
            if (user != null && user.userType != null) {
                // Employees get back only password change and order history. The check order
                // matters: a type that passes isEmployee never reaches the user-mode branch.
                if(Util.isEmployee(user.userType.userTypeID)){
                    btnChangePassword.setVisibility(View.VISIBLE);
                    btnHistory.setVisibility(View.VISIBLE);
                }else if (Util.isUserMode(user.userType.userTypeID) && !Util.isDefaultUser(user.userType.userTypeID)) {
                    btnVoucher.setVisibility(View.VISIBLE);
                    btnLoyalty.setVisibility(View.VISIBLE);
                    btnProperties.setVisibility(View.VISIBLE);
                    btnKYC.setVisibility(View.VISIBLE);
                    btnValidations.setVisibility(View.VISIBLE);
                    btnSettings.setVisibility(View.VISIBLE);
                    btnReservation.setVisibility(View.VISIBLE);
                    btnTicket.setVisibility(View.VISIBLE);
                    btnInvite.setVisibility(View.VISIBLE);
                    btnChangePassword.setVisibility(View.VISIBLE);
                    btnHistory.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Closes the menu on a leftward swipe longer than 50 pixels: starting at x=300 and ending
        // at x=200 gives 100, which is more than 50, so the screen finishes, while a rightward
        // swipe gives a negative value and does nothing. True is returned whether or not it
        // closes.
        if (e1 != null && e2 != null && e1.getX() - e2.getX() > 50) finish();
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not taken by a child view reach here and are handed to the detector, which is
        // what makes onFling fire.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    /**
     * Uses the same slide from the left edge, 400 ms with a decelerating curve, for both entering
     * and leaving the window. It runs only on API 21 and above, the first level that has Slide and
     * window transitions.
     */
    public void setAnimation() {
        if (Build.VERSION.SDK_INT > 20) {

            Slide slide = new Slide();
            slide.setSlideEdge(Gravity.LEFT);
            slide.setDuration(400);
            slide.setInterpolator(new DecelerateInterpolator());
            getWindow().setExitTransition(slide);
            getWindow().setEnterTransition(slide);


        }

    }

    /**
     * Picks the logout path. A separate host and current user lead to a chooser; otherwise,
     * including when either is null, the current session is logged out directly.
     */
    private void logout() {

        User host = session.getHostUser();
        User user = session.getUser();

        // Reached when someone other than the saved host is signed in on top of the host's
        // account.
        if (host != null && user != null && host.userID != user.userID) { //if user isn't host.

            // Any dialog already open is cancelled first so that repeated taps do not stack
            // dialogs.
            if (alertDialog != null) alertDialog.cancel();

            // The dialog cannot be dismissed by tapping outside it, so the user has to choose: the
            // positive button logs out only the current user, and the negative button also logs
            // out the host.
            alertDialog = new AlertDialog.Builder(this).setTitle("Logout").setMessage(this.getResources().getString(R.string.host_or_user_logout))
                    .setPositiveButton(R.string.logout_user_button, (dialog, which) -> {
                        dialog.cancel();
                        confirmUserLogout(false);
                    }).setNegativeButton(R.string.logout_host_user_button, (dialog, which) -> {
                        dialog.cancel();
                        confirmUserLogout(true);
                    }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

            if (cxt instanceof Activity) {
                Activity activity = (Activity) cxt;
                // Showing a dialog on an activity that is finishing can fail with a window token
                // error, so in that case it is skipped.
                if (activity != null && !activity.isFinishing()) alertDialog.show();
            }

        } else {
            confirmUserLogout(false);
        }
    }

    /**
     * Sends the logout request asynchronously with the authorization header taken at call time.
     * Retrofit delivers both callbacks on the main thread, and each of them dismisses the progress
     * dialog shown here.
     */
    private void confirmUserLogout(boolean logoutHost) {
        showProgress("", "Loading...");
        Map<String, String> map = ApiHandler.getAuthorizeHeader(this);
        new RetrofitClient();
        UserClient userClient = RetrofitClient.getClient(PopupLogin.this).create(UserClient.class);
        userClient.Logout(map, "Android").enqueue(new Callback<LogoutResponse>() {
            @Override
            public void onResponse(Call<LogoutResponse> call, Response<LogoutResponse> response) {
                dismissProgress();
                // Success needs a 2xx status and a parsed body; a successful status with an empty
                // body falls to the error branch, and if there is no error body either, nothing
                // beyond dismissing the progress dialog happens.
                if (response.body() != null && response.isSuccessful()) {
                    // Local sign-out from Facebook and Google is done even when the account was
                    // not signed in through them, so no social session stays behind after the
                    // server logout.
                    FacebookSdk.sdkInitialize(getApplicationContext()); //facebook
                    LoginManager.getInstance().logOut();
                    AccessToken.setCurrentAccessToken(null);

                    //Google
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.server_client_id)).requestEmail().build();
                    GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getApplicationContext(), gso);
                    mGoogleSignInClient.signOut();

                    User host = session.getHostUser();
                    User current = session.getUser();
                    // Wipes the whole session, then, if the current user is not the host, puts the
                    // saved host back as both host and current user. When a guest signs out, the
                    // device returns to the host's account instead of being left with no one signed
                    // in. The host must be read before clearAll, or it would already be gone.
                    session.clearAll();
                    if (host != null && current != null && !Objects.equals(host.userID, current.userID)) {
                        session.setHostUser(host);
                        session.setUser(host);
                        // When the host is logged out too, the host was just restored as the
                        // current user, so a second logout request is sent for it. That request is
                        // asynchronous, so the clearAll on the next line runs before its response
                        // arrives.
                        if (logoutHost) {
                            confirmUserLogout(false);
                            session.clearAll();
                        }
                    }
                    // The main activity to return to is looked up from a string resource, and
                    // CLEAR_TASK with NEW_TASK makes it the only activity in a fresh task.
                    MainActivityClass main = Util.getMainActivityClass(getApplicationContext().getResources().getString(R.string.mainActivity), getApplicationContext());
                    Intent intent = new Intent(getApplicationContext(), main.activity);
                    Util.setIntent(main, intent);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else if (response.errorBody() != null) {
                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                    // The error dialog is shown only when isAuthenticated returns true for the
                    // parsed error; otherwise the failed logout passes silently.
                    if (ApiHandler.isAuthenticated(jsonObject, cxt)) {
                        if (alertDialog != null) alertDialog.cancel();
                        // The server's message field is shown when present, with the
                        // connection-lost text as the fallback. Try again goes back through
                        // logout, so the host or user choice is offered again.
                        alertDialog = new AlertDialog.Builder(PopupLogin.this).setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(jsonObject.optString("message", getResources().getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    logout();
                                }).setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel()).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) alertDialog.show();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<LogoutResponse> call, Throwable t) {
                dismissProgress();
                // Only I/O failures such as a lost connection show a dialog; any other throwable
                // only dismisses the progress dialog.
                if (t instanceof IOException) {
                    Log.e("ERROR", t.toString());
                    if (alertDialog != null) alertDialog.cancel();
                    // Unlike the error-body dialog, Close here also finishes the menu, while Try
                    // again restarts from logout.
                    alertDialog = new AlertDialog.Builder(PopupLogin.this).setTitle(res.getString(R.string.something_went_wrong)).setMessage(R.string.connection_lost).setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                logout();
                            }).setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                                finish();
                            }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing()) alertDialog.show();
                    }
                }
            }
        });
    }

}
