package org.godotengine.godot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Base64;
import android.view.WindowManager;

import com.godot.game.Example;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
    private Godot godot;

    @Before
    public void setUp() throws Throwable {
        godot = Example.launch().get();
        // Every callback must go to instance 7; assertNext checks this.
        godot.call("Utils", "setCallbackId", 7);
    }

    private Object call(String method, Object... args) throws Throwable {
        return godot.call("Utils", method, args);
    }

    /**
     * Arguments must match exactly, so a callback with no arguments must carry an empty array.
     */
    private void assertNext(String method, Object... args) throws InterruptedException {
        GodotLib.Call call = Example.next();
        assertEquals(7, call.instanceId);
        assertEquals(method, call.method);
        assertArrayEquals(args, call.args);
    }

    private static String b64(String text) {
        // NO_WRAP keeps a newline out of the text; keys and file data cross the bridge as Base64.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void aesRoundTripsWithEachKeySize() throws Throwable {
        // Key, then IV. 16 ASCII characters give a 16-byte key (AES-128); the 32-character key
        // below is 32 bytes (AES-256). The IV is 16 bytes in both.
        call("createAESKey", "k16", b64("0123456789abcdef"), b64("fedcba9876543210"));
        call("createAESKey", "k32", b64("0123456789abcdef0123456789abcdef"), b64("fedcba9876543210"));
        String sealed = (String) call("encryptAESB64", "k16", "level=3");
        assertEquals("level=3", call("decryptAESB64", "k16", sealed));
        assertEquals("héllo wörld", call("decryptAESB64", "k32", call("encryptAESB64", "k32", "héllo wörld")));
        // An unknown key name, or ciphertext made under another key, gives "" and no exception.
        assertEquals("", call("encryptAESB64", "none", "x"));
        assertEquals("", call("decryptAESB64", "none", sealed));
        assertEquals("", call("decryptAESB64", "k32", sealed));
    }

    @Test
    public void signaturesVerifyOnlyTheSignedMessage() throws Throwable {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The true flag marks the public key. getEncoded gives X.509 for the public key and PKCS#8
        // for the private key. DEFAULT wraps lines, so createKey must accept wrapped Base64.
        call("createKey", "pub", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT), true, "RSA");
        call("createKey", "prv", Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT), false, "RSA");
        String signature = (String) call("signB64", "prv", "score=10", "SHA256withRSA");
        assertEquals(true, call("verifySignature", "pub", "score=10", signature, "SHA256withRSA"));
        assertEquals(false, call("verifySignature", "pub", "score=99", signature, "SHA256withRSA"));
        // A missing key gives "" when signing and false when verifying.
        assertEquals("", call("signB64", "none", "score=10", "SHA256withRSA"));
        assertEquals(false, call("verifySignature", "none", "score=10", signature, "SHA256withRSA"));
    }

    @Test
    public void filesAreWrittenReadAndRenamed() throws Throwable {
        // Both permissions are granted up front, so the calls run at once with no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE, READ);
        call("writeFile", "saves", "slot1", b64("progress"));
        assertNext("_callback_write_success");
        // The folder and file names resolve under the external storage directory.
        File file = new File(Environment.getExternalStorageDirectory(), "saves/slot1");
        assertEquals("progress", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        call("readFile", "saves", "slot1");
        assertNext("_callback_read_success", b64("progress"));
        assertEquals(true, call("fileRename", "saves", "slot1", "slot2"));
        assertEquals(false, call("fileExists", "saves", "slot1"));
        assertEquals(true, call("fileExists", "saves", "slot2"));
        // Renaming a file that no longer exists returns false.
        assertEquals(false, call("fileRename", "saves", "slot1", "slot3"));
        call("readFile", "saves", "slot1");
        // Reading a missing file fails with code 6.
        assertNext("_callback_read_fail", 6);
    }

    @Test
    public void permissionIsAskedAndTheAnswerRunsOrFailsTheCall() throws Throwable {
        ShadowActivity activity = shadowOf(godot);
        call("writeFile", "saves", "slot", b64("data"));
        // Without the permission the write waits, having asked for WRITE alone; it runs only when
        // the result arrives.
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
        // The application's grant is set to match the result passed in next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        godot.onRequestPermissionsResult(request.requestCode, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNext("_callback_write_success");

        call("readFile", "saves", "slot");
        request = activity.getLastRequestedPermission();
        assertArrayEquals(new String[]{READ}, request.requestedPermissions);
        godot.onRequestPermissionsResult(request.requestCode, new String[]{READ}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denied read fails with code 9; a denied write fails with code 2, below.
        assertNext("_callback_read_fail", 9);

        // WRITE was granted above, so it is revoked here to make the module ask again.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(WRITE);
        call("writeFile", "saves", "slot", b64("data"));
        request = activity.getLastRequestedPermission();
        godot.onRequestPermissionsResult(request.requestCode, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNext("_callback_write_fail", 2);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, both calls fail with code 1 without waiting on any permission
        // answer.
        call("writeFile", "saves", "slot", b64("data"));
        assertNext("_callback_write_fail", 1);
        call("readFile", "saves", "slot");
        assertNext("_callback_read_fail", 1);
    }

    @Test
    public void versionComesFromTheManifest() throws Throwable {
        // Both values come from the test manifest.
        assertEquals("1.0", call("getVersionName"));
        assertEquals(1, call("getVersionCode"));
    }

    @Test
    public void sharingMailAndMarketStartTheirIntents() throws Throwable {
        ShadowActivity activity = shadowOf(godot);
        call("shareText", "Share", "Subject", "Text");
        Intent chooser = activity.getNextStartedActivity();
        // The ACTION_SEND intent arrives wrapped in a chooser titled with the first argument.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));

        call("sendMail", "a@b.c", "Hi", "Body");
        // Mail also goes through a chooser; the inner intent carries the address as an array.
        Intent mail = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        call("openMarket");
        // The market link is built from the package name.
        assertEquals("market://details?id=com.godot.game", activity.getNextStartedActivity().getDataString());
    }

    @Test
    public void networkStateFollowsTheConnection() throws Throwable {
        assertEquals(true, call("isNetworkOnline"));
        Application app = RuntimeEnvironment.getApplication();
        // With no networks left there is no active one, so the check reports offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        assertEquals(false, call("isNetworkOnline"));
    }

    @Test
    public void screenProtectionSetsTheSecureFlag() throws Throwable {
        call("setScreenProtected", true);
        assertTrue((godot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(true, call("isScreenProtected"));
        call("setScreenProtected", false);
        assertFalse((godot.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(false, call("isScreenProtected"));
    }

    @Test
    public void postSendsTheFormAndReportsTheOutcome() throws Throwable {
        // Port 0 binds a free port; the handler keeps the request body for the check below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String[] body = new String[1];
        server.createContext("/score", exchange -> {
            body[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Dictionary fields = new Dictionary();
            fields.put("name", "a b");
            call("sendPost", "http://127.0.0.1:" + server.getAddress().getPort() + "/score", fields, "req1");
            assertNext("_callback_send_post_success", "req1");
            // The fields are form-encoded, so the space becomes '+'.
            assertEquals("name=a+b", body[0]);
        } finally {
            server.stop(0);
        }
        int closedPort;
        // The port is bound and closed again, so nothing listens on it and the post fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A null request id comes back as "" in the failure callback.
        call("sendPost", "http://127.0.0.1:" + closedPort + "/score", new Dictionary(), null);
        assertNext("_callback_send_post_fail", "");
        // Each post gives exactly one callback.
        assertNull(Example.next());
    }
}
