/*
 * Tests the camera and gallery flows of PicturePlugin and the chooser with its crop step. The
 * plugin starts the camera or the gallery, then the chooser on the picture it gets back.
 * doneOnChooser presses done, passes the chooser's result back to the app activity and decodes the
 * base64 JPEG the page receives. Other tests start the chooser directly, on EXIF-tagged pictures,
 * to check upright display, turns, the returned file and a centred square crop through CropImage.
 */
package com.renvovia.plugins.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import com.jalvarex.medidoca.image.cropimage.ChooserActivityBetweenCropOriginal;
import com.jalvarex.medidoca.image.cropimage.CropImage;
import com.obtavia.R;
import com.obtavia.TestApp;
import com.obtavia.TestApp.Answer;
import com.obtavia.siaudiovisual.AppActivity;

import java.io.File;
import java.io.FileInputStream;

import org.apache.cordova.CordovaPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturePluginTest {

	private AppActivity activity;
	private CordovaPlugin plugin;

	/**
	 * Stands in for Android's media provider, which Robolectric lacks. Android asks it to scan the
	 * file:// URI that the camera intent of an app targeting SDK 23 carries; here the file keeps it.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void startApp() {
		// The stub is registered under MediaStore's authority before the app starts, so requests
		// to the media provider reach it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		activity = TestApp.start();
		plugin = TestApp.plugin(activity, "PicturePlugin");
	}

	/** Opens the chooser as Android starts it, once it shows its picture. */
	private static ChooserActivityBetweenCropOriginal chooser(Intent intent) throws InterruptedException {
		// The chooser sets its picture later, so the main looper is idled every 100 ms, up to 50
		// times, until the ImageView holds a bitmap.
		ChooserActivityBetweenCropOriginal chooser = Robolectric.buildActivity(ChooserActivityBetweenCropOriginal.class, intent).setup().get();
		for (int i = 0; i < 50 && shown(chooser) == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return chooser;
	}

	private static Bitmap shown(Activity chooser) {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) chooser.findViewById(R.id.iv_display_taken_image)).getDrawable();
		// Null until the ImageView has a drawable. Once one is set, it is cast to BitmapDrawable.
		return drawable == null ? null : drawable.getBitmap();
	}

	/** Done on the chooser the plugin opened; the page's answer, decoded. */
	private Bitmap doneOnChooser(Answer answer) throws Exception {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		ChooserActivityBetweenCropOriginal chooser = chooser(request);
		chooser.findViewById(R.id.btn_done).performClick();
		// The chooser's result code and intent are handed back to the app activity as if the
		// chooser had finished, which makes the plugin answer the page.
		shadowOf(activity).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		byte[] jpeg = Base64.decode(answer.next(), Base64.DEFAULT);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the answer must be a JPEG.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	@Test
	public void captureImageAnswersTheCameraPictureAsBase64() throws Exception {
		Answer answer = TestApp.exec(plugin, "CAPTURE_IMAGE");
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The test acts as the camera, writing a 40x30 JPEG to the file named by EXTRA_OUTPUT.
		// After the answer that file is expected to be deleted.
		File temp = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		TestApp.jpeg(temp, 40, 30);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());

		assertEquals(40, doneOnChooser(answer).getWidth());
		assertFalse(temp.exists());
	}

	@Test
	public void pickFromGalleryCopiesThePickedPicture() throws Exception {
		File picked = TestApp.jpeg(new File(activity.getCacheDir(), "picked.jpg"), 40, 30);
		Uri uri = Uri.parse("content://media/external/images/media/5");
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
		Answer answer = TestApp.exec(plugin, "PICK_FROM_GALLERY");
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery returns a content URI. A height of 30 shows that the picked picture reached
		// the page at its original size.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));

		assertEquals(30, doneOnChooser(answer).getHeight());
	}

	@Test
	public void actionWithoutFlowLeavesCaptureWorking() throws Exception {
		// UPLOAD_IMAGE starts no flow, and the CAPTURE_IMAGE that follows must still open the
		// camera.
		TestApp.exec(plugin, "UPLOAD_IMAGE");
		TestApp.exec(plugin, "CAPTURE_IMAGE");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	private Intent chooserIntent(File picture) {
		return new Intent(activity, ChooserActivityBetweenCropOriginal.class).putExtra("image-path", picture.getPath());
	}

	/** The chooser on a 40x20 picture, red on its left half, whose EXIF tag gives orientation. */
	private ChooserActivityBetweenCropOriginal chooserOnTagged(int orientation) throws Exception {
		File picture = TestApp.jpeg(new File(activity.getCacheDir(), "p.jpg"), 40, 20);
		ExifInterface exif = new ExifInterface(picture.getPath());
		// Only the EXIF orientation tag changes; the pixels stay 40x20 with red on the left. So
		// any turn seen comes from the chooser reading the tag.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return chooser(chooserIntent(picture));
	}

	@Test
	public void chooserShowsUprightTurnsAndReturnsThePicture() throws Exception {
		ChooserActivityBetweenCropOriginal chooser = chooserOnTagged(ExifInterface.ORIENTATION_ROTATE_90);
		// Upright: the left half, red, is now on top.
		assertEquals(20, shown(chooser).getWidth());
		// The shown picture is now 20 wide and 40 high, and (10,5) lies in its top half.
		assertTrue(Color.red(shown(chooser).getPixel(10, 5)) > 200);

		// A left turn takes the top to the left, a right turn to the right.
		chooser.findViewById(R.id.rotateLeft).performClick();
		// After the left turn the picture is 40x20 again, and (5,10) lies at its left edge.
		assertTrue(Color.red(shown(chooser).getPixel(5, 10)) > 200);
		chooser.findViewById(R.id.rotateRight).performClick();
		chooser.findViewById(R.id.rotateRight).performClick();
		// The two right turns add up to half a turn from the left-turned state, which moves red to
		// the right, so (5,10) reads blue.
		assertTrue(Color.blue(shown(chooser).getPixel(5, 10)) > 200);

		chooser.findViewById(R.id.btn_done).performClick();
		ShadowActivity result = shadowOf(chooser);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		// isCropped is false, and imagePath names a saved file with the shown picture as turned:
		// 40 wide, with blue at the left.
		assertFalse(result.getResultIntent().getBooleanExtra("isCropped", true));
		Bitmap returned = BitmapFactory.decodeFile(result.getResultIntent().getStringExtra("imagePath"));
		assertEquals(40, returned.getWidth());
		assertTrue(Color.blue(returned.getPixel(5, 10)) > 200);
	}

	@Test
	public void chooserTurnsAPictureTaggedRotate270Upright() throws Exception {
		ChooserActivityBetweenCropOriginal chooser = chooserOnTagged(ExifInterface.ORIENTATION_ROTATE_270);
		// Upright: the left half, red, is now at the bottom.
		assertEquals(20, shown(chooser).getWidth());
		// (10,35) lies in rows 20 to 39, the lower half of the 20x40 picture.
		assertTrue(Color.red(shown(chooser).getPixel(10, 35)) > 200);
	}

	@Test
	public void cropCutsTheTurnedPictureToACentredSquare() throws Exception {
		ChooserActivityBetweenCropOriginal chooser = chooser(chooserIntent(TestApp.jpeg(new File(activity.getCacheDir(), "p.jpg"), 40, 20)));
		// The right turn makes the 40x20 picture 20x40 with red on top, so the file handed to
		// CropImage is 40 high.
		chooser.findViewById(R.id.rotateRight).performClick();
		chooser.findViewById(R.id.btn_crop).performClick();
		Intent crop = shadowOf(chooser).getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		assertEquals(40, BitmapFactory.decodeFile(crop.getStringExtra("image-path")).getHeight());

		CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop).setup().get();
		// For a 20x40 picture with a 1:1 aspect, CropImage's test 20*1 > 40*1 fails, so height
		// becomes 20 and the crop starts at y=(40-20)/2=10. Rows 10 to 29 keep ten red rows above
		// ten blue ones, which is why y 2 is red and y 17 is blue.
		cropImage.findViewById(R.id.btn_save_crop).performClick();
		Intent cropped = shadowOf(cropImage).getResultIntent();
		Bitmap square = BitmapFactory.decodeFile(cropped.getStringExtra("image-path"));
		assertEquals(20, square.getWidth());
		assertEquals(20, square.getHeight());
		assertTrue(Color.red(square.getPixel(10, 2)) > 200);
		assertTrue(Color.blue(square.getPixel(10, 17)) > 200);

		// Returning CropImage's result to the chooser makes it finish with isCropped true and
		// imagePath set to the cropped file.
		shadowOf(chooser).receiveResult(crop, Activity.RESULT_OK, cropped);
		assertTrue(shadowOf(chooser).getResultIntent().getBooleanExtra("isCropped", false));
		assertEquals(cropped.getStringExtra("image-path"), shadowOf(chooser).getResultIntent().getStringExtra("imagePath"));
	}
}
