/*
 * Lets the signed-in user enter a city, postal code, street, street number and country, and save
 * them as an address over the API. onCreate starts the country download, whose callback fills the
 * spinner; until it arrives the add button does nothing. Pressing add reads the fields and calls
 * AddingAddress, which shows a blocking progress dialog, posts the address with an authorization
 * header and closes the screen on success. Both network methods report errors through the shared
 * alertDialog field, cancelling any dialog already open, and offer a retry that repeats the same
 * call with the same arguments.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.UserResponse;
import com.braralin.www.begourmet.api.entities.Country;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.entities.UserAddress;
import com.braralin.www.begourmet.api.enums.AddressTypeEnum;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AddressAdding extends AppCompatActivity {

    /**
     * Set at construction to the activity itself, so the later instanceof Activity checks always
     * pass and only the finishing test decides.
     */
    private Context cxt = this;
    /**
     * Holds at most one error dialog; each new error cancels the previous one before replacing it.
     */
    private AlertDialog alertDialog;
    private Resources res;
    private Session session;
    private User user;
    private EditText city;
    private EditText postCode;
    private EditText street;
    private EditText streetNo;
    /**
     * Stays null until a non-empty country list arrives, since it is looked up only in that
     * callback.
     */
    private Spinner sCountry;
    /**
     * Filled from the country response in server order, so spinner positions line up with this
     * list's indexes.
     */
    private List<Country> countries;
    private Integer addressTypeID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_adding);
        res = getResources();
        session = new Session(cxt);
        user = session.getUser();
        // Runs asynchronously; its callback looks up the spinner itself, so it does not depend on
        // the view fields assigned below.
        PopulateCountry();

        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        city = (EditText) findViewById(R.id.etCity);
        postCode = (EditText) findViewById(R.id.etPostalCode);
        street = (EditText) findViewById(R.id.etStreet);
        streetNo = (EditText) findViewById(R.id.etStreetNo);

        btnAdd.setOnClickListener(
                v -> {
                // The fields are sent as typed, with no trimming or empty checks here, so empty
                // strings reach the request unchanged.
                String sCity = city.getText().toString();
                String sPostCode= postCode.getText().toString();
                String sStreet= street.getText().toString();
                String sStreetNo = streetNo.getText().toString();
                // Country ID is the spinner position plus one, so this relies on the server list
                // being ordered by ID starting at 1 with no gaps. Does nothing while sCountry is
                // still null because the country list has not loaded yet.
                if (sCountry == null) return;
                int sCountryID= sCountry.getSelectedItemPosition()+1;
                AddingAddress(sCity,sPostCode,sStreet,sStreetNo, sCountryID );
                });

        Button btnBack = (Button) findViewById(R.id.btnBack);
        // Closes the screen without saving anything.
        btnBack.setOnClickListener(v -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Session is rebuilt on every resume, and the label is overwritten only when a
        // non-empty address is stored; an empty or null value leaves the layout's text in place.
        session = new Session(this);

        TextView tvLocation = (TextView) findViewById(R.id.tvLocation);
        if(session.getLocationAddress() !=null && !session.getLocationAddress().equals(""))
        {tvLocation.setText(session.getLocationAddress());}
    }

    /**
     * Sends the address as a billing address.
     */
    private void AddingAddress(String City, String PostalCode, String Street, String StreetNo, int Country)
    {
        // Not cancelable by the user, so the screen stays blocked until a callback below dismisses
        // it.
        final ProgressDialog loading = new ProgressDialog(this);
        loading.setMessage("Adding in progress!");
        loading.setCancelable(false);
        loading.setInverseBackgroundForced(false);
        loading.show();

        UserAddress userAddress = new UserAddress();
        // The address type is fixed here; the caller supplies only the location fields and the
        // country ID.
        userAddress.addressTypeID = AddressTypeEnum.BillingAddress.getAddressType();
        userAddress.countryID = Country;
        userAddress.city = City;
        userAddress.postalCode = PostalCode;
        userAddress.street = Street;
        userAddress.streetNo = StreetNo;

        // Unlike PopulateCountry, which builds a plain Retrofit instance with the base header,
        // this goes through RetrofitClient and sends the authorization header.
        RetrofitClient client = new RetrofitClient();
        UserClient service = client.getClient(this).create(UserClient.class);
        Call<UserResponse> call = service.SaveUserAddress(ApiHandler.getAuthorizeHeader(this), userAddress);

        call.enqueue(new Callback<UserResponse>() {
            @Override
            public void onResponse(Call<UserResponse> call, Response<UserResponse> response) {
                // Success needs both a successful status and a parsed body; the screen then
                // finishes, returning to whatever opened it.
                if (response.body() != null && response.isSuccessful()) {
                    loading.dismiss();
                    finish();
                }
                else if (response.errorBody() != null) {
                    loading.dismiss();
                    // The error body is parsed into JSON so its message field can be shown in the
                    // dialog.
                    JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                    // When isAuthenticated returns false the callback stops here, with the
                    // progress dialog already dismissed and no error dialog.
                    if (!ApiHandler.isAuthenticated(error, AddressAdding.this)) {
                        return;
                    }
                    if (alertDialog != null) alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(AddressAdding.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                // The retry reuses the captured arguments, so edits made to the
                                // fields after the first press are not picked up.
                                AddingAddress(City, PostalCode, Street, StreetNo, Country);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    // Skips showing the dialog once the activity is finishing, since a window
                    // cannot be attached to a closing activity.
                    if (cxt instanceof Activity) {
                        Activity activity = (Activity) cxt;
                        if (activity != null && !activity.isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
                return;
            }
            @Override
            public void onFailure(Call<UserResponse> call, Throwable t) {
                loading.dismiss();
                // A lost connection gets only a short toast; the user must press add again to
                // retry.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(AddressAdding.this.cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (alertDialog != null) alertDialog.cancel();
                // Any other failure gets a retry dialog with a fixed message instead of a server
                // message.
                alertDialog = new AlertDialog.Builder(AddressAdding.this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("Error on addig new address!")
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            AddingAddress(City, PostalCode, Street, StreetNo, Country);
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Downloads the country list with the base header and fills the spinner with the country
     * titles in server order; it is called from onCreate and from its own retry buttons.
     */
    public void PopulateCountry()
    {
        // A separate Retrofit instance is built from the ApiURL string resource with Gson
        // conversion, without going through RetrofitClient.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = builder.build();
        UserClient client = retrofit.create(UserClient.class);
        Call<List<Country>> call = client.Countries(ApiHandler.getBaseHeader(this));

        call.enqueue(new Callback<List<Country>>() {
            @Override
            public void onResponse(Call<List<Country>> call, Response<List<Country>> response) {
                // A successful but empty list takes neither branch, because a successful response
                // has no error body, so the spinner stays unset and no message appears.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    countries = response.body();

                    List<String> items = new ArrayList<String>();
                    for (Country item:countries)
                    {
                        items.add(item.title);
                    }

                    // Assigning sCountry here is what makes the add button start working.
                    sCountry = (Spinner) findViewById(R.id.sCountry);
                    // Only titles are shown; the chosen position is turned back into an ID in the
                    // add button's handler.
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(cxt,
                            android.R.layout.simple_spinner_dropdown_item, items);
                    sCountry.setAdapter(adapter);
                }
                else if (response.errorBody() != null) {
                    JSONObject error = ApiHandler.getJsonObject(response.errorBody());
                    // A dialog appears only when isAuthenticated returns true; otherwise this
                    // response is dropped silently.
                    if (ApiHandler.isAuthenticated(error, AddressAdding.this)) {
                        if (alertDialog != null) alertDialog.cancel();
                        alertDialog = new AlertDialog.Builder(AddressAdding.this)
                                .setTitle(res.getString(R.string.something_went_wrong))
                                .setMessage(error.optString("message", res.getString(R.string.connection_lost)))
                                .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                    dialog.cancel();
                                    // The retry downloads the whole list again and replaces the
                                    // spinner adapter.
                                    PopulateCountry();
                                })
                                .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                .setCancelable(false)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .create();
                        if (cxt instanceof Activity) {
                            Activity activity = (Activity) cxt;
                            if (activity != null && !activity.isFinishing()) {
                                alertDialog.show();
                            }
                        }
                    }
                }
                return;
            }
            @Override
            public void onFailure(Call<List<Country>> call, Throwable t) {
                // A lost connection shows a toast and offers no retry, so the spinner stays unset
                // until the screen is created again.
                if (t instanceof NoConnectivityException) {
                    Toast.makeText(AddressAdding.this.cxt, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (alertDialog != null) alertDialog.cancel();
                alertDialog = new AlertDialog.Builder(AddressAdding.this)
                        .setTitle(res.getString(R.string.something_went_wrong))
                        .setMessage("Country list is empty! Try again later.")
                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                            dialog.cancel();
                            PopulateCountry();
                        })
                        .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .create();
                if (cxt instanceof Activity) {
                    Activity activity = (Activity) cxt;
                    if (activity != null && !activity.isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        });
    }
}
