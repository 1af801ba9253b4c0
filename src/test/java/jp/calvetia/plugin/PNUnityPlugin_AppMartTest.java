/*
 * Tests the plug-in the way a game script drives it. Setup copies the game's settings into static
 * fields and binds the billing service. Click encrypts "service&developer&licence" with the game's
 * public key and sends it with the app id to prepareForBillingService. The broadcast notice then
 * reaches the game through UnitySendMessage. confirmSettlement asks the service for the
 * transaction's result. Every game message appears in the log as "shop.Result: " followed by the
 * text, so the tests count and compare those lines.
 */
package jp.calvetia.plugin;

import static jp.calvetia.service.BillingApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import jp.calvetia.service.AppmartInBillingInterface;
import jp.calvetia.service.BillingApp;

@RunWith(RobolectricTestRunner.class)
public class PNUnityPlugin_AppMartTest {
	/**
	 * Prefix of each line UnitySendMessage logs for game object "shop" and method "Result".
	 * waitFor(GAME, n) therefore counts what the game heard.
	 */
	private static final String GAME = "shop.Result: ";
	/**
	 * Generated once and kept for every test of the class, so decrypt always matches the key the
	 * plug-in was given.
	 */
	private static KeyPair keys;
	/**
	 * Encoded with Base64.DEFAULT, which wraps long output in lines, while Examples uses NO_WRAP.
	 * The plug-in is given both forms.
	 */
	private String publicKey;

	/** A billing app of the test's own: it answers paid, or fails when told to. */
	static class PaidBilling extends AppmartInBillingInterface.Stub {
		/**
		 * Recorded on every call, before any failure is thrown, so tests can still check what the
		 * plug-in sent.
		 */
		String appId, data;
		String[] confirmed;
		/**
		 * When set, both methods throw it after recording their arguments.
		 */
		RuntimeException failure;

		@Override
		public Bundle prepareForBillingService(String appId, String data) {
			this.appId = appId;
			this.data = data;
			if (failure != null) throw failure;
			Bundle answer = new Bundle();
			// The answer points to transaction T1 under result key "key-1". Sending the pending
			// intent broadcasts the matching notice.
			answer.putInt("resultCode", 1);
			answer.putString("resultKey", "key-1");
			answer.putParcelable("appmart_pending_intent", PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(),
					0, notice("T1", "key-1"), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		@Override
		public int confirmFinishedTransaction(String transactionId, String serviceId, String developerId) {
			confirmed = new String[] {transactionId, serviceId, developerId};
			if (failure != null) throw failure;
			// 1 is the paid answer. AppmartInBillingService returns 0 instead, which the game
			// hears as a buy error.
			return 1;
		}
	}

	/**
	 * Builds the broadcast the plug-in listens for. Either extra may be null, which
	 * onlyNoticesOfThisPurchaseCount uses for the key.
	 */
	static Intent notice(String transactionId, String resultKey) {
		return new Intent(PNUnityPlugin_AppMart.BROADCAST).putExtra("appmart_service_trns_id", transactionId)
				.putExtra("appmart_result_key", resultKey);
	}

	@Before
	public void setUp() throws Exception {
		if (keys == null) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
		// The plug-in takes its activity from this field, as the assertSame in the first test
		// shows.
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
	}

	private PNUnityPlugin_AppMart game() throws Exception {
		PNUnityPlugin_AppMart plugin = new PNUnityPlugin_AppMart("shop", "Result", "dev", "lic", publicKey, "app", 1);
		// A count of 0 runs the main looper once, so work posted there, such as the bind's answer,
		// is done before the test goes on.
		waitFor("", 0);
		return plugin;
	}

	/** The game, once bound, buys "svc" and gets its first message. */
	private PNUnityPlugin_AppMart bought() throws Exception {
		PNUnityPlugin_AppMart plugin = game();
		plugin.Click("svc");
		// Waits for the game's first message, either the notice or an error.
		waitFor(GAME, 1);
		return plugin;
	}

	/**
	 * Reverses createEncryptedData with the private key, which only the test holds.
	 */
	private String decrypt(String data) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)));
	}

	@Test
	public void setUpKeepsTheGameSettingsAndBindsTheBillingApp() throws Exception {
		BillingApp.install();
		PNUnityPlugin_AppMart plugin = game();

		assertArrayEquals(new String[] {"shop", "Result", "dev", "lic", publicKey, "app"}, new String[] {
				PNUnityPlugin_AppMart.objEvent, PNUnityPlugin_AppMart.objEventRecievedResultAppMart,
				PNUnityPlugin_AppMart.APPMART_DEVELOPER_ID, PNUnityPlugin_AppMart.APPMART_LICENSE_KEY,
				PNUnityPlugin_AppMart.APPMART_PUBLIC_KEY, PNUnityPlugin_AppMart.APPMART_APP_ID});
		assertSame(UnityPlayer.currentActivity, plugin.mActivity);
		assertEquals(1, waitFor("appmart_connection_success", 0).size());
	}

	@Test
	public void withoutTheBillingAppTheGameHearsItAndClickDoesNothing() throws Exception {
		// Created with no arguments and set up afterwards, with no billing service listed.
		PNUnityPlugin_AppMart plugin = new PNUnityPlugin_AppMart();
		plugin.SetInforAppmart("shop", "Result", "dev", "lic", publicKey, "app", 0);
		plugin.Click("svc");

		// Passing 0 as the last setup argument leaves debug off.
		assertFalse(plugin.isDebug);
		// The game hears exactly one "Not AppMart" error. Click then logs no
		// start_information_handle, so the purchase never reaches a billing service.
		assertEquals(List.of(GAME + "Error: Not AppMart"), waitFor(GAME, 0));
		assertEquals(0, waitFor("start_information_handle", 0).size());
	}

	@Test
	public void purchaseSendsTheEncryptedRequestAndTheNoticeReachesTheGame() throws Exception {
		PaidBilling billing = new PaidBilling();
		BillingApp.install(billing);
		bought();

		assertEquals("app", billing.appId);
		// For example, service "svc", developer "dev" and licence "lic" decrypt to "svc&dev&lic".
		assertEquals("svc&dev&lic", decrypt(billing.data));
		assertEquals(List.of(GAME + "WaitForValidationPurchase: transactionId=T1"), waitFor(GAME, 0));
	}

	@Test
	public void onlyNoticesOfThisPurchaseCount() throws Exception {
		PaidBilling billing = new PaidBilling();
		BillingApp.install(billing);
		PNUnityPlugin_AppMart plugin = bought();

		// This notice carries another transaction and result key, so it is dropped and the game
		// still has one message.
		RuntimeEnvironment.getApplication().sendBroadcast(notice("OTHER", "key-2"));
		assertEquals(1, waitFor(GAME, 0).size());
		plugin.confirmSettlement();
		waitFor(GAME, 2);
		// The confirm carries the transaction id from the accepted notice, along with the service
		// and developer ids.
		assertArrayEquals(new String[] {"T1", "svc", "dev"}, billing.confirmed);

		RuntimeEnvironment.getApplication().sendBroadcast(notice("T2", null));
		// After the confirm, a notice without a result key is passed on. It arrives as the third
		// message, after T1's notice and the confirm's answer.
		assertEquals(GAME + "WaitForValidationPurchase: transactionId=T2", waitFor(GAME, 0).get(2));
	}

	@Test
	public void confirmSettlementTellsTheGameTheAnswer() throws Exception {
		BillingApp.install(new PaidBilling());
		PNUnityPlugin_AppMart plugin = bought();
		plugin.confirmSettlement();

		// Index 0 is T1's notice and index 1 is the confirm's answer.
		assertEquals(GAME + "successPurchase", waitFor(GAME, 2).get(1));
		// ResultReturn keeps the service's answer as text: 1 becomes "1".
		assertEquals("1", plugin.ResultReturn);
	}

	@Test
	public void failuresOfTheBillingAppTellTheGame() throws Exception {
		PaidBilling billing = new PaidBilling();
		// Both calls throw. The game hears the exception's own text for the purchase and a fixed
		// text for the confirm.
		billing.failure = new IllegalStateException("billing down");
		BillingApp.install(billing);
		bought().confirmSettlement();

		assertEquals(List.of(GAME + "Error: billing down", GAME + "Error: confirmFinishedTransaction error"),
				waitFor(GAME, 2));
	}

	@Test
	public void theStandInAnswersUnpaid() throws Exception {
		BillingApp.install();
		PNUnityPlugin_AppMart plugin = bought();
		plugin.confirmSettlement();

		// AppmartInBillingService's 0 reaches the game as "buy error : 0" and is kept as "0".
		assertEquals(GAME + "Error: buy error : 0", waitFor(GAME, 2).get(1));
		assertEquals("0", plugin.ResultReturn);
	}

	@Test
	public void encryptsForThePublicKeyOnly() throws Exception {
		String data = new PNUnityPlugin_AppMart().createEncryptedData("svc", "dev", "lic", publicKey);

		// The output is a single line, even though the key it was given was wrapped.
		assertFalse(data.contains("\n"));
		assertEquals("svc&dev&lic", decrypt(data));
		// A key that cannot be parsed gives an empty result instead of an exception.
		assertEquals("", new PNUnityPlugin_AppMart().createEncryptedData("svc", "dev", "lic", "not a key"));
	}

	@Test
	public void onDestroyUnbindsAndUnregisters() throws Exception {
		BillingApp.install();
		game().onDestroy();

		// One unbound connection plus no receiver left for the notice action means both steps of
		// onDestroy ran.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(notice("T1", null)));
	}
}
