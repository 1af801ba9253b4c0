/*
 * Runs the plug-in end to end against a billing service that BillingApp registers, in two ways.
 * demoApp configures it through the plug-in's static fields before the demo activity is created.
 * unityGame configures it through the constructor on a bare activity set as
 * UnityPlayer.currentActivity. Every step waits on log text through waitFor, because results
 * arrive through the main looper and the plug-in's threads rather than as return values.
 */
package com.priralix.appmart;

import static jp.calvetia.service.BillingApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import java.security.KeyPairGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import com.android.checkpackage.CheckPackage;
import com.unity3d.player.UnityPlayer;

import jp.calvetia.plugin.PNUnityPlugin_AppMart;
import jp.calvetia.service.BillingApp;

/**
 * The hosts' part, under Robolectric, with the billing app's stand-in installed; each prints its log.
 * demoApp starts the demo app and clicks its two buttons; unityGame does what a game's script does.
 * Not part of the default test run: the README gives the commands.
 */
@RunWith(RobolectricTestRunner.class)
public class Examples {
	/**
	 * Base64 of a fresh RSA public key per test. The private half is thrown away, so the purchase
	 * data the plug-in encrypts is never read here.
	 */
	private String publicKey;

	@Before
	public void installBillingApp() throws Exception {
		// the developer's key pair stands in for the one that the billing app issues
		publicKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(),
				Base64.NO_WRAP);
		// Comes before any activity or plug-in is created, because the service has to be listed
		// and bound when the plug-in starts.
		BillingApp.install();
		ShadowLog.stream = System.out;
	}

	@Test
	public void demoApp() throws Exception {
		// MainActivity is given no settings here, so these statics are filled before
		// setupActivity.
		PNUnityPlugin_AppMart.APPMART_DEVELOPER_ID = "developer-1";
		PNUnityPlugin_AppMart.APPMART_LICENSE_KEY = "licence-1";
		PNUnityPlugin_AppMart.APPMART_PUBLIC_KEY = publicKey;
		PNUnityPlugin_AppMart.APPMART_APP_ID = "app-1";
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		activity.findViewById(R.id.access_payment).performClick();
		// The log keeps every line of the test, so the second click's wait asks for 2 settlement
		// lines, not 1.
		waitFor("settlement_received", 1);
		activity.findViewById(R.id.access_payment_10).performClick();
		waitFor("settlement_received", 2);
	}

	@Test
	public void unityGame() throws Exception {
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		PNUnityPlugin_AppMart plugin = new PNUnityPlugin_AppMart("shop", "RecievedResultAppMart", "developer-1",
				"licence-1", publicKey, "app-1", 1);
		Log.i("Game", "CheckPackage: " + new CheckPackage().Check());
		// The first Click waits for the connection, so the purchase goes to a bound service.
		waitFor("appmart_connection_success", 1);
		// Counts grow with each round: round 2 waits for a second WaitForValidationPurchase line
		// and a second "buy error". AppmartInBillingService confirms every transaction as unpaid.
		for (int bought = 1; bought <= 2; bought++) {
			plugin.Click("coins_" + bought);
			waitFor("WaitForValidationPurchase", bought);
			plugin.confirmSettlement();
			waitFor("buy error", bought);
		}
		// With the service removed from the package manager, the second plug-in finds no billing
		// app. Its outcome is only logged, since nothing waits on it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(BillingApp.SERVICE);
		Log.i("Game", "again, without the billing app");
		new PNUnityPlugin_AppMart("shop", "RecievedResultAppMart", "developer-1", "licence-1", publicKey, "app-1", 1);
	}
}
