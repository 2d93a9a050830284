/*
 * Lets the user get a photo from the camera, the system picker or a strip of recent gallery
 * thumbnails, and passes it through PhotoEditorActivity before handing the edited Uri to an
 * ImageCallback. onRefresh inflates the chooser overlay, whose buttons start the camera (request
 * 200) or the picker (request 201). onActivityResult turns those results into a file Uri for
 * openEditor, which starts the editor under request 125 and later hands its output to the
 * listener. Storage permission gates both the overlay and picked images: when it is missing,
 * checkPermissions prompts and onRequestPermissionsResult later resumes the pending Uri or
 * rebuilds the overlay.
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
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.melvero.recetasdecocina.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.ui.activities.BaseActivity;
import net.norderio.androidapps.ui.activities.PhotoEditorActivity;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.MediaFileHelper;
import net.norderio.androidapps.util.ProgressHelper;

public class ImagePresenter extends PermissionView{
	/**
	 * Uri picked while storage permission was missing; kept so the code 75 grant can reopen it,
	 * and cleared once openEditor has run.
	 */
	private Uri pendingUri;
	/**
	 * Receives the editor's output Uri when the code 125 result succeeds.
	 */
	private final ImageCallback listener;
	/**
	 * Sent to the editor as the squarePicture extra; false unless setSquarePicture is called.
	 */
	private boolean squarePicture=false;

	public ImagePresenter(ImageCallback listener, BaseActivity activity, ViewGroup container, int anchorView){
		super(activity, container, anchorView);
		this.listener=listener;
	}

	/**
	 * Starts a camera app that writes its photo to the temp file from MediaFileHelper, exposed
	 * through the app's FileProvider; the result comes back as request 200.
	 */
	private void launchCamera(){
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Returns quietly when no activity handles image capture; the caller then just closes the
		// overlay.
		if(takePictureIntent.resolveActivity(activity.getPackageManager())==null){
			return;
		}
		File file=MediaFileHelper.getTempPickedFile();
		Uri photoUri = FileProvider.getUriForFile(AppApplication.getContext(), AppApplication.getInstance().getString(R.string.app_file_provider_authority), file);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		// Every activity that can handle the intent gets read and write access to the Uri, because
		// the camera app, not this app, writes the file.
		List<ResolveInfo> resInfoList = AppApplication.getContext().getPackageManager().queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
		for(ResolveInfo resolveInfo: resInfoList){
			String packageName = resolveInfo.activityInfo.packageName;
			AppApplication.getContext().grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		activity.startActivityForResult(takePictureIntent, 200);
	}

	/**
	 * Returns file Uris for the newest images by DATE_TAKEN, at most 11: the first row, then up to
	 * 10 more as i runs from 2 to 11. A null or empty cursor gives an empty list and logs an
	 * error.
	 */
	private ArrayList<Uri> getLastImages(){
		ArrayList<Uri> imagesList=new ArrayList<>();
		String[] projection={MediaStore.MediaColumns.DATA};
		final String canViewInternal=Environment.getExternalStorageState();
		// The external media store is used when external storage is mounted, otherwise the
		// internal one.
		Uri sourceUri = canViewInternal.equalsIgnoreCase(Environment.MEDIA_MOUNTED) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		Cursor cursor = AppApplication.getContext().getContentResolver().query(sourceUri, projection, null, null, MediaStore.MediaColumns.DATE_TAKEN+" DESC");
		if(cursor!=null && cursor.moveToFirst()){
			imagesList.add(Uri.fromFile(new File(cursor.getString(0))));
			int i=1;
			// isLast stops the walk at the final row, so a store with fewer images ends the loop
			// early.
			while(i<=10 && !cursor.isLast()){
				cursor.moveToNext();
				i++;
				imagesList.add(Uri.fromFile(new File(cursor.getString(0))));
			}
			cursor.close();
		}else{
			if(cursor!=null){
				cursor.close();
			}
			CrashLogger.logMessage(Log.ERROR, "Error opening lastImages");
		}
		return imagesList;
	}

	/**
	 * Opens the system content picker for any image type; the result comes back as request 201.
	 * Without both storage permissions it returns after checkPermissions has prompted.
	 */
	private void pickFromGallery(){
		if(!hasStoragePermission()){
			return;
		}
		Intent pictureActionIntent=new Intent();
		pictureActionIntent.setType("image/*");
		pictureActionIntent.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(Intent.createChooser(pictureActionIntent, "Select Picture"), 201);
	}

	/**
	 * Checks only WRITE_EXTERNAL_STORAGE under request code 76, whose grant in
	 * onRequestPermissionsResult launches the camera.
	 */
	private boolean hasRealCameraPermission(){
		return checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "hasRequestRealCameraPermission", 76);
	}

	/**
	 * Checks write and read storage under request code 75, whose grant resumes pendingUri or
	 * rebuilds the overlay.
	 */
	private boolean hasStoragePermission(){
		return checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, "hasRequestCameraPermission", 75);
	}

	/**
	 * Shows the chooser overlay once: later calls return while overlayView is set, and nothing is
	 * built without storage permission.
	 */
	@Override
	public void onRefresh(){
		if(overlayView!=null){ //Already added, do nothing
			return;
		}

		if(!hasStoragePermission()){
			return;
		}

		// Inflated without attaching so the layout params below can be set before addView.
		overlayView= LayoutInflater.from(container.getContext()).inflate(R.layout.image_chooser, container, false);
		// A container that is neither a RelativeLayout nor a ConstraintLayout gets the overlay
		// with the params from inflation.
		if(container instanceof RelativeLayout){
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			// requestCode is used as the id of the view the overlay sits above; -1 anchors it to
			// the parent bottom instead.
			if(requestCode!=-1){
				relativeParams.addRule(RelativeLayout.ABOVE, requestCode);
			}else{
				// -1 is RelativeLayout.TRUE, which switches the rule on.
				relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
			}
			overlayView.setLayoutParams(relativeParams);
		}else if(container instanceof ConstraintLayout){
			// MATCH_CONSTRAINT (0dp) lets the top, side and bottom constraints size the overlay.
			ConstraintLayout.LayoutParams constraintParams=new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.MATCH_CONSTRAINT);
			constraintParams.topToTop=ConstraintLayout.LayoutParams.PARENT_ID;
			constraintParams.leftToLeft=ConstraintLayout.LayoutParams.PARENT_ID;
			constraintParams.rightToRight=ConstraintLayout.LayoutParams.PARENT_ID;
			if(requestCode!=-1){
				constraintParams.bottomToTop=requestCode;
			}else{
				constraintParams.bottomToBottom=ConstraintLayout.LayoutParams.PARENT_ID;
			}
			overlayView.setLayoutParams(constraintParams);
		}
		container.addView(overlayView);

		final ArrayList<Uri> lastImages=getLastImages();

		overlayView.findViewById(R.id.close_zone).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				removeOverlay();
			}
		});

		overlayView.findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// The overlay closes either way; if permission is missing, the later grant for
				// code 76 starts the camera.
				if(hasRealCameraPermission()){
					launchCamera();
				}
				removeOverlay();
			}
		});

		overlayView.findViewById(R.id.gallery_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				// pickFromGallery checks storage permission itself; the overlay closes whether or
				// not the picker opens.
				pickFromGallery();
				removeOverlay();
			}
		});

		final ViewGroup buttonsContainer=(ViewGroup) overlayView.findViewById(R.id.buttons_container);
		// Thumbnail slots are children 2 to 11 of buttons_container. Slot i is filled only while
		// the list has more than i+1 entries: with 3 images, slots 0 and 1 show images 0 and 1 and
		// slots 2 to 9 are hidden; with 11 images all ten slots are filled.
		for(int i=0; i<10; i++){
			if(lastImages.size()>i+1){
				// Copied to a final local so the click listener captures this slot's index.
				final int imageIndex=i;
				RequestManager glide=Glide.with(activity);
				RequestBuilder<Drawable> drawable=glide.load(lastImages.get(i));
				drawable.apply(new RequestOptions().centerCrop());
				drawable.into((ImageView) buttonsContainer.getChildAt(i+2));
				buttonsContainer.getChildAt(i+2).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view){
						// Thumbnails come from the gallery, so fromCamera is false.
						openEditor(lastImages.get(imageIndex), false);
						removeOverlay();
					}
				});
			}else{
				buttonsContainer.getChildAt(i+2).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns true only when every permission in the array is granted. Otherwise it prompts and
	 * returns false. The rationale check uses only the first permission. Without a rationale, it
	 * requests the permissions unless the perms flag named prefTag is true, in which case it shows
	 * a snackbar. With a rationale, code 76 shows a message dialog and any other code an error
	 * dialog.
	 */
	private boolean checkPermissions(final String[] permissions, String prefTag, int request){
		boolean result = true;
		for(String permission : permissions){
			result=result && ContextCompat.checkSelfPermission(AppApplication.getContext(), permission)==PackageManager.PERMISSION_GRANTED;
		}
		if(result){
			return true;
		}
		final String permission=permissions[0];
		boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
		if(!showRationale){
			SharedPreferences perms=AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE);
			// The flag under prefTag is reset to false in onRequestPermissionsResult after a
			// grant.
			if(!perms.getBoolean(prefTag, false)){
				requestPermission(permissions, prefTag, request);
			}else{
				// Code 76 is the write-only check from hasRealCameraPermission; any other code
				// picks the camera text.
				if(request==76){
					showPermissionSnackbar(R.string.permissions_photos_text);
				}else{
					showPermissionSnackbar(R.string.permissions_camera_text);
				}
			}
		}else{
			// onMessageDialogOk re-requests code 76 and onErrorDialogOk re-requests code 75.
			if(request==76){
				showMessageDialog(R.string.permissions_explanation_camera);
			}else{
				showErrorDialog(R.string.permissions_explanation_storage);
			}
		}
		return false;
	}

	/**
	 * Read in openEditor, so it must be set before an image is opened.
	 */
	public void setSquarePicture(boolean squarePicture){
		this.squarePicture=squarePicture;
	}

	/**
	 * Opens a Uri picked elsewhere in the editor. pendingUri is stored before the permission check
	 * so that, if checkPermissions has to prompt, the code 75 grant calls this again with the same
	 * Uri; it is cleared only after openEditor runs.
	 */
	public void onImagePicked(Uri imageUri){
		pendingUri=imageUri;
		if(!hasStoragePermission()){
			return;
		}
		openEditor(imageUri, false);
		pendingUri=null;
	}

	/**
	 * Requests the same single permission, tag and code as hasRealCameraPermission.
	 */
	@Override
	public void onMessageDialogOk(){
		requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "hasRequestRealCameraPermission", 76);
	}

	/**
	 * Handles result codes 200 (camera), 201 (picker) and 125 (editor); others are only logged.
	 * The number passed to error_opening_image marks the failing step: 1 no data, 2 null path, 3
	 * null cursor, 6 empty cursor; 4 and 5 come from openEditor.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		CrashLogger.logMessage(Log.INFO, "ImagePresenter onActivityResult: request: "+requestCode+" result: "+resultCode);
		if(requestCode==200 && resultCode==Activity.RESULT_OK){
			// The camera wrote into the temp file passed as EXTRA_OUTPUT, so that file is read
			// back instead of the result data.
			Uri uriFromPath = Uri.fromFile(MediaFileHelper.getTempPickedFile());
			openEditor(uriFromPath, true);
		}
		if(requestCode==201 && resultCode==Activity.RESULT_OK){
			if(data==null || data.getData()==null){
				activity.showErrorText(activity.getString(R.string.error_opening_image, 1));
				return;
			}
			Uri selectedImage=null;
			// Each branch below queries only the DATA column, to turn the picked content Uri into
			// a file path.
			String[] filePath={MediaStore.Images.Media.DATA};
			Cursor cursor;
			String cursorPath = data.getData().getLastPathSegment();
			// For the downloads document provider, a numeric last path segment is read as an id;
			// other ids are queried through the picked Uri below.
			if("com.android.providers.downloads.documents".equals(data.getData().getAuthority()) && cursorPath.matches("\\d+")){
				Uri picUri = Uri.parse("content://downloads/public_downloads");
				Uri usrUri = ContentUris.withAppendedId(picUri, Long.valueOf(cursorPath));
				cursor = activity.getContentResolver().query(usrUri, filePath, null, null, null);
			}else if("com.android.providers.media.documents".equals(data.getData().getAuthority())){
				Uri uri = Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
				final String selection="_id=?";
				// The last segment is split on the colon and its second part is used as _id, so a
				// segment image:42 selects row 42.
				cursor = activity.getContentResolver().query(uri, filePath, selection, new String[]{cursorPath.split(":")[1]}, null);
			}else{
				selectedImage=data.getData();
				cursor = activity.getContentResolver().query(selectedImage, filePath, null, null, null);
			}
			if(cursor!=null){
				// A path is read only when a first row exists; the cursor is closed after either
				// outcome.
				if(cursor.moveToFirst() && cursor.getColumnCount()>0){
					String chosenImagePath=cursor.getString(0);
					if(chosenImagePath!=null){
						Uri uriFromPath = Uri.fromFile(new File(chosenImagePath));
						openEditor(uriFromPath, false);
					}else{
						CrashLogger.logMessage(Log.ERROR, "Error opening image");
						AppApplication.trackEvent("Publish", "Add image", "Error opening image");
						activity.showErrorText(activity.getString(R.string.error_opening_image, 2));
					}
				}else{
					CrashLogger.logMessage(Log.ERROR, "Error opening image");
					AppApplication.trackEvent("Publish", "Add image", "Error opening image");
					activity.showErrorText(activity.getString(R.string.error_opening_image, 6));
				}
				cursor.close();
			}else{
				CrashLogger.logMessage(Log.ERROR, "Error opening image");
				AppApplication.trackEvent("Publish", "Add image", "Error opening image");
				activity.showErrorText(activity.getString(R.string.error_opening_image, 3));
			}
		}
		// The progress dialog shown by openEditor is dismissed whatever the editor returned.
		if(requestCode==125){
			ProgressHelper.dismissProgressDialog();
			if(resultCode==Activity.RESULT_OK && data!=null && data.getData()!=null){
				// jpegOutput is true when the output's last path segment starts with cam. A cancel
				// returns quietly, and any other failure shows the cropping error.
				listener.onImageReady(data.getData(), data.getData().getLastPathSegment().startsWith("cam"));
			}else if(resultCode!=Activity.RESULT_CANCELED){
				activity.showError(R.string.error_cropping_image);
				AppApplication.trackEvent("Publish", "Add image", "Error cropping");
			}
		}
	}

	/**
	 * Requests both storage permissions, with the tag and code that hasStoragePermission uses.
	 */
	@Override
	public void onErrorDialogOk(){
		requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, "hasRequestCameraPermission", 75);
	}

	/**
	 * Reads only the image header (inJustDecodeBounds) to get the MIME type without decoding
	 * pixels, and accepts only JPEG or PNG. A null stream or any exception gives false.
	 */
	private boolean isSupportedImage(Uri imageUri){
		boolean result=false;
		try{
			InputStream inputStream=activity.getContentResolver().openInputStream(imageUri);
			if(inputStream==null){
				return false;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			inputStream.close();
			String mimeType=options.outMimeType;
			if("image/jpeg".equals(mimeType) || "image/png".equals(mimeType)){
				result=true;
			}
		}catch(Exception e){
		}
		return result;
	}

	/**
	 * Checks the source, gets a destination from MediaFileHelper.createMediaUri(1, fromCamera),
	 * shows a progress dialog and starts PhotoEditorActivity with src, dst and squarePicture
	 * extras under request 125. Each early return shows an error and tracks the failure; the
	 * dialog is dismissed in onActivityResult.
	 */
	private void openEditor(Uri sourceUri, boolean fromCamera){
		if(sourceUri==null){
			activity.showErrorText(activity.getString(R.string.error_opening_image, 4));
			CrashLogger.logException(new Throwable("openEditor sourceUri == null"));
			AppApplication.trackEvent("Publish", "Add image", "Error openEditor sourceUri == null");
			return;
		}
		if(!isSupportedImage(sourceUri)){
			activity.showError(R.string.error_unsupported_format);
			AppApplication.trackEvent("Publish", "Add image", "Error unsupported format");
			return;
		}
		Uri destinationUri=MediaFileHelper.createMediaUri(1, fromCamera);
		if(destinationUri==null){
			activity.showErrorText(activity.getString(R.string.error_opening_image, 5));
			CrashLogger.logException(new Throwable("openEditor destinationUri == null"));
			AppApplication.trackEvent("Publish", "Add image", "Error openEditor destinationUri == null");
			return;
		}
		ProgressHelper.showProgressDialog(activity, R.string.generic_loading);
		Intent intent=new Intent(activity, PhotoEditorActivity.class);
		intent.putExtra("src", sourceUri.toString());
		intent.putExtra("dst", destinationUri.toString());
		intent.putExtra("squarePicture", squarePicture);
		activity.startActivityForResult(intent, 125);
	}

	/**
	 * result starts as grantResults.length > 0, so an empty array, as for an interrupted request,
	 * counts as denied; any entry that is not granted also makes it false. Codes other than 75 and
	 * 76 are ignored.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, int[] grantResults){
		boolean result = grantResults.length > 0;
		switch(requestCode){
			case 75:
				if(grantResults.length > 0){
					for(int grantResult : grantResults){
						result=result && grantResult==PackageManager.PERMISSION_GRANTED;
					}
				}
				if(result){
					if(pendingUri!=null){
						// A pending pick takes priority over rebuilding the overlay.
						onImagePicked(pendingUri);
					}else{
						onRefresh();
					}
					// Clearing the flag makes checkPermissions request again, rather than show the
					// snackbar, if access is later lost without a rationale.
					AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE).edit().putBoolean("hasRequestCameraPermission", false).apply();
				}
				break;
			case 76:
				if(grantResults.length > 0){
					for(int grantResult : grantResults){
						result=result && grantResult==PackageManager.PERMISSION_GRANTED;
					}
				}
				if(result){
					launchCamera();
					AppApplication.getInstance().getSharedPreferences("perms", Context.MODE_PRIVATE).edit().putBoolean("hasRequestRealCameraPermission", false).apply();
				}
				break;
		}
	}

	/**
	 * onImageReady receives the editor's output Uri; onActivityResult sets jpegOutput from that
	 * Uri's name.
	 */
	public interface ImageCallback{
		void onImageReady(Uri imageUri, boolean jpegOutput);
	}
}
