/*
 * Works out which store installed the running app by asking the package manager, through Unity's
 * current activity, for the installer's package name and reducing it to "googleplay" or "appmart".
 */
package com.android.checkpackage;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class CheckPackage {
	public  String Check(){
		String strInstaller = installationSourceCheck();		
		// An unknown installer (null) counts as "appmart", the same as any installer that is not
		// com.android.vending.
		if(strInstaller==null){
			return "appmart";
		}
		if(strInstaller.equals("com.android.vending")){
			return "googleplay";
		}else{
			return "appmart";
		}
	}
	public  String installationSourceCheck() {
		//どこkらかのソースからインストールされたのか出力

			final Activity activity = UnityPlayer.currentActivity;
			final PackageManager packageManager = activity.getPackageManager();

			return packageManager.getInstallerPackageName(activity.getPackageName());
	}

}
