// Stand-in for the billing app's binder interface, as the plug-in calls it.
// Its Stub is a local binder: it serves callers in the same process only.
package jp.calvetia.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AppmartInBillingInterface extends IInterface {
	Bundle prepareForBillingService(String appId, String encryptedData) throws RemoteException;

	int confirmFinishedTransaction(String transactionId, String serviceId, String developerId) throws RemoteException;

	abstract class Stub extends Binder implements AppmartInBillingInterface {
		private static final String DESCRIPTOR = "jp.calvetia.service.AppmartInBillingInterface";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static AppmartInBillingInterface asInterface(IBinder binder) {
			// A binder from another process gives null here, where generated AIDL code would wrap
			// it in a proxy.
			return binder == null ? null : (AppmartInBillingInterface) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
