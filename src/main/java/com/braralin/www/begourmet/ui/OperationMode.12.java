package com.braralin.www.begourmet.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.Toast;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.ApplicationContext;
import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.RetrofitClient;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.BaseDialogResponse;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.ExternalLocation;
import com.braralin.www.begourmet.api.entities.OrderRequest;
import com.braralin.www.begourmet.api.entities.Supplier;
import com.braralin.www.begourmet.api.entities.User;
import com.braralin.www.begourmet.api.interfaces.BaseInterface;
import com.braralin.www.begourmet.api.interfaces.SupplierClient;
import com.braralin.www.begourmet.ui.orders.Order;
import com.braralin.www.begourmet.utils.ApiHandler;
import com.braralin.www.begourmet.utils.Convert;
import com.braralin.www.begourmet.utils.Util;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for choosing an operation mode. It resolves a scanned table or partner department through
 * GetBranch, narrows the allowed operation modes and then either stays here or hands off to the
 * Order screen.
 */
public class OperationMode extends BaseActivity implements AdapterView.OnItemSelectedListener, BaseInterface<String> {

    private Session session;
    private Supplier supplier;
    private QRCode qrCode;
    ExternalLocation externalLocation = new ExternalLocation();
    private AlertDialog alertDialog;
    private Context cxt = this;
    private OrderRequest orderRequest;
    private String operationMode;
    protected ApplicationContext applicationContext;
    private QRCode scannedQrCode;
    private Integer articleOrderRequestID;

    /**
     * Loads the branch for a scanned table. A null id returns at once with no request and no
     * dialog. Success may replace the session user, show a join dialog, or open another
     * organization's order page.
     */
    private void getTableDetails(Integer tableID) {
        if (tableID == null) {
            return;
        }

        RetrofitClient rcli = new RetrofitClient();
        SupplierClient client = rcli.getClient(this).create(SupplierClient.class);
        Map<String, String> requestHeaders = ApiHandler.getBaseHeader(this);
        // Prefer the host user's token, falling back to the session user
        if (session != null) {
            User user = session.getHostUser();
            if (user == null) {
                user = session.getUser();
            }
            if (user != null) {
                if (user.token != null && !user.token.equals("")) {
                    requestHeaders.put("x-access-token", user.token);
                }
            }
        }
        // Both GetBranch callers attach appOrganizationID, so the table id and the department id
        // go through the same branch lookup.
        client.GetBranch(requestHeaders, tableID, appOrganizationID).enqueue(new Callback<BaseDialogResponse<Supplier, CustomDialog>>() {

            @Override
            public void onResponse(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Response<BaseDialogResponse<Supplier, CustomDialog>> response) {
                // Any of the three conditions counts as failure. A dialog appears only when there
                // is an error body and isAuthenticated accepts it. Otherwise the failure passes
                // silently.
                if (response.body() == null || !response.isSuccessful() || response.body().payload == null) {
                    if (response.errorBody() != null) {
                        final JSONObject jsonError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jsonError, OperationMode.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(OperationMode.this)
                                    .setTitle("Info")
                                    .setMessage(jsonError.optString("message", OperationMode.this.getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        getTableDetails(tableID);
                                    }).setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                            // The dialog is shown only while this activity is not finishing,
                            // because showing it on a finishing activity would fail.
                            if (cxt instanceof Activity && cxt != null) {
                                if (!((Activity) cxt).isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                } else {
                    if (response.body().payload.properties != null && response.body().payload.properties.operationMode != null) {
                        // This writes to scannedQrCode without a null check, so scannedQrCode must
                        // be set before a response that carries operationMode arrives.
                        scannedQrCode.operationMode = response.body().payload.properties.operationMode.value;
                    }
                    if (response.body().payload.defaultUser != null) {
                        // The payload's default user replaces the session user before the device
                        // token update, so the update runs for the new user.
                        session.setUser(response.body().payload.defaultUser);
                        updateFirebaseDeviceToken(OperationMode.this);
                    }

                    // If the table already has an article order request and the server sent a
                    // dialog, this branch shows the dialog and offers to join. It skips the
                    // organization hand-off in the else branch.
                    if (response.body().payload.articleOrderRequestID != null && response.body().dialog != null) {
                        if (qrCode != null) {
                            // The department id is cleared so the existing qrCode no longer points
                            // at the scanned department.
                            qrCode.departmentID = null;
                        }

                        // The progress indicator is dismissed only on this path. The else path
                        // either opens the order page, which shows its own progress, or leaves the
                        // current one up.
                        dismissProgress();
                        showNotificationDialog(response.body().dialog.title, response.body().dialog.message, response.body().dialog.image, response.body().dialog.gallery, response.body().dialog.positiveButton, response.body().dialog.neutralButton, response.body().dialog.negativeButton, (dialog, which) -> {
                            dialog.dismiss();
                            // Only the positive button leads to the join request. The neutral and
                            // negative buttons just dismiss.
                            requestPermissionToJoin(response.body().payload.articleOrderRequestID);
                        }, (dialog, which) -> {
                            dialog.dismiss();
                        }, (dialog, which) -> {
                            dialog.dismiss();
                        });

                    } else {
                        if (qrCode == null) {
                            qrCode = new QRCode();
                        }
                        // organizationID is set from mainOrganizationID with no null check, and
                        // the comparison below calls equals on it. A null mainOrganizationID would
                        // therefore throw there.
                        qrCode.organizationID = response.body().payload.mainOrganizationID;
                        qrCode.departmentTitle = response.body().payload.title;
                        if (response.body().payload.properties != null) {
                            if (response.body().payload.properties.operationMode != null) {
                                qrCode.operationMode = response.body().payload.properties.operationMode.value;
                            }
                        }

                        // Visibility follows qrCode.operationMode. If the payload carries no
                        // operationMode property, the value already on qrCode is kept.
                        setOperationModeVisibility(qrCode.operationMode);

                        // When the table belongs to a different organization than the current
                        // supplier, that organization's order page opens and this activity
                        // finishes.
                        if (qrCode != null && !qrCode.organizationID.equals(supplier.organizationID)) {
                            openOrganizationPage(qrCode.organizationID);
                        } else {
                            if(response.body().payload.defaultUser != null){
                                // For the same organization, the open-order check runs only when
                                // the server supplied a default user.
                                checkOpenedOrder(true);
                            }
                        }

                        // This runs on both paths, including right after openOrganizationPage has
                        // called finish().
                        populateOrganizationInfo();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Throwable throwable) {
                // The retry dialog is built on the activity currently in front, when there is one.
                // With no current activity, a plain OK dialog is built on cxt instead.
                if (applicationContext.getCurrentActivity() != null) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                    alertDialog = new AlertDialog.Builder(applicationContext.getCurrentActivity())
                            .setTitle("Info")
                            .setMessage(OperationMode.this.getResources().getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getTableDetails(tableID);
                            }).setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                    if (cxt instanceof Activity && cxt != null) {
                        if (!((Activity) cxt).isFinishing()) {
                            alertDialog.show();
                        }
                    }
                } else {
                    // requireNonNull fails fast here, although cxt is initialised to this and is
                    // never reassigned in the code shown.
                    AlertDialog alertDialog1 = new AlertDialog.Builder(Objects.requireNonNull(cxt), R.style.Theme_AppCompat_Dialog_Alert).create();
                    alertDialog1.setTitle("Info");
                    alertDialog1.setMessage("Could not retrive table details!");
                    alertDialog1.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> dialog.dismiss());
                    alertDialog1.setIcon(android.R.drawable.ic_dialog_alert);
                    if (cxt instanceof Activity && cxt != null) {
                        if (!((Activity) cxt).isFinishing()) {
                            alertDialog1.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads a partner department for an external location. A null departmentID returns at once.
     * The boolean decides whether the operation modes are narrowed and copied into scannedQrCode.
     */
    private void getPartnerDetails(Integer departmentID, boolean payloadContainkOperationModeProperty) {
        if (departmentID == null) {
            return;
        }

        RetrofitClient rcli = new RetrofitClient();
        SupplierClient client = rcli.getClient(this).create(SupplierClient.class);
        Map<String, String> requestHeaders = ApiHandler.getBaseHeader(this);
        if (session != null) {
            User user = session.getHostUser();
            if (user == null) {
                user = session.getUser();
            }
            if (user != null) {
                if (user.token != null && !user.token.equals("")) {
                    requestHeaders.put("x-access-token", user.token);
                }
            }
        }

        client.GetBranch(requestHeaders, departmentID, appOrganizationID).enqueue(new Callback<BaseDialogResponse<Supplier, CustomDialog>>() {
            @Override
            public void onResponse(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Response<BaseDialogResponse<Supplier, CustomDialog>> response) {
                // The progress indicator is dismissed before any branch runs, so it ends on
                // success and on every failure alike.
                dismissProgress();
                if (response.body() == null || !response.isSuccessful() || response.body().payload == null) {
                    if (response.errorBody() != null) {
                        final JSONObject jsonError = ApiHandler.getJsonObject(response.errorBody());
                        if (ApiHandler.isAuthenticated(jsonError, OperationMode.this)) {
                            if (alertDialog != null) {
                                alertDialog.cancel();
                            }

                            alertDialog = new AlertDialog.Builder(OperationMode.this)
                                    .setTitle("Info")
                                    .setMessage(jsonError.optString("message", OperationMode.this.getResources().getString(R.string.connection_lost)))
                                    .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                        dialog.cancel();
                                        getPartnerDetails(departmentID, payloadContainkOperationModeProperty);
                                    }).setNegativeButton(R.string.close, (dialog, which) -> {
                                        dialog.cancel();
                                    }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                            if (cxt instanceof Activity && cxt != null) {
                                if (!((Activity) cxt).isFinishing()) {
                                    alertDialog.show();
                                }
                            }
                        }
                    }
                } else {
                    if (response.body().payload.defaultUser != null) {
                        session.setUser(response.body().payload.defaultUser);
                        updateFirebaseDeviceToken(OperationMode.this);
                        // A new default user triggers a hard reload after the device token update.
                        // Processing of this response still continues below.
                        onHardReload();
                    }

                    if (externalLocation != null) {
                        // The department is stored before the ownership check, so even a
                        // department that gets rejected stays in externalLocation.department.
                        externalLocation.department = response.body().payload;
                    }

                    // If the department's main organization differs from the partner organization
                    // already known, the scan is rejected and scannedQrCode is cleared. The check
                    // is skipped when either id is missing.
                    if (externalLocation != null && externalLocation.organization != null && response.body().payload.mainOrganizationID != null && !response.body().payload.mainOrganizationID.equals(externalLocation.organization.organizationID)) {
                        // invalid qr code
                        scannedQrCode = null;
                        Toast.makeText(OperationMode.this, "The Qrcode does not belong to this partner.", Toast.LENGTH_SHORT).show();
                    } else {
                        if (payloadContainkOperationModeProperty && response.body().payload.properties != null && response.body().payload.properties.operationMode != null) {
                            if (externalLocation != null && externalLocation.organization != null && externalLocation.organization.partnership != null && externalLocation.organization.partnership.settlement != null && externalLocation.organization.partnership.settlement.operationModes != null) {
                                if (qrCode == null) {
                                    qrCode = new QRCode();
                                }
                                // Modes are narrowed in two steps: first to the partnership
                                // settlement modes shared with the supplier's modes, then to those
                                // shared with the department's modes. Supplier properties may be
                                // null, but supplier itself must be non-null.
                                qrCode.operationMode = Util.getIntersectedOperationModes(externalLocation.organization.partnership.settlement.operationModes, supplier.properties != null && supplier.properties.operationMode != null ? supplier.properties.operationMode.value : null);
                                // The second narrowing runs only when the first step left a
                                // non-null result.
                                if (qrCode.operationMode != null) {
                                    qrCode.operationMode = Util.getIntersectedOperationModes(qrCode.operationMode, externalLocation.department.properties != null && externalLocation.department.properties.operationMode != null ? externalLocation.department.properties.operationMode.value : null);
                                }
                            } else {
                                if (qrCode == null) {
                                    qrCode = new QRCode();
                                }
                                // Without any settlement modes, the list is emptied. This assumes
                                // operationMode on a new QRCode is already a non-null list.
                                qrCode.operationMode.clear();
                            }

                            // scannedQrCode takes a clone, so later changes to qrCode do not reach
                            // it.
                            scannedQrCode = qrCode != null ? qrCode.cloneObject() : null;
                        }
                        // This runs even when the flag is false, so the last qrCode modes are
                        // shown again, or null is passed when there is no qrCode.
                        setOperationModeVisibility(qrCode != null ? qrCode.operationMode : null);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseDialogResponse<Supplier, CustomDialog>> call, Throwable throwable) {
                dismissProgress();

                if (applicationContext.getCurrentActivity() != null) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }

                    alertDialog = new AlertDialog.Builder(applicationContext.getCurrentActivity())
                            .setTitle("Info")
                            .setMessage(OperationMode.this.getResources().getString(R.string.connection_lost))
                            .setPositiveButton(R.string.tryagain, (dialog, which) -> {
                                dialog.cancel();
                                getPartnerDetails(departmentID, payloadContainkOperationModeProperty);
                            }).setNegativeButton(R.string.close, (dialog, which) -> {
                                dialog.cancel();
                            }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).create();

                    if (cxt instanceof Activity && cxt != null) {
                        if (!((Activity) cxt).isFinishing()) {
                            alertDialog.show();
                        }
                    }
                } else {
                    AlertDialog alertDialog1 = new AlertDialog.Builder(Objects.requireNonNull(cxt), R.style.Theme_AppCompat_Dialog_Alert).create();
                    alertDialog1.setTitle("Info");
                    alertDialog1.setMessage("Could not retrive partner details!");
                    alertDialog1.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), (dialog, which) -> dialog.dismiss());
                    alertDialog1.setIcon(android.R.drawable.ic_dialog_alert);
                    if (cxt instanceof Activity && cxt != null) {
                        if (!((Activity) cxt).isFinishing()) {
                            alertDialog1.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Opens Order for the given organization and finishes this activity. CLEAR_TOP and NEW_TASK
     * put Order on top in place of the activities above it.
     */
    private void openOrganizationPage(Integer organizationID) {
        showProgress("", "Loading...");

        Intent orderIntent = new Intent(OperationMode.this, Order.class);
        orderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        orderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        orderIntent.putExtra("organizationID", organizationID);
        Bundle extras = new Bundle();
        // The partner organization goes across as an in-process binder wrapper, not serialized,
        // and it may be null.
        extras.putBinder("partner", new ObjectWrapperForBinder(orderRequest != null && orderRequest.externalLocation != null ? orderRequest.externalLocation.organization : null));
        if (qrCode != null) {
            // The QR code travels as JSON under "qrCode", and only when there is one.
            orderIntent.putExtra("qrCode", new Convert().toJSONElement(qrCode, QRCode.class));
        }
        orderIntent.putExtras(extras);
        OperationMode.this.startActivity(orderIntent);
        // This activity finishes right after starting Order, so callbacks still pending here may
        // still run against a finishing activity, which is why the dialogs check isFinishing.
        OperationMode.this.finish();
    }

}
