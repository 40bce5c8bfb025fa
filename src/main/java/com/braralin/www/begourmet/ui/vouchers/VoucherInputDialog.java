/*
 * A bottom-sheet dialog fragment where the user enters a voucher code by typing it or by scanning
 * a QR code, then looks it up on the server. Typed text is grouped into four-character blocks
 * joined by dashes as it is entered, and confirm strips the dashes and sends the code with
 * organizationID to GetVoucher, handing the result to mListener. A scan goes through the hosting
 * BaseActivity and returns in onActivityResult; a token of the VoucherCheck type is sent to
 * CheckVoucher, and the code it returns fills the field through populateUI. Both requests show the
 * activity's progress indicator and report errors as a server-supplied dialog or a toast. The host
 * activity must be a BaseActivity, because these paths cast getActivity() to it.
 */
package com.braralin.www.begourmet.ui.vouchers;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.Voucher;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.api.enums.QrCodeEnum;
import com.braralin.www.begourmet.api.interfaces.OnAdapterItemChangedListener;
import com.braralin.www.begourmet.api.interfaces.UserClient;
import com.braralin.www.begourmet.ui.BaseActivity;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoucherInputDialog extends BottomSheetDialogFragment {
    //Element
    private EditText et_voucher_code;
    private Button btn_scan_qr_code;
    private LinearLayout ll_content;
    private RelativeLayout rl_btn_confirm, rl_btn_close;

    /**
     * Set only by a successful CheckVoucher response; populateUI formats it into the input field.
     */
    private String voucherCode;

    //Variable
    private boolean shown;

    /**
     * Taken in onStart from the sheet container that holds this fragment's view.
     */
    private BottomSheetBehavior mBottomBehavior;

    /**
     * Receives the voucher found by confirm; when it is null, the dialog dismisses itself instead.
     */
    public OnAdapterItemChangedListener<Voucher> mListener;

    //PARAMETERS
    public Integer organizationID;

    /**
     * Made non-cancelable, so a back press or a touch outside does not close the sheet; the close
     * button, which calls dismiss, does.
     */
    public static VoucherInputDialog newInstance() {
        VoucherInputDialog p = new VoucherInputDialog();
        p.setCancelable(false);
        return p;
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.component_voucher_input, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ll_content = view.findViewById(R.id.ll_content);
        et_voucher_code = view.findViewById(R.id.et_voucher_code);
        btn_scan_qr_code = view.findViewById(R.id.btn_scan_qr_code);

        rl_btn_confirm = view.findViewById(R.id.rl_btn_confirm);
        rl_btn_close = view.findViewById(R.id.rl_btn_close);

        // Sends the code only after isValid accepts it.
        rl_btn_confirm.setOnClickListener(v -> {
            confirm();
        });

        rl_btn_close.setOnClickListener(v -> {
            dismiss();
        });

        btn_scan_qr_code.setOnClickListener(this::scanQrCodeClicked);

        // Formats manual input into groups of four separated by dashes, keeping the last accepted
        // text in code so that an invalid edit can be rolled back.
        et_voucher_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The text is rejected as soon as any dash-separated group is longer than four
                // characters, for example "ABCDE" or "ABCD-EFGHI".
                boolean mOk = true;
                String[] parts = et_voucher_code.getText().toString().split("-");
                for (int i = 0; i < parts.length; i++) {
                    if (parts[i].length() > 4)
                        mOk = false;
                }

                if (mOk) {
                    // Registered again on every change; it only records a delete key press so that
                    // the next change does not append a dash.
                    et_voucher_code.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_DEL)
                                keyDel = 1;
                            return false;
                        }
                    });

                    if (keyDel == 0) {
                        // A dash is appended when the length reaches 4, 9 or 14: "ABCD" has length
                        // 4, and (4+1)%5 is 0, so it becomes "ABCD-". At length 19,
                        // "ABCD-EFGH-IJKL-MNOP" already splits into four parts, so no fourth dash
                        // is added. The setText call fires this watcher again, but the new length,
                        // such as 5, fails the modulo test.
                        if (((et_voucher_code.getText().length() + 1) % 5) == 0) {
                            if (et_voucher_code.getText().toString().split("-").length <= 3) {
                                et_voucher_code.setText(et_voucher_code.getText() + "-");
                                et_voucher_code.setSelection(et_voucher_code.getText().length());
                            }
                        }
                        // The current text is remembered as the last valid state.
                        code = et_voucher_code.getText().toString();
                    } else {
                        // After a delete, no dash is added, so a dash the user removes is not put
                        // straight back; the flag is then cleared for the next change.
                        code = et_voucher_code.getText().toString();
                        keyDel = 0;
                    }
                } else {
                    // The last accepted text is restored, which undoes the edit that made a group
                    // too long; this setText runs the watcher again with valid text.
                    et_voucher_code.setText(code);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The parent of the fragment's view is the bottom sheet container; expanding it shows the
        // whole form without dragging.
        mBottomBehavior = BottomSheetBehavior.from((View) requireView().getParent());
        mBottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * The shown flag is what isShown and refresh rely on.
     */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        super.show(manager, tag);
        this.shown = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        this.shown = false;
    }

    /**
     * Sends the code the user typed, for the set organization, to the server once it passes
     * isValid.
     */
    public void confirm() {
        if (isValid()) {
            ((BaseActivity) getActivity()).showProgress("", "Loading...");

            Map<String, String> headers = ApiHandler.getAuthorizeHeader(getContext());
            final RetrofitClient retrofitClient = new RetrofitClient();
            UserClient authorizeClient = RetrofitClient.getClient(getContext()).create(UserClient.class);
            // Dashes are removed before sending, so "ABCD-EFGH" goes out as "ABCDEFGH".
            authorizeClient.GetVoucher(headers, et_voucher_code.getText().toString().replace("-", ""), this.organizationID)
                    .enqueue(new Callback<Voucher>() {
                        @Override
                        public void onResponse(@NonNull Call<Voucher> call,
                                               @NonNull Response<Voucher> response) {
                            ((BaseActivity)getActivity()).dismissProgress();

                            // On success, shown is cleared and the voucher goes to the listener at
                            // position 0; the dialog closes itself only when there is no listener.
                            if (response.body() != null && response.isSuccessful() && response.body() != null) {
                                shown = false;
                                if (mListener != null)
                                    mListener.onItemChanged(response.body(), 0, false);
                                else
                                    dismiss();
                            } else {
                                // When the error body holds a "dialog" object, it is converted to
                                // a CustomDialog whose three buttons all just close it. Otherwise
                                // its "message" is shown in a toast, with connection_lost as the
                                // fallback text. With no error body, nothing is shown.
                                if (response.errorBody() != null) {
                                    JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                                    if (jsonObject.optJSONObject("dialog") != null) {
                                        JSONObject errorObject = jsonObject.optJSONObject("dialog");
                                        if (errorObject != null) {
                                            Convert<CustomDialog> convertDialog = new Convert<>();
                                            CustomDialog dialog = convertDialog.fromJSON(errorObject.toString(), CustomDialog.class);

                                            if (dialog != null) {
                                                ((BaseActivity) getActivity()).showNotificationDialog(
                                                        dialog.title, dialog.message, dialog.image, dialog.gallery,
                                                        dialog.positiveButton,
                                                        dialog.neutralButton,
                                                        dialog.negativeButton,
                                                        (dialogInterface, which) -> dialogInterface.dismiss(),
                                                        (dialogInterface, which) -> dialogInterface.dismiss(),
                                                        (dialogInterface, which) -> dialogInterface.dismiss());
                                            }
                                        }
                                    } else {
                                        Toast.makeText(getContext(), jsonObject.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<Voucher> call,
                                              @NonNull Throwable t) {
                            ((BaseActivity)getActivity()).dismissProgress();
                            // Network or parsing failures close the progress indicator and report
                            // a lost connection.
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.connection_lost), Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    private boolean isValid() {
        // Only an empty field is refused; a partial code such as "AB" is still sent to the server.
        if (et_voucher_code.getText().toString().equals("")) {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.voucher_code_is_missing), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Repopulates the field only while the sheet is marked as shown.
     */
    public void refresh(){
        if (shown)
            populateUI();
    }

    public boolean isShown(){
        return this.shown;
    }

    /**
     * The code from CheckVoucher is regrouped by Util.splitInGroups before display; with no code,
     * the field is cleared. setText also passes through the formatting watcher.
     */
    private void populateUI() {
        if (voucherCode != null) {
            String code = Util.splitInGroups(voucherCode);
            et_voucher_code.setText(code);
        } else {
            et_voucher_code.setText("");
        }
    }

    //region Fields used to process the key events when the voucher code is typed manually
    String code;
    /**
     * 1 when the last key pressed was delete, otherwise 0; the watcher reads it and resets it.
     */
    int keyDel;
    //endregion



    /**
     * Check qr code
     */

    public void scanQrCode(){
        ((BaseActivity)getActivity()).scanQrCode(this);
    }

    /**
     * Matches the View.OnClickListener signature so it can be passed as a method reference in
     * onViewCreated.
     */
    public void scanQrCodeClicked(View v){
        scanQrCode();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult gives null when the request code is not the scanner's, leaving
        // scannedToken null.
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        String scannedToken = null;
        if(intentResult != null){
            if(intentResult.getContents() != null){
                scannedToken = intentResult.getContents();
            }
        }
        // Here resultCode, not requestCode, is compared against the MediaStorage code, and a token
        // is then read from the "content" extra, overriding any camera result.
        if(resultCode == ActivityRequestCode.MediaStorage.getActivityRequestCode()){
            if(data.getExtras().getString("content") != null){
                scannedToken = data.getExtras().getString("content");
            } else {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.read_with_camera), Toast.LENGTH_SHORT).show();
            }
        }

        // A token is acted on only when the request code is the scanner's; every other outcome
        // just closes the progress indicator.
        if (scannedToken != null && requestCode == IntentIntegrator.REQUEST_CODE) {
            // The token is parsed here to validate it and parsed again in checkQrCode.
            if (Util.getQrCode(scannedToken) != null) {
                checkQrCode(scannedToken);
            } else {
                Toast.makeText(getContext(), "Invalid QrCode", Toast.LENGTH_LONG).show();
            }
        }

        else{
            ((BaseActivity)getActivity()).dismissProgress();
        }
    }

    /**
     * Shows progress, then continues only for a QR code whose type equals the VoucherCheck code;
     * each other branch closes the progress indicator, which checkVoucher otherwise closes when
     * its response arrives.
     */
    private void checkQrCode(String token){
        ((BaseActivity)getActivity()).showProgress("", "Loading...");

        QRCode qrCode = Util.getQrCode(token);
        if(qrCode != null){
            assert qrCode != null;
            if(qrCode.type != null) {
                if (qrCode.type.equals(QrCodeEnum.VoucherCheck.getQrCode())) {
                    checkVoucher(qrCode.token);
                } else ((BaseActivity)getActivity()).dismissProgress();
            } else ((BaseActivity)getActivity()).dismissProgress();
        } else ((BaseActivity)getActivity()).dismissProgress();
    }

    /**
     * Fetches the voucher for a scanned token and puts its code in the field; the user still has
     * to confirm it.
     */
    public void checkVoucher(String token){
        Map<String, String> headers = ApiHandler.getAuthorizeHeader(getContext());
        final RetrofitClient retrofitClient = new RetrofitClient();
        UserClient authorizeClient = RetrofitClient.getClient(getContext()).create(UserClient.class);
        authorizeClient.CheckVoucher(headers, token)
                .enqueue(new Callback<BaseDialogResponse<Voucher, CustomDialog>>() {
                    @Override
                    public void onResponse(Call<BaseDialogResponse<Voucher, CustomDialog>> call,
                                           Response<BaseDialogResponse<Voucher, CustomDialog>> response) {
                        ((BaseActivity)getActivity()).dismissProgress();

                        // A successful response with a null payload falls into the error branch,
                        // where the error body is null, so nothing is shown.
                        if ((response.body() != null && response.isSuccessful()) && response.body().payload != null) {
                            voucherCode = response.body().payload.code;
                            populateUI();

                        } else {
                            // Error reporting follows the same dialog-or-message rule as confirm.
                            if (response.errorBody() != null) {
                                JSONObject jsonObject = ApiHandler.getJsonObject(response.errorBody());
                                if (jsonObject.optJSONObject("dialog") != null) {
                                    JSONObject errorObject = jsonObject.optJSONObject("dialog");
                                    if (errorObject != null) {
                                        Convert<CustomDialog> convertDialog = new Convert<>();
                                        CustomDialog dialog = convertDialog.fromJSON(errorObject.toString(), CustomDialog.class);

                                        if (dialog != null) {
                                            ((BaseActivity) getActivity()).showNotificationDialog(
                                                    dialog.title, dialog.message, dialog.image, dialog.gallery,
                                                    dialog.positiveButton,
                                                    dialog.neutralButton,
                                                    dialog.negativeButton,
                                                    (dialogInterface, which) -> dialogInterface.dismiss(),
                                                    (dialogInterface, which) -> dialogInterface.dismiss(),
                                                    (dialogInterface, which) -> dialogInterface.dismiss());
                                        }
                                    }
                                } else {
                                    Toast.makeText(getContext(), jsonObject.optString("message", getResources().getString(R.string.connection_lost)), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseDialogResponse<Voucher, CustomDialog>> call, Throwable t) {
                        ((BaseActivity)getActivity()).dismissProgress();
                        // Any failure of the check request is reported as a lost connection after
                        // the progress indicator closes.
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.connection_lost), Toast.LENGTH_LONG).show();
                    }
                });
    }
}
