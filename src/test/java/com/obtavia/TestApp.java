package com.obtavia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.webkit.WebView;

import com.obtavia.siaudiovisual.AppActivity;
import com.renvovia.plugins.storage.Database;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does and reaches its plugins as the page does. */
public final class TestApp {

	/** Database keeps one instance per process; each test starts with a fresh app and database. */
	public static void resetDatabase() {
		try {
			Field db = Database.class.getDeclaredField("db");
			db.setAccessible(true);
			db.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static ActivityController<AppActivity> start(Intent intent) {
		resetDatabase();
		return Robolectric.buildActivity(AppActivity.class, intent).setup();
	}

	public static AppActivity start() {
		return start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.obtavia")).get();
	}

	public static WebView webView(AppActivity activity) {
		return (WebView) activity.findViewById(100);
	}

	/** The plugin config.xml names as feature, as Cordova's PluginManager makes it. */
	public static CordovaPlugin plugin(AppActivity activity, String feature) {
		return ((SystemWebView) webView(activity)).getCordovaWebView().getPluginManager().getPlugin(feature);
	}

	/** Writes a JPEG picture whose left half is red and right half blue. */
	public static File jpeg(File file, int width, int height) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		canvas.drawRect(0, 0, width / 2f, height, red);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Runs one action of a plugin, as the page's cordova.exec does. */
	public static Answer exec(CordovaPlugin plugin, String action, Object... args) throws Exception {
		Answer answer = new Answer();
		plugin.execute(action, new JSONArray(args), answer);
		return answer;
	}

	/** Collects what a plugin answers the page. */
	public static class Answer extends CallbackContext {
		private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

		public Answer() {
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}

		/** The next answer within seconds: its text, after "ERROR " when it is an error; null if none. */
		public String next(int seconds) throws InterruptedException {
			PluginResult result = results.poll(seconds, TimeUnit.SECONDS);
			if (result == null) {
				return null;
			}
			String text = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
			return result.getStatus() == PluginResult.Status.OK.ordinal() ? text : "ERROR " + text;
		}

		public String next() throws InterruptedException {
			return next(0);
		}
	}
}
