/*
 * Cordova plugin that lets the page pick an image and get back either its content URI or a
 * downscaled JPEG as Base64. execute keeps the latest callback context in a field and starts a
 * chooser for "select" or "select_base64", each with its own request code; it returns false for
 * unknown actions. onActivityResult answers "select" at once with the URI string. For the Base64
 * case it stores the URI in base64Uri and starts base64Task on a new thread, which scales the
 * image through getThumbnail and getPowerOfTwoForSampleRatio and replies with the encoding.
 */
package com.renvovia.plugins.imageupload;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class ImageUploadPlugin extends CordovaPlugin {
	
	private static final String POST_URL = "";
	private static final String ACTION_SELECT = "select";
	private static final String ACTION_UPLOAD = "upload";
	private static final String ACTION_SELECT_BASE_64 = "select_base64";
	
	public CallbackContext callbackContext;
	
	public static final int REQUEST_CODE = 195543262;
	public static final int REQUEST_CODE_BASE_64 = 195670238;
	
	private JSONArray args;
	private Uri base64Uri;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		
		// Results from onActivityResult and from both background tasks go to whichever context was
		// stored last, so a second call made before the first finishes takes over the first call's
		// reply.
		this.callbackContext = callbackContext;
		
		if (action.equalsIgnoreCase(ACTION_SELECT)) {
			
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Registering this plugin routes the chooser's result back to onActivityResult below.
			cordova.setActivityResultCallback(this);
			cordova.getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"),
					REQUEST_CODE);
			
			return true;
		} else if (action.equalsIgnoreCase(ACTION_UPLOAD)) {
			
			this.args = args;
			new Thread(uploadTask).start();
			
			return true;
		} else if (action.equalsIgnoreCase(ACTION_SELECT_BASE_64)) {
			
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			cordova.setActivityResultCallback(this);
			cordova.getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"),
					REQUEST_CODE_BASE_64);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Replies success from a worker thread; the error branch runs only if success itself throws.
	 */
	private Runnable uploadTask = new Runnable() {
		
		public void run() {
			try {
				callbackContext.success();
			} catch (Exception e) {
				callbackContext.error("error");
			}
		}
		
	};
	
	private Runnable base64Task = new Runnable() {
		
		public void run() {
			String encodedImage;
			try {
				System.out.println("URI : "+base64Uri.toString());
				Bitmap bitmap = getThumbnail(base64Uri);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The bitmap is compressed as JPEG at quality 75. Base64.DEFAULT inserts line
				// breaks into the returned string.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
				encodedImage = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
				callbackContext.success(encodedImage);
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("error");
			}
		}
		
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		cordova.getActivity();
		
		if (requestCode==REQUEST_CODE) {
			
			if (resultCode == Activity.RESULT_OK) {
				
				// Get the Image from data

				Uri selectedImage = intent.getData();
				// The reply is the content URI as text, not a file-system path.
				String filePath = selectedImage.toString();

				callbackContext.success(filePath);

			} else {
				callbackContext.error("Unable to use image");
			}
		} else if (requestCode==REQUEST_CODE_BASE_64) {
			
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImage = intent.getData();
				// The URI reaches base64Task only through this field, so it must be set before the
				// thread starts.
				base64Uri = selectedImage;
				new Thread(base64Task).start();
			} else {
				callbackContext.error("Unable to use image");
			}
		}
	}
	
	public Bitmap getThumbnail(Uri uri) throws FileNotFoundException, IOException{
		int THUMBNAIL_SIZE = 500;
        InputStream input = cordova.getActivity().getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // This first pass reads only the dimensions. The pass consumes the stream, so it is closed
        // and reopened for the full decode below.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither=true;//optional
        onlyBoundsOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // Unknown dimensions return null. That makes base64Task's compress call throw, and its
        // catch replies "error".
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

        double ratio = 1.0;
        if (originalSize > THUMBNAIL_SIZE) {
        	// Both operands are int, so the quotient is truncated. A 1200x900 image gives 1200/500
        	// = 2, so ratio is 2.0 and inSampleSize is 2, which decodes the image at about
        	// 600x450.
        	ratio = originalSize / THUMBNAIL_SIZE;
		}

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
        bitmapOptions.inDither=true;//optional
        bitmapOptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
        input = cordova.getActivity().getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return bitmap;
	}

	private static int getPowerOfTwoForSampleRatio(double ratio){
		// The ratio is rounded down to a power of two, which is how BitmapFactory treats
		// inSampleSize: 3.0 gives 2 and 5.0 gives 4. A floor of 0 returns 1, meaning no scaling.
		int k = Integer.highestOneBit((int)Math.floor(ratio));
		if(k==0) return 1;
		else return k;
		}

}
