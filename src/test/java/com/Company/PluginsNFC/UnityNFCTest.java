/*
 * Checks the NFC plug-in under Robolectric against an emulated Ultralight tag whose memory the
 * tests read directly. setUp builds a fresh NFC-enabled activity, empties the shared UnityPlayer
 * message list and starts the plug-in with a listener, so each test sees only its own messages.
 * tap delivers a tag intent with the fixed UID. write sets write mode and text before tapping, and
 * userPages returns bytes 16 to 63, which are pages 4 to 15. The cases cover start-up, status
 * codes, reading, writing, clearing, encoding, beam and the failure paths.
 */
package com.Company.PluginsNFC;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import nfcstub.UltralightTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityNFCTest {
	/**
	 * Expected back as the hex string "04A1B2".
	 */
	private static final byte[] UID = { 0x04, (byte) 0xA1, (byte) 0xB2 };
	/**
	 * The 48 spaces match the user area of 12 pages at 4 bytes each and are used to build the
	 * expected padding.
	 */
	private static final String SPACES = new String(new char[48]).replace('\0', ' ');
	private Activity activity;
	private UnityNFC nfc;
	/**
	 * JUnit makes a new instance for each test, so each test starts with all-zero tag memory.
	 */
	private final UltralightTag card = new UltralightTag(UID);

	@Before
	public void setUp() {
		// messages is static and outlives a test, so it must be emptied before the plug-in starts.
		UnityPlayer.messages.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		nfc = new UnityNFC(activity, activity);
		nfc.SetlistenerGameObjectName("NFCReceiver", "OnNFCMessage");
	}

	private void tap(Tag tag) {
		// There is no intent action here, because onIntent is called directly; tap(null) sends
		// only the UID.
		nfc.onIntent(new Intent().putExtra(NfcAdapter.EXTRA_ID, UID).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	private List<String> sent() {
		List<String> out = new ArrayList<>();
		// Keeps only the message text, the third item of each { gameObject, method, message }
		// entry.
		for (String[] m : UnityPlayer.messages) out.add(m[2]);
		return out;
	}

	private String userPages() {
		// ISO-8859-1 maps each byte to one char, so the result always has 48 chars.
		return new String(card.memory, 16, 48, ISO_8859_1);
	}

	private String write(String text) {
		// Mode and text must be set before the tap, which performs the write.
		nfc.SetStatus(1);
		nfc.SetWriteTag(text);
		tap(card.tag());
		return userPages();
	}

	@Test
	public void startTakesTheAdapterAndRegistersTheBeamCallback() {
		assertTrue(nfc.IsInit);
		assertNotNull(shadowOf(nfc.mNfcAdapter).getNdefPushMessageCallback());
	}

	@Test
	public void statusIsTwoWhenNfcIsOn() {
		assertEquals(2, nfc.GetNFC_DriveStatus());
	}

	@Test
	public void resultsReachTheListenerGameObject() {
		nfc.sendPushNotification("readID", "01");
		assertArrayEquals(new String[] { "NFCReceiver", "OnNFCMessage", "readID_01" }, UnityPlayer.messages.get(0));
	}

	@Test
	public void readsTheUidAsHex() {
		tap(null);
		assertEquals(Arrays.asList("readID_04A1B2"), sent());
		assertEquals("04A1B2", nfc.GetReadID());
	}

	@Test
	public void readsPagesFourToFifteen() {
		byte[] text = "Hello tag, this text fills the 48 user bytes!!!!".getBytes(ISO_8859_1);
		System.arraycopy(text, 0, card.memory, 16, 48);
		// A stray byte in page 0 would show up if the read began before page 4.
		card.memory[0] = 'X'; // page 0 is not user data
		tap(card.tag());
		// Index 1, because the readID message is sent first.
		assertEquals("readTag_Hello tag, this text fills the 48 user bytes!!!!", sent().get(1));
		assertEquals("Hello tag, this text fills the 48 user bytes!!!!", nfc.GetReadTag());
	}

	@Test
	public void writePadsWithSpaces() {
		// "ABCDEF" takes 6 bytes, and the remaining 42 are spaces.
		assertEquals("ABCDEF" + SPACES.substring(6), write("ABCDEF"));
		assertEquals(0, card.memory[15]); // page 3 untouched
	}

	@Test
	public void writeCutsTextAt48Characters() {
		String long52 = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOP";
		// 52 characters are cut to the first 48, ending at "L".
		assertEquals(long52.substring(0, 48), write(long52));
	}

	@Test
	public void clearFillsPagesWithSpaces() {
		write("ABCDEF");
		nfc.SetStatus(2);
		tap(card.tag());
		assertEquals(SPACES, userPages());
	}

	@Test
	public void codingTypeEncodesWritesAndDecodesReads() {
		nfc.SetCodingType("ISO-8859-1");
		String text = "Caf\u00e9 \u00fcber \u00e5";
		// In ISO-8859-1 each of the 11 chars is one byte, so 37 spaces follow, and trim strips
		// them on read.
		assertEquals(text + SPACES.substring(text.length()), write(text));
		nfc.SetStatus(0);
		tap(card.tag());
		assertEquals(text, nfc.GetReadTag().trim());
	}

	@Test
	public void beamCallbackBuildsOneMimeRecord() {
		NdefMessage msg = shadowOf(nfc.mNfcAdapter).getNdefPushMessageCallback().createNdefMessage(null);
		assertEquals(1, msg.getRecords().length);
		NdefRecord record = msg.getRecords()[0];
		assertEquals("application/vnd.com.example.android.beam", record.toMimeType());
		assertTrue(new String(record.getPayload()).startsWith("Beam me up, Android!\n\nBeam Time: "));
	}

	@Test
	public void receivedBeamPayloadIsLogged() {
		NdefRecord record = NdefRecord.createMime("text/plain", "hello beam".getBytes());
		nfc.processIntent(new Intent().putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new NdefMessage[] { new NdefMessage(record) }));
		assertTrue(ShadowLog.getLogsForTag(UnityNFC.LOGTAG).stream().anyMatch(log -> log.msg.equals("hello beam")));
	}

	@Test
	public void noStartWithoutActivityContextOrNfc() {
		// A null activity or a null context each leave the plug-in unstarted with status 0.
		for (UnityNFC failed : new UnityNFC[] { new UnityNFC(null, activity), new UnityNFC(activity, null) }) {
			assertFalse(failed.IsInit);
			assertEquals(0, failed.GetNFC_DriveStatus());
		}
		ShadowNfcAdapter.setNfcHardwareExists(false);
		UnityNFC withoutNfc = new UnityNFC(activity, activity);
		assertFalse(withoutNfc.IsInit);
		assertEquals(0, withoutNfc.GetNFC_DriveStatus());
	}

	@Test
	public void nfcOffLeavesTheTagButSendsTheUid() {
		shadowOf(nfc.mNfcAdapter).setEnabled(false);
		// A present but disabled adapter reports 1. The clear tap below leaves memory all zero,
		// and a later read sends only the UID.
		assertEquals(1, nfc.GetNFC_DriveStatus());
		nfc.SetStatus(2);
		tap(card.tag());
		assertArrayEquals(new byte[64], card.memory);
		nfc.SetStatus(0);
		tap(card.tag());
		assertEquals(Arrays.asList("readID_04A1B2"), sent());
	}

	@Test
	public void tagWithoutUltralightIsNotRead() {
		// The tag offers only NFC-A, so no Ultralight read happens and only the UID is sent.
		tap(Tag.createMockTag(UID, new int[] { TagTechnology.NFC_A }, new Bundle[] { new Bundle() }, 0));
		assertEquals(Arrays.asList("readID_04A1B2"), sent());
	}

	@Test
	public void missingIdSendsAnEmptyUid() {
		// With no EXTRA_ID, the hex part of the message is empty.
		nfc.onIntent(new Intent());
		assertEquals(Arrays.asList("readID_"), sent());
	}
}
