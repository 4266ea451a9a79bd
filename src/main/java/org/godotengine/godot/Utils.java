/*
 * Exposes device helpers to GDScript through the engine's singleton registration. These cover key
 * import with signing and verification, named AES keys, file read and write under external
 * storage, app version queries, share, mail and store intents, a network check, an HTTP form POST
 * and the window's secure flag. Keys are stored once in name-keyed maps and looked up by later
 * calls, which return an empty string or false when the name is absent. File I/O and the POST run
 * on their own threads and report only through deferred calls to the instance set by
 * setCallbackId, so that must be set first.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.WindowManager.LayoutParams;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.godotengine.godot.utils.Crypt;
import org.godotengine.godot.utils.GDScriptBindingUtils;

public class Utils extends Godot.SingletonBase {
	static public final String TAG = "Utils";
	static private final String LOGTAG = "Utils";
	static private final String WRITE_PERM = "android.permission.WRITE_EXTERNAL_STORAGE";
	static private final String READ_PERM = "android.permission.READ_EXTERNAL_STORAGE";

	/**
	 * Error codes sent as the single argument of _callback_write_fail or _callback_read_fail; they
	 * are the only detail a failure callback carries, so changing a value changes what the script
	 * receives.
	 */
	static private final int ERR_SD_NOT_MOUNTED = 1;
	static private final int ERR_PERM_WRITE_DENIED = 2;
	static private final int ERR_MKDIR_FAIL = 3;
	static private final int ERR_WRITE_FAIL = 4;
	static private final int ERR_READ_FAIL = 5;
	static private final int ERR_FILE_NOT_EXISTS = 6;
	static private final int ERR_READ_TOO_LARGE = 7;
	static private final int ERR_READ_PARTIAL = 8;
	static private final int ERR_PERM_READ_DENIED = 9;

	/**
	 * Shared argument array for callbacks that carry no data, such as _callback_write_success.
	 */
	static private final Object[] EMPTY_PARAMS = {};

	private final Random RandGenerator = new Random();
	/**
	 * Keys are stored under caller-chosen names, and importing again under the same name replaces
	 * the earlier key. Public and private keys live in separate maps, so one name can hold both.
	 */
	private final HashMap<String, PublicKey> pubKeys = new HashMap<String, PublicKey>();
	private final HashMap<String, PrivateKey> prvKeys = new HashMap<String, PrivateKey>();
	private final HashMap<String, Crypt.AESKey> aesKeys = new HashMap<String, Crypt.AESKey>();

	private Godot mGodotActivity = null;
	/**
	 * Instance id targeted by every deferred callback; it stays 0 until setCallbackId runs, so
	 * callbacks fired earlier go to id 0.
	 */
	private int mGDScriptCallback = 0;

	/**
	 * Last value requested through setScreenProtected, not read back from the window; it starts
	 * false, so a first call with false changes nothing.
	 */
	private boolean mIsScreenProtected = false;

	/**
	 * Arguments of a write waiting on a permission answer, kept so the same write can be replayed
	 * once permission is granted.
	 */
	private class WriteParams {
		final String dir;
		final String filename;
		final String contentB64;
		public WriteParams(String dir, String filename, String contentB64) {
			this.dir = dir;
			this.filename = filename;
			this.contentB64 = contentB64;
		}
	}
	private class ReadParams {
		final String dir;
		final String filename;
		public ReadParams(String dir, String filename) {
			this.dir = dir;
			this.filename = filename;
		}
	}
	/**
	 * Both maps are keyed by the permission request code; an entry is removed only in the granted
	 * branch, after the retry has been started.
	 */
	private SparseArray<WriteParams> pendingWriteCall = new SparseArray<WriteParams>();
	private SparseArray<ReadParams> pendingReadCall = new SparseArray<ReadParams>();

	/**
	 * The listed names are what registerClass receives for the "Utils" singleton; a new public
	 * method meant for scripts needs its name added to this list.
	 */
	public Utils(Godot p_activity) {
		mGodotActivity = p_activity;
		registerClass("Utils", new String[]{
			"setCallbackId",
			"createKey", "verifySignature", "signB64",
			"createAESKey", "encryptAESB64", "decryptAESB64",
			"writeFile", "readFile", "fileExists", "fileRename",
			"getVersionName", "getVersionCode", "shareText",
			"sendMail", "isNetworkOnline", "isScreenProtected", "setScreenProtected",
			"sendPost", "openMarket"
		});
	}

	/**
	 * Casts the activity to Godot, so passing any other Activity subclass throws
	 * ClassCastException here.
	 */
	static public Godot.SingletonBase initialize(Activity p_activity) {
		return new Utils((Godot)p_activity);
    }

	public void setCallbackId(int callbackInstanceId) {
		mGDScriptCallback = callbackInstanceId;
	}

	/**
	 * Window flags must be changed on the UI thread, hence runOnUiThread; FLAG_SECURE keeps the
	 * window out of screenshots and shows it blank in the recent-apps view.
	 */
	public void setScreenProtected(final boolean protect) {
		// The flag holds the last requested value, so a quick second call is compared against the
		// first one even before its runnable has run.
		if (mIsScreenProtected != protect) {
			mIsScreenProtected = protect;
			mGodotActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Uses the captured argument rather than the field, so each queued runnable
					// applies exactly the value its own call asked for.
					if (protect) {
						mGodotActivity.getWindow().addFlags(LayoutParams.FLAG_SECURE);
					} else {
						mGodotActivity.getWindow().clearFlags(LayoutParams.FLAG_SECURE);
					}
				}
			});
		}
	}

	public boolean isScreenProtected() {
		return mIsScreenProtected;
	}

	/**
	 * Public keys are expected as X.509 SubjectPublicKeyInfo bytes and private keys as PKCS#8
	 * bytes, both Base64-encoded. An unknown algorithm or an unparsable key is logged and nothing
	 * is stored, so an earlier key under that name stays. Malformed Base64 makes Base64.decode
	 * throw IllegalArgumentException, which is not caught here.
	 */
	public void createKey(String keyName, String base64Key, boolean isPublic, String algorithm) {
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
			byte[] keyBytes = Base64.decode(base64Key, Base64.DEFAULT);
			if (isPublic) {
				X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(keyBytes);
				pubKeys.put(keyName, keyFactory.generatePublic(pubKeySpec));
			} else {
				PKCS8EncodedKeySpec priKeySpec = new PKCS8EncodedKeySpec(keyBytes);
				prvKeys.put(keyName, keyFactory.generatePrivate(priKeySpec));
			}
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			e.printStackTrace();
			Log.e(LOGTAG, "Error, can't create key: " + keyName);
		}
	}

	/**
	 * No checks are made here; the key and IV are stored as decoded by Crypt.fromBase64 and
	 * replace any key with the same name, and errors from decoding are not caught.
	 */
	public void createAESKey(String keyName, String keyB64, String ivB64) {
		aesKeys.put(keyName, new Crypt.AESKey(Crypt.fromBase64(keyB64), Crypt.fromBase64(ivB64)));
	}

	/**
	 * Encrypts the UTF-8 bytes of the message and returns the ciphertext as Base64. Callers get ""
	 * both for a missing key name and for any exception, a null message included.
	 */
	public String encryptAESB64(String keyName, String message) {
		if (!aesKeys.containsKey(keyName)) {
			Log.e(LOGTAG, "Error, key not found: " + keyName);
			return "";
		}
		try {
			Crypt.AESKey key = aesKeys.get(keyName);
			return Crypt.toBase64(Crypt.encryptAES(message.getBytes("UTF-8"), key));
		} catch (Exception ex) {
			Log.e(LOGTAG, "Error in encryptAESB64");
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * Reverses encryptAESB64: Base64-decodes, decrypts with the named key and reads the bytes as
	 * UTF-8. A wrong key, corrupt input or bad Base64 all come back as "".
	 */
	public String decryptAESB64(String keyName, String messageB64) {
		if (!aesKeys.containsKey(keyName)) {
			Log.e(LOGTAG, "Error, key not found: " + keyName);
			return "";
		}
		try {
			Crypt.AESKey key = aesKeys.get(keyName);
			byte[] buffer = Crypt.decryptAES(Crypt.fromBase64(messageB64), key);
			return new String(buffer, "UTF-8");
		} catch (Exception ex) {
			Log.e(LOGTAG, "Error in decryptAESB64");
			ex.printStackTrace();
			return "";
		}
	}

	/**
	 * The algorithm is a java.security Signature name such as "SHA256withRSA" and must fit the
	 * stored private key. NO_WRAP keeps the result on one line with no trailing newline.
	 */
	public String signB64(String keyName, String message, String algorithm) {
		if (!prvKeys.containsKey(keyName)) {
			Log.e(LOGTAG, "Error, key not found: " + keyName);
			return "";
		}
		PrivateKey privateKey = prvKeys.get(keyName);
		try {
			Signature sig = Signature.getInstance(algorithm);
			sig.initSign(privateKey);
			sig.update(message.getBytes("UTF-8"));
			byte[] signatureBytes = sig.sign();
			// sign is in bytes and must be converted to base64
			return Base64.encodeToString(signatureBytes, Base64.NO_WRAP);
		} catch(Exception e){
			e.printStackTrace();
			Log.e(LOGTAG, "Exception while signB64");
		}
		return "";
	}

	/**
	 * Returns true only when Signature.verify accepts the signature. A missing key name, a
	 * mismatch, an unknown algorithm or undecodable Base64 (IllegalArgumentException, caught
	 * below) all return false.
	 */
	public boolean verifySignature(String keyName, String message, String signatureB64, String algorithm) {
		if (!pubKeys.containsKey(keyName)) {
			Log.e(LOGTAG, "Error, key not found: " + keyName);
			return false;
		}

		PublicKey publicKey = pubKeys.get(keyName);

		try {
			Signature sig = Signature.getInstance(algorithm);
			sig.initVerify(publicKey);
			sig.update(message.getBytes("UTF-8"));

			if (!sig.verify(Base64.decode(signatureB64, Base64.DEFAULT))) {
				Log.e(LOGTAG, "Signature verification failed.");
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOGTAG, "Exception while verifySignature");
		}

		return false;
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWritable() {
		// Only MEDIA_MOUNTED counts as writable; a read-only mount returns false here but true in
		// isExternalStorageReadable.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
}

	/* Checks if external storage is available to at least read */
	private static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	private boolean selfPermissionGranted(String permission) {
		// For Android < Android M, self permissions are always granted.
		boolean result = true;

		// From Android M on, permissions are granted at runtime, so the activity is asked each
		// time instead of assuming the manifest entry is enough.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			result = (mGodotActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
		}

		return result;
	}

	/**
	 * Looks the request code up in the write map first, then the read map; a code found in neither
	 * is ignored. Only the storage permission entry in the result arrays matters, and grantResults
	 * is read at the same index as permissions. On grant, writeFile or readFile is simply called
	 * again, so it rechecks storage and permission before starting its thread. On denial a fail
	 * callback is sent and the entry stays in its map.
	 */
	@Override
	public void onRequestPermissionsResult(int permissionCode, @NonNull String permissions[],
										   @NonNull int[] grantResults) {

		WriteParams writeParams;
		writeParams = pendingWriteCall.get(permissionCode);
		if (writeParams != null) {
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];

				if (permission.equals(WRITE_PERM)) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						// Retry write
						writeFile(writeParams.dir, writeParams.filename, writeParams.contentB64);
						pendingWriteCall.remove(permissionCode);
					} else {
						// We have to warn user
						GodotLib.calldeferred(mGDScriptCallback, "_callback_write_fail", new Object[] { ERR_PERM_WRITE_DENIED });
					}
				}
			}
		} else {
			ReadParams readParams;
			readParams = pendingReadCall.get(permissionCode);
			if (readParams != null) {
				for (int i = 0; i < permissions.length; i++) {
					String permission = permissions[i];

					if (permission.equals(READ_PERM)) {
						if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
							// Retry read
							readFile(readParams.dir, readParams.filename);
							pendingReadCall.remove(permissionCode);
						} else {
							// We have to warn user
							GodotLib.calldeferred(mGDScriptCallback, "_callback_read_fail", new Object[] { ERR_PERM_READ_DENIED });
						}
					}
				}
			}
		}
	}

	/* Call back methods from GDScript */
	public void writeFile(final String dir, final String filename, final String contentB64) {
		// Checks run in order: storage must be mounted writable (else ERR_SD_NOT_MOUNTED), then
		// write permission must be held. Without permission, if Android says a rationale should be
		// shown the call fails at once with ERR_PERM_WRITE_DENIED; otherwise the arguments are
		// parked and permission is requested. Results arrive only as _callback_write_success or
		// _callback_write_fail with one error code.
		if (isExternalStorageWritable()) {
			if (selfPermissionGranted(WRITE_PERM)) {
				Runnable r = new Runnable() {
					public void run() {
						// dir is relative to the external storage root and may hold several path
						// segments, all created by mkdirs.
						File folder = new File(Environment.getExternalStorageDirectory(), dir);
						// An existing folder skips mkdirs; if mkdirs fails nothing is written and
						// ERR_MKDIR_FAIL is sent.
						if (!folder.exists() && !folder.mkdirs()) {
							GodotLib.calldeferred(mGDScriptCallback, "_callback_write_fail", new Object[] { ERR_MKDIR_FAIL });
						} else {
							FileOutputStream fos = null;
							try {
								// Decoding inside the try means bad Base64 reports ERR_WRITE_FAIL
								// like any other write error.
								byte[] content = Base64.decode(contentB64, Base64.DEFAULT);
								File file = new File(folder, filename);

								Log.w(LOGTAG, "file: " + file.getAbsoluteFile());

								// overwrite the file if it exists
								if (file.exists()) {
									// The delete result is not checked; opening a FileOutputStream
									// on an existing file truncates it anyway.
									file.delete();
								}

								fos = new FileOutputStream(file);
								fos.write(content);

								// Sent before the stream is closed in finally; an IOException from
								// close is only printed and does not change the reported result.
								GodotLib.calldeferred(mGDScriptCallback, "_callback_write_success", EMPTY_PARAMS);
							} catch (Exception e) {
								e.printStackTrace();
								GodotLib.calldeferred(mGDScriptCallback, "_callback_write_fail", new Object[] { ERR_WRITE_FAIL });
							} finally {
								if (fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				};
				Thread thread = new Thread(r);
				thread.start();
			} else {
				// This returns true when the user has denied the request before, so the call fails
				// without asking again.
				if (ActivityCompat.shouldShowRequestPermissionRationale(mGodotActivity, WRITE_PERM)) {
					// We have to warn user
					GodotLib.calldeferred(mGDScriptCallback, "_callback_write_fail", new Object[] { ERR_PERM_WRITE_DENIED });
				} else {
					// The parameters are stored under the request code before asking, so
					// onRequestPermissionsResult can find them when the answer comes back.
					final int permissionCode = mGodotActivity.getRequestPermissionsRequestCode();
					pendingWriteCall.put(permissionCode, new WriteParams(dir, filename, contentB64));
					// Request permission
					ActivityCompat.requestPermissions(mGodotActivity,
							new String[]{WRITE_PERM}, permissionCode);
				}
			}
		} else {
			GodotLib.calldeferred(mGDScriptCallback, "_callback_write_fail", new Object[] { ERR_SD_NOT_MOUNTED});
		}
	}

	/**
	 * Uses the same root and dir layout as writeFile; returns false when storage is not readable,
	 * and no permission check is made.
	 */
	public boolean fileExists(String dir, String filename) {
		boolean fileExists = false;

		if (isExternalStorageReadable()) {
			File folder = new File(Environment.getExternalStorageDirectory(), dir);
			File file = new File(folder, filename);

			fileExists = file.exists();
		}

		return fileExists;
	}

	/**
	 * Renames within one folder. An existing target is deleted first so renameTo can take its
	 * name; if the rename then fails, the old target is already gone. Returns false when storage
	 * is unreadable, the source is missing or renameTo fails.
	 */
	public boolean fileRename(String dir, String filename, String newFilename) {
		boolean success = false;

		if (isExternalStorageReadable()) {
			File folder = new File(Environment.getExternalStorageDirectory(), dir);
			File oldFile = new File(folder, filename);
			if (oldFile.exists()) {
				File newFile = new File(folder, newFilename);

				// overwrite the file if it exists
				if (newFile.exists()) {
					newFile.delete();
				}

				success = oldFile.renameTo(newFile);
			}
		}

		return success;
	}

	/**
	 * Follows the same storage, permission and rationale flow as writeFile with READ_PERM and the
	 * read callbacks; on success the file content arrives as one Base64 string.
	 */
	public void readFile(final String dir, final String filename) {
		if (isExternalStorageReadable()) {
			if (selfPermissionGranted(READ_PERM)) {
				Runnable r = new Runnable() {
					public void run() {
						File folder = new File(Environment.getExternalStorageDirectory(), dir);
						File file = new File(folder, filename);
						if (file.exists()) {
							InputStream fis = null;
							try {
								fis = new FileInputStream(file);

								final long length = file.length();

								// A Java array holds at most Integer.MAX_VALUE elements, so a 3 GB
								// file (over 2147483647 bytes) fails with ERR_READ_TOO_LARGE;
								// returning inside the try still closes the stream in finally.
								if (length > Integer.MAX_VALUE) {
									// Too large
									GodotLib.calldeferred(mGDScriptCallback, "_callback_read_fail", new Object[] { ERR_READ_TOO_LARGE });
									return;
								}

								byte[] bytes = new byte[(int)length];

								int offset = 0;
								int numRead = 0;
								// read may return fewer bytes than asked, so the loop continues
								// until the buffer is full or read returns -1. A 10-byte file read
								// as 6 then 4 moves offset 0, 6, 10 and stops; an empty file skips
								// the loop and sends an empty string.
								while (offset < bytes.length
									&& (numRead=fis.read(bytes, offset, bytes.length-offset)) >= 0) {
									offset += numRead;
								}

								// Ensure all the bytes have been read in
								if (offset < bytes.length) {
									GodotLib.calldeferred(mGDScriptCallback, "_callback_read_fail", new Object[] { ERR_READ_PARTIAL });
									return;
								}

								String contentB64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

								GodotLib.calldeferred(mGDScriptCallback, "_callback_read_success", new Object[] { contentB64 });
							} catch (Exception e) {
								e.printStackTrace();
								GodotLib.calldeferred(mGDScriptCallback, "_callback_read_fail", new Object[] { ERR_READ_FAIL });
							} finally {
								if (fis != null) {
									try {
										fis.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						} else {
							GodotLib.calldeferred(mGDScriptCallback, "_callback_read_fail", new Object[] { ERR_FILE_NOT_EXISTS });
						}
					}
				};
				Thread thread = new Thread(r);
				thread.start();
			} else {
				if (ActivityCompat.shouldShowRequestPermissionRationale(mGodotActivity, READ_PERM)) {
					// We have to warn user
					GodotLib.calldeferred(mGDScriptCallback, "_callback_read_fail", new Object[] { ERR_PERM_READ_DENIED });
				} else {
					final int permissionCode = mGodotActivity.getRequestPermissionsRequestCode();
					pendingReadCall.put(permissionCode, new ReadParams(dir, filename));
					// Request permission
					ActivityCompat.requestPermissions(mGodotActivity,
							new String[]{READ_PERM}, permissionCode);
				}
			}
		} else {
			GodotLib.calldeferred(mGDScriptCallback, "_callback_read_fail", new Object[] { ERR_SD_NOT_MOUNTED});
		}
	}

	/**
	 * Returns "0.0" when the package lookup throws NameNotFoundException.
	 */
	public String getVersionName() {
		String versionName = "0.0";
		try {
			versionName = mGodotActivity.getPackageManager().getPackageInfo(mGodotActivity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Returns 0 when the package lookup throws NameNotFoundException.
	 */
	public int getVersionCode() {
		int versionCode = 0;
		try {
			versionCode = mGodotActivity.getPackageManager().getPackageInfo(mGodotActivity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Wrapping the intent in a chooser makes the user pick a target app each time, with
	 * dialogTitle as the chooser's title.
	 */
	public void shareText(String dialogTitle, String subject, String text) {
		Intent sendIntent = new Intent();
		sendIntent.setType("text/plain");
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);

		mGodotActivity.startActivity(Intent.createChooser(sendIntent, dialogTitle));
	}

	/**
	 * The message/rfc822 type narrows targets to mail apps, and EXTRA_EMAIL must be a String array
	 * even for one address. With no app to handle it the exception is printed and nothing else
	 * happens.
	 */
	public void sendMail(String toEmail, String subject, String body) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[]{toEmail});
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT   , body);
		try {
			mGodotActivity.startActivity(Intent.createChooser(i, "Email"));
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * On Lollipop and later it scans every network and returns true at the first connected one.
	 * Before that it scans all NetworkInfo entries for CONNECTED and then falls back to the active
	 * network. Any exception, like a null manager, leaves false.
	 */
	public boolean isNetworkOnline() {
		boolean status = false;
		try{
			ConnectivityManager cm = (ConnectivityManager) mGodotActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					Network[] networks = cm.getAllNetworks();
					if (networks != null) {
						for (int i = 0; i < networks.length; i++) {
							if (networks[i] != null) {
								NetworkInfo networkInfo = cm.getNetworkInfo(networks[i]);
								// Returns on the first connected network. getNetworkInfo can
								// return null for a network that has just gone away, which is
								// skipped.
								if (networkInfo != null && networkInfo.isConnected()) {
									return true;
								}
							}
						}
					}
				} else {
					//noinspection deprecation
					NetworkInfo[] netInfo = cm.getAllNetworkInfo();
					if (netInfo != null) {
						for (int i = 0; i < netInfo.length; i++) {
							// On this path a connected entry returns at once; the active-network
							// check below only sets status when none of the listed entries was
							// CONNECTED.
							if (netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
								return true;
							}
						}
					}
					NetworkInfo info = cm.getActiveNetworkInfo();
					if (info != null && info.isConnected()) {
						status = true;
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Runs on its own thread and form-encodes the dictionary as key=value pairs joined by '&',
	 * each side URL-encoded as UTF-8. For {"a":"x y","b":3} the body is "a=x+y&b=3", in the map's
	 * own iteration order, and a null value is sent as "null". callbackData is sent back through
	 * noNullString in both callbacks, so the script can match the reply to its request.
	 */
	public void sendPost(final String urlAddress,
	                     final Dictionary parameters,
	                     final String callbackData) {
		final Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// encode the posts parameters
					final StringBuilder postData = new StringBuilder();
					for (Map.Entry<String, Object> param : parameters.entrySet()) {
						if (postData.length() != 0) {
							postData.append('&');
						}
						postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
						postData.append('=');
						postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
						Log.i(TAG, "key:" + param.getKey());
						Log.i(TAG, "val:" + param.getValue());
					}
					final byte[] postDataBytes = postData.toString().getBytes("UTF-8");

					// make the connection
					final URL url = new URL(urlAddress);
					// The connection is wrapped by Firebase Performance Monitoring's instrument
					// call before use, so the request goes through its monitored connection.
					final HttpURLConnection conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					// The length is the UTF-8 byte count, not the character count: a value of "é"
					// adds two bytes.
					conn.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
					conn.setDoOutput(true);
					conn.setDoInput(true);

					// send the data
					final DataOutputStream os = new DataOutputStream(conn.getOutputStream());
					os.write(postDataBytes);
					os.flush();
					os.close();

					// don't care the response code
					conn.getResponseCode();
					conn.disconnect();

					GodotLib.calldeferred(mGDScriptCallback, "_callback_send_post_success", new Object[] { GDScriptBindingUtils.noNullString(callbackData) });
				} catch (Exception e) {
					e.printStackTrace();
					GodotLib.calldeferred(mGDScriptCallback, "_callback_send_post_fail", new Object[] { GDScriptBindingUtils.noNullString(callbackData) });
				}
			}
		});
		thread.start();
	}

	/**
	 * Opens the store page for this app's own package through the market: scheme. NO_HISTORY keeps
	 * the store out of the back stack. On Lollipop and later NEW_DOCUMENT gives it its own entry
	 * in recents; older versions use CLEAR_WHEN_TASK_RESET. If no app handles market:, the store's
	 * web page for the same package is opened instead, and that second start is not guarded.
	 */
	public void openMarket() {
		Uri uri = Uri.parse("market://details?id=" + mGodotActivity.getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		} else {
			//noinspection deprecation
			flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		}
		goToMarket.addFlags(flags);
		try {
			mGodotActivity.startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			mGodotActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mGodotActivity.getPackageName())));
		}
	}
}
