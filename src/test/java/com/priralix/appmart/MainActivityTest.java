/*
 * Tests the demo activity that hosts the plug-in outside Unity. It shows two buy buttons, binds
 * the billing app when one is listed, and buys a different service for each button. When
 * destroyed, it leaves no receiver registered and unbinds its connection. Tests that want the
 * billing app call BillingApp.install before setupActivity, because the bind is tried while the
 * activity is being created. Outcomes are read from the log through BillingApp.waitFor.
 */
package com.priralix.appmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import jp.calvetia.plugin.PNUnityPlugin_AppMart;
import jp.calvetia.service.BillingApp;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensWithTwoButtonsAndBindsTheBillingApp() throws Exception {
		BillingApp.install();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		assertEquals("Buy", ((Button) activity.findViewById(R.id.access_payment)).getText().toString());
		assertEquals("Buy 10", ((Button) activity.findViewById(R.id.access_payment_10)).getText().toString());
		// The demo's plug-in is expected not to be in Unity mode.
		assertFalse(activity.plugin.isUnity);
		// A count of 0 makes waitFor idle the main looper once and return at once, so the size
		// checks for exactly one connection line.
		assertEquals(1, BillingApp.waitFor("appmart_connection_success", 0).size());
	}

	@Test
	public void withoutTheBillingAppOnlyLogsIt() throws Exception {
		// No install call, so the package manager lists no billing service and the plug-in only
		// logs that.
		Robolectric.setupActivity(MainActivity.class);

		assertEquals(1, BillingApp.waitFor("no_appmart_installed", 0).size());
		assertEquals(0, BillingApp.waitFor("appmart_connection_success", 0).size());
	}

	@Test
	public void eachButtonBuysItsOwnService() throws Exception {
		BillingApp.install();
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		activity.findViewById(R.id.access_payment).performClick();
		// Each click stores its own service id in the plug-in's static field, which the assertion
		// reads afterwards.
		assertEquals(MainActivity.APPMART_SERVICE_ID, PNUnityPlugin_AppMart.APPMART_SERVICE_ID);
		assertEquals(1, BillingApp.waitFor("settlement_received", 1).size());

		activity.findViewById(R.id.access_payment_10).performClick();
		assertEquals(MainActivity.APPMART_SERVICE_ID_10, PNUnityPlugin_AppMart.APPMART_SERVICE_ID);
		assertEquals(2, BillingApp.waitFor("settlement_received", 2).size());
	}

	@Test
	public void closingTheScreenReleasesThePlugin() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Even when nothing was bound, destroying the activity must leave no receiver registered.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		assertEquals(0, app.getRegisteredReceivers().size());

		BillingApp.install();
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
		// The first activity bound nothing, so the one unbound connection comes from the second.
		assertEquals(1, app.getUnboundServiceConnections().size());
		assertEquals(0, app.getRegisteredReceivers().size());
	}
}
