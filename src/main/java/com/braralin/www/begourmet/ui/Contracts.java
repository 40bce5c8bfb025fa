/*
 * Fetches the available contracts from the server and shows them in a two-column grid, with the
 * first entry spanning the full width. onCreate shows the currently selected contract from the
 * session, binds the adapter to contractList and then calls GetContracts, whose callback appends
 * the results to that same list and reveals the grid. A blocking progress dialog covers the
 * request and is dismissed on every path; server errors offer a retry dialog that calls
 * GetContracts again.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.SmartContract;
import com.braralin.www.begourmet.api.adapters.ContractAdapter;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UtilClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Contracts extends AppCompatActivity {
    private Session session;
    private User user;
    private Context context;
    private ContractAdapter mAdapter;
    private RecyclerView rv;
    /**
     * Shared with the adapter built in onCreate; GetContracts adds to this object, so the adapter
     * sees new entries after notifyDataSetChanged.
     */
    private ArrayList<SmartContract> contractList = new ArrayList<>();
    private AlertDialog alertDialog;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contracts);

        session = new Session(this);
        res = getResources();
        context = this;
        user = session.getUser();

        LinearLayout backbutton = findViewById(R.id.backbutton);
        backbutton.setOnClickListener(view -> finish());

        SmartContract smartContract = session.getSmartContract();
        TextView tvSelectedContract = findViewById(R.id.tvSelectedContract);
        // The title is shown only when a stored contract has a non-empty contract value; otherwise
        // the default contract name is used.
        if (smartContract != null && smartContract.contract != null && !smartContract.contract.equals("")) {
            tvSelectedContract.setText(String.format("Logged in %s", smartContract.title));
        }
        else {
            tvSelectedContract.setText(res.getString(R.string.defaultContractName));
        }

        this.contractList = new ArrayList<SmartContract>();
        // Created before GetContracts runs, so the adapter starts empty and fills in from the
        // callback.
        this.mAdapter = new ContractAdapter(this.context, this.contractList);

        rv = (RecyclerView) findViewById(R.id.rvList);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);

        // The first item spans the whole row, the others take one column each
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first position takes both columns: position 0 fills row one, positions 1 and
                // 2 share row two, 3 and 4 share row three, and so on.
                return position == 0 ? 2 : 1;
            }
        });

        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rv.setLayoutManager(gridLayoutManager);
        rv.setHasFixedSize(true);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(mAdapter);
        rv.setNestedScrollingEnabled(false);
        rv.setClipToPadding (false);
        // Top padding Dim20 and bottom padding Dim70; with clipToPadding off, the items scroll
        // into the padding area.
        rv.setPadding(0,(int)res.getDimension(R.dimen.Dim20), 0, (int)res.getDimension(R.dimen.Dim70));
        rv.setItemAnimator(null);
        RecyclerView.ItemAnimator it = rv.getItemAnimator();
        if (it instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) it).setSupportsChangeAnimations(false);
        }

        GetContracts();

    }

    /**
     * Hides the "no contracts" layout and shows the grid; it is called only after at least one
     * contract has been added.
     */
    private void ShowElements() {
        LinearLayout llNoContracts = findViewById(R.id.llNoContracts);
        llNoContracts.setVisibility(View.GONE);

        rv.setVisibility(View.VISIBLE);
    }

    /**
     * The progress dialog cannot be cancelled by the user, so each path through the callbacks
     * dismisses it.
     */
    public void GetContracts() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Loading your contracts!");
        progressDialog.setCancelable(false);
        progressDialog.setInverseBackgroundForced(false);
        progressDialog.show();

        // Uses the base header from ApiHandler, not the authorisation header used elsewhere for
        // user requests.
        Map<String, String> headers = ApiHandler.getBaseHeader(this);
        RetrofitClient retrofitClient = new RetrofitClient();
        UtilClient service = retrofitClient.getClient(this).create(UtilClient.class);
        Call<List<SmartContract>> call = service.GetSmartContracts(headers);
        call.enqueue(new Callback<List<SmartContract>>() {
            @Override
            public void onResponse(Call<List<SmartContract>> call, Response<List<SmartContract>> response) {
                // An empty list counts as no result and falls through to the else branch, which
                // leaves the "no contracts" layout showing.
                if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
                    progressDialog.dismiss();
                    for (SmartContract s : response.body()
                            ) {
                        // Appends rather than replacing; the list is empty on the first call
                        // because onCreate has just created it.
                        contractList.add(s);
                    }

                    mAdapter.notifyDataSetChanged();
                    ShowElements();
                }
                else {
                    if (response.errorBody() != null) {
                        progressDialog.dismiss();
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        // The retry dialog appears only when ApiHandler.isAuthenticated returns
                        // true for the parsed error body.
                        if (ApiHandler.isAuthenticated(jsonObject, Contracts.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(Contracts.this)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(res.getString(R.string.connection_lost))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Retry shows a new progress dialog and repeats the whole
                                        // request.
                                        GetContracts();
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                    else {
                        // Reached for a successful response with an empty or missing body: the
                        // progress dialog closes and no dialog or toast follows.
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<SmartContract>> call, Throwable t) {
                // Dismissed first so the screen is never left blocked; only a missing connection
                // then produces a message.
                progressDialog.dismiss();
                if(t instanceof NoConnectivityException) {
                    Toast.makeText(Contracts.this, res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Session is recreated on resume so the location label reflects the latest stored address.
        session = new Session(this);

        TextView tvLocation = (TextView)findViewById(R.id.tvLocation);
        // A null or empty address leaves the label's existing text unchanged.
        if ( session.getLocationAddress() != null && !session.getLocationAddress().equals("")) {
            tvLocation.setText(session.getLocationAddress());
        }

    }
}
