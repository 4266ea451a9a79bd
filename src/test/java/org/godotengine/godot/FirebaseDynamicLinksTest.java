/*
 * Checks the dynamic-links singleton. buildDynamicLink turns its positional fields into the query
 * of a long link, or into a short link, and reports it through
 * _callback_dynamic_link_build_success. processDynamicLink parses the link the activity was
 * started with into a Dictionary for _callback_dynamic_link_success. sendInvite starts an invite
 * screen for a result, whose answer becomes success or fail with the meta dictionary passed back.
 * Each launch makes a fresh activity, given a VIEW intent when a link must be opened.
 */
package org.godotengine.godot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.godot.game.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FirebaseDynamicLinksTest {
    private static final String FDL = "FirebaseDynamicLinks";

    /**
     * A null intent is a plain launch; a VIEW intent carries the link that processDynamicLink
     * reads.
     */
    private static Godot launch(Intent intent) throws Throwable {
        Godot godot = Example.launch(intent).get();
        godot.call(FDL, "setCallbackId", Example.SCRIPT_ID);
        return godot;
    }

    private static String built() throws InterruptedException {
        GodotLib.Call call = Example.next();
        assertEquals("_callback_dynamic_link_build_success", call.method);
        return (String) call.args[0];
    }

    private static Map<String, String> query(String link) {
        Uri uri = Uri.parse(link);
        // Every long link must sit on the host the tests expect for the prefix "game". The query
        // is compared as a map, so parameter order does not matter.
        assertEquals("https://game.app.goo.gl/", link.substring(0, link.indexOf('?')));
        Map<String, String> query = new HashMap<>();
        for (String name : uri.getQueryParameterNames())
            query.put(name, uri.getQueryParameter(name));
        return query;
    }

    @Test
    public void buildsLongLink() throws Throwable {
        // The expected query shows the field order: link, short flag, Android package and minimum
        // version, then the iOS fields, the title, description and image, and the five utm fields.
        launch(null).call(FDL, "buildDynamicLink", "game", "https://game.example.com/level/3", false,
                "com.example.app", 7, "com.example.ios", "https://ex.com/i", "123", "gs", "com.example.ipad",
                "https://ex.com/p", "2.0", "Level 3", "Beat it", "https://ex.com/3.png", "mail", "email", "spring",
                "boss", "banner");
        assertEquals(query("https://game.app.goo.gl/?link=https://game.example.com/level/3&apn=com.example.app&amv=7"
                + "&ibi=com.example.ios&ifl=https://ex.com/i&isi=123&ius=gs&ipbi=com.example.ipad&ipfl=https://ex.com/p"
                + "&imv=2.0&st=Level+3&sd=Beat+it&si=https://ex.com/3.png&utm_source=mail&utm_medium=email"
                + "&utm_campaign=spring&utm_term=boss&utm_content=banner"), query(built()));
    }

    @Test
    public void leavesEmptyFieldsOut() throws Throwable {
        Godot godot = launch(null);
        String url = "https://game.example.com/";
        // Empty strings and a zero version are left out, so only link remains.
        godot.call(FDL, "buildDynamicLink", "game", url, false, "", 0, "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "");
        assertEquals(Map.of("link", url), query(built()));
        // A non-zero minimum version brings in apn with the app's own package "com.godot.game",
        // beside amv=5.
        godot.call(FDL, "buildDynamicLink", "game", url, false, "", 5, "", "", "", "", "", "", "", "", "", "", "src",
                "", "", "", "");
        assertEquals(Map.of("link", url, "apn", "com.godot.game", "amv", "5", "utm_source", "src"), query(built()));
        // With version 0, a given package appears as apn without amv.
        godot.call(FDL, "buildDynamicLink", "game", url, false, "com.example.app", 0, "com.example.ios", "", "", "gs",
                "", "", "", "", "Beat it", "", "", "", "", "", "");
        assertEquals(Map.of("link", url, "apn", "com.example.app", "ibi", "com.example.ios", "ius", "gs", "sd",
                "Beat it"), query(built()));
    }

    @Test
    public void shortLinkOpensTheApp() throws Throwable {
        // Repeated and empty query values and a fragment are packed into a short link, which must
        // be the host plus one path segment of word characters.
        launch(null).call(FDL, "buildDynamicLink", "game", "https://game.example.com/level/3/boss?x=1&x=2&y=#top",
                true, "com.example.app", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "");
        String shortLink = built();
        assertTrue(shortLink, shortLink.matches("https://game\\.app\\.goo\\.gl/\\w+"));

        // A new activity opened on the short link gets the original back. The repeated x keeps its
        // first value "1", the empty y gives "", and the fragment and the invitation_id extra come
        // through.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(shortLink))
                .putExtra("invitation_id", "inv-42")).call(FDL, "processDynamicLink");
        GodotLib.Call call = Example.next();
        assertEquals("_callback_dynamic_link_success", call.method);
        Dictionary link = (Dictionary) call.args[0];
        assertEquals("https", link.get("scheme"));
        assertEquals("game.example.com", link.get("host"));
        assertArrayEquals(new Object[]{"level", "3", "boss"}, (Object[]) link.get("paths"));
        assertEquals(Map.of("x", "1", "y", ""), link.get("params"));
        assertEquals("top", link.get("fragment"));
        assertEquals("inv-42", link.get("invitationId"));
    }

    @Test
    public void longLinkWithoutInvitationAndNoLink() throws Throwable {
        // The link parameter is percent-decoded before it is parsed. With no query, fragment or
        // invitation extra, the params map is empty and the fragment and invitationId are "", not
        // missing.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.app.goo.gl/?link=https%3A%2F%2Fex.com%2Fshop")))
                .call(FDL, "processDynamicLink");
        Dictionary link = (Dictionary) Example.next().args[0];
        assertArrayEquals(new Object[]{"shop"}, (Object[]) link.get("paths"));
        assertEquals(Map.of(), link.get("params"));
        assertEquals("", link.get("fragment"));
        assertEquals("", link.get("invitationId"));

        // With no link in the start intent, nothing is sent, so next() gives up and returns null.
        launch(null).call(FDL, "processDynamicLink");
        assertNull(Example.next());
    }

    private static IntentForResult invite(Godot godot, Dictionary meta) throws Throwable {
        godot.call(FDL, "sendInvite", "Play with me", "Come on", "https://game.example.com/invite", meta, "", "Play",
                "", "Join me", "", "ios-client");
        return shadowOf(godot).getNextStartedActivityForResult();
    }

    @Test
    public void sendsInvite() throws Throwable {
        Godot godot = launch(null);
        Dictionary meta = new Dictionary();
        meta.put("from", "menu");
        IntentForResult screen = invite(godot, meta);
        // Empty arguments are left out of the extras, and "ios-client" becomes
        // otherPlatformsTargetApplication.1.
        assertEquals(Set.of("title", "message", "deepLink", "callToActionText", "emailSubject",
                "otherPlatformsTargetApplication.1"), screen.intent.getExtras().keySet());
        assertEquals("https://game.example.com/invite", screen.intent.getStringExtra("deepLink"));

        String[] ids = {"inv-1", "inv-2"};
        shadowOf(godot).receiveResult(screen.intent, Activity.RESULT_OK, new Intent().putExtra("invitation_ids", ids));
        GodotLib.Call call = Example.next();
        assertEquals("_callback_invite_success", call.method);
        // The invitation_ids array comes back first, followed by the same meta.
        assertArrayEquals(new Object[]{ids, meta}, call.args);
    }

    @Test
    public void inviteCancelled() throws Throwable {
        Godot godot = launch(null);
        Dictionary meta = new Dictionary();
        // On cancel the script gets _callback_invite_fail with only the meta.
        shadowOf(godot).receiveResult(invite(godot, meta).intent, Activity.RESULT_CANCELED, null);
        GodotLib.Call call = Example.next();
        assertEquals("_callback_invite_fail", call.method);
        assertArrayEquals(new Object[]{meta}, call.args);
    }
}
