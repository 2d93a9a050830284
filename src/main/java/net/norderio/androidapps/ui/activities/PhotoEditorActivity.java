/*
 * Hosts an image editing screen that loads the bitmap behind the "src" URI, lets the user crop,
 * rotate, mirror, filter, draw, add text and paste stickers over it, and returns a result URI to
 * the caller on save. originalBitmap is the shared base image: each transform replaces it,
 * recycles the old one, rebuilds the 100x100 thumbnail and redraws the five filter previews, while
 * filteredBitmap holds the latest full-size filter output. The button bar and the config panels
 * swap visibility, and hidePanels and setToolbarMode keep panelOpen, the menu items and back
 * handling in step. Sticker packs arrive asynchronously from StickersParser and become a tab
 * strip; a locked tab opens a purchase dialog, and a successful purchase unlocks that pack in
 * place. hasEdits and transformed decide whether saving renders the editor into destUri or hands
 * back the source.
 */
package net.norderio.androidapps.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ahmedadeltito.photoeditorsdk.BrushDrawingView;
import com.ahmedadeltito.photoeditorsdk.OnPhotoEditorSDKListener;
import com.ahmedadeltito.photoeditorsdk.PhotoEditorSDK;
import com.ahmedadeltito.photoeditorsdk.ViewType;
import com.melvero.recetasdecocina.R;
import com.yalantis.ucrop.UCrop;
import com.zomato.photofilters.imageprocessors.Filter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import photo.filter.presets.FilterFactory;
import net.norderio.androidapps.AppApplication;
import net.norderio.androidapps.photoeditor.FilterTask;
import net.norderio.androidapps.photoeditor.LockedStickerDialog;
import net.norderio.androidapps.photoeditor.StickerAdapter;
import net.norderio.androidapps.photoeditor.StickerItem;
import net.norderio.androidapps.photoeditor.StickerUtils;
import net.norderio.androidapps.data.net.user.BuyStickerParser;
import net.norderio.androidapps.data.net.user.StickersParser;
import net.norderio.androidapps.definition.Points;
import net.norderio.androidapps.definition.Ticket;
import net.norderio.androidapps.util.BitmapDecoder;
import net.norderio.androidapps.util.CrashLogger;
import net.norderio.androidapps.util.MediaFileHelper;
import net.norderio.androidapps.util.ProgressHelper;
import net.norderio.androidapps.ui.custom_views.BrushSizePickerView;
import net.norderio.androidapps.ui.custom_views.ColorPickerView;

public class PhotoEditorActivity extends BaseActivity implements View.OnClickListener, StickerAdapter.StickerListener,
		StickersParser.StickersCallback, LockedStickerDialog.StickerDialogListener {

	private ImageView imageView;
	private PhotoEditorSDK photoEditor;
	/**
	 * Base image that every transform and filter starts from; crop, reset, rotate and mirror each
	 * replace it and recycle the previous bitmap.
	 */
	private Bitmap originalBitmap;
	/**
	 * Fixed 100x100 downscale of originalBitmap, used only as the source for the filter preview
	 * tiles and rebuilt whenever originalBitmap changes.
	 */
	private Bitmap thumbnailBitmap;
	/**
	 * Latest full-size filter result shown in imageView; it is recycled when a newer filter result
	 * takes its place.
	 */
	private Bitmap filteredBitmap;
	/**
	 * Preset filters where index 0..4 matches the filter1..filter5 tiles; setupFilters fills them
	 * before any preview is drawn.
	 */
	private final Filter[] filters = new Filter[5];
	/**
	 * Image being edited, taken from the "src" extra; reset reloads from it and startCrop reads
	 * from it.
	 */
	private Uri sourceUri;
	/**
	 * Output location from the "dst" extra; after a successful crop it is replaced by UCrop's
	 * output URI.
	 */
	private Uri destUri;
	/**
	 * From the "squarePicture" extra; it forces a 1:1 crop and a center-cropped display, and save
	 * always writes to destUri.
	 */
	private boolean squarePicture = false;
	/**
	 * Set by brush, text, sticker and filter edits. transformed covers crop, rotate and mirror. Either one
	 * means save writes to destUri.
	 */
	private boolean hasEdits = false;
	private boolean transformed = false;
	/**
	 * Kept for setToolbarMode, which toggles items 0 and 1; it stays null until
	 * onCreateOptionsMenu has run.
	 */
	private Menu menu;

	private StickerAdapter stickerAdapter;
	/**
	 * Packs the device has content for, set in onStickers; while it is null or empty the stickers
	 * button does nothing.
	 */
	private ArrayList<Ticket> stickers;
	/**
	 * Restored by the tag "unlock_stickers" in onCreate, so a recreated activity can still refresh
	 * the dialog after a purchase.
	 */
	private LockedStickerDialog stickerDialog;
	/**
	 * Points level from the sticker callback, passed on to the locked-sticker dialog.
	 */
	private int userLevel;
	/**
	 * True while a config panel replaces the button bar; back then closes the panel instead of
	 * asking to leave.
	 */
	private boolean panelOpen = false;
	/**
	 * Lets hidePanels switch brush drawing mode off only when the brush panel turned it on.
	 */
	private boolean brushActive = false;
	/**
	 * Remembers the eraser choice so a later size change puts the editor back into eraser mode.
	 */
	private boolean eraserActive = false;
	/**
	 * Colour used for the next text added; it starts on the same palette entry as the brush
	 * colour.
	 */
	private int textColor = ColorPickerView.COLORS[1];

	static {
		// Loads the native library the filter processors call into; the static block runs before
		// any Filter is created in setupFilters.
		System.loadLibrary("NativeImageProcessor");
	}

	/**
	 * Routes every static button to this activity's onClick and wires the three pickers. Must run
	 * after setContentView and after photoEditor is built, because the picker callbacks call into
	 * it.
	 */
	private void bindClickListeners() {
		findViewById(R.id.transform_button).setOnClickListener(this);
		findViewById(R.id.stickers_button).setOnClickListener(this);
		findViewById(R.id.brush_button).setOnClickListener(this);
		findViewById(R.id.text_button).setOnClickListener(this);
		findViewById(R.id.filters_button).setOnClickListener(this);
		findViewById(R.id.reset_button).setOnClickListener(this);
		findViewById(R.id.text_draw_button).setOnClickListener(this);
		findViewById(R.id.crop).setOnClickListener(this);
		findViewById(R.id.rotate_left).setOnClickListener(this);
		findViewById(R.id.rotate_right).setOnClickListener(this);
		findViewById(R.id.mirror_v).setOnClickListener(this);
		findViewById(R.id.mirror_h).setOnClickListener(this);

		((ColorPickerView)findViewById(R.id.color_picker)).setListener(new ColorPickerView.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				photoEditor.setBrushColor(color);
				eraserActive = false;
			}

			@Override
			public void onEraserSelected() {
				// Eraser colour 0 followed by brushEraser puts the brush view into erase mode;
				// eraserActive records this for later size changes.
				photoEditor.setBrushEraserColor(0);
				photoEditor.brushEraser();
				eraserActive = true;
			}
		});

		((BrushSizePickerView)findViewById(R.id.size_picker)).setListener(new BrushSizePickerView.OnSizeSelectedListener() {
			@Override
			public void onSizeSelected(int size) {
				// Brush and eraser get the same width, so switching between them keeps the chosen
				// size; when erasing, brushEraser is called again after the size update so erase
				// mode stays selected.
				photoEditor.setBrushEraserSize((float) size);
				photoEditor.setBrushSize((float) size);
				if (eraserActive) {
					photoEditor.brushEraser();
				}
			}
		});

		((ColorPickerView)findViewById(R.id.text_color_picker)).setListener(new ColorPickerView.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				textColor = color;
			}

			// The text picker has no eraser action, so this callback does nothing.
			@Override
			public void onEraserSelected() {
			}
		});
	}

	/**
	 * Launches UCrop from sourceUri to destUri; the result comes back through onActivityResult
	 * with request code UCrop.REQUEST_CROP. The options apply the app colours to the crop screen,
	 * cap the output at 1920x1920 with quality 90 and hide the bottom controls.
	 */
	private void startCrop() {
		UCrop.Options opt = new UCrop.Options();

		opt.setToolbarTitle(AppApplication.getContext().getResources().getString(R.string.generic_resize_image));
		opt.setStatusBarColor(ContextCompat.getColor(AppApplication.getContext(), R.color.statusBarBackground));
		opt.setToolbarColor(ContextCompat.getColor(AppApplication.getContext(), R.color.actionBarBackground));
		opt.setToolbarWidgetColor(ContextCompat.getColor(AppApplication.getContext(), R.color.actionBarText));
		opt.setActiveWidgetColor(ContextCompat.getColor(AppApplication.getContext(), R.color.icon));
		opt.setLogoColor(ContextCompat.getColor(AppApplication.getContext(), R.color.icon));

		opt.setCompressionQuality(90);
		opt.withMaxResultSize(1920, 1920);
		opt.setHideBottomControls(true);
		opt.setAllowedGestures(1, 0, 0);

		// Square pictures are locked to 1:1; other pictures start at 1:0.75 and can be reshaped
		// freely.
		if (squarePicture) {
			opt.withAspectRatio(1.0f, 1.0f);
			opt.setFreeStyleCropEnabled(false);
		}
		else {
			opt.withAspectRatio(1.0f, .75f);
			opt.setFreeStyleCropEnabled(true);
		}

		// The crop input is the file at sourceUri, not the in-memory originalBitmap.
		UCrop uCrop = UCrop.of(sourceUri, destUri);
		uCrop.withOptions(opt);
		uCrop.start(PhotoEditorActivity.this);
		AppApplication.trackEvent("Photo editor", "Transform", "Crop");
	}

	/**
	 * Returns to the button bar: hides every config panel, leaves brush drawing mode if it was on,
	 * empties the BitmapDecoder pool and restores the normal toolbar. The sticker picker is set to
	 * GONE, the other panels to INVISIBLE.
	 */
	private void hidePanels() {
		findViewById(R.id.buttons).setVisibility(View.VISIBLE);
		findViewById(R.id.brush_config).setVisibility(View.INVISIBLE);
		findViewById(R.id.filters_config).setVisibility(View.INVISIBLE);
		findViewById(R.id.transform_config).setVisibility(View.INVISIBLE);
		findViewById(R.id.text_config).setVisibility(View.INVISIBLE);
		findViewById(R.id.sticker_picker_layout).setVisibility(View.GONE);
		if (brushActive) {
			photoEditor.setBrushDrawingMode(false);
			brushActive = false;
		}
		// Empties the pool that onRemoveViewListener fills with the bitmaps of deleted image
		// overlays.
		BitmapDecoder.clearPool();
		panelOpen = false;
		setToolbarMode(false);
	}

	/**
	 * Each of the five filters works on its own mutable ARGB_8888 copy of thumbnailBitmap, so no
	 * filter is handed the shared thumbnail itself; the no_filter tile shows the plain thumbnail.
	 */
	private void updateFilterPreviews() {
		((ImageView) findViewById(R.id.no_filter)).setImageBitmap(thumbnailBitmap);
		((ImageView) findViewById(R.id.filter1)).setImageBitmap(filters[0].processFilter(thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, true)));
		((ImageView) findViewById(R.id.filter2)).setImageBitmap(filters[1].processFilter(thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, true)));
		((ImageView) findViewById(R.id.filter3)).setImageBitmap(filters[2].processFilter(thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, true)));
		((ImageView) findViewById(R.id.filter4)).setImageBitmap(filters[3].processFilter(thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, true)));
		((ImageView) findViewById(R.id.filter5)).setImageBitmap(filters[4].processFilter(thumbnailBitmap.copy(Bitmap.Config.ARGB_8888, true)));
	}

	/**
	 * Sizes parent_view, which holds the image and the editor overlays, to fit inside
	 * max_area_view. This reads view sizes, so it is only meaningful after layout; onResume delays
	 * its call for that reason. Square pictures change only the height, which is set equal to the
	 * area width.
	 */
	private void adjustImageSize() {
		FrameLayout overlayLayout = findViewById(R.id.max_area_view);
		RelativeLayout parentView = findViewById(R.id.parent_view);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) parentView.getLayoutParams();

		if (squarePicture) {
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			params.height = overlayLayout.getWidth();
		}
		else {
			// Fit the image inside the available area keeping its aspect ratio
			int maxWidth = overlayLayout.getWidth();
			int maxHeight = overlayLayout.getHeight();
			int bitmapHeight = originalBitmap.getHeight();
			float ratio = originalBitmap.getWidth() / (float) bitmapHeight;
			// A wider image than the area fills the width, otherwise the height. For a 400x600
			// area and a 1200x1600 photo, ratio 0.75 is above 0.667, giving 400x533; for a 400x300
			// area the same photo gives 225x300.
			if (ratio > maxWidth / (float) maxHeight) {
				params.width = maxWidth;
				params.height = (int) (params.width / ratio);
			}
			else {
				params.width = (int) (maxHeight * ratio);
				params.height = maxHeight;
			}
		}
		parentView.setLayoutParams(params);
	}

	/**
	 * Builds the filter set, draws the previews and wires the tiles. no_filter shows
	 * originalBitmap again. A filter tile runs FilterTask on a full-size copy of originalBitmap
	 * behind a progress dialog, so a second filter replaces the first rather than stacking on it.
	 */
	private void setupFilters() {
		findViewById(R.id.no_filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageView.setImageBitmap(originalBitmap);
				if (filteredBitmap != null) {
					filteredBitmap.recycle();
				}
				AppApplication.trackEvent("Photo editor", "Filters", "Remove");
			}
		});

		filters[0] = FilterFactory.createFilter1();
		filters[1] = FilterFactory.createFilter2();
		filters[2] = FilterFactory.createFilter3();
		filters[3] = FilterFactory.createFilter4();
		filters[4] = FilterFactory.createFilter5();

		// The previews need all five filters, so this runs only after every createFilter call.
		updateFilterPreviews();
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				// Maps the tile id to a 1-based number, used both as the index no - 1 and as the
				// analytics label.
				int no = -1;
				switch (v.getId()) {
					case R.id.filter1:
						no = 1;
						break;
					case R.id.filter2:
						no = 2;
						break;
					case R.id.filter3:
						no = 3;
						break;
					case R.id.filter4:
						no = 4;
						break;
					case R.id.filter5:
						no = 5;
						break;
				}
				ProgressHelper.showProgressDialog(PhotoEditorActivity.this, R.string.photoeditor_applying_filter);
				// A mutable copy is handed to the task, so originalBitmap stays unfiltered for
				// later filters, transforms and the no_filter tile.
				new FilterTask(filters[no - 1], originalBitmap.copy(Bitmap.Config.ARGB_8888, true),
						new FilterTask.FilterCallback() {
							public void onComplete(Bitmap bmp) {
								imageView.setImageBitmap(bmp);
								// The old result is recycled only after imageView shows the new
								// bitmap.
								if (filteredBitmap != null) {
									filteredBitmap.recycle();
								}
								filteredBitmap = bmp;
								// Marks an edit, so later crop and rotate ask for confirmation and
								// save renders to destUri.
								hasEdits = true;
								ProgressHelper.dismissProgressDialog();
							}
						}).execute();
				AppApplication.trackEvent("Photo editor", "Filters", Integer.toString(no));
			}
		};

		findViewById(R.id.filter1).setOnClickListener(listener);
		findViewById(R.id.filter2).setOnClickListener(listener);
		findViewById(R.id.filter3).setOnClickListener(listener);
		findViewById(R.id.filter4).setOnClickListener(listener);
		findViewById(R.id.filter5).setOnClickListener(listener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
			int width = data.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 0);
			int height = data.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 0);
			if (width >= 300 && height >= 300) {
				// destUri now points at the file the crop wrote, which is where save will write.
				destUri = UCrop.getOutput(data);
				try {
					Bitmap cropped = MediaStore.Images.Media.getBitmap(getContentResolver(), destUri);
					originalBitmap.recycle();
					originalBitmap = cropped;
					imageView.setImageBitmap(originalBitmap);
					thumbnailBitmap.recycle();
					thumbnailBitmap = Bitmap.createScaledBitmap(originalBitmap, 100, 100, false);
					// Drawings, text and stickers were placed over the uncropped image, so they
					// are removed and hasEdits is cleared with them.
					photoEditor.clearAllViews();
					hasEdits = false;
					transformed = true;
				}
				catch (IOException e) {
					// If loading fails, the old bitmaps stay and the previews are not redrawn, but
					// destUri has already been switched to the crop output.
					e.printStackTrace();
					return;
				}
				updateFilterPreviews();
			}
			else {
				showError(R.string.error_image_min_resolution);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (panelOpen) {
			hidePanels();
		}
		else {
			new AlertDialog.Builder(this)
					.setMessage(R.string.photoeditor_exit)
					.setCancelable(false)
					.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BitmapDecoder.clearPool();
							setResult(RESULT_CANCELED);
							finish();
						}
					})
					.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.brush_button:
				photoEditor.setBrushDrawingMode(true);
				((TextView) findViewById(R.id.toolbar_text)).setText(R.string.photoeditor_brush_title);
				findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
				findViewById(R.id.brush_config).setVisibility(View.VISIBLE);
				setToolbarMode(true);
				panelOpen = true;
				brushActive = true;
				// Opening the brush panel counts as an edit even if nothing is drawn, so save then
				// renders to destUri.
				hasEdits = true;
				AppApplication.trackEvent("Photo editor", "Brush", "Open");
				break;

			case R.id.crop:
				if (!hasEdits) {
					startCrop();
				}
				else {
					new AlertDialog.Builder(this)
							.setMessage(R.string.photoeditor_transform)
							.setCancelable(false)
							.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									startCrop();
								}
							})
							.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							.show();
				}
				break;

			case R.id.filters_button:
				((TextView) findViewById(R.id.toolbar_text)).setText(R.string.photoeditor_filters_title);
				findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
				findViewById(R.id.filters_config).setVisibility(View.VISIBLE);
				setToolbarMode(true);
				panelOpen = true;
				AppApplication.trackEvent("Photo editor", "Filters", "Open");
				break;

			case R.id.mirror_v:
				mirrorImage(true);
				break;

			case R.id.mirror_h:
				mirrorImage(false);
				break;

			case R.id.reset_button:
				new AlertDialog.Builder(this)
						.setMessage(R.string.photoeditor_reset)
						.setCancelable(false)
						.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								photoEditor.clearAllViews();
								hasEdits = false;
								transformed = false;
								try {
									// A confirmed reset reloads the picture from sourceUri and
									// rebuilds the thumbnail, previews and layout size. If loading
									// fails, the overlays and flags are already cleared and the
									// current bitmap stays.
									Bitmap reloaded = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);
									originalBitmap.recycle();
									originalBitmap = reloaded;
									imageView.setImageBitmap(originalBitmap);
									thumbnailBitmap.recycle();
									thumbnailBitmap = Bitmap.createScaledBitmap(originalBitmap, 100, 100, false);
									updateFilterPreviews();
									adjustImageSize();
								}
								catch (IOException e) {
									e.printStackTrace();
								}
								AppApplication.trackEvent("Photo editor", "Reset");
							}
						})
						.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						})
						.show();
				break;

			case R.id.rotate_left:
				if (!hasEdits) {
					rotateImage(true);
				}
				else {
					new AlertDialog.Builder(this)
							.setMessage(R.string.photoeditor_transform)
							.setCancelable(false)
							.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									rotateImage(true);
								}
							})
							.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							.show();
				}
				break;

			case R.id.rotate_right:
				if (!hasEdits) {
					rotateImage(false);
				}
				else {
					new AlertDialog.Builder(this)
							.setMessage(R.string.photoeditor_transform)
							.setCancelable(false)
							.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									rotateImage(false);
								}
							})
							.setNegativeButton(R.string.generic_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							.show();
				}
				break;

			case R.id.stickers_button:
				// Nothing happens until onStickers has delivered at least one available pack.
				if (stickers == null || stickers.isEmpty()) {
					return;
				}
				((TextView) findViewById(R.id.toolbar_text)).setText(R.string.photoeditor_stickers_title);
				findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
				findViewById(R.id.sticker_picker_layout).setVisibility(View.VISIBLE);
				setToolbarMode(true);
				panelOpen = true;

				// onStickers has already sorted the list through populateStickerTabs, so index 0
				// is an unlocked pack whenever one exists. Items are a sixth of the screen width
				// to match the six-column grid, and -1 highlights that first tab.
				ArrayList<StickerItem> items = StickerUtils.loadStickers(this, stickers.get(0).getId(),
						(getResources().getDisplayMetrics().widthPixels / 6));
				stickerAdapter.setItems(items);
				populateStickerTabs(-1);
				AppApplication.trackEvent("Photo editor", "Stickers", "Open");
				break;

			case R.id.text_button:
				((TextView) findViewById(R.id.toolbar_text)).setText(R.string.photoeditor_text_title);
				findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
				findViewById(R.id.text_config).setVisibility(View.VISIBLE);
				setToolbarMode(true);
				panelOpen = true;
				AppApplication.trackEvent("Photo editor", "Text", "Open");
				break;

			case R.id.text_draw_button:
				EditText input = findViewById(R.id.text_input);
				// Adds the typed text in the current textColor, even when it is empty, then clears
				// the field and hides the keyboard using this button's window token.
				photoEditor.addText(input.getText().toString(), textColor);
				input.setText("");
				hasEdits = true;
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				AppApplication.trackEvent("Photo editor", "Text", "Draw");
				break;

			case R.id.transform_button:
				((TextView) findViewById(R.id.toolbar_text)).setText(R.string.photoeditor_transform_title);
				findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
				findViewById(R.id.transform_config).setVisibility(View.VISIBLE);
				setToolbarMode(true);
				panelOpen = true;
				AppApplication.trackEvent("Photo editor", "Transform", "Open");
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoeditor);
		// Picks up a dialog fragment left by an earlier instance of this activity, so a purchase
		// that completes later can still refresh it.
		stickerDialog = (LockedStickerDialog) getSupportFragmentManager().findFragmentByTag("unlock_stickers");

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		((TextView) toolbar.findViewById(R.id.toolbar_text)).setText(R.string.photoeditor_title);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		imageView = findViewById(R.id.image_view);

		PhotoEditorSDK.PhotoEditorSDKBuilder builder = new PhotoEditorSDK.PhotoEditorSDKBuilder(this);
		builder.parentView((RelativeLayout)findViewById(R.id.parent_view));
		builder.childView(imageView);
		builder.deleteView((View) findViewById(R.id.delete_view));
		builder.brushDrawingView((BrushDrawingView)findViewById(R.id.brush_view));

		photoEditor = builder.buildPhotoEditorSDK();
		photoEditor.setOnPhotoEditorSDKListener(new OnPhotoEditorSDKListener() {
			@Override
			public void onRemoveViewListener(View view, int i) {
				// When an overlay that is a RelativeLayout wrapping a single bitmap ImageView is
				// deleted, its bitmap goes into BitmapDecoder's pool, which hidePanels, back and
				// save empty.
				if (view instanceof RelativeLayout) {
					RelativeLayout rl = (RelativeLayout)view;
					if (rl.getChildCount() == 1 && rl.getChildAt(0) instanceof ImageView) {
						ImageView iv = (ImageView)rl.getChildAt(0);
						if (iv.getDrawable() != null && iv.getDrawable() instanceof BitmapDrawable) {
							BitmapDecoder.addToPool(((BitmapDrawable) iv.getDrawable()).getBitmap());
						}
					}
				}
			}

			@Override
			public void onStartViewChangeListener(ViewType viewType) {
			}

			@Override
			public void onAddViewListener(ViewType viewType, int i) {
			}

			@Override
			public void onEditTextChangeListener(String s, int i) {
			}

			@Override
			public void onStopViewChangeListener(ViewType viewType) {
			}
		});
		// The initial brush size and colour match the first size and second colour of the pickers,
		// the same palette entry textColor starts on.
		photoEditor.setBrushSize((float) BrushSizePickerView.SIZES[0]);
		photoEditor.setBrushColor(ColorPickerView.COLORS[1]);
		photoEditor.setBrushEraserSize((float) BrushSizePickerView.SIZES[0]);

		sourceUri = Uri.parse(getIntent().getStringExtra("src"));
		destUri = Uri.parse(getIntent().getStringExtra("dst"));
		squarePicture = getIntent().getBooleanExtra("squarePicture", false);
		try {
			originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), sourceUri);
			thumbnailBitmap = Bitmap.createScaledBitmap(originalBitmap, 100, 100, false);
		}
		catch (NullPointerException | IOException e) {
			CrashLogger.logException(e);
			finish();
			return;
		}
		imageView.setImageBitmap(originalBitmap);

		// Six columns, matching the widthPixels / 6 item size passed to StickerUtils.loadStickers.
		RecyclerView grid = findViewById(R.id.sticker_picker);
		grid.setLayoutManager(new GridLayoutManager(this, 6));
		stickerAdapter = new StickerAdapter(this);
		grid.setAdapter(stickerAdapter);

		// Packs load asynchronously and arrive in onStickers or onNoStickers.
		new StickersParser(this).execute();
		bindClickListeners();
		setupFilters();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.photoeditor_menu, menu);
		this.menu = menu;
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (originalBitmap != null) {
			originalBitmap.recycle();
		}
		if (thumbnailBitmap != null) {
			thumbnailBitmap.recycle();
		}
		if (filteredBitmap != null) {
			filteredBitmap.recycle();
		}
		System.gc();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.done_action:
				hidePanels();
				return true;

			case R.id.save_action:
				Intent data = new Intent();
				// An untouched picture is returned as the source itself; the camera's, whose file
				// the next photo overwrites, moves to the destination first
				if (hasEdits || transformed || squarePicture) {
					// The editor view, including its overlays, is rendered into destUri.
					photoEditor.saveImage(destUri);
					data.setData(destUri);
				}
				else if (sourceUri.equals(Uri.fromFile(MediaFileHelper.getTempPickedFile()))
						&& new File(sourceUri.getPath()).renameTo(new File(destUri.getPath()))) {
					data.setData(destUri);
				}
				else {
					data.setData(sourceUri);
				}
				BitmapDecoder.clearPool();
				setResult(RESULT_OK, data);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				adjustImageSize();
			}
		}, 100);
	}

	/**
	 * Sorts packs unlocked-first and rebuilds the tab strip, one 80dp-wide frame per pack showing
	 * its thumbnail. stickerId picks the highlighted tab: -1 means the first tab, otherwise the
	 * tab whose pack id matches. Unlocked tabs load their pack into the grid; locked tabs are
	 * dimmed, covered by a lock icon and open LockedStickerDialog.
	 */
	private void populateStickerTabs(int stickerId) {
		// Unlocked packs come first
		Collections.sort(stickers, new Comparator<Ticket>() {
			@Override
			public int compare(Ticket item1, Ticket item2) {
				if (item1.isUnlocked() && !item2.isUnlocked()) {
					return -1;
				}
				else if (!item1.isUnlocked() && item2.isUnlocked()) {
					return 1;
				}
				else {
					return 0;
				}
			}
		});

		final LinearLayout pagesContainer = findViewById(R.id.stickers_pages);
		pagesContainer.removeAllViews();

		int pageWidth = (int) (80 * AppApplication.getDensity());
		for (int i = 0; i < stickers.size(); i++) {
			FrameLayout pageFrame = new FrameLayout(this);
			pageFrame.setLayoutParams(new FrameLayout.LayoutParams(pageWidth, FrameLayout.LayoutParams.MATCH_PARENT));
			pageFrame.setBackgroundResource(R.drawable.background_stickers_tab);

			ImageView img = new ImageView(PhotoEditorActivity.this);
			img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			int padding = (int) (4 * AppApplication.getDensity());
			img.setPadding(padding, padding, padding, padding);
			img.setImageBitmap(StickerUtils.loadThumbnail(this, stickers.get(i).getId(), pageWidth));
			pageFrame.addView(img);
			if (stickers.get(i).isUnlocked()) {
				// && binds tighter than ||, so this reads (stickerId == -1 && i == 0) || id
				// matches; with -1 only tab 0 lights up, and after buying pack 7 only pack 7's tab
				// does.
				if (stickerId == -1 && i == 0 || stickers.get(i).getId() == stickerId) {
					pageFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.buttonBackground));
				}
				final int j = i;
				pageFrame.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ArrayList<StickerItem> items = StickerUtils.loadStickers(PhotoEditorActivity.this,
								stickers.get(j).getId(), (getResources().getDisplayMetrics().widthPixels / 6));
						stickerAdapter.setItems(items);
						// Child h of pagesContainer is pack h, because the tabs were added in list
						// order; every tab except the clicked one gets its plain background back.
						for (int h = 0; h < stickers.size(); h++) {
							if (h == j) {
								pagesContainer.getChildAt(h).setBackgroundColor(ContextCompat.getColor(PhotoEditorActivity.this,
										R.color.buttonBackground));
							}
							else {
								pagesContainer.getChildAt(h).setBackgroundResource(R.drawable.background_stickers_tab);
							}
						}
					}
				});
			}
			else {
				final int j = i;
				pageFrame.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						stickerDialog = LockedStickerDialog.newInstance(PhotoEditorActivity.this, stickers.get(j), userLevel);
						AppApplication.trackEvent("Photo editor", "Stickers", "Locked Dialog");
					}
				});
				img.setAlpha(0.6f);
				// img now refers to a second view stacked on the dimmed thumbnail in the same
				// frame, holding the lock icon.
				img = new ImageView(this);
				padding = (int) (16 * AppApplication.getDensity());
				img.setPadding(padding, padding, padding, padding);
				img.setBackgroundColor(ContextCompat.getColor(this, R.color.shadow));
				img.setImageResource(R.drawable.icon_lock_closed);
				pageFrame.addView(img);
			}
			pagesContainer.addView(pageFrame);
		}
		// Scrolls the strip back to its start so the first tab is visible after a rebuild.
		findViewById(R.id.stickers_pages_scroll).scrollTo(0, 0);
	}

	@Override
	public void purchaseSticker(final int stickerId) {
		new BuyStickerParser(stickerId, new BuyStickerParser.BuyStickerCallback() {
			@Override
			public void onStickerError() {
				showError(R.string.error_generic);
			}

			@Override
			public void onStickerBought() {
				for (Ticket item : stickers) {
					if (stickerId != item.getId()) {
						continue;
					}
					item.unlock();
					populateStickerTabs(stickerId);
					ArrayList<StickerItem> items = StickerUtils.loadStickers(PhotoEditorActivity.this, stickerId,
							(getResources().getDisplayMetrics().widthPixels / 6));
					stickerAdapter.setItems(items);
					stickerDialog.refresh();
					break;
				}
			}
		}).execute();
		AppApplication.trackEvent("Photo editor", "Stickers", "Buy");
	}

	/**
	 * true enters panel mode: item 0 is hidden, item 1 is shown and Up navigation is hidden; false
	 * reverses this and restores the title. Every call ends by re-fitting the image.
	 */
	private void setToolbarMode(boolean mode) {
		menu.getItem(0).setVisible(!mode);
		menu.getItem(1).setVisible(mode);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(!mode);
			getSupportActionBar().setDisplayShowHomeEnabled(!mode);
		}
		if (!mode) {
			((TextView) findViewById(R.id.toolbar_text)).setText(R.string.photoeditor_title);
		}
		adjustImageSize();
	}

	/**
	 * Rotates originalBitmap 90 degrees, negative for left, into a new bitmap, so width and height
	 * swap; a 1600x1200 image becomes 1200x1600, which is why adjustImageSize runs again. Overlays
	 * are cleared first, and the view shows the rotated original even if a filter result was on
	 * screen.
	 */
	private void rotateImage(boolean left) {
		photoEditor.clearAllViews();
		hasEdits = false;

		Matrix matrix = new Matrix();
		matrix.postRotate(left ? -90 : 90);

		Bitmap rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
				originalBitmap.getHeight(), matrix, false);
		originalBitmap.recycle();
		originalBitmap = rotatedBitmap;
		thumbnailBitmap.recycle();
		thumbnailBitmap = Bitmap.createScaledBitmap(originalBitmap, 100, 100, false);
		imageView.setImageBitmap(originalBitmap);
		updateFilterPreviews();
		adjustImageSize();
		transformed = true;
		AppApplication.trackEvent("Photo editor", "Transform", "Rotate");
	}

	/**
	 * preScale(-1, 1) flips left to right when vertical is true; (1, -1) flips top to bottom. The
	 * size does not change, so the layout is not re-fitted and the overlays stay.
	 */
	private void mirrorImage(boolean vertical) {
		Matrix matrix = new Matrix();
		if (vertical) {
			matrix.preScale(-1, 1);
		}
		else {
			matrix.preScale(1, -1);
		}

		// Checked before originalBitmap is replaced, by comparing identity with the bitmap on
		// screen; if a filter result is showing, it is flipped too so the view stays filtered.
		boolean filterShown = filteredBitmap != null && imageView.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) imageView.getDrawable()).getBitmap() == filteredBitmap;
		Bitmap flippedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(),
				originalBitmap.getHeight(), matrix, false);
		originalBitmap.recycle();
		originalBitmap = flippedBitmap;
		thumbnailBitmap.recycle();
		thumbnailBitmap = Bitmap.createScaledBitmap(originalBitmap, 100, 100, false);
		if (filterShown) {
			Bitmap flippedFiltered = Bitmap.createBitmap(filteredBitmap, 0, 0, filteredBitmap.getWidth(),
					filteredBitmap.getHeight(), matrix, false);
			// The flipped copy is shown before the previous filter result is recycled.
			imageView.setImageBitmap(flippedFiltered);
			filteredBitmap.recycle();
			filteredBitmap = flippedFiltered;
		}
		else {
			imageView.setImageBitmap(originalBitmap);
		}
		updateFilterPreviews();
		transformed = true;
		AppApplication.trackEvent("Photo editor", "Transform", "Mirror");
	}

	@Override
	public void onStickerPasted(StickerItem item) {
		photoEditor.addImage(StickerUtils.createSticker(this, item.getStickerId(), item.getStickerType()));
		stickerAdapter.setItems( (ArrayList<StickerItem>) null);
		hidePanels();
		hasEdits = true;
		AppApplication.trackEvent("Photo editor", "Stickers", "Paste");
	}

	@Override
	public void onStickers(ArrayList<Ticket> list, int pointsLevel) {
		stickers = new ArrayList<>();
		for (Ticket item : list) {
			if (StickerUtils.isAvailable(this, item.getId())) {
				stickers.add(item);
			}
		}
		userLevel = pointsLevel;
		populateStickerTabs(-1);
	}

	@Override
	public void onNoStickers() {
		findViewById(R.id.stickers_button).setVisibility(View.GONE);
	}

	@Override
	public void onPointsUpdated(Points points, int level) {
	}
}
