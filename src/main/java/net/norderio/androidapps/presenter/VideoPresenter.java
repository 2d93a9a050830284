/*
 * Lets a publish screen obtain a video from the camera or the gallery, checks the storage
 * permissions each path needs, validates file size and duration, and hands an accepted video to a
 * VideoViewInterface with a fromCamera flag and its size in bytes. showVideoOptions opens a bottom
 * sheet whose choices go through captureVideo or pickVideoFromGallery; these ask for permissions
 * when missing, and grants come back through onRequestPermissionsResult. Picked or recorded videos
 * come back through onActivityResult, keyed by request codes 232 for the camera, 233 for the
 * gallery and 234 for the editor. The activity, permission requests, dialogs and snackbars come
 * from PermissionView.
 */
package net.norderio.androidapps.presenter;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.kennyc.bottomsheet.BottomSheet;
import com.kennyc.bottomsheet.BottomSheetListener;
import com.melvero.recetasdecocina.R;

import java.io.File;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.fragments.publish.BasePostFragment;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.MediaFileHelper;

public class VideoPresenter extends PermissionView {

    /**
     * Set by onVideoSelected before its permission check; if permission is missing it stays set,
     * so a later grant for code 230 replays that Uri instead of opening the gallery.
     */
    private Uri pendingVideoUri;
    private VideoViewInterface videoView;

    public VideoPresenter(VideoViewInterface view,BaseActivity activity, ViewGroup rootView) {
        super(activity,rootView,-1);
        // Only a BasePostFragment is accepted; any other implementation throws at construction.
        if(!(view instanceof BasePostFragment)){
           throw new IllegalStateException("VideoViewInterface must be a compatible fragment");
        }
        videoView = view;
    }

    /**
     * Returns the size in bytes, or -1 when the file is missing or larger than 308224000 bytes.
     * Callers only proceed on a value above 0, so a 0-byte file is also dropped, without any
     * message.
     */
    private long validateVideoFile(Uri videoPath){
        // The Uri's path is used as a local file path, which matches the file Uris built with
        // Uri.fromFile in this class.
        File videoFile = new File(videoPath.getPath());
        if (!videoFile.exists()) {
            CrashLogger.logMessage(Log.ERROR, "Error opening video");
            activity.showErrorText(activity.getString(R.string.error_opening_video, 3));
            return -1;
        }else {
            long fileSize = videoFile.length();
            if(fileSize > 308224000L){
                AppApplication.trackEvent("Publish", "Error", "Video too large");
                activity.showError(R.string.error_video_too_large);
                return -1;
            }
            return fileSize;
        }
    }


    private void launchVideoCapture() {
        // create new Intent
        Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // limit the recording to 180 seconds
        cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);
        // With no app able to record video, the method returns without any message.
        if (cameraIntent.resolveActivity(activity.getPackageManager()) == null) {
            return;
        }
        File pickedFile = MediaFileHelper.getTempPickedFile();
        // The camera app writes into the temp file through a FileProvider content Uri, since file
        // Uris cannot be passed to other apps on recent Android versions.
        Uri contentUri = FileProvider.getUriForFile(AppApplication.getContext(),AppApplication.getInstance().getString(R.string.app_file_provider_authority), pickedFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        // Every app that can handle the intent gets read and write access, because it is not known
        // in advance which one the user will choose.
        for (ResolveInfo resolvedIntentInfo : AppApplication.getContext().getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            String packageName = resolvedIntentInfo.activityInfo.packageName;
            AppApplication.getContext().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // start the Video Capture Intent
        activity.startActivityForResult(cameraIntent, 232);
    }

    /**
     * The picker opens only when both storage permissions are held; otherwise checkPermissions
     * asks for them, and a grant for code 230 opens the picker then.
     */
    private void pickVideoFromGallery() {
        if (ensureCameraAndStoragePermission()) {
            Intent intent = new Intent();
            intent.setType("video/mp4");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            activity.startActivityForResult(Intent.createChooser(intent, "Select Video"), 233);
        }
    }

    /**
     * Camera capture needs only write access to storage; it uses code 231 and its own prefs flag,
     * separate from the gallery path.
     */
    private boolean ensureCameraCapturePermission() {
        String[] storageArrayMarshmallow = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String hasRequestPrefs = "hasRequestRealCameraPermission";
        return checkPermissions(storageArrayMarshmallow,hasRequestPrefs,231);
    }


    private boolean ensureCameraAndStoragePermission() {

        String[] storageArrayMarshmallow ={Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE};
        String hasRequestPrefs = "hasRequestCameraPermission";
        return checkPermissions(storageArrayMarshmallow,hasRequestPrefs,230);
    }


    private void captureVideo(){
        if(ensureCameraCapturePermission()){
            launchVideoCapture();
        }
    }

    /**
     * Returns true only if every listed permission is granted: checkSelfPermission gives 0 for
     * granted and -1 for denied, so any negative value fails. For example, write granted but read
     * denied returns false.
     */
    private boolean checkPermissions(String[] permissionArray, String hasRequestPrefs , int requestedPermissionCode) {

        boolean hasPermission = true;
        for (String permission : permissionArray) {
            int hasPermissionAux = (ContextCompat.checkSelfPermission(AppApplication.getContext(), permission));
            hasPermission = (hasPermission && !(hasPermissionAux < 0));
        }

        if (hasPermission) {
            return true;
        }else{
            // Whether to show a rationale is decided from the first permission in the array only.
            String singlePermission = permissionArray[0];
            // With no rationale to show, the prefs flag decides between sending a new request,
            // when the flag is false, and showing a snackbar, when it is true.
            if (!(ActivityCompat.shouldShowRequestPermissionRationale(activity, singlePermission))) {

                // Should we show an explanation?
                SharedPreferences prefs = AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE);
                boolean hasRequestedPermission = prefs.getBoolean(hasRequestPrefs , false);
                if (!hasRequestedPermission) {
                    // No explanation needed, we can request the permission.
                    requestPermission(permissionArray, hasRequestPrefs,requestedPermissionCode);
                } else {
                    if(requestedPermissionCode == 231){
                        showPermissionSnackbar(R.string.permissions_videos_text);
                    } else {
                        showPermissionSnackbar(R.string.permissions_camera_text);
                    }
                }
            } else {
                // Each dialog's OK handler, onMessageDialogOk or onErrorDialogOk, asks again with
                // the same code and permissions that led here.
                if(requestedPermissionCode == 231){
                    showMessageDialog(R.string.permissions_explanation_camera_video);
                }else {
                    showErrorDialog(R.string.permissions_explanation_storage_video);
                }
            }
            // Every denied branch returns false; the work resumes from onRequestPermissionsResult
            // once permission is granted.
            return false;
        }

    }

    /**
     * Checks size but not duration, whereas processVideo checks both.
     */
    public void onVideoSelected(Uri videoPickerUri) {
        pendingVideoUri = videoPickerUri;
        if (ensureCameraAndStoragePermission()) {
            long onValidated = validateVideoFile(videoPickerUri);
            if(onValidated > 0) {
                videoView.onVideoChosen(videoPickerUri, false,onValidated);
            }
            // Cleared once permission is present, whether or not the file passed validation, so a
            // later grant does not replay it.
            pendingVideoUri = null;
        }
    }

    @Override
    public void onMessageDialogOk(){
        String[] storageArrayMarshmallow = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermission(storageArrayMarshmallow, "hasRequestRealCameraPermission",231);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        CrashLogger.logMessage(Log.INFO, "VideoPresenter onActivityResult: request: " + requestCode + " result: " + resultCode);
        //Shared from camera

        if (requestCode == 232 && resultCode == Activity.RESULT_OK) {
            Uri path = Uri.fromFile(MediaFileHelper.getTempPickedFile());
            processVideo(path,true);
        }

        // The gallery result is resolved to a filesystem path through the DATA column, because
        // validateVideoFile needs a real File.
        if (requestCode == 233 && resultCode == Activity.RESULT_OK) {
            if (data.getData() != null) {
                CrashLogger.logMessage(Log.INFO, "VideoPresenter onActivityResult: fromGallery: " + data.getData().toString());
                String projection[] = {MediaStore.MediaColumns.DATA};
                Cursor cursor = null;
                Uri uri = null;
                String path;
                String uriSegment = data.getData().getLastPathSegment();
                // For the downloads provider, a last segment that is a numeric id is appended to
                // the public downloads Uri.
                if ("com.android.providers.downloads.documents".equals(data.getData().getAuthority()) && uriSegment.matches("\\d+")) {
                    uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(uriSegment));
                    cursor = activity.getContentResolver().query(uri, projection, null, null, null);
                } else if (("com.android.providers.media.documents".equals(data.getData().getAuthority()))) {
                    // Media document ids take a type:id form; the part after the colon is the row
                    // id matched against _id.
                    String mediaId = uriSegment.split(":")[1];
                    projection = new String[]{MediaStore.Video.Media.DATA};
                    // The external video table is queried when storage is mounted, the internal
                    // one otherwise.
                    uri = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) ?
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI;
                    String selection = "_id=?";
                    cursor = activity.getContentResolver().query(uri, projection, selection, new String[]{mediaId}, null);

                } else {
                    // Any other provider is queried directly for its DATA column.
                    cursor = activity.getContentResolver().query(data.getData(), projection, null, null, null);
                }
                if (cursor != null) {
                    try {
                    // An empty cursor or one without columns is reported with format argument 2,
                    // so each failure point gives a different number.
                    if (!cursor.moveToFirst() || cursor.getColumnCount() <= 0) {
                        CrashLogger.logMessage(Log.ERROR, "Error opening video");
                        activity.showErrorText(activity.getString(R.string.error_opening_video, 2));
                        AppApplication.trackEvent("Publish", "Error", "Opening video");
                    } else {
                        // Column 0 is the only column in the projection.
                        int column_index = 0;
                        path = cursor.getString(column_index);
                        if (path != null) {
                            Uri photoPath = Uri.fromFile(new File(path));
                            processVideo(photoPath, false);
                        } else {
                            CrashLogger.logMessage(Log.ERROR, "Error opening video");
                            activity.showErrorText(activity.getString(R.string.error_opening_video, 1));
                            AppApplication.trackEvent("Publish", "Error", "Opening video");
                        }
                    }
                    } finally {
                    // The cursor is closed on every path, including when processVideo throws.
                    cursor.close();
                    }
                } else {
                    CrashLogger.logMessage(Log.ERROR, "Error opening video");
                    activity.showErrorText(activity.getString(R.string.error_opening_video, 5));
                    AppApplication.trackEvent("Publish", "Error", "Opening video");
                }

            }
        }


        //Shared from editor

        if (requestCode == 234 && resultCode == Activity.RESULT_OK) {

            // The editor returns its output in the destinationUri extra; a last path segment
            // starting with cam, for example cam_12.mp4, marks the video as recorded. Only size is
            // checked here.
            Uri videoPath = data.getParcelableExtra("destinationUri");
            long onValidated = validateVideoFile(videoPath);
            if(onValidated > 0) {
                boolean fromCamera =  videoPath.getLastPathSegment().startsWith("cam");
                videoView.onVideoChosen(videoPath,fromCamera,onValidated);
            }
        }
    }

    @Override
    public void onErrorDialogOk() {
        String[] storageArray = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        requestPermission(storageArray, "hasRequestCameraPermission",230);
    }

    /**
     * Reads the duration in milliseconds and accepts 3000 to 180000 inclusive, matching the
     * 180-second EXTRA_DURATION_LIMIT. For example, 2500 is too short, 180001 is too long, and a
     * missing duration gives format argument 4.
     */
    private boolean isValidDuration(Uri uri)  {

        try {

            long timeInmillisec;

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String time;
            try {
                retriever.setDataSource(AppApplication.getContext(), uri);
                time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            } finally {
                // The retriever is released even when setDataSource or extractMetadata throws.
                retriever.release();
            }

            if (time == null) {
                activity.showErrorText(activity.getString(R.string.error_opening_video, 4));
                return false;
            } else {
                timeInmillisec = Long.parseLong(time);
                if (timeInmillisec > 180000) {
                    activity.showError(R.string.error_video_too_long);
                    AppApplication.trackEvent("Publish", "Error", "Video too long");
                    return false;
                } else if (timeInmillisec < 3000) {
                    activity.showError(R.string.error_video_too_short);
                    AppApplication.trackEvent("Publish", "Error", "Video too short");
                    return false;
                }

            }

            return true;

        } catch (Throwable e) {
            // Any exception, including checked ones, reaches the caller unchanged instead of being
            // wrapped.
            throw sneakyThrow(e);
        }
    }

    private void processVideo(Uri path, boolean fromCamera) {

        // Size is checked first, so metadata is read only for files that exist and are within the
        // size limit.
        long onValidated = validateVideoFile(path);
        if(onValidated > 0) {
            if (isValidDuration(path)) {
                videoView.onVideoChosen(path, fromCamera,onValidated);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, int[] grantResults) {


        // Both branches go on only when grantResults is non-empty and no entry is negative.
        if (requestCode == 230) {
            // An empty grantResults array, from a cancelled request, is treated as denied.
            boolean hasPermissions = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int permission : grantResults) {
                    hasPermissions = (hasPermissions && !(permission < 0));
                }
            }
            if (!hasPermissions) {
                return;
            }

            //We have the necessary permissions.
            if(pendingVideoUri != null){
                // Open pending media
                onVideoSelected(pendingVideoUri);
            }else{
                pickVideoFromGallery();
            }
            // The flag is reset after a grant, so a later denial goes back to the request branch
            // of checkPermissions instead of the snackbar.
            AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE).
                    edit().putBoolean("hasRequestCameraPermission", false).apply();
        } else if (requestCode == 231) {
            boolean hasPermissions = grantResults.length > 0;
            if (grantResults.length > 0) {
                for (int permission : grantResults) {
                    hasPermissions = (hasPermissions && !(permission < 0));
                }
            }
            // Same rule as code 230: a cancelled or partly denied request stops here.
            if (!hasPermissions) {
                return;
            }

            //We have the necessary permissions.
            launchVideoCapture();
            // Resets the camera capture flag for the same reason as the gallery flag above.
            AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE).
                    edit().putBoolean("hasRequestRealCameraPermission", false).apply();
        }

    }

    /**
     * isChanged only chooses the sheet title; selecting camera or gallery starts the matching
     * flow, and any other item is ignored.
     */
    public void showVideoOptions(boolean isChanged) {
        BottomSheet.Builder bottomSheetMenu = new BottomSheet.Builder(activity);
        bottomSheetMenu.setSheet(R.menu.camera_gallery_video);
        bottomSheetMenu.setTitle(isChanged?R.string.publish_change_video:R.string.publish_add_video);
        bottomSheetMenu.setListener((new BottomSheetListener() {
            @Override
            public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem item, Object object) {
                if (item.getItemId() == R.id.camera) {
                    captureVideo();
                } else if (item.getItemId() == R.id.gallery) {
                    pickVideoFromGallery();
                }
            }

            @Override
            public void onSheetShown(BottomSheet bottomSheet, Object object) {
            }

            @Override
            public void onSheetDismissed(BottomSheet bottomSheet, Object object, int dismissEvent) {
            }
        }));
        bottomSheetMenu.show();
    }

    @Override
    public void onRefresh() {

    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so the compiler asks for no throws
        // clause; the RuntimeException return type lets callers write throw sneakyThrow(e) to end
        // a method that must return a value.
        throw (T) thrown;
    }

    /**
     * fileSizeBytes is the value from validateVideoFile, which is always above 0 when this is
     * called.
     */
    public interface VideoViewInterface{
        void onVideoChosen(Uri videoUri, boolean fromCamera, long fileSizeBytes);
    }
}
