// Stand-in for the billing app's service (package jp.calvetia), the class that the plug-in's APP_PATH names.
// It answers unpaid: a purchase request gets a PendingIntent that broadcasts the settlement notice
// in place of the payment screen, and no transaction is ever confirmed as paid.
package jp.calvetia.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.UUID;

public class AppmartInBillingService extends Service {
	public static final int UNPAID = 0;
	private int lastTransaction;

	@Override
	public IBinder onBind(Intent intent) {
		return new AppmartInBillingInterface.Stub() {
			@Override
			public Bundle prepareForBillingService(String appId, String encryptedData) {
				int transaction = ++lastTransaction;
				String resultKey = UUID.randomUUID().toString();
				Intent notice = new Intent("appmart_broadcast_return_service_payment")
						.putExtra("appmart_service_trns_id", Integer.toString(transaction))
						.putExtra("appmart_result_key", resultKey)
						.putExtra("appmart_service_next_trns_id", Integer.toString(transaction + 1));
				Bundle answer = new Bundle();
				answer.putInt("resultCode", 1);
				answer.putString("resultKey", resultKey);
				answer.putParcelable("appmart_pending_intent", PendingIntent.getBroadcast(
						AppmartInBillingService.this, transaction, notice, PendingIntent.FLAG_IMMUTABLE));
				return answer;
			}

			@Override
			public int confirmFinishedTransaction(String transactionId, String serviceId, String developerId) {
				return UNPAID;
			}
		};
	}
}
