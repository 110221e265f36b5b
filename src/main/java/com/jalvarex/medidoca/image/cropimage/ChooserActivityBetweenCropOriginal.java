package com.jalvarex.medidoca.image.cropimage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jalvarex.medidoca.utils.Constants;
import com.obtavia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user rotate an image and then either return it as is or send it to CropImage. The
 * result intent carries "imagePath" and "isCropped".
 */
public class ChooserActivityBetweenCropOriginal extends Activity implements View.OnClickListener {
	
	private static final int RESULT_LOAD_IMAGE_CAMERA = 100;
	private static final int RESULT_LOAD_IMAGE_GALLERY = 200;
	/**request id when requesting crop section from image*/
	private static final int REQUEST_CODE_CROP_IMAGE = 300;
	
	/**Buttons for done and crop operations*/
	private Button done, crop;
	/**{@link ImageView} for display the image*/
	private ImageView imageView;
	/**value for single bitmap operation*/
	private Bitmap bitmap;
	/**temporary image path*/
	private String imagePath;
	/** {@link ProgressDialog} object */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_for_crop);
		
		try {
			getActionBar().hide();
		} catch (Exception e) {e.printStackTrace();}

		imageView = findViewById (R.id.iv_display_taken_image);
		done = findViewById (R.id.btn_done);
		crop = findViewById (R.id.btn_crop);
		
		// The caller supplies the source file under "image-path". The background task replaces
		// this path with the path of the re-saved temp file.
		imagePath = getIntent().getStringExtra("image-path");
		new ProcessImageAsync().execute();
		
		done.setOnClickListener(this);
		crop.setOnClickListener(this);
		
		findViewById(R.id.rotateLeft).setOnClickListener(this);
		findViewById(R.id.rotateRight).setOnClickListener(this);
	}

	class ProcessImageAsync extends AsyncTask<Void, String, String>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = new ProgressDialog(ChooserActivityBetweenCropOriginal.this);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage("processing");
			progressDialog.show();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// The EXIF angle must be read from the original file, because imagePath is reassigned
			// further down.
			int angle = getAngle((new File(imagePath)).getAbsolutePath());
			bitmap = BitmapFactory.decodeFile(imagePath);
			
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(),bitmap.getHeight(), true);
			// Rotating by the EXIF angle puts the orientation into the pixels, so the saved JPEG
			// shows upright without its EXIF tag. At 90 degrees width and height swap: 4000x3000
			// becomes 3000x4000.
			bitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			
			saveImage();
			return imagePath;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			imagePath = result;
			// Decodes the written file again on the UI thread to show exactly what was saved.
			imageView.setImageBitmap(BitmapFactory.decodeFile(result));
			
			super.onPostExecute(result);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rotateLeft:
			// Rotation changes only the in-memory bitmap. The file at imagePath is rewritten only
			// when done or crop is pressed.
			bitmap = Util.rotateImage(bitmap, -90);
			RotateBitmap b1 = new RotateBitmap(bitmap);
			imageView.setImageBitmap(b1.getBitmap());
			break;
		case R.id.rotateRight:
			bitmap = Util.rotateImage(bitmap, 90);
			RotateBitmap b = new RotateBitmap(bitmap);
			imageView.setImageBitmap(b.getBitmap());
			break;
		case R.id.btn_done:
			saveImage();
			Intent in = new Intent();
			in.putExtra("imagePath", imagePath);
			in.putExtra("isCropped", false);
			setResult(RESULT_OK, in);
			finish();
			break;
		case R.id.btn_crop:
			// Saved first, as for done, so CropImage's input includes the rotations made here.
			saveImage();
			startCropImage(imagePath);
			break;
		}
	}

	private void saveImage() {
		FileOutputStream out = null;
		try {
			// Writes the rotated bitmap to the shared temp path so the returned file includes
			// the rotation. This is always the same path, so each save overwrites the previous file.
			imagePath = Constants.getTempFileName();
			out = new FileOutputStream(imagePath);
			// JPEG quality 20 out of 100 keeps the file small but loses detail.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		    try{
		       if (out != null)
		         out.close();
		    } catch(IOException e) {
		    	e.printStackTrace();
		    } 
		}
	}
	
	private void startCropImage(String imagePath) {
		try {
			Intent intent = new Intent(ChooserActivityBetweenCropOriginal.this, CropImage.class);
			intent.putExtra("image-path", imagePath);
			intent.putExtra("scale", true);
			// Equal aspect values request a square crop.
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancel, leaves this screen open so the user can choose
		// again.
		if (requestCode == REQUEST_CODE_CROP_IMAGE && resultCode ==  RESULT_OK) {
			Intent in = new Intent();
			in.putExtra("imagePath", data.getStringExtra("image-path"));
			in.putExtra("isCropped", true);
			setResult(RESULT_OK, in);
			finish();
		}
	}
	
	/**
	 * Maps the EXIF orientation tag to clockwise degrees; a transposed or transverse tag gives the
	 * turn of its rotation. Other tags give 0, and so does any failure to read the file.
	 */
	private int getAngle(String path) {
		int angle = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Log.i("ChooserActivity", "getAngle " + orientation);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
			case ExifInterface.ORIENTATION_TRANSVERSE:
				angle = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				angle = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
			case ExifInterface.ORIENTATION_TRANSPOSE:
				angle = 270;
				break;
			default:
				angle = 0;
				break;
			}
		} catch (Exception ex) {
			Log.i("getAngle", "getAngle :: " + ex.getMessage());
		}
		return angle;
	}
	
}
