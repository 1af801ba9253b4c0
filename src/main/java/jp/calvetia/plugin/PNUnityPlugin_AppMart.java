/*
 * Connects an app, either Unity or a plain activity, to the AppMart in-app billing service. init
 * registers a broadcast receiver and binds the jp.calvetia service. Once the bind connects, Click
 * encrypts the service, developer and license IDs with the RSA public key, asks the service to
 * prepare billing and fires the PendingIntent it returns. The service's broadcast reply, matched
 * by result key, stores the transaction ID, and confirmSettlement later sends that ID to finish
 * the sale. Results go to Unity through UnitySendMessage only when isUnity is set. The
 * configuration lives in static fields that all instances share.
 */
package jp.calvetia.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import jp.calvetia.service.AppmartInBillingInterface;

public class PNUnityPlugin_AppMart {
	public static final String APP_PACKAGE = "jp.calvetia";
	public static final String APP_PATH = "jp.calvetia.service.AppmartInBillingService";
	/**
	 * Set only by onServiceConnected, and Click starts nothing while it is false, so the bind must
	 * finish first.
	 */
	private boolean isConnected = false;
	// Import service
	private AppmartInBillingInterface service;
	private ServiceConnection mConnection;
	// PendingIntent
	PendingIntent pIntent;
	
	private String nextTransactionId;
	/**
	 * Action the receiver filters on. The keys below name extras in the prepare bundle
	 * (RESULT_CODE, PENDING, RESULT_KEY) and in the broadcast (SERVICE_ID, SERVICE_NEXT_ID,
	 * APPMART_RESULT_KEY).
	 */
	public static final String BROADCAST = "appmart_broadcast_return_service_payment";
	public static final String PENDING = "appmart_pending_intent";
	public static final String SERVICE_ID = "appmart_service_trns_id";
	public static final String RESULT_CODE = "resultCode";
	public static final String SERVICE_NEXT_ID = "appmart_service_next_trns_id";

	public static final String RESULT_KEY = "resultKey";
	public static final String APPMART_RESULT_KEY = "appmart_result_key";
	
	/**
	 * Key from the latest prepare bundle. The receiver compares it with each broadcast so that
	 * replies for other requests are ignored.
	 */
	private String resultKey;
	private Context mContext;
	public Activity mActivity;
	/**
	 * Holds the last confirmFinishedTransaction code as text, and stays "-1000" until a
	 * confirmation has returned.
	 */
	public String ResultReturn = "-1000";
	public Boolean isDebug = true;
	/**
	 * True unless the Activity constructor ran. When it is false, returnMSGForUnity drops every
	 * message.
	 */
	public Boolean isUnity = true;
	/**
	 * Points to the first instance created, and later constructors leave it unchanged.
	 */
	public static PNUnityPlugin_AppMart inst;
	private AppmartReceiver receiver;
	
// Input Information for CP
	
	public static String tag = "AppMart";
	/**
	 * These are static, so SetInforAppmart on any instance changes them for all. Click's worker
	 * thread reads them when it runs.
	 */
	public static String APPMART_DEVELOPER_ID = "YOUR APPMART DEVELOPER ID";
	public static String APPMART_LICENSE_KEY = "OUR APPMART_LICENSE_KEY";
	public static String APPMART_PUBLIC_KEY = "YOUR APPMART_PUBLIC_KEY";
	public static String APPMART_APP_ID ="YOUR APPMART_APP_ID ";
	/**
	 * Overwritten by every Click and reused by confirmSettlement, so a second Click before
	 * confirmation changes which service is confirmed.
	 */
	public static String APPMART_SERVICE_ID="";
	
	
	/**
	 * Name of the Unity object and the method on it that receive every returnMSGForUnity message.
	 */
	public static String objEvent= "shop";
	public static String objEventRecievedResultAppMart ="RecievedResultAppMart";


	// Service transaction id
	private String transactionId;

	public PNUnityPlugin_AppMart() {
		if (inst==null){
			inst =this;	
		}
	}

	public PNUnityPlugin_AppMart(Activity activity) {
		if (inst==null){
			inst =this;	
		}
		
		// Cleared before init so that error reports from init are dropped rather than sent to
		// Unity.
		isUnity=false;
		init(activity);
	
	
	}
	
	public PNUnityPlugin_AppMart(String ObjEvent,String MetGetDateAppMart,String mAPPMART_DEVELOPER_ID ,String mAPPMART_LICENSE_KEY,
			String mAPPMART_PUBLIC_KEY, String mAPPMART_APP_ID,int debug ){
		if (inst==null){
			inst =this;	
		}
		
		// APP check
		debugMess("appmart install");
		this.SetInforAppmart(ObjEvent, MetGetDateAppMart, mAPPMART_DEVELOPER_ID, mAPPMART_LICENSE_KEY,mAPPMART_PUBLIC_KEY,
				mAPPMART_APP_ID, debug);
		
	}
	public void SetInforAppmart(String ObjEvent,String MetGetDateAppMart,String mAPPMART_DEVELOPER_ID ,String mAPPMART_LICENSE_KEY,
			String mAPPMART_PUBLIC_KEY, String mAPPMART_APP_ID,int debug ){
		objEvent =  ObjEvent;
		
		objEventRecievedResultAppMart = MetGetDateAppMart;
		APPMART_DEVELOPER_ID = mAPPMART_DEVELOPER_ID;
		APPMART_LICENSE_KEY  = mAPPMART_LICENSE_KEY;
		APPMART_PUBLIC_KEY   = mAPPMART_PUBLIC_KEY;
		APPMART_APP_ID		 = mAPPMART_APP_ID;
		// Only 1 enables debug mode, and any other value, including 0, disables it.
		if(debug==1){
			isDebug		=  true;
		}else{
			isDebug		=  false;
		}
		// Configuring also runs init with Unity's current activity, which registers the receiver
		// and starts the bind.
		this.init(UnityPlayer.currentActivity);
		
	}
	
	
	public void init(Activity activity) {
		mActivity = activity;
		// The application context serves the package query and the PendingIntent send. The
		// activity owns the binding and the receiver registration, which onDestroy undoes.
		mContext = mActivity.getApplicationContext();
		// APP check

		setReceiver();

		// Explicit intent for the AppMart service class. An empty query result reports "Error: Not
		// AppMart" and skips the bind.
		Intent i = new Intent();
		i.setClassName(APP_PACKAGE, APP_PATH);

		if (mContext.getPackageManager().queryIntentServices(i, 0).isEmpty()) {

			this.debugMess("no_appmart_installed");

			returnMSGForUnity("Error: Not AppMart");

		} else {

			// app is online

			this.debugMess("appmart_installed");

			// Binding is asynchronous: service becomes usable only when onServiceConnected arrives
			// later on the main thread.
			mConnection = new ServiceConnection() {

				@Override
				public void onServiceConnected(ComponentName name,
						IBinder boundService) {
					service = AppmartInBillingInterface.Stub
							.asInterface(boundService);
					isConnected = true;
					
					debugMess("appmart_connection_success");
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					service = null;
				}
			};

			try {

				mActivity.bindService(i, mConnection,
						Context.BIND_AUTO_CREATE);

			} catch (Exception e) {
				e.printStackTrace();
				returnMSGForUnity("Error: appmart connection not possible");
			}
		}

	}

	public void Click(String APPMART_SERVICE) {

		// Stored before the connection check, so the static ID changes even when no purchase
		// starts.
		APPMART_SERVICE_ID = APPMART_SERVICE;

		if (this.isConnected) {
			debugMess("start_information_handle");
			// Runs off the calling thread because the prepare call is a blocking binder
			// transaction.
			new Thread(new Runnable() {
				@Override
				public void run() {

					
					try {

						String dataEncrypted = PNUnityPlugin_AppMart.this
								.createEncryptedData(APPMART_SERVICE_ID,
										APPMART_DEVELOPER_ID,
										APPMART_LICENSE_KEY, APPMART_PUBLIC_KEY);

						Bundle bundl = service.prepareForBillingService(
								APPMART_APP_ID, dataEncrypted);

						if (bundl != null) {
							int statusId = bundl.getInt(RESULT_CODE);

							debugMess("Unity Error return new "
									+ Integer.toString(statusId));

							// Status 1 means the service returned a PendingIntent that starts the
							// purchase. resultKey is kept to match the later broadcast, and any
							// other status is only logged.
							if (statusId == 1) {

								pIntent = bundl.getParcelable(PENDING);
								resultKey = bundl.getString(RESULT_KEY);

								try {
									pIntent.send(mContext, 0, new Intent());

								} catch (PendingIntent.CanceledException e) {

									e.printStackTrace();
								}

							}
						}

					} catch (Exception e) {
						// Any failure, such as a service cleared by a disconnect since the check,
						// reaches Unity as "Error: " plus the exception message.
						PNUnityPlugin_AppMart.this.returnMSGForUnity("Error: "+e.getMessage());
						e.printStackTrace();

					}

				}

			}).start();
		}

	}

	/**
	 * Pairs with init: it unbinds when a connection object exists and unregisters the receiver
	 * that init registered.
	 */
	public void onDestroy() {
		
		this.debugMess("on destroy");
		
		// Unbind from service, if it was bound
		if (mConnection != null) mActivity.unbindService(mConnection);
		service = null;
		// unregister receiver
	
		mActivity.unregisterReceiver(receiver);

	}
	
	private void setReceiver() {

		IntentFilter filter = new IntentFilter(BROADCAST);
		receiver = new AppmartReceiver();
		mActivity.registerReceiver(receiver, filter);
	}

	private class AppmartReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {

				debugMess("settlement_received");
				String resultKeyCurrentStransaction = intent.getExtras()
						.getString(APPMART_RESULT_KEY);
				
				// A broadcast with no result key is accepted, as is one whose key matches the
				// current request. Any other key returns early, so a reply meant for another
				// request cannot overwrite transactionId.
				if (resultKeyCurrentStransaction == null
						|| resultKeyCurrentStransaction.equals(resultKey)) {

					transactionId = intent.getExtras().getString(SERVICE_ID);
					nextTransactionId = intent.getExtras().getString(
							SERVICE_NEXT_ID);

					debugMess(nextTransactionId);

					// The transactionId stored here is the one confirmSettlement later sends to
					// the service.
					PNUnityPlugin_AppMart.this
					.returnMSGForUnity( "WaitForValidationPurchase: transactionId=" + transactionId);

				} else {
					// NEED TO WAIT ANYOTHER BROADCAST INITENT

					return;
				}
			} catch (Exception e) {

				// A broadcast without extras throws when getExtras returns null and ends here,
				// only logged.
				e.printStackTrace();

			}
		}
	}
	
	private void debugMess(String mess) {

		Log.d(tag, tag + " " + mess);
	}

	public void returnMSGForUnity(String msg) {
		 if (isUnity ) UnityPlayer.UnitySendMessage(objEvent, objEventRecievedResultAppMart,msg);
		
	}
	
	// Function to confirm Settlement
	
		public void confirmSettlement() {
			
			// Needs a prior accepted broadcast for transactionId. Result 1 sends
			// "successPurchase", and any other code, e.g. 3, sends "Error: buy error : 3".
			new Thread(new Runnable() {
				@Override
				public void run() {

					try {

						int res = service.confirmFinishedTransaction(
								transactionId, APPMART_SERVICE_ID, APPMART_DEVELOPER_ID);				
						// Kept as text so other code can read the last confirmation result.
						ResultReturn =Integer.toString(res);
						if (res == 1) {
							Log.d("Main","buy ok : return");
							PNUnityPlugin_AppMart.this
							.returnMSGForUnity( "successPurchase");						
							
						} else {						
							PNUnityPlugin_AppMart.this
							.returnMSGForUnity( "Error: buy error : " + res);
							
						}
					} catch (Exception e) {
						Log.d("Main","Unity Error :"+e.getMessage());
						PNUnityPlugin_AppMart.this
						.returnMSGForUnity( "Error: confirmFinishedTransaction error");
	
						e.printStackTrace();
					}
				}
			}).start();
		}
	
	/**
	 * Encrypt input Data by Public Key
	 * 
	 * @param serviceId
	 * @param developId
	 * @param strLicenseKey
	 * @param strPublicKey
	 */
	public String createEncryptedData(String serviceId, String developId,
			String strLicenseKey, String strPublicKey) {
		// Plaintext is serviceId&developId&licenseKey, e.g. "s1&d1&k1". PKCS#1 v1.5 padding limits
		// it to the modulus size minus 11 bytes, so 245 bytes for a 2048-bit key.
		StringBuilder infoDataSB = new StringBuilder();
		infoDataSB.append(serviceId).append("&");
		infoDataSB.append(developId).append("&");
		infoDataSB.append(strLicenseKey);

		String strEncryInfoData = "";
		try {
			KeyFactory keyFac = KeyFactory.getInstance("RSA");
			// The key must be Base64 of an X.509 SubjectPublicKeyInfo. A malformed key throws, and
			// the method then returns an empty string.
			KeySpec keySpec = new X509EncodedKeySpec(Base64.decode(
					strPublicKey.getBytes(), Base64.DEFAULT));
			Key publicKey = keyFac.generatePublic(keySpec);

			if (publicKey != null) {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
				byte[] EncryInfoData = cipher.doFinal(infoDataSB.toString()
						.getBytes());
				strEncryInfoData = new String(Base64.encode(EncryInfoData,
						Base64.DEFAULT));
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			strEncryInfoData = "";
			debugMess("data_encryption_failed");
		}

		// Base64.DEFAULT breaks lines every 76 characters, so removing CR and LF gives one
		// continuous Base64 string.
		return strEncryInfoData.replaceAll("(\\r|\\n)", "");
	}

}
