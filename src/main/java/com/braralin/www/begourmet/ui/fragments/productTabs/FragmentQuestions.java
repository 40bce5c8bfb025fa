/*
 * Shows the questions asked about one product and lets a signed-in user post a new one.
 * onViewCreated rebuilds the product from the JSON in the host activity's "productDescription"
 * intent extra and reads the user from Session. Only when the user has a non-empty token does it
 * wire the send button and load the list; otherwise it disables the button and the input.
 * GetQuestions fetches the list asynchronously and adds one card per question to a horizontal row.
 * SendQuestion posts the typed text and reloads the list on success. Both methods share the
 * alertDialog field, so at most one retry dialog is kept, and its retry button calls the same
 * method again.
 */
package com.braralin.www.begourmet.ui.fragments.productTabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.NoConnectivityException;
import com.braralin.www.begourmet.api.Question;
import com.braralin.www.begourmet.api.QuestionRequest;
import com.braralin.www.begourmet.api.QuestionResponse;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.Product;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.ProductClient;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FragmentQuestions extends Fragment {
    /**
     * Kept from onCreateView so that GetQuestions can find the scroll view later, including from
     * retry callbacks.
     */
    private View view;
    private User user;
    /**
     * Captured in onCreateView; the async callbacks read strings and dimensions through it.
     */
    private Resources res;
    /**
     * Holds the latest retry dialog. Every error path that builds a new one cancels this one
     * first, so dialogs do not stack.
     */
    private AlertDialog alertDialog;
    /**
     * Assigned in both branches of onViewCreated. SendQuestion reads it only through the click
     * listener, which is set only when the token check passes.
     */
    private EditText description;
    private Session session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resources are taken here, before any request that needs them.
        res = getResources();
        view = inflater.inflate(R.layout.fragment_questions, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // requireNonNull throws if the fragment is not attached to an activity at this point.
        Context context = Objects.requireNonNull(getActivity()).getApplicationContext();
        session = new Session(context);

        // The extra must be present and hold a JSON object; Gson's getAsJsonObject throws
        // IllegalStateException if the parsed value is not an object.
        String jsonData = requireActivity().getIntent().getStringExtra("productDescription");
        JsonObject jsonObject = new JsonParser().parse(jsonData).getAsJsonObject();
        // This single Product instance is captured by the click listener and by every retry, so
        // all requests use the same articleID.
        Product product = session.getProductElement(jsonObject);

        this.user = session.getUser();
        RelativeLayout btnSendQuestion = view.findViewById(R.id.btnSendQuestion);
        // Signed in means a non-null user with a non-null, non-empty token. For example, a token
        // of "" disables the button, and the second branch below also disables the input.
        if (user != null && user.token != null && !user.token.equals("")) {
            description = view.findViewById(R.id.tvQuestion);
            btnSendQuestion.setOnClickListener(v -> {
                SendQuestion(product);
            });
        } else {
            btnSendQuestion.setEnabled(false);
        }

        // The same check gates loading, so a signed-out user sees neither the list nor a request.
        if (user != null && user.token != null && !user.token.equals("")) {
            GetQuestions(product);
        } else {
            btnSendQuestion.setEnabled(false);
            // Looked up again here because the first branch did not assign it for a signed-out
            // user.
            description = view.findViewById(R.id.tvQuestion);
            description.setEnabled(false);
        }
    }

    /**
     * Rebuilds the question row from scratch on every call, so calling it after a post or from a
     * retry button replaces the list instead of appending to it.
     */
    private void GetQuestions(Product product) {
        if (getActivity() == null)
            return;
        HorizontalScrollView hsvQuestions = view.findViewById(R.id.hsvQuestions);
        // A HorizontalScrollView takes one direct child, so the old row is removed before the new
        // container is added.
        hsvQuestions.removeAllViews();
        LinearLayout hsvMainLayout = new LinearLayout(Objects.requireNonNull(getActivity()).getApplicationContext());
        LinearLayout.LayoutParams hsvMainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        hsvMainLayout.setLayoutParams(hsvMainParams);
        // LinearLayout.LayoutParams extends MarginLayoutParams, so the cast holds; it sets a
        // 1-pixel margin on each side.
        ViewGroup.MarginLayoutParams marginHsvMainParams = (ViewGroup.MarginLayoutParams) hsvMainLayout.getLayoutParams();
        marginHsvMainParams.setMargins(1, 1, 1, 1);
        hsvMainLayout.setOrientation(LinearLayout.HORIZONTAL);
        hsvMainLayout.setLayoutParams(marginHsvMainParams);
        // The empty container is attached before the request, and the callback later appends cards
        // to this same object.
        hsvQuestions.addView(hsvMainLayout);

        Retrofit retrofit = new Retrofit.Builder().baseUrl(res.getString(R.string.ApiURL)).addConverterFactory(GsonConverterFactory.create()).build();

        Map<String, String> headers = ApiHandler.getAuthorizeHeader(Objects.requireNonNull(getActivity()).getApplicationContext());
        // The endpoint is the base URL plus "article/questions/" plus the article ID. For example,
        // articleID 42 gives ApiURL + "article/questions/42".
        String apiURL = res.getString(R.string.ApiURL) + "article/questions/" + product.articleID;

        // The headers come from ApiHandler and carry the stored authorization. enqueue runs the
        // call asynchronously, and Retrofit on Android delivers the callbacks on the main thread.
        Call<List<Question>> result = new RetrofitClient().getClient(getActivity()).create(ProductClient.class).getQuestions(headers, apiURL);
        result.enqueue(new Callback<List<Question>>() {
            @Override
            public void onResponse(Call<List<Question>> call, Response<List<Question>> response) {
                // The response can arrive after the fragment is detached, so the method stops here
                // before touching any views.
                if (getActivity() == null) {
                    return;
                }
                // A successful but empty list falls to the else branch. Because a successful
                // response has no error body, nothing is shown and the row stays empty.
                if (response.body() != null && response.isSuccessful() && response.body().size() > 0) {
                    if (response.body().size() > 0) {
                        for (Question question : response.body()) {
                            // The activity is looked up again for each item because this runs
                            // asynchronously. A detached fragment returns before reaching this
                            // loop.
                            Context context = Objects.requireNonNull(getActivity()).getApplicationContext();
                            // One card per question, filling the row's height, with a shadow
                            // background.
                            RelativeLayout layout = new RelativeLayout(context);
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layout.setGravity(Gravity.CENTER_HORIZONTAL);
                            layout.setBackgroundResource(R.drawable.shadownew);
                            // The left margin of Dim50 spaces the cards apart along the horizontal
                            // row.
                            layoutParams.setMargins((int) res.getDimension(R.dimen.Dim50), 0, 0, 0);
                            layout.setLayoutParams(layoutParams);

                            Context appContext = Objects.requireNonNull(getActivity()).getApplicationContext();
                            TextView textView = new TextView(appContext);
                            // A fixed width of Dim250 gives every card the same width; longer
                            // messages wrap onto more lines.
                            int width = (int) res.getDimension(R.dimen.Dim250);
                            RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            vParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                            textView.setTextColor(Color.parseColor("#000000"));
                            textView.setLayoutParams(vParams);
                            textView.setTextSize((int) res.getDimension(R.dimen.fontSize8));
                            textView.setText(question.message);
                            layout.addView(textView);
                            hsvMainLayout.addView(layout);
                        }
                    }
                } else {
                    // The error body is parsed to JSON, and ApiHandler.isAuthenticated decides
                    // whether to offer a retry. When it returns false, this method shows nothing.
                    if(response.errorBody() != null){
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        Boolean jumpFurther = ApiHandler.isAuthenticated(jsonObject, Objects.requireNonNull(getActivity()).getApplicationContext());

                        if(jumpFurther){
                            // The earlier dialog is dropped so that only the newest retry prompt
                            // remains.
                            if(alertDialog != null){
                                alertDialog.cancel();
                            }
                            alertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(res.getString(R.string.something_went_wrong))
                                    .setMessage(res.getString(R.string.connection_lost))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        // A retry runs the whole load again, including clearing
                                        // the row.
                                        GetQuestions(product);
                                    })
                                    .setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    })
                                    .setCancelable(false)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .create();
                            // The activity can finish while the dialog is being built, so the
                            // dialog is shown only if the fragment is still added.
                            if(getActivity() != null && isAdded()){
                                alertDialog.show();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Question>> call, Throwable t) {
                // A connectivity failure shows only a short toast with no retry. If the activity
                // is gone or finishing, nothing is shown.
                if(t instanceof NoConnectivityException){
                    if(getActivity() != null && !getActivity().isFinishing()){
                        Toast.makeText(getActivity(), res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    } else {
                        return;
                    }
                }else if(getActivity() != null){
                    if(alertDialog != null){
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                GetQuestions(product);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    if(getActivity() != null && isAdded()){
                        alertDialog.show();
                    }
                } else {
                    Context context = getActivity();
                    if (context == null) {
                        return;
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert).create();
                    alertDialog.setTitle(res.getString(R.string.something_went_wrong));
                    alertDialog.setMessage("Could not retrive the questions!");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                        alertDialog.dismiss();
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Reads the field when called and sends the text exactly as typed, which includes an empty
     * string.
     */
    private void SendQuestion(Product product){
        String message = description.getText().toString();

        Retrofit retrofit = new Retrofit.Builder().baseUrl(res.getString(R.string.ApiURL)).addConverterFactory(GsonConverterFactory.create()).build();
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(Objects.requireNonNull(getActivity()).getApplicationContext());
        QuestionRequest pQuestion = new QuestionRequest();
        // The request body pairs the product's article ID with the message.
        pQuestion.articleID = product.articleID;
        pQuestion.message = message;

        Call<QuestionResponse> result = new RetrofitClient().getClient(getActivity()).create(ProductClient.class).PostQuestion(headers, pQuestion);
        result.enqueue(new Callback<QuestionResponse>() {
            @Override
            public void onResponse(Call<QuestionResponse> call, Response<QuestionResponse> response) {
                // On success the list is reloaded and the field is cleared. The reload is
                // asynchronous, so the field clears without waiting for it.
                if(response.body() != null && response.isSuccessful()){
                    GetQuestions(product);
                    description.setText("");
                } else {
                    // Error handling follows GetQuestions, but the retry button resends the
                    // question instead of reloading the list.
                    if(response.errorBody() != null){
                        JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                        // The authentication check needs the activity, so a detached fragment
                        // handles no error body.
                        if (getActivity() == null) {
                            return;
                        }
                        Boolean jumpFurther = ApiHandler.isAuthenticated(jsonObject, getActivity().getApplicationContext());

                        // The dialog is only offered when ApiHandler reports the session as
                        // authenticated. Otherwise the failed post ends silently.
                        if(jumpFurther){
                            if(getActivity() != null){
                                if(alertDialog != null){
                                    alertDialog.cancel();
                                }
                                alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(res.getString(R.string.something_went_wrong))
                                        .setMessage(res.getString(R.string.connection_lost))
                                        .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                            dialog.cancel();
                                            // The field is cleared only on success, so a retry
                                            // reads the same text again, or whatever the user has
                                            // since typed.
                                            SendQuestion(product);
                                        })
                                        .setNegativeButton(R.string.close, (dialog, which) -> {
                                            dialog.cancel();
                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .create();
                                if(getActivity() != null && isAdded()){
                                    alertDialog.show();
                                }
                            } else {
                                Context context = Objects.requireNonNull(getActivity());
                                AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert).create();
                                alertDialog.setTitle(res.getString(R.string.something_went_wrong));
                                alertDialog.setMessage(jsonObject.optString("message", res.getString(R.string.connection_lost)));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                                    alertDialog.dismiss();
                                });
                                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                                alertDialog.show();
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<QuestionResponse> call, Throwable t) {
                // A connectivity failure gets a toast only, and the text stays in the field for a
                // manual resend.
                if(t instanceof NoConnectivityException){
                    if(getActivity() != null && !getActivity().isFinishing()){
                        Toast.makeText(getActivity(), res.getString(R.string.connection_lost), Toast.LENGTH_SHORT).show();
                    } else {
                        return;
                    }
                }else if(getActivity() != null){
                    if(alertDialog != null){
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(res.getString(R.string.something_went_wrong))
                            .setMessage(res.getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                // Posting again runs the full send path, which reloads the list
                                // and clears the field if it succeeds.
                                SendQuestion(product);
                            })
                            .setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    // The dialog is shown only while the fragment is still added to its activity.
                    if(getActivity() != null && isAdded()){
                        alertDialog.show();
                    }
                } else {
                    Context context = getActivity();
                    if (context == null) {
                        return;
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert).create();
                    alertDialog.setTitle(res.getString(R.string.something_went_wrong));
                    alertDialog.setMessage("Could not save question!");
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> {
                        alertDialog.dismiss();
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
            }
        });
    }
}
