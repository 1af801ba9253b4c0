/*
 * Serves every test. install lists SERVICE, named from the plug-in's APP_PACKAGE and APP_PATH, in
 * Robolectric's package manager and ties it to a binder, so the plug-in finds and binds it as on a
 * device. It must run before the plug-in is created. waitFor is how tests see results:
 * UnitySendMessage and the plug-in report through the log, and delivery runs through the main
 * looper and other threads.
 */
package jp.calvetia.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import jp.calvetia.plugin.PNUnityPlugin_AppMart;

/** Installs the billing app the way Android would, and follows the plug-in's work through the log. */
public final class BillingApp {
	public static final ComponentName SERVICE = new ComponentName(PNUnityPlugin_AppMart.APP_PACKAGE,
			PNUnityPlugin_AppMart.APP_PATH);

	/** The package manager lists the billing app's service, and binding it hands over this binder. */
	public static void install(IBinder binder) {
		// The IfNotPresent form lets a test install twice without error.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(SERVICE);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(SERVICE, binder);
	}

	/** Installs the stand-in, which answers unpaid. */
	public static void install() {
		// onBind(null) returns AppmartInBillingService's binder, which confirms every transaction
		// as unpaid.
		install(Robolectric.setupService(AppmartInBillingService.class).onBind(null));
	}

	/**
	 * The log messages that hold this text, once the main looper has run until there are as many as asked:
	 * the plug-in works on threads of its own.
	 */
	public static List<String> waitFor(String text, int times) throws InterruptedException {
		// At most 501 rounds, 500 of them followed by a 10 ms sleep, which is about five seconds.
		// After that it returns what it has, so the caller's assertion fails instead of hanging.
		for (int tries = 0;; tries++) {
			// Runs the main looper's pending work, such as connection callbacks and broadcasts,
			// before counting.
			shadowOf(Looper.getMainLooper()).idle();
			List<String> found = new ArrayList<>();
			for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
				if (item.msg.contains(text)) found.add(item.msg);
			}
			// Counts cover every matching line since the test began. A count of 0 always returns
			// after the first round.
			if (found.size() >= times || tries == 500) return found;
			Thread.sleep(10);
		}
	}
}
