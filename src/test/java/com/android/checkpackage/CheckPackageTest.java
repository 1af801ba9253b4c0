/*
 * Checks that CheckPackage names the store from the installer recorded for the game's package. The
 * test changes that installer through Robolectric's package manager between calls.
 */
package com.android.checkpackage;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.unity3d.player.UnityPlayer;

@RunWith(RobolectricTestRunner.class)
public class CheckPackageTest {

	@Test
	public void answersTheStoreThatInstalledTheGame() {
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
		String game = UnityPlayer.currentActivity.getPackageName();

		// With no installer recorded the answer is "appmart", and the same holds for jp.calvetia
		// below. Of these three cases, only com.android.vending gives "googleplay".
		assertEquals("appmart", new CheckPackage().Check());
		packageManager.setInstallerPackageName(game, "com.android.vending");
		assertEquals("googleplay", new CheckPackage().Check());
		packageManager.setInstallerPackageName(game, "jp.calvetia");
		assertEquals("appmart", new CheckPackage().Check());
	}
}
