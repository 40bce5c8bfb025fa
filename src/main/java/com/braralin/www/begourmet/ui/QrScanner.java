/*
 * Extends the barcode library's capture screen with a custom layout, a cancel button and a way to
 * read a QR code from a picked file instead of the camera. The picked image is decoded through
 * Util.readQrImage, and its text goes back to the caller under the "content" extra. When camera
 * permission is refused with no rationale to show, a dialog points the user to the app's settings.
 */
package com.braralin.www.begourmet.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.enums.ActivityRequestCode;
import com.braralin.www.begourmet.utils.Util;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.FileNotFoundException;
import java.io.IOException;

public class QrScanner extends CaptureActivity {

    /**
     * Only permission results carrying this code can lead to the settings dialog.
     */
    private static int cameraPermissionReqCode = 250;

    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_qr_scanner);

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        Button btnUploadImage = (Button) findViewById(R.id.btnUploadImage);

        btnCancel.setOnClickListener(v -> finish());

        btnUploadImage.setOnClickListener(v -> getImageFromStorage());

        // The layout must contain a barcode view with this id; it is the view handed back for the
        // capture screen to drive.
        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    }

    private void getImageFromStorage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is offered, so the chooser can return a file that is not an image.
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent,"Choose a file"), ActivityRequestCode.MediaStorage.getActivityRequestCode());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or any other request code leaves the scanner open.
        if(requestCode == ActivityRequestCode.MediaStorage.getActivityRequestCode() && resultCode == RESULT_OK) {

            // Get the url of the image from data
            Uri selectedImageUri = data.getData();
            String path = selectedImageUri.getPath();

            try {
                String content = readQrImage(MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImageUri));

                // Reusing the starting intent sends its original extras back alongside "content".
                // The result code is the MediaStorage request code, not RESULT_OK, so the caller
                // must check for that value.
                Intent resultIntent = getIntent();
                resultIntent.putExtra("content", content);
                setResult(ActivityRequestCode.MediaStorage.getActivityRequestCode(), resultIntent);
                finish();
            } catch (FileNotFoundException fileNotFoundException) {
                fileNotFoundException.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String readQrImage(Bitmap image) throws FileNotFoundException {

        return Util.readQrImage(image);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        // The settings dialog appears only for an empty or denied camera result while the system
        // reports no rationale to show, as after the user chose not to be asked again.
        if (requestCode == cameraPermissionReqCode && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            openSettingsDialog();
        } else {
            // The capture screen resumes the preview on a grant and closes itself on a denial, so
            // it is left out when the settings dialog is shown.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void openSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        builder.setTitle("Required Permissions");
        builder.setMessage("This app require permission to use your camera to scan qr codes. Grant them in app settings.");
        builder.setPositiveButton("Take Me To SETTINGS", (dialog, which) -> {
            dialog.cancel();
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 101);
            // The scanner closes right after launching settings, so the user comes back to the
            // previous screen.
            finish();
        });

        // Cancelling closes the scanner too.
        builder.setNegativeButton("Cancel", (dialog, which) -> finish());
        builder.show();
    }
}
