/*
 * Keeps a stack of Screen entries, one per open activity with the top last, plus at most one
 * DummyService, and advances everything in 20 ms steps. start prepares permissions, media, tasks,
 * config and connectivity, then opens MainActivity. turn and turnUntil repeat step, which opens
 * activities the app started, closes finishing ones with their results and prints what changed.
 * Lifecycles are driven by hand through each controller, so the stack and the stopped flags must
 * match what each controller was told.
 */
package com.alterix.speed.lider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the phone for the app under Robolectric: writes SpeedCell/config.dat, grants the
 * manifest's permissions, delivers the connectivity state, starts MainActivity and the services
 * and screens the app starts (returning results to the screen that asked), turns the main
 * looper, and prints each screen that opens or closes, each dialog and toast, and each change of
 * the status line. Given a user and password, it types them into the login screen.
 */
public class Device {

	/**
	 * requester is the activity that was on top when this screen opened for a result; stopped
	 * records a stop call so pause and stop are not repeated.
	 */
	static class Screen {
		ActivityController<? extends Activity> controller;
		Activity requester;
		int requestCode = -1;
		boolean stopped;
	}

	public final List<Screen> stack = new ArrayList<>();
	public final Application app = RuntimeEnvironment.getApplication();
	private final PrintStream out;
	/**
	 * Null whenever no DummyService runs; serviceRunning answers from it.
	 */
	ServiceController<DummyService> service;
	private String user, pass;
	/**
	 * The login screen already typed into, so one instance is never filled and submitted twice.
	 */
	private Activity typedInto;
	private String lastStatus;
	private Dialog lastDialog;
	private Toast lastToast;

	private Device(PrintStream out) {
		this.out = out;
	}

	/** Sets the phone up for a central on 127.0.0.1:port and starts the app as car `car`. */
	public static Device start(int port, int car, String user, String pass, PrintStream out) throws Exception {
		Device device = new Device(out);
		device.user = user;
		device.pass = pass;
		PackageInfo info = device.app.getPackageManager().getPackageInfo(device.app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(device.app).grantPermissions(info.requestedPermissions);
		// Gives every media source 200 ms of length and no preparation delay, since
		// ShadowMediaPlayer rejects a data source it has no info for.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(device.app, MainActivity.class);
		shadowOf((ActivityManager) device.app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Host, port, car and 7, each ended by CRLF, then the package; StartJobsTest expects
		// MainActivity.RtId to be (7 << 16) | 101.
		device.writeConfig("127.0.0.1\r\n" + port + "\r\n" + car + "\r\n7\r\n" + device.app.getPackageName() + "\r\n");
		// Sticky, so a connectivity receiver the app registers later still gets the current state
		// when it registers.
		device.app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.open(new Intent(device.app, MainActivity.class), -1);
		// turn(0) still runs one step, so whatever MainActivity starts right away is opened before
		// start returns.
		device.turn(0);
		return device;
	}

	/** Writes SpeedCell/config.dat as the app writes it (MainActivity.EncodeConfig). */
	public void writeConfig(String config) throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "SpeedCell");
		dir.mkdirs();
		try (FileOutputStream file = new FileOutputStream(new File(dir, "config.dat"))) {
			// A bare MainActivity serves only to reach EncodeConfig, so the file holds exactly
			// what the app would write.
			file.write(new MainActivity().EncodeConfig(config));
		}
	}

	public MainActivity main() {
		return find(MainActivity.class);
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> type) {
		for (int i = stack.size() - 1; i >= 0; i--)
			if (type.isInstance(stack.get(i).controller.get()))
				return (T) stack.get(i).controller.get();
		return null;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public boolean serviceRunning() {
		return service != null;
	}

	/** Turns the main looper for about `seconds` seconds of real time. */
	public void turn(double seconds) {
		// At least one step runs even for zero seconds, and the loop ends early once the stack is
		// empty; each step sleeps 20 ms and idles 20 ms of looper time, so turn(1) runs at most
		// about 50 steps.
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			step();
		} while (System.currentTimeMillis() < end && !stack.isEmpty());
	}

	/** Turns the main looper until `done` holds or `seconds` pass; answers `done`. */
	public boolean turnUntil(BooleanSupplier done, double seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		// done is checked before each step, so a condition already true returns at once; unlike
		// turn, an empty stack does not end the wait.
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			step();
		}
		return true;
	}

	private void step() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		// Services come before screens and new screens before closing finished ones, and show runs
		// last so it prints the state the step ended in.
		services();
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null)
			open(started.intent, started.requestCode);
		shadowOf(app).clearNextStartedActivities();
		close();
		show();
	}

	private void services() {
		// A stop request or a self-stop destroys the single instance; the stop check does not look
		// at which service was named.
		if (shadowOf(app).getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
			out.println("service: DummyService stopped");
		}
		if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
			service.destroy();
			service = null;
			out.println("service: DummyService stopped itself");
		}
		Intent intent;
		// Every start intent is drained, but only one arriving while none runs builds a service,
		// with startId 1; later ones are dropped without an onStartCommand.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (service == null) {
				service = Robolectric.buildService(DummyService.class, intent).create().startCommand(0, 1);
				out.println("service: DummyService started");
			}
		}
	}

	private void open(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		if (component == null || !component.getPackageName().equals(app.getPackageName())) {
			out.println("opens outside the app: " + intent.getAction() + " " + intent.getData());
			return;
		}
		Class<? extends Activity> type;
		try {
			type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Activity existing = find(type);
		// An open instance of the same type is not duplicated; it stays where it is in the stack
		// and gets no lifecycle calls.
		if (existing != null && !existing.isFinishing()) {
			out.println("screen: " + type.getSimpleName() + " to front");
			return;
		}
		Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		Screen screen = new Screen();
		// Only a start with a non-negative request code gets a requester, taken as the screen on
		// top.
		screen.requester = below == null || requestCode < 0 ? null : below.controller.get();
		screen.requestCode = requestCode;
		// As on Android, the old top pauses, the new screen runs its full setup, and only then
		// does the old top stop, unless it finished meanwhile.
		if (below != null && !below.stopped)
			below.controller.pause();
		stack.add(screen);
		screen.controller = Robolectric.buildActivity(type, intent).setup();
		out.println("screen: " + type.getSimpleName() + " opens");
		if (below != null && !below.stopped && !below.controller.get().isFinishing()) {
			below.controller.stop();
			below.stopped = true;
		}
		if (screen.controller.get() instanceof LoginActivity)
			typeLogin((LoginActivity) screen.controller.get());
	}

	private void typeLogin(LoginActivity login) {
		if (user == null || typedInto == login)
			return;
		typedInto = login;
		((EditText) login.findViewById(R.id.etUser)).setText(user);
		((EditText) login.findViewById(R.id.etPass)).setText(pass);
		out.println("types user " + user + " and the password, presses " + ((TextView) login.findViewById(R.id.btnLogin)).getText());
		login.findViewById(R.id.btnLogin).performClick();
	}

	private void close() {
		// Each removal sets i to the new size, so the scan restarts from the top; this keeps
		// indices valid and catches screens finished by a result callback.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Screen screen = stack.get(i);
			Activity activity = screen.controller.get();
			if (!activity.isFinishing())
				continue;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			if (!screen.stopped)
				screen.controller.pause();
			Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			// Only closing the top uncovers the screen below; the result is delivered before
			// resume, as Android hands a result to its caller before it resumes.
			if (wasTop && top != null && top.stopped) {
				top.controller.restart();
				top.stopped = false;
			}
			if (screen.requester != null && !screen.requester.isDestroyed()) {
				ShadowActivity result = shadowOf(activity);
				shadowOf(screen.requester).callOnActivityResult(screen.requestCode, result.getResultCode(), result.getResultIntent());
			}
			if (wasTop && top != null && !top.controller.get().isFinishing())
				top.controller.resume();
			if (!screen.stopped)
				screen.controller.stop();
			screen.controller.destroy();
			out.println("screen: " + activity.getClass().getSimpleName() + " closes");
			i = stack.size();
		}
	}

	private void show() {
		MainActivity main = main();
		if (main != null) {
			String status = ((TextView) main.findViewById(R.id.statusView)).getText().toString();
			if (!status.equals(lastStatus))
				out.println("status: " + status);
			lastStatus = status;
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != lastDialog && dialog instanceof AlertDialog && dialog.isShowing())
			out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		lastDialog = dialog;
		Toast toast = ShadowToast.getLatestToast();
		if (toast != lastToast && toast != null)
			out.println("toast: " + ShadowToast.getTextOfLatestToast());
		lastToast = toast;
	}

	/** Ends what is left of the app when the start's time is over: every screen, then the service. */
	public void shutdown() {
		// A short turn lets pending work run first; close then removes the finished screens one at
		// a time from the top, and the service is destroyed without a stop request.
		turn(0.3);
		for (int i = stack.size() - 1; i >= 0; i--)
			stack.get(i).controller.get().finish();
		close();
		ShadowLooper.idleMainLooper();
		if (service != null) {
			service.destroy();
			service = null;
		}
	}
}
