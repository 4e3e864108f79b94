// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer, which Unity itself brings at run time.
// It keeps and prints each message the plug-in sends, so the example and the tests can read them.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	/** Each message received, as { gameObject, method, message }. */
	public static final List<String[]> messages = new ArrayList<>();

	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(new String[] { gameObject, method, message });
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
	}
}
