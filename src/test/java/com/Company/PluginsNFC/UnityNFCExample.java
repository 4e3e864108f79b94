/*
 * Drives the plug-in through one Robolectric session the way the game side would, printing results
 * instead of asserting them. It starts the plug-in on an NFC-enabled activity and writes text to
 * an emulated Ultralight tag. It then reads the text back, clears the tag and reads again. Last,
 * it feeds a message built by the registered beam callback back into processIntent.
 */
package com.Company.PluginsNFC;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;

import nfcstub.UltralightTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The example: does Unity's part with the plug-in. Run it with mvn -B test -Dtest=UnityNFCExample. */
@RunWith(RobolectricTestRunner.class)
public class UnityNFCExample {

	@Test
	public void run() {
		// Sends android.util.Log output to the console, so the plug-in's log lines appear next to
		// the printed results.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The NFC feature and an enabled adapter are set before construction, since IsInit is
		// already settled when the constructor returns.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);

		UnityNFC nfc = new UnityNFC(activity, activity);
		nfc.SetlistenerGameObjectName("NFCReceiver", "OnNFCMessage");
		System.out.println("IsInit: " + nfc.IsInit + ", GetNFC_DriveStatus: " + nfc.GetNFC_DriveStatus());

		// The same seven bytes go into EXTRA_ID and into the emulated tag, so GetReadID should
		// print them as hex.
		byte[] uid = { 0x04, (byte) 0xA1, (byte) 0xB2, 0x3C, 0x5D, 0x6E, 0x7F };
		Intent tagIntent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_ID, uid)
				.putExtra(NfcAdapter.EXTRA_TAG, new UltralightTag(uid).tag());
		// Mode 1 with text set makes the next intent a write, and mode 0 then makes the repeated
		// intent read that text back.
		nfc.SetStatus(1);
		nfc.SetWriteTag("Hello from Unity");
		nfc.onIntent(tagIntent);
		nfc.SetStatus(0);
		nfc.onIntent(tagIntent);
		System.out.println("GetReadID: " + nfc.GetReadID() + ", GetReadTag: [" + nfc.GetReadTag() + "]");
		// Mode 2 clears the user pages, so the read after it should print only spaces.
		nfc.SetStatus(2);
		nfc.onIntent(tagIntent);
		nfc.SetStatus(0);
		nfc.onIntent(tagIntent);
		System.out.println("GetReadTag after clear: [" + nfc.GetReadTag() + "]");

		// Calls the push callback the plug-in registered on the shadow adapter and hands its
		// message back in, so beam is tried without a second device.
		NdefMessage beam = shadowOf(nfc.mNfcAdapter).getNdefPushMessageCallback().createNdefMessage(null);
		nfc.processIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { beam }));
	}
}
