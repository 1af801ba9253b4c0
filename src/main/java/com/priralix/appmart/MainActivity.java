/*
 * Test screen that drives the AppMart purchase plugin without Unity. Creating the plugin registers
 * its receiver and starts the service bind. The two buttons each start a purchase for a different
 * service ID. onDestroy releases the plugin's binding and receiver.
 */
package com.priralix.appmart;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jp.calvetia.plugin.PNUnityPlugin_AppMart;

public class MainActivity extends Activity {

	// AppMartからServiceIDを発行して頂きご記入下さい
	public static final String APPMART_SERVICE_ID= "YOUR_APPMART_SERVICE_ID_1";
	public static final String APPMART_SERVICE_ID_10= "YOUR_APPMART_SERVICE_ID_10";
	
	public PNUnityPlugin_AppMart plugin;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		//Activity setting
		this.plugin = new PNUnityPlugin_AppMart(this);
		
		//buy Click without unity
		Button accessPaymentButton = findViewById(R.id.access_payment);
		accessPaymentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Click does nothing until the service binding has connected, so a tap right after
				// launch starts no purchase.
				plugin.Click(APPMART_SERVICE_ID);
			}
		});
		
		Button accessPaymentButton10 = findViewById(R.id.access_payment_10);
		accessPaymentButton10.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				plugin.Click(APPMART_SERVICE_ID_10);
			}
		});
	}

	@Override
	protected void onDestroy() {
		plugin.onDestroy();
		super.onDestroy();
	}

}
