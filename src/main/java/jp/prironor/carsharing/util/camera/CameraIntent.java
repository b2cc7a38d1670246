/*
 * Launches the camera app from a Fragment so it saves a JPEG into a new file under the app's
 * files/temp directory, shared through a FileProvider content URI. The file of the latest launch
 * stays in imageFile; once onActivityResult returns true, getImageFile gives the photo.
 */
package jp.prironor.carsharing.util.camera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class CameraIntent {

    public static final String TAG = "CameraIntent";
    public static final int CAMERA_REQUEST_CODE = 100;
    private static final CameraIntent ourInstance = new CameraIntent();
    File imageFile;

    public static CameraIntent getInstance() {
        return ourInstance;
    }

    public File getImageFile() {
        return imageFile;
    }

    private CameraIntent() {
    }

    private Intent createCameraIntent(Fragment fragment) {
        final Context context = fragment.getContext();
        // The name is the current time in milliseconds, e.g. 12345 gives files/temp/12345.jpg, so
        // each launch normally gets a new file and replaces imageFile.
        final String date = String.format("%d", System.currentTimeMillis());
        imageFile = createOutputFile(context, date);
        Uri outputFileUri = FileProvider.getUriForFile(context, "jp.prironor.carsharing.provider", imageFile);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, date);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA, imageFile.getAbsolutePath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // Write permission lets the camera app fill the file behind the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    public void startActivityForResult(Fragment fragment) {
        final Intent intent = createCameraIntent(fragment);
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, CAMERA_REQUEST_CODE);
    }

    private File createOutputFile(Context context, String date) {
        File file = new File(context.getFilesDir(), "temp/" + date +  ".jpg");
        // An existing file is reused as is; an IOException is only printed and the File is still
        // returned.
        if (!file.exists()) {
            try{
                file.getParentFile().mkdirs();
                file.createNewFile();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        return file;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only this request code with RESULT_OK counts; data is not read because the image is
        // already in the EXTRA_OUTPUT file.
        if (requestCode != CAMERA_REQUEST_CODE || resultCode != Activity.RESULT_OK) {
            return false;
        }
        return true;
    }

}
