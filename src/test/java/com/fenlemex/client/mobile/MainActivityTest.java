/*
 * Robolectric tests of MainActivity's intro: login, saved accounts, server and channel choice,
 * character selection, loading and the content check. Each test starts through intro(), types into
 * fields named by their hint, taps views by the text they show, and sets engine answers that move
 * the activity between states. Assertions compare the logged native calls with expected strings
 * and look for localized texts on screen. answer() resets the roster and the select state
 * together.
 */
package com.fenlemex.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.fenlemex.client.mobile.engine.EngineAnswers;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land-mdpi")
public class MainActivityTest {
    /**
     * An empty password shows the credentials text. The two authorize answers make the first
     * password fail and the second pass. Later, network state 2 shows authenticating, and state 10
     * with an ALREADY failure shows the already-logged-in text.
     */
    @Test
    public void typedAccountLogsInAndWrongPasswordOrEmptyFieldShowTheirMessage() throws Exception {
        Device device = intro(null);
        assertShows(device, R.string.login_idle);
        type(device, "Account name", "arda");
        tap(device, "Log in", 0);
        assertShows(device, R.string.login_credentials_required);
        EngineAnswers.sequence("SecureBootstrap.authorize", SecureBootstrap.AUTH_WRONG_PASSWORD, SecureBootstrap.AUTH_ACCEPTED);
        type(device, "Password", "yanlis");
        tap(device, "Log in", 0);
        device.run(300);
        assertShows(device, R.string.login_wrong_password);
        type(device, "Password", "dogru");
        tap(device, "Log in", 0);
        device.run(300);
        assertLogin("arda", "dogru", 11002, 13000);
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 2);
        device.step(100);
        assertShows(device, R.string.login_authenticating);
        EngineAnswers.set("MainActivity.nativeGetLoginFailure", "ALREADY");
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 10);
        device.step(100);
        assertShows(device, R.string.login_already);
    }

    /**
     * Saving at index 2 fills slot 3. The form is then cleared, so the login can only come from
     * the saved account, and after the deletion the same button reports the slot as invalid.
     */
    @Test
    public void savedAccountLogsInAndIsDeleted() throws Exception {
        Device device = intro(null);
        type(device, "Account name", "arda");
        type(device, "Password", "gizli");
        tap(device, "Save", 2);
        assertTrue(device.screen(), device.screen().contains("Slot 3: arda"));
        type(device, "Account name", "");
        type(device, "Password", "");
        EngineAnswers.set("SecureBootstrap.authorize", SecureBootstrap.AUTH_ACCEPTED);
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 0);
        tap(device, "Log in", 3);
        device.run(300);
        assertLogin("arda", "gizli", 11002, 13000);
        tap(device, "Delete", 2);
        assertFalse(device.screen(), device.screen().contains("Slot 3: arda"));
        tap(device, "Log in", 3);
        assertShows(device, R.string.saved_account_invalid);
    }

    /**
     * With the second server chosen, its CH2 and CH3 show the full and closed texts and Accept
     * keeps CH1. The login then uses ports 11012 and 14000 instead of 11002 and 13000.
     */
    @Test
    public void serverAndChannelAreChosenAndAFullChannelIsRefused() throws Exception {
        Device device = intro("intro-servers.json").run(300);
        assertTrue(device.screen(), device.screen().contains("Korhan — CH1"));
        tap(device, "Change server", 0);
        device.step(100);
        tap(device, "Ejder", 0);
        device.run(300);
        tap(device, "CH2", 0);
        assertShows(device, R.string.channel_full);
        tap(device, "CH3", 0);
        assertShows(device, R.string.channel_closed);
        tap(device, "Accept", 0);
        device.step(100);
        assertTrue(device.screen(), device.screen().contains("Ejder — CH1"));
        type(device, "Account name", "arda");
        type(device, "Password", "gizli");
        EngineAnswers.set("SecureBootstrap.authorize", SecureBootstrap.AUTH_ACCEPTED);
        tap(device, "Log in", 0);
        device.run(300);
        assertLogin("arda", "gizli", 11012, 14000);
    }

    /**
     * From empire 0, > and Select send empire 2. After each answer() call the created, renamed and
     * deleted characters show on screen. Failure word 2 shows the wrong-code text, and an empty
     * name in slot 2 removes the renamed character.
     */
    @Test
    public void characterIsCreatedSelectedRenamedAndDeletedInAChosenEmpire() throws Exception {
        EngineAnswers.load("stubs/engine/intro-characters.json");
        EngineAnswers.set("MainActivity.nativeGetEmpire", 0);
        Device device = intro(null);
        tap(device, ">", 0);
        tap(device, "Select", 0);
        assertEquals(2, EngineAnswers.calls("MainActivity.nativeSelectEmpire").get(0)[0]);
        assertTrue(device.screen(), device.screen().contains("Selin | Lv.55 | Arda | Lv.42"));
        tap(device, "Arda", 0);
        assertTrue(device.screen(), device.screen().contains("Warrior"));
        tap(device, "Create", 0);
        tap(device, "Sura", 0);
        tap(device, "Female", 0);
        tap(device, "Create", 0);
        type(device, "Enter a character name.", "Kara");
        tap(device, "Tamam", 0);
        assertEquals("MainActivity.nativeCreateCharacter(1, Kara, 6, 0)", Device.last("MainActivity.nativeCreateCharacter"));
        answer(device, 1, 1, 0, 1, 0, "Selin");
        device.step(2100);
        assertTrue(device.screen(), device.screen().contains("Kara | Lv.1"));
        answer(device, 0, 0, 0, 1, 1, "Selin");
        tap(device, "Start", 0);
        type(device, "Enter the new name.", "Yeni");
        tap(device, "Tamam", 0);
        assertEquals("MainActivity.nativeRenameCharacter(2, Yeni)", Device.last("MainActivity.nativeRenameCharacter"));
        answer(device, 5, 2, 0, 2, 0, "Yeni");
        assertTrue(device.screen(), device.screen().contains("Yeni | Lv.55"));
        tap(device, "Delete", 0);
        type(device, "Enter the deletion code.", "1234567");
        tap(device, "Tamam", 0);
        assertEquals("MainActivity.nativeDeleteCharacter(2, 1234567)", Device.last("MainActivity.nativeDeleteCharacter"));
        answer(device, 4, 2, 2, 3, 0, "Yeni");
        assertTrue(device.screen(), device.screen().contains("The deletion code is wrong."));
        tap(device, "Delete", 0);
        type(device, "Enter the deletion code.", "7654321");
        tap(device, "Tamam", 0);
        answer(device, 3, 2, 0, 4, 0, "");
        assertFalse(device.screen(), device.screen().contains("Yeni"));
    }

    /**
     * Network state 7 with progress 40 shows the loading view. State 9 removes it and shows the
     * in-game text, after which the session must be live and the first service must be a
     * PcSessionService.
     */
    @Test
    public void loadingScreenLeadsIntoTheGame() throws Exception {
        EngineAnswers.load("stubs/engine/intro-characters.json");
        EngineAnswers.set("MainActivity.nativeGetEmpire", 1);
        Device device = intro(null);
        tap(device, "Start", 0);
        assertEquals("MainActivity.nativeSelectCharacter(2)", Device.last("MainActivity.nativeSelectCharacter"));
        EngineAnswers.set("MainActivity.nativeGetLoadingProgress", 40);
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 7);
        device.step(100);
        assertShows(device, R.string.login_entering_game);
        device.find("PC loading progress=40 error=false");
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 9);
        device.step(100);
        assertShows(device, R.string.login_in_game);
        boolean loadingShown;
        // find fails with an AssertionError when the text is absent, which is the expected outcome
        // here.
        try {
            loadingShown = device.find("PC loading progress=40 error=false") != null;
        } catch (AssertionError gone) {
            loadingShown = false;
        }
        assertFalse(loadingShown);
        assertTrue(MainActivity.hasLiveSession());
        assertTrue(device.services.get(0) instanceof PcSessionService);
    }

    /**
     * With the integrity flag and network state 5, the content_integrity_error text from the
     * Turkish entry of the asset shows, and the roster is never asked for.
     */
    @Test
    public void changedContentStopsTheIntroWithItsMessage() throws Exception {
        Device device = intro(null);
        EngineAnswers.set("SecureBootstrap.integrityFailed", true);
        EngineAnswers.set("MainActivity.nativeGetNetworkState", 5);
        device.step(100);
        String message = new org.json.JSONObject(PatchDownloadService.asset(device.application, "launcher-languages.json"))
                .getJSONObject("tr").getString("content_integrity_error");
        assertTrue(device.screen(), device.screen().contains(message));
        assertTrue(EngineAnswers.calls("MainActivity.nativeGetCharacters").isEmpty());
    }

    private static Device intro(String scenario) {
        if (scenario != null) EngineAnswers.load("stubs/engine/" + scenario);
        SecureBootstrap.contentRoot = "stubs/content";
        return new Device().start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).step(100);
    }

    /** The engine's answer to a request of the select screen (nativeGetSelectState [3], [4], [5],
     *  [7], [10]) and the roster after it: Arda, the new Kara in slot 1 and the named one in slot 2. */
    private static void answer(Device device, int code, int slot, int failure, int revision, int renameRequired,
            String name) throws Exception {
        // Each codes array has 15 entries. The first %d fills entry 0 and the second fills entry
        // 5, which the screen shows as the level, so 3, 55 gives Lv.55.
        String codes = ", \"codes\": [%d, 3, 4, 3, 6, %d, 0, 0, 0, 0, 0, 0, 0, 0, 0]}";
        // The result has five roster entries: three characters and then two empty objects.
        EngineAnswers.set("MainActivity.nativeGetCharacters", new JSONArray("[{\"name\": \"Arda\"" + String.format(codes, 0, 42)
                + ", {\"name\": \"Kara\"" + String.format(codes, 6, 1) + ", {\"name\": \"" + name + "\""
                + String.format(codes, 3, 55) + ", {}, {}]"));
        EngineAnswers.set("MainActivity.nativeGetSelectState", new JSONArray(Arrays.asList(0, 0, 0, code, slot, failure, 0,
                revision, 0, 0, renameRequired)));
        device.step(100);
    }

    private static void assertLogin(String account, String password, int authPort, int gamePort) {
        assertEquals("MainActivity.nativeLogin(127.0.0.1, " + authPort + ", 127.0.0.1, " + gamePort + ", " + account
                + ", " + password + ")", Device.last("MainActivity.nativeLogin"));
    }

    private static void assertShows(Device device, int text) {
        String expected = device.activity().getString(text);
        assertTrue(expected + " in " + device.screen(), device.screen().contains(expected));
    }

    private static void type(Device device, String hint, String text) {
        device.input(hint + "=" + text);
    }

    /** Taps the index-th (from 0) view that shows text. */
    private static void tap(Device device, String text, int index) {
        // Any index other than 0 appends #index+1, so index 2 becomes Save#3.
        device.input(index == 0 ? text : text + "#" + (index + 1));
    }
}
