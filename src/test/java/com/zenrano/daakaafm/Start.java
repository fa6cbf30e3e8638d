/*
 * main packs its arguments into a system property and runs the run test through JUnitCore, so that
 * Robolectric's runner builds the Android environment around it. run restores the saved storage
 * into the app's data directory and opens the first activity. It then replays each step, followed
 * by settle, and finally replaces the saved storage with the data directory. settle is the core
 * loop: it advances the main looper, drives scrolling, runs started services, follows started and
 * closed activities with a back stack, and stops once the screen's text description holds still.
 * describe and print turn the current window, and any showing dialog, into text and a PNG.
 */
package com.zenrano.daakaafm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host of the app: Robolectric plays the device. It starts the launcher activity of the
 * manifest, or the activity named first with string extras key=value (a JSON object goes in as a
 * HashMap), runs the main looper, the background tasks and the services the app starts, follows
 * the activities it starts and prints each screen reached, with a PNG of it in target/screens.
 * Further arguments click views by id (id:N for row N of a list), or press back; a first word
 * offline leaves the device without network. The app's storage is kept in target/device from one
 * start to the next, as a device keeps it.
 *
 * mvn -q test-compile exec:java -Dexec.args="[offline] [Activity_ [key=value ...]] [id | id:N | back ...]"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * The arguments are joined with newlines because a system property holds a single string; run
	 * splits them back.
	 */
	public static void main(String[] args) {
		System.setProperty("start.args", String.join("\n", args));
		Result result = new JUnitCore().run(Start.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit code is 0 only when the run test passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Activities that started another without finishing are kept here stopped, and the last one is
	 * resumed when the current one closes.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Becomes null once the last activity has closed, which ends the remaining steps.
	 */
	private ActivityController<? extends Activity> current;
	/**
	 * Numbers the pictures in order, giving names such as "01-SplashScreenActivity_.png".
	 */
	private int screens;
	private final File device = new File("target/device");

	@Test
	public void run() throws Exception {
		List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("start.args", "").split("\n")));
		// With no arguments the property splits to [""], and removing "" leaves an empty list.
		args.remove("");
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		Application app = RuntimeEnvironment.getApplication();
		if (!args.isEmpty() && args.get(0).equals("offline")) {
			args.remove(0);
			ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
				shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// A first word ending in "_" names an activity class in this package; the key=value words
		// after it become extras, up to the first word without "=".
		if (!args.isEmpty() && args.get(0).endsWith("_")) {
			intent = new Intent(app, Class.forName(getClass().getPackage().getName() + "." + args.remove(0)));
			while (!args.isEmpty() && args.get(0).contains("=")) {
				// split with limit 2 keeps any later "=" in the value: "a=b=c" gives key "a" and
				// value "b=c".
				String[] extra = args.remove(0).split("=", 2);
				if (extra[1].startsWith("{"))
					intent.putExtra(extra[0], new Gson().fromJson(extra[1], HashMap.class));
				else
					intent.putExtra(extra[0], extra[1]);
			}
		}
		// The parent of the files directory is the app's data directory, so shared preferences are
		// saved and restored along with the files.
		File data = app.getFilesDir().getParentFile();
		// Restored before the first activity opens, so the app finds what earlier runs left.
		copy(device, data);
		open(intent);
		for (String step : args) {
			if (current == null)
				break;
			System.out.println("> " + step);
			Dialog dialog = dialog();
			if (step.equals("back")) {
				// Both key down and key up are sent, because the activity handles back on key up;
				// a showing dialog gets the key instead of the activity.
				for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
					KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
					if (dialog != null) dialog.dispatchKeyEvent(key); else current.get().dispatchKeyEvent(key);
				}
			} else {
				String[] name = step.split(":");
				// getIdentifier returns 0 when the name is unknown, and then the framework's ids
				// are tried, such as button1 for a dialog's positive button.
				int id = app.getResources().getIdentifier(name[0], "id", app.getPackageName());
				if (id == 0)
					id = app.getResources().getIdentifier(name[0], "id", "android");
				View view = dialog != null ? dialog.findViewById(id) : null;
				if (view == null)
					view = current.get().findViewById(id);
				if (view == null) {
					System.out.println("  (nothing named " + name[0] + " on this screen)");
				} else if (name.length > 1) {
					AdapterView<?> list = (AdapterView<?>) view;
					int row = Integer.parseInt(name[1]);
					// The row's view comes from the adapter; a row past the end of the list makes
					// getView throw.
					list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
				} else {
					view.performClick();
				}
			}
			settle();
		}
		if (device.exists())
			Files.walk(device.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		copy(data, device);
	}

	/** Copies the app's storage, which the device keeps from one start to the next. */
	private static void copy(File from, File to) throws IOException {
		// A missing source is not a directory, so a first run copies nothing.
		if (from.isDirectory())
			for (File file : from.listFiles()) {
				File target = new File(to, file.getName());
				if (file.isDirectory()) {
					copy(file, target);
				} else {
					// Directories are created only when a file is copied into them, so empty
					// directories are not restored.
					to.mkdirs();
					Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
	}

	private void open(Intent intent) throws Exception {
		current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		settle();
	}

	/** Runs the app until its screen stays the same for a while, following what it starts, then prints it. */
	private void settle() throws Exception {
		String shown = "";
		// The loop ends once the description has stayed the same for 1500 ms, or after 20000 ms in
		// all.
		long quietSince = System.currentTimeMillis();
		long end = quietSince + 20000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 1500) {
			// Advances the main looper by 16 ms, about one frame, so posted and delayed work runs.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			frames(current.get().getWindow().getDecorView());
			Intent service;
			// Drains every service started so far, creating each one and giving it its start
			// command.
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				System.out.println("  service started: " + service.getComponent().getClassName());
				Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
			}
			Intent started = shadowOf(current.get()).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				// The screen is printed before it is left, so each screen reached gets its own
				// text and picture.
				print();
				if (current.get().isFinishing())
					current.pause().stop().destroy();
				else
					stack.add(current.pause().stop());
				current = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
			} else if (started != null) {
				System.out.println("  intent to another app: " + started.getAction() + " " + started.getData());
			} else if (current.get().isFinishing()) {
				print();
				current.pause().stop().destroy();
				System.out.println("  (" + current.get().getClass().getSimpleName() + " has closed)");
				// The activity stopped last comes back with restart, start and resume; with an
				// empty stack the run ends without a final print.
				current = stack.isEmpty() ? null : stack.remove(stack.size() - 1).restart().start().resume();
				if (current == null)
					return;
			}
			String now = describe();
			if (!now.equals(shown)) {
				shown = now;
				// Any change restarts the quiet period.
				quietSince = System.currentTimeMillis();
			}
			// Real time passes as well, so background threads such as downloads can progress.
			Thread.sleep(20);
		}
		print();
	}

	/** Lets frames run, so that a drawer asked to open slides open. */
	private void frames(View view) {
		// computeScroll on each view in the tree moves running scrollers, such as an opening
		// drawer.
		view.computeScroll();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				frames(((ViewGroup) view).getChildAt(i));
	}

	private Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private String describe() {
		StringBuilder text = new StringBuilder("== " + current.get().getClass().getName() + "\n");
		describe(current.get().getWindow().getDecorView(), text);
		if (dialog() != null) {
			text.append("  dialog:\n");
			describe(dialog().getWindow().getDecorView(), text);
		}
		return text.toString();
	}

	private void describe(View view, StringBuilder text) {
		// A view that is not visible is skipped together with its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof WebView) {
			WebView web = (WebView) view;
			String url = shadowOf(web).getLastLoadedUrl();
			// When no URL was loaded, the HTML given to loadDataWithBaseURL is shown instead.
			if (url == null && shadowOf(web).getLastLoadDataWithBaseURL() != null)
				url = "data: " + shadowOf(web).getLastLoadDataWithBaseURL().data;
			text.append("  web view " + id + ": " + url + "\n");
		} else if (view instanceof VideoView) {
			text.append("  video " + id + ": " + shadowOf((VideoView) view).getVideoURIString() + "\n");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// A clickable TextView, a Button for instance, is listed as a button.
			text.append("  " + (view.isClickable() ? "button " : "text ") + id + ": " + ((TextView) view).getText() + "\n");
		} else if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			text.append("  list " + id + ":\n");
			// A list shows its adapter items as text, and its child views are not walked (see the
			// check below).
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
				text.append("    " + i + ": " + list.getAdapter().getItem(i) + "\n");
		} else if (view.isClickable() && !id.isEmpty()) {
			text.append("  control " + id + "\n");
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			text.append("  image " + id + "\n");
		}
		if (view instanceof ViewGroup && !(view instanceof AdapterView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), text);
	}

	private void print() {
		System.out.print(describe());
		try {
			View decor = current.get().getWindow().getDecorView();
			// A window that was never laid out has width 0, and createBitmap then throws; the
			// catch reports "no picture".
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			decor.draw(canvas);
			if (dialog() != null) {
				View window = dialog().getWindow().getDecorView();
				// The dialog's window is drawn centred over the activity.
				canvas.translate((decor.getWidth() - window.getWidth()) / 2, (decor.getHeight() - window.getHeight()) / 2);
				window.draw(canvas);
			}
			File file = new File("target/screens", String.format("%02d-%s.png", ++screens, current.get().getClass().getSimpleName()));
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  picture: " + file);
		} catch (Exception e) {
			System.out.println("  (no picture: " + e + ")");
		}
	}
}
