/*
 * Tests ImageUploadPlugin inside the running app. For select and select_base64, the chooser the
 * plugin opens is answered with a content URI, and Robolectric's content resolver serves that URI
 * from a file; upload should answer OK. NATIVE graphics mode gives real bitmap encoding and
 * decoding.
 */
package com.renvovia.plugins.imageupload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import com.obtavia.TestApp;
import com.obtavia.TestApp.Answer;
import com.obtavia.siaudiovisual.AppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.cordova.CordovaPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUploadPluginTest {

	private final Uri picked = Uri.parse("content://media/external/images/media/5");
	private AppActivity activity;
	private CordovaPlugin plugin;

	@Before
	public void startApp() {
		activity = TestApp.start();
		plugin = TestApp.plugin(activity, "ImageUploadPlugin");
	}

	/** Runs action and answers the picker it opens with resultCode and the picked image. */
	private Answer pick(String action, int resultCode) throws Exception {
		Answer answer = TestApp.exec(plugin, action);
		// The picker is the activity the plugin started for a result. receiveResult sends the
		// result code and the picked URI back to the plugin, as Android would.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
		shadowOf(activity).receiveResult(picker, resultCode, new Intent().setData(picked));
		return answer;
	}

	@Test
	public void selectAnswersThePickedContentUri() throws Exception {
		assertEquals(picked.toString(), pick("select", Activity.RESULT_OK).next());
	}

	@Test
	public void selectBase64AnswersAThumbnailSampledByPowersOfTwo() throws Exception {
		File image = TestApp.jpeg(new File(activity.getCacheDir(), "big.jpg"), 1300, 1000);
		// Because a supplier is registered, each open of the URI gets a new stream, so the plugin
		// may read the image more than once.
		shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked, () -> {
			try {
				return new FileInputStream(image);
			} catch (FileNotFoundException e) {
				throw new AssertionError(e);
			}
		});
		byte[] jpeg = Base64.decode(pick("select_base64", Activity.RESULT_OK).next(5), Base64.DEFAULT);
		Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// 650x500 is the 1300x1000 source divided by 2, which fits a sample size that is a power
		// of two.
		assertEquals(650, thumbnail.getWidth());
		assertEquals(500, thumbnail.getHeight());
	}

	@Test
	public void cancelledPickAnswersError() throws Exception {
		// A cancelled pick gives the same error text for both actions.
		assertEquals("ERROR Unable to use image", pick("select", Activity.RESULT_CANCELED).next());
		assertEquals("ERROR Unable to use image", pick("select_base64", Activity.RESULT_CANCELED).next());
	}

	@Test
	public void uploadAnswersSuccess() throws Exception {
		assertEquals("OK", TestApp.exec(plugin, "upload").next(5));
	}
}
