/*
 * Fetches the organization's tables from the server and shows the ones that have no order of their
 * own, are not in pickup mode and do not match departmentID, in a vertical RecyclerView. Both IDs
 * come from binder extras read in onCreate before the request starts, and articleOrderRequestID is
 * handed to TablesAdapter for its rows. The list and adapter are rebuilt on every successful
 * fetch. Server errors and failed calls open a dialog whose retry button runs the whole fetch
 * again. The activity registers itself as current with ApplicationContext while resumed or paused
 * and unregisters on destroy.
 */
package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.Tables;
import com.braralin.www.begourmet.api.adapters.TablesAdapter;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.enums.OperationModeEnum;
import com.braralin.www.begourmet.api.interfaces.OrganizationClient;
import com.braralin.www.begourmet.utils.ApiHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeTable extends AppCompatActivity {

    /**
     * Backing list for mAdapter; replaced, not cleared, on each successful fetch, so an older
     * adapter keeps its own list.
     */
    private ArrayList<Tables> listItems = new ArrayList<>();

    private TablesAdapter mAdapter;

    /**
     * Stays null unless the intent carries an ObjectWrapperForBinder under this key.
     */
    private Integer articleOrderRequestID;
    /**
     * Compared against each table's id to drop that table from the list; when null, equals(null)
     * is false and no table is dropped for this reason.
     */
    private Integer departmentID;
    private User user;

    /**
     * Shared registry of the current activity; the failure callback reads it to choose which
     * dialog to build.
     */
    protected ApplicationContext applicationContext;

    private Context context;
    private Session session;
    private AlertDialog alertDialog;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applicationContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_change_table);
        res = getResources();
        session = new Session(this);
        user = session.getUser();
        context = this;

        Button btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> {
            finish();
        });

        // Extras arrive as binders wrapped in ObjectWrapperForBinder; any other binder type leaves
        // the field null, and the cast assumes the wrapped data is an Integer.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("articleOrderRequestID") instanceof ObjectWrapperForBinder) {
            articleOrderRequestID = (Integer) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("articleOrderRequestID")).getData();
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().getBinder("departmentID") instanceof ObjectWrapperForBinder) {
            departmentID = (Integer) ((ObjectWrapperForBinder) getIntent().getExtras().getBinder("departmentID")).getData();
        }
        // Runs after both extras are read, because the filter and the adapter use them.
        PopulateTables();
    }

    @Override
    protected void onResume() {
        // Registered before super.onResume so the registry is set as soon as the activity is
        // visible.
        applicationContext.setCurrentActivity(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // onPause also registers this activity, so it stays current until another activity
        // registers itself or this one is destroyed.
        applicationContext.setCurrentActivity(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();
        super.onDestroy();
    }

    /**
     * Unregisters only when the registry still points at this activity, so a later activity that
     * registered itself is left in place.
     */
    private void clearReferences() {
        Activity currActivity = applicationContext.getCurrentActivity();
        if (this.equals(currActivity)) {
            applicationContext.setCurrentActivity(null);
            finish();
        }
    }

    private void PopulateTables() {
        Map<String, String> authorizationHeader = ApiHandler.getAuthorizeHeader(this);
        RetrofitClient apiService = new RetrofitClient();
        // The call is asynchronous; Retrofit on Android delivers both callbacks on the main
        // thread, so they can touch views directly.
        apiService.getClient(this).create(OrganizationClient.class).GetTables(authorizationHeader).enqueue(new Callback<List<Tables>>() {
            @Override
            public void onResponse(Call<List<Tables>> call, Response<List<Tables>> response) {
                if (response.body() != null && response.isSuccessful()) {
                    listItems = new ArrayList<Tables>();

                    // The adapter is bound while the list is still empty; rows appear only after
                    // the filtered tables are added and notifyDataSetChanged runs.
                    mAdapter = new TablesAdapter(context, listItems, articleOrderRequestID);

                    RecyclerView rvTables = findViewById(R.id.rvTables);
                    rvTables.setLayoutManager(new LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false));
                    rvTables.setHasFixedSize(true);
                    rvTables.setItemAnimator(new DefaultItemAnimator());
                    rvTables.setAdapter(mAdapter);
                    rvTables.setNestedScrollingEnabled(false);
                    rvTables.setClipToPadding(false);
                    rvTables.setPadding(0, (int) res.getDimension(R.dimen.Dim3), 0, (int) res.getDimension(R.dimen.Dim3));
                    // With the item animator removed, row inserts and changes are drawn without
                    // animation.
                    rvTables.setItemAnimator(null);
                    RecyclerView.ItemAnimator itemAnimator = rvTables.getItemAnimator();
                    if (itemAnimator instanceof SimpleItemAnimator) {
                        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                    }

                    // M is API 23, so the stream branch runs on API 24 and up, where
                    // java.util.stream is available; older devices delegate to
                    // Tables.GetEmptyTables with the same response and departmentID.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        // A table is kept only when it has no operation mode value or that value
                        // lacks the Pickup mode string, its id differs from departmentID and
                        // articleOrderRequestID is null. For example, a free table whose mode
                        // value contains the Pickup string is still dropped.
                        listItems.addAll(response.body().stream().filter(t ->
                                (t.properties == null
                                        || t.properties.operationMode == null
                                        || t.properties.operationMode.value == null
                                        || !t.properties.operationMode.value.contains(OperationModeEnum.Pickup.getOperationsMode()))
                                        && !t.id.equals(departmentID)
                                        && t.articleOrderRequestID == null)
                                .collect(Collectors.toList()));
                    } else {
                        Tables tables = new Tables();
                        listItems.addAll(tables.GetEmptyTables(response.body(), departmentID));
                    }

                    // Needed because the adapter was attached before its list was filled.
                    mAdapter.notifyDataSetChanged();
                } else if (response.errorBody() != null) {
                    JSONObject jObjError = ApiHandler.getJsonObject(response.errorBody());
                    // When isAuthenticated returns false, no error dialog is shown.
                    if (!ApiHandler.isAuthenticated(jObjError, ChangeTable.this))
                        return;

                    // Cancels any earlier error dialog so at most one is open at a time.
                    if (ChangeTable.this.alertDialog != null)
                        ChangeTable.this.alertDialog.cancel();

                    // The message comes from the error JSON's "message" field, falling back to the
                    // connection_lost string. The dialog is not cancelable, so the user must pick
                    // retry or close.
                    ChangeTable.this.alertDialog = new AlertDialog.Builder(ChangeTable.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(jObjError.optString("message", res.getString(R.string.connection_lost)))
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                ChangeTable.this.PopulateTables();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();

                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    // The dialog is shown only while this activity is not finishing, since a
                    // finishing activity has no window to attach it to.
                    if (context instanceof Activity) {
                        Activity activity = (Activity) context;
                        if (activity != null && !activity.isFinishing())
                            ChangeTable.this.alertDialog.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Tables>> call, Throwable t) {
                Log.e("ERROR", t.toString());
                // With a registered current activity the dialog is tied to this activity and
                // offers a retry; without one, a plain OK-only dialog is built instead.
                if (ChangeTable.this.applicationContext.getCurrentActivity() != null) {
                    if (alertDialog != null)
                        alertDialog.cancel();
                    alertDialog = new AlertDialog.Builder(ChangeTable.this)
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage("Could not get orders!")
                            .setPositiveButton(R.string.tryagain, (dialog, id) -> {
                                dialog.cancel();
                                ChangeTable.this.PopulateTables();
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();

                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if (ChangeTable.this.context instanceof Activity) {
                        Activity activity = (Activity) ChangeTable.this.context;
                        if (activity != null && !activity.isFinishing())
                            alertDialog.show();
                    }
                } else {
                    // Built on the application context with the AppCompat alert theme, because no
                    // activity is registered to host it.
                    AlertDialog builder = new AlertDialog.Builder(ChangeTable.this.applicationContext, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert).create();
                    builder.setTitle(res.getString(R.string.something_went_wrong));
                    builder.setMessage("Could not get tables!");
                    builder.setButton(DialogInterface.BUTTON_POSITIVE, ChangeTable.this.getString(android.R.string.ok), (dialog, which) -> {
                        // Do nothing but close the dialog
                        dialog.dismiss();
                    });
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    // Still shown only while this activity is not finishing.
                    if (ChangeTable.this.context instanceof Activity) {
                        Activity activity = (Activity) ChangeTable.this.context;
                        if (activity != null && !activity.isFinishing())
                            builder.show();
                    }
                }
            }
        });
    }
}
