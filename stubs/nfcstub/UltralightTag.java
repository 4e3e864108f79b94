// Stand-in for a MIFARE Ultralight (NFC Type 2) tag, a device these machines lack. It keeps the tag's
// 16 pages of 4 bytes in memory and answers READ (0x30) and WRITE (0xA2) on them, as the reader's
// INfcTag service would; tag() gives the android.nfc.Tag that MifareUltralight.get accepts.
package nfcstub;

import android.nfc.INfcTag;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.Arrays;

public class UltralightTag {
	public static final int PAGES = 16;
	/** The tag's memory: page p is bytes 4p to 4p+3. */
	public final byte[] memory = new byte[PAGES * 4];
	private final byte[] uid;

	public UltralightTag(byte[] uid) {
		this.uid = uid;
	}

	private byte[] transceive(byte[] cmd) {
		int page = cmd[1] & 0xff;
		if (cmd[0] == 0x30) { // READ: 4 pages from the given one, wrapping past the last
			byte[] answer = new byte[16];
			for (int i = 0; i < 16; i++) answer[i] = memory[(page * 4 + i) % memory.length];
			return answer;
		}
		if (cmd[0] == (byte) 0xA2) { // WRITE: 4 bytes into the given page
			System.arraycopy(cmd, 2, memory, page * 4, 4);
			return new byte[0];
		}
		throw new IllegalArgumentException("command not supported: " + Arrays.toString(cmd));
	}

	public Tag tag() {
		INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
				new Class<?>[] { INfcTag.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "isTagUpToDate":
						return true;
					case "transceive":
						return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, transceive((byte[]) args[1]));
					default:
						return null;
					}
				});
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0);
		nfcA.putByteArray("atqa", new byte[] { 0x44, 0x00 });
		Tag tag = new Tag(uid, new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT },
				new Bundle[] { nfcA, new Bundle() }, 1, 1L, service);
		tag.setConnectedTechnology(TagTechnology.MIFARE_ULTRALIGHT); // Robolectric's connect() does not
		return tag;
	}
}
