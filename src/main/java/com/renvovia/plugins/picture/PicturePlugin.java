/*
 * Runs a Cordova image flow. execute starts the camera or a gallery picker, and onActivityResult
 * copies a picked image into the temp file mFileTemp. That file then goes to a chooser activity,
 * which answers with an image path. The final image is recompressed as JPEG at quality 20,
 * Base64-encoded, deleted from disk and returned through the stored callbackContext. mFileTemp and
 * callbackContext are shared across these steps, and every launch registers the plugin with
 * setActivityResultCallback so that results come back here. The remaining helpers resolve paths,
 * copy streams, read the EXIF angle and save bitmaps.
 */
package com.renvovia.plugins.picture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.jalvarex.medidoca.image.cropimage.ChooserActivityBetweenCropOriginal;
import com.jalvarex.medidoca.image.cropimage.CropImage;
import com.jalvarex.medidoca.utils.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class PicturePlugin extends CordovaPlugin {

    /**
     * onActivityResult uses these request codes to tell results apart; startCropImage and
     * startChooserForCropping both use 300, so their results take the same branch.
     */
    private final static int RESULT_LOAD_IMAGE_CAMERA = 100;
    private final static int RESULT_LOAD_IMAGE_GALLERY = 200;
    private final static int REQUEST_CODE_CROP_IMAGE = 300;

    private static String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
    private String imagePath;
    /**
     * Temp file shared by the capture, gallery-copy and chooser steps; execute and takePicture
     * both assign it from Constants.getTempFileName().
     */
    private File mFileTemp;
    private File destImageFile;
    /**
     * Callback of the call that started the current flow; onActivityResult answers through it, and
     * only execute replaces it, while no flow is pending.
     */
    private CallbackContext callbackContext;
    private String callback = "data";
    private String TAG = "FilePlugin";

    /**
     * Set by execute when a capture or pick flow starts and cleared only in onActivityResult, so
     * one flow runs at a time.
     */
    private boolean isExecuteMethodCalled;

    /**
     * While a flow is pending, later calls do nothing and never answer their callback. The method
     * always returns true, so Cordova never reports an unknown action. Unknown actions and
     * UPLOAD_IMAGE leave the callback unanswered and start no flow.
     */
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {

        if (!isExecuteMethodCalled) {
            Log.e("Picture plugin", "in execute method");
            // Stored before any activity starts, because the answer arrives later in
            // onActivityResult on a different call.
            this.callbackContext = callbackContext;

            cordova.getActivity().getApplicationContext().getPackageName();
            // Each accepted call picks a temp path; for CAPTURE_IMAGE, takePicture assigns it
            // again just before the camera launches.
            mFileTemp = new File(Constants.getTempFileName());

            try {

                if (action.equalsIgnoreCase("CAPTURE_IMAGE")) {
                    takePicture();
                    // Set only after the launch returns, so if takePicture throws the flag stays
                    // clear and a later call can retry.
                    isExecuteMethodCalled = true;
                } else if (action.equalsIgnoreCase("PICK_FROM_GALLERY")) {
                    openGallery();
                    isExecuteMethodCalled = true;
                } else if (action.equalsIgnoreCase("UPLOAD_IMAGE")) {
                    // no action for uploads
                }

            } catch (final Exception e) {
                // A launch failure such as ActivityNotFoundException ends here: the call is
                // answered with "failed" and no flow is marked pending.
                Log.i(TAG, "Exception " + e.getMessage());
                callbackContext.error("failed");
            }
        }
        return true;
    }

    /**
     * The flag is cleared first for every result, including cancels, so the next execute can start
     * a flow. A result other than RESULT_OK matches no branch and leaves the callback unanswered.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        isExecuteMethodCalled = false;

        // The camera wrote the full image straight into mFileTemp through EXTRA_OUTPUT, so no copy
        // is needed before the chooser.
        if (requestCode == RESULT_LOAD_IMAGE_CAMERA && resultCode == Activity.RESULT_OK) {
            startChooserForCropping();
        } else if (requestCode == RESULT_LOAD_IMAGE_GALLERY && resultCode == Activity.RESULT_OK) {
            try {
                // The gallery returns a content URI rather than a file. Both streams are closed by
                // try-with-resources before the chooser reads mFileTemp.
                try (InputStream inputStream = cordova.getActivity().getContentResolver().openInputStream(intent.getData());
                     FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp)) {
                    copyStream(inputStream, fileOutputStream);
                }

                // Reached only after a complete copy; a failed open or copy skips the chooser and
                // answers "failed".
                startChooserForCropping();
            } catch (Exception e) {
                Log.e("rnyoo", "Error while creating temp file", e);
                callbackContext.error("failed");
            }

        } else if (requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == Activity.RESULT_OK) {
            // The chooser or crop activity returns the final file in the "imagePath" extra; when
            // it is null, nothing is answered.
            String path = intent.getStringExtra("imagePath");
            if (path != null) {
                Log.e("PicturePlugin", path);
                // decodeFile returns null for an unreadable file; compress then throws, and the
                // catch answers "failed".
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                try {
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Quality 20 keeps the Base64 payload small at the cost of image detail.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 20, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    // Base64.DEFAULT does not set NO_WRAP, so the string contains line breaks.
                    String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    File file = new File(path);
                    // The result file is removed before success is sent, so only the encoded copy
                    // survives.
                    file.delete();
                    callbackContext.success(encoded);
                } catch (final Exception e) {
                    e.printStackTrace();
                    Log.i(TAG, "onActivityResult " + e.getMessage());
                    // The failure path also removes the result file if it is still there.
                    if (new File(path).exists()) {
                        new File(path).delete();
                    }
                    callbackContext.error("failed");
                }
            }
        }
    }

    /**
     * Inserts the bitmap into the MediaStore image collection under the title "Title" and parses
     * the returned content URI string.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Queries every column for the URI and reads the DATA column of the first row.
     */
    public String getRealPathFromURI(Uri uri) {
        Cursor cursor = cordova.getActivity().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToFirst();
        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
        String path = cursor.getString(idx);
        cursor.close();
        return path;
    }


    /**
     * Builds a fixed JPEG path in a subfolder of external storage, creating the folder if needed.
     */
    public static String getCapturedImageExternal() {
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Gobizmo image");
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        // Checked again after the first mkdirs; if a second attempt also fails, null is returned
        // instead of a path.
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MediDocaProfImage", "Oops! Failed create "
                        + "MediDocaProfImage" + " directory");

                return null;
            }
        }

        String mImageName = mediaStorageDir.getPath() + File.separator + Constants.TEMP_CAMERA_IMAGE + ".JPEG";
        return mImageName;
    }

    private void takePicture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            mFileTemp = new File(Constants.getTempFileName());
            Environment.getExternalStorageState();
            // The file URI passed as EXTRA_OUTPUT makes the camera write the full image into
            // mFileTemp, which the camera branch of onActivityResult relies on.
            Uri mImageCaptureUri = Uri.fromFile(mFileTemp);

            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);

            // Without this registration, Cordova would not route the camera result to this
            // plugin's onActivityResult.
            cordova.setActivityResultCallback(this);
            cordova.getActivity().startActivityForResult(intent, RESULT_LOAD_IMAGE_CAMERA);

        } catch (ActivityNotFoundException e) {
            Log.d("rnyoo", "cannot take picture", e);
            // execute answers the failure and starts no flow, as when no gallery app is found.
            throw e;
        }
    }

    private void openGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        // Limits the picker to image MIME types.
        photoPickerIntent.setType("image/*");

        cordova.setActivityResultCallback(this);
        cordova.getActivity().startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE_GALLERY);
    }

    /**
     * Opens CropImage on mFileTemp with scaling on and a 1:1 aspect ratio, under the chooser's
     * request code. A launch error is only printed.
     */
    private void startCropImage(String imagePath) {
        try {
            Intent intent = new Intent(cordova.getActivity(), CropImage.class);
            intent.putExtra("image-path", mFileTemp.getPath());
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);

            cordova.setActivityResultCallback(this);
            cordova.startActivityForResult(this, intent, REQUEST_CODE_CROP_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands mFileTemp's path to the chooser activity. If the launch fails, the error is only
     * printed and the call gets no answer.
     */
    private void startChooserForCropping() {
        try {
            Intent intent = new Intent(cordova.getActivity(), ChooserActivityBetweenCropOriginal.class);
            intent.putExtra("image-path", mFileTemp.getPath());

            cordova.setActivityResultCallback(this);
            cordova.startActivityForResult(this, intent, REQUEST_CODE_CROP_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; a 2500-byte input is written as 1024, 1024 and
     * 452 bytes. Neither stream is closed here, so the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String filepath = "";//default fileName
        String uriPath = contentUri.toString();
        if (uriPath.startsWith("file://")) {
            filepath = uriPath.replace("file://", "");
            try {
                filepath = URLDecoder.decode(filepath, "UTF-8");
                return filepath;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        try {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = context.getContentResolver().query(contentUri, filePathColumn, null, null, null);
            if (cursor != null && cursor.getCount() != 0) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                filepath = cursor.getString(column_index);
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            Log.e("Path Error", e.toString());
        }
        return filepath;
    }

    /**
     * Maps the EXIF orientation to degrees: ROTATE_90 gives 90 and ROTATE_180 gives 180. Every
     * other value gives 0, and so does a file that cannot be read.
     */
    private int getAngle(String image_path) {
        int rotate = 0;
        try {

            ExifInterface exif = new ExifInterface(image_path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Log.i(TAG, "getAngle " + orientation);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                default:
                    rotate = 0;
                    break;
            }

        } catch (Exception ex) {
            Log.i("getAngle", "getAngle :: " + ex.getMessage());
        }
        return rotate;
    }

    /**
     * Writes the bitmap as WEBP at quality 100 to a fixed path under external storage, deleting
     * any existing file first. Write errors are printed, not thrown.
     */
    private String saveImageToSd(Bitmap bitMap) {

        File fileDir = new File(
                Environment.getExternalStorageDirectory() + File.separator
                        + Constants.MEDIDOCA_IMAGE_DIR);

        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        String mRootPath = Environment.getExternalStorageDirectory()
                + File.separator + Constants.MEDIDOCA_IMAGE_DIR + File.separator
                + Constants.TEMP_CAMERA_IMAGE + ".jpeg";
        File file = new File(mRootPath);
        if (file.exists()) {
            file.delete();
        }
        try {
            OutputStream fos = new FileOutputStream(file);
            bitMap.compress(Bitmap.CompressFormat.WEBP, 100, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mRootPath;
    }

}
