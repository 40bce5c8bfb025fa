/*
 * Shows the user's smart contracts as a RecyclerView list with a title and logo, highlighting the
 * row whose contract key matches the contract stored in the Session. The key is read once in the
 * constructor, and every bind recomputes selectedPosition from it through
 * Util.getContractPosition. Tapping a logo saves that contract to the Session, relaunches
 * SplashScreenActivity in a cleared task and finishes the current activity. Tapping delete sends a
 * DeleteSmartContract request: success removes the row, an error body can bring up a retry dialog,
 * and a NoConnectivityException restarts at the splash screen.
 */
package com.braralin.www.begourmet.api.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.SplashScreenActivity;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.SmartContract;
import com.braralin.www.begourmet.api.SmartContractResponse;
import com.braralin.www.begourmet.api.UserContractRequest;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Util;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ContractAdapter extends RecyclerView.Adapter<ContractAdapter.ViewHolder>  {
    /**
     * Backing list, held by reference from the caller; a successful delete removes items from it
     * in place.
     */
    private ArrayList<SmartContract> smartContracts;
    private Resources res;
    private Context context;
    private User user;
    /**
     * Contract key of the contract stored in the session, or null when none is stored; rows are
     * matched against it to pick the highlighted one.
     */
    private String contractApiKey;
    /**
     * Adapter position of the highlighted row; -1 means no row is highlighted.
     */
    private int selectedPosition = -1;

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private RelativeLayout btnDelete;
        private RelativeLayout rl_logo;
        private RelativeLayout relParent;
        private ImageView iv_logo;

        ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.tvName);
            btnDelete = v.findViewById(R.id.btnDelete);
            rl_logo = v.findViewById(R.id.rl_logo);
            relParent = v.findViewById(R.id.relParent);
            iv_logo = v.findViewById(R.id.iv_logo);
        }
    }

    /**
     * Only one error dialog is kept; a new one cancels the previous dialog before replacing it.
     */
    private AlertDialog alertDialog;
    private Session session;

    public ContractAdapter(Context context, ArrayList<SmartContract> smartContracts) {
        this.smartContracts = smartContracts;
        this.res = context.getResources();
        this.context = context;
        this.session = new Session(context);
        user = session.getUser();
        // When the session holds no contract, contractApiKey stays null and checkSmartContract
        // leaves selectedPosition untouched.
        SmartContract smartContractSession = session.getSmartContract();
        if (smartContractSession != null) {
            contractApiKey = smartContractSession.contract;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_contract_new, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final SmartContract item = smartContracts.get(position);
        holder.name.setText(item.title);

        // Round
        holder.rl_logo.setOnClickListener(view -> {
            // position is captured when this row is bound, so the tap selects the row as it was at
            // bind time.
            selectSmartContract(item, position);
        });

        // Image
        if (item.logo != null && !item.logo.equals("")) {
            Picasso.get()
                    .load(item.logo)
                    .error(R.drawable.progress_animation)
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.iv_logo);
        } else {
            // A null or empty logo URL loads the progress_animation drawable directly, the same
            // image used as placeholder and error image.
            Picasso.get()
                    .load(R.drawable.progress_animation)
                    .error(R.drawable.progress_animation)
                    .placeholder(R.drawable.progress_animation)
                    .into(holder.iv_logo);
        }

        // Recomputed on every bind from the key read in the constructor, so the highlight follows
        // the stored contract rather than the last tap.
        checkSmartContract();
        // Both branches are needed because holders are recycled; without the else a reused view
        // would keep an earlier highlight.
        if (selectedPosition == position) {
            holder.relParent.setSelected(true);
        } else {
            holder.relParent.setSelected(false);
        }

        holder.btnDelete.setOnClickListener(view -> {
            DeleteSmartContract(item);
        });
    }

    public int getItemCount() {
        return smartContracts.size();
    }

    /**
     * Runs only with a non-empty list and a known key; otherwise selectedPosition keeps its
     * current value.
     */
    private void checkSmartContract() {
        if (smartContracts != null && smartContracts.size() > 0 && contractApiKey != null) {
            selectedPosition = Util.getContractPosition(smartContracts, contractApiKey);
        }
    }

    /**
     * Rebinds the previously highlighted row and the new one, stores item as the session contract,
     * then restarts from SplashScreenActivity; the context must be an Activity, since it is cast
     * in order to finish it.
     */
    private void selectSmartContract(SmartContract item, int position) {

        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }

        selectedPosition = position;
        notifyItemChanged(selectedPosition);
        session.setSmartContract(item);
        Intent intent = new Intent(context, SplashScreenActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the current task, so the splash screen starts
        // in a fresh task with the earlier activities removed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXIT", true);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    private void DeleteSmartContract(final SmartContract item) {

        // Retrofit settings
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(res.getString(R.string.ApiURL))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Headers
        Map<String, String> headerMap = ApiHandler.getAuthorizeHeader(context);

        // Data
        new RetrofitClient();
        // The request goes through the client from RetrofitClient.getClient(context), with headers
        // from ApiHandler.getAuthorizeHeader and only the contract key in the body.
        UserClient client = RetrofitClient.getClient(context).create(UserClient.class);
        UserContractRequest contractRequest = new UserContractRequest();
        contractRequest.contract = item.contract;

        // Call
        Call<SmartContractResponse> call = client.DeleteSmartContract(headerMap, contractRequest);
        // enqueue runs the request in the background and Retrofit on Android delivers the callback
        // on the main thread, where the adapter and dialogs may be touched.
        call.enqueue(new Callback<SmartContractResponse>() {

            @Override
            public void onResponse(Call<SmartContractResponse> call, Response<SmartContractResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Reached only when the response is successful and has a body;
                    // ArrayList.remove(Object) drops the first element equal to item, and
                    // notifyDataSetChanged redraws everything because later rows shift position.
                    smartContracts.remove(item);
                    notifyDataSetChanged();
                } else {
                    if (response.errorBody() != null) {
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        // The dialog appears only if ApiHandler.isAuthenticated accepts the parsed
                        // error; its message is the error's message field, or connection_lost when
                        // that field is absent.
                        if (ApiHandler.isAuthenticated(jsonObject, context)) {

                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(context)
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // Retry re-sends the request for the same item, which may
                                        // open another dialog if it fails again.
                                        DeleteSmartContract(item);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel())
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();

                            // The dialog is shown only for an Activity context that is not
                            // finishing, since a dialog needs a live activity window.
                            if (context instanceof Activity) {
                                Activity activity = (Activity) context;
                                if (activity != null && !activity.isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<SmartContractResponse> call, Throwable t) {
                // Only NoConnectivityException gets a reaction, restarting at the splash screen
                // the same way selectSmartContract does; any other failure leaves the list
                // unchanged and shows nothing.
                if (t instanceof NoConnectivityException) {
                    Intent intent = new Intent(context, SplashScreenActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("EXIT", true);
                    context.startActivity(intent);
                    ((Activity) context).finish();
                }
            }
        });
    }
}
