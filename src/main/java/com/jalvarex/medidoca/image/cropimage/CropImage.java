package com.jalvarex.medidoca.image.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.jalvarex.medidoca.utils.Constants;
import com.obtavia.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the image under "image-path". Its button writes the largest centred aspectX:aspectY crop
 * of it to the temp file and returns that file's path under "image-path". Back cancels.
 */
public class CropImage extends Activity implements View.OnClickListener {

	private Bitmap bitmap;
	private int aspectX, aspectY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);

		Intent intent = getIntent();
		aspectX = intent.getIntExtra("aspectX", 1);
		aspectY = intent.getIntExtra("aspectY", 1);
		bitmap = BitmapFactory.decodeFile(intent.getStringExtra("image-path"));

		((ImageView) findViewById(R.id.iv_crop_image)).setImageBitmap(bitmap);
		findViewById(R.id.btn_save_crop).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// The widest aspectX:aspectY box that fits, centred on the longer side.
		if ((long) width * aspectY > (long) height * aspectX) {
			width = height * aspectX / aspectY;
		} else {
			height = width * aspectY / aspectX;
		}
		Bitmap cropped = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2,
				(bitmap.getHeight() - height) / 2, width, height);

		String path = Constants.getTempFileName();
		try (FileOutputStream out = new FileOutputStream(path)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Intent result = new Intent();
		result.putExtra("image-path", path);
		setResult(RESULT_OK, result);
		finish();
	}
}
