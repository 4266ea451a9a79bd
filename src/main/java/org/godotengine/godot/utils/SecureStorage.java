/*
 * Keeps strings and ints in a private SharedPreferences file under key names that are
 * AES-encrypted and Base64-encoded. String values are encrypted the same way, but ints are stored
 * as given. The cipher key is built once in the constructor from the salt joined with the device's
 * ANDROID_ID, so reads find earlier writes only with the same salt on the same device. Writes go
 * through apply(), which saves asynchronously.
 */
package org.godotengine.godot.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class SecureStorage {

	private final SharedPreferences preferences;
	private final Crypt.AESKey aesKey;

	public SecureStorage(Context context, String storageName, String salt) {
		preferences = context.getApplicationContext().getSharedPreferences(storageName, Context.MODE_PRIVATE);
		// The salt comes before the ANDROID_ID, so a different salt gives a different key and a
		// different set of stored names.
		aesKey = new Crypt.AESKey(salt + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
	}

	public String getString(String key) {
		String result = null;
		// A value is found only when encrypting the key yields the same text that saveString
		// stored it under.
		String cryptedKeyB64 = Crypt.toBase64(Crypt.encryptAES(key.getBytes(), aesKey));
		String cryptedValB64 = preferences.getString(cryptedKeyB64, null);
		// A missing entry returns null, not an empty string.
		if (cryptedValB64 != null) {
			result = new String(Crypt.decryptAES(Crypt.fromBase64(cryptedValB64), aesKey));
		}
		return result;
	}

	public void saveString(String key, String value) {
		String cryptedKeyB64 = Crypt.toBase64(Crypt.encryptAES(key.getBytes(), aesKey));
		String cryptedValB64 = Crypt.toBase64(Crypt.encryptAES(value.getBytes(), aesKey));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(cryptedKeyB64, cryptedValB64);
		editor.apply();
	}

	public int getInt(String key) {
		String cryptedKeyB64 = Crypt.toBase64(Crypt.encryptAES(key.getBytes(), aesKey));
		// An absent key returns 0, which cannot be told apart from a stored 0.
		return preferences.getInt(cryptedKeyB64, 0);
	}

	public void saveInt(String key, int value) {
		String cryptedKeyB64 = Crypt.toBase64(Crypt.encryptAES(key.getBytes(), aesKey));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(cryptedKeyB64, value);
		editor.apply();
	}

	public void removeKey(String key) {
		String cryptedKeyB64 = Crypt.toBase64(Crypt.encryptAES(key.getBytes(), aesKey));
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(cryptedKeyB64);
		editor.apply();
	}
}
