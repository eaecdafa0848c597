/*
 * Stand-in for the native game engine: one Robolectric shadow per class of the project that has
 * native methods. Naming the class makes Robolectric instrument it, so its System.loadLibrary calls
 * do nothing, and each native method below hands its call to EngineAnswers, which logs it and
 * returns the answer of the scenario or the test. PcAssets.nativeRead, the content-pack reader,
 * reads the file path under the folder pack instead (null when it is missing), and
 * PcGuildMarks.nativeCrypt/nativeBlock, unless answered, do the engine's cipher and block decoding
 * that GuildMarkServer shares.
 */
package com.fenlemex.client.mobile.engine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowViewGroup;

public final class NativeShadows {
    private NativeShadows() {}

    @Implements(className = "com.fenlemex.client.mobile.MainActivity", isInAndroidSdk = false)
    public static class MainActivity extends ShadowActivity {
        @Implementation
        protected static void nativeSetMobileDisplay(int quality, int reserved) {
            EngineAnswers.call(void.class, "MainActivity.nativeSetMobileDisplay", quality, reserved);
        }

        @Implementation
        protected static int nativeGetIntroReady() {
            // With nothing set for a key, each int method here gets 0 and each boolean method gets
            // false, because EngineAnswers.convert turns a missing or JSON-null answer into a
            // boxed default before the cast. Methods returning arrays or strings get null instead.
            return (int) EngineAnswers.call(int.class, "MainActivity.nativeGetIntroReady");
        }

        @Implementation
        protected static void nativeRotateIntroPreview(int preview, int delta) {
            EngineAnswers.call(void.class, "MainActivity.nativeRotateIntroPreview", preview, delta);
        }

        @Implementation
        protected static int nativeGetBackgroundConnectionStatus() {
            return (int) EngineAnswers.call(int.class, "MainActivity.nativeGetBackgroundConnectionStatus");
        }

        @Implementation
        protected static int[] nativeGetServerFeatureState() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetServerFeatureState");
        }

        @Implementation
        protected static String nativePlayerReportResult() {
            return (String) EngineAnswers.call(String.class, "MainActivity.nativePlayerReportResult");
        }

        @Implementation
        protected static boolean submitCoupon(String code) {
            return (boolean) EngineAnswers.call(boolean.class, "MainActivity.submitCoupon", code);
        }

        @Implementation
        protected static String nativeGetServerInfo() {
            return (String) EngineAnswers.call(String.class, "MainActivity.nativeGetServerInfo");
        }

        @Implementation
        protected static void nativeLogin(String authHost, int authPort, String gameHost, int gamePort, String account, byte[] password) {
            EngineAnswers.call(void.class, "MainActivity.nativeLogin", authHost, authPort, gameHost, gamePort, account, password);
        }

        @Implementation
        protected static int nativeGetNetworkState() {
            return (int) EngineAnswers.call(int.class, "MainActivity.nativeGetNetworkState");
        }

        @Implementation
        protected static String nativeGetLoginFailure() {
            return (String) EngineAnswers.call(String.class, "MainActivity.nativeGetLoginFailure");
        }

        @Implementation
        protected static void nativeLogout() {
            EngineAnswers.call(void.class, "MainActivity.nativeLogout");
        }

        @Implementation
        protected static int nativeGetEmpire() {
            return (int) EngineAnswers.call(int.class, "MainActivity.nativeGetEmpire");
        }

        @Implementation
        protected static void nativeSelectEmpire(int empire) {
            EngineAnswers.call(void.class, "MainActivity.nativeSelectEmpire", empire);
        }

        @Implementation
        protected static String nativeGetCharacters() {
            return (String) EngineAnswers.call(String.class, "MainActivity.nativeGetCharacters");
        }

        @Implementation
        protected static int[] nativeGetSelectState() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetSelectState");
        }

        @Implementation
        protected static void nativeSelectCharacter(int slot) {
            EngineAnswers.call(void.class, "MainActivity.nativeSelectCharacter", slot);
        }

        @Implementation
        protected static void nativeCreateCharacter(int slot, byte[] name, int race, int shape) {
            EngineAnswers.call(void.class, "MainActivity.nativeCreateCharacter", slot, name, race, shape);
        }

        @Implementation
        protected static void nativeDeleteCharacter(int slot, byte[] code) {
            EngineAnswers.call(void.class, "MainActivity.nativeDeleteCharacter", slot, code);
        }

        @Implementation
        protected static void nativeRenameCharacter(int slot, byte[] name) {
            EngineAnswers.call(void.class, "MainActivity.nativeRenameCharacter", slot, name);
        }

        @Implementation
        protected static int nativeGetLoadingProgress() {
            return (int) EngineAnswers.call(int.class, "MainActivity.nativeGetLoadingProgress");
        }

        @Implementation
        protected static void nativeRequestPortrait(byte[] name) {
            EngineAnswers.call(void.class, "MainActivity.nativeRequestPortrait", name);
        }

        @Implementation
        protected static int[] nativeGetHudState() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetHudState");
        }

        @Implementation
        protected static int[] nativeGetPoints() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetPoints");
        }

        @Implementation
        protected static int[] nativeGetAffectRows() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetAffectRows");
        }

        @Implementation
        protected static int[] nativeReadInventory(int revision, int epoch) {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeReadInventory", revision, epoch);
        }

        @Implementation
        protected static int[] nativeReadHighlights(int revision, int epoch) {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeReadHighlights", revision, epoch);
        }

        @Implementation
        protected static long[] nativeGetItemReferences() {
            return (long[]) EngineAnswers.call(long[].class, "MainActivity.nativeGetItemReferences");
        }

        @Implementation
        protected static int[] nativeGetSkillState() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetSkillState");
        }

        @Implementation
        protected static int[] nativeGetBlessingCooldowns() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetBlessingCooldowns");
        }

        @Implementation
        protected static byte[] nativeGetChatDelta() {
            return (byte[]) EngineAnswers.call(byte[].class, "MainActivity.nativeGetChatDelta");
        }

        @Implementation
        protected static boolean nativeSendChat(int type, byte[] text) {
            return (boolean) EngineAnswers.call(boolean.class, "MainActivity.nativeSendChat", type, text);
        }

        @Implementation
        protected static int[] nativeGetTargetState() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetTargetState");
        }

        @Implementation
        protected static String nativeGetTargetName() {
            return (String) EngineAnswers.call(String.class, "MainActivity.nativeGetTargetName");
        }

        @Implementation
        protected static void nativeClearTarget() {
            EngineAnswers.call(void.class, "MainActivity.nativeClearTarget");
        }

        @Implementation
        protected static int[] nativeGetMinimapState() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetMinimapState");
        }

        @Implementation
        protected static void nativeControls(float moveX, float moveY, int attack) {
            EngineAnswers.call(void.class, "MainActivity.nativeControls", moveX, moveY, attack);
        }

        @Implementation
        protected static void nativeCamera(float yaw, float pitch, float zoom) {
            EngineAnswers.call(void.class, "MainActivity.nativeCamera", yaw, pitch, zoom);
        }

        @Implementation
        protected static void nativeUseSkill(int id) {
            EngineAnswers.call(void.class, "MainActivity.nativeUseSkill", id);
        }

        @Implementation
        protected static void nativeUseItem(int window, int cell, int vnum) {
            EngineAnswers.call(void.class, "MainActivity.nativeUseItem", window, cell, vnum);
        }

        @Implementation
        protected static int[] nativeGetItemDetail(int window, int cell) {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetItemDetail", window, cell);
        }

        @Implementation
        protected static void nativeMoveItem(int fromWindow, int fromCell, int toWindow, int toCell, int count) {
            EngineAnswers.call(void.class, "MainActivity.nativeMoveItem", fromWindow, fromCell, toWindow, toCell, count);
        }

        @Implementation
        protected static void nativeUseItemOn(int sourceCell, int targetCell) {
            EngineAnswers.call(void.class, "MainActivity.nativeUseItemOn", sourceCell, targetCell);
        }

        @Implementation
        protected static void nativeDropItem(int window, int cell, int count) {
            EngineAnswers.call(void.class, "MainActivity.nativeDropItem", window, cell, count);
        }

        @Implementation
        protected static void nativeDestroyItem(int window, int cell) {
            EngineAnswers.call(void.class, "MainActivity.nativeDestroyItem", window, cell);
        }

        @Implementation
        protected static void nativeSellItem(int window, int cell, int count) {
            EngineAnswers.call(void.class, "MainActivity.nativeSellItem", window, cell, count);
        }

        @Implementation
        protected static int nativeSortInventory(boolean extra, int category) {
            return (int) EngineAnswers.call(int.class, "MainActivity.nativeSortInventory", extra, category);
        }

        @Implementation
        protected static int[] nativeGetGayaState() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetGayaState");
        }

        @Implementation
        protected static int[] nativeGetExtensionState() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetExtensionState");
        }

        @Implementation
        protected static void nativeExtendInventory(int index) {
            EngineAnswers.call(void.class, "MainActivity.nativeExtendInventory", index);
        }

        @Implementation
        protected static int[] nativeGetExtensionResult() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetExtensionResult");
        }

        @Implementation
        protected static boolean nativeSendEmoticon(int wire) {
            return (boolean) EngineAnswers.call(boolean.class, "MainActivity.nativeSendEmoticon", wire);
        }

        @Implementation
        protected static void nativeRide() {
            EngineAnswers.call(void.class, "MainActivity.nativeRide");
        }

        @Implementation
        protected static int[] nativeGetRideState() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetRideState");
        }

        @Implementation
        protected static void nativeFishing() {
            EngineAnswers.call(void.class, "MainActivity.nativeFishing");
        }

        @Implementation
        protected static void nativePickup() {
            EngineAnswers.call(void.class, "MainActivity.nativePickup");
        }

        @Implementation
        protected static String[] nativeGetPlayerIdentity() {
            return (String[]) EngineAnswers.call(String[].class, "MainActivity.nativeGetPlayerIdentity");
        }

        @Implementation
        protected static int[] nativeGetBonusTotals() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetBonusTotals");
        }

        @Implementation
        protected static boolean nativeSendCommand(String command) {
            return (boolean) EngineAnswers.call(boolean.class, "MainActivity.nativeSendCommand", command);
        }

        @Implementation
        protected static void nativeEmotion(int emotion) {
            EngineAnswers.call(void.class, "MainActivity.nativeEmotion", emotion);
        }

        @Implementation
        protected static void nativeUpgradeSkill(int slot) {
            EngineAnswers.call(void.class, "MainActivity.nativeUpgradeSkill", slot);
        }

        @Implementation
        protected static byte[][] nativeGetQuestPackets() {
            return (byte[][]) EngineAnswers.call(byte[][].class, "MainActivity.nativeGetQuestPackets");
        }

        @Implementation
        protected static boolean nativeQuestReply(int epoch, int action, int value, int extra, byte[] text) {
            return (boolean) EngineAnswers.call(boolean.class, "MainActivity.nativeQuestReply", epoch, action, value, extra, text);
        }

        @Implementation
        protected static void nativeSetGraphics(boolean fog, int shadowTarget, int shadowQuality) {
            EngineAnswers.call(void.class, "MainActivity.nativeSetGraphics", fog, shadowTarget, shadowQuality);
        }

        @Implementation
        protected static void nativeSetCameraMode(int mode) {
            EngineAnswers.call(void.class, "MainActivity.nativeSetCameraMode", mode);
        }

        @Implementation
        protected static String[] nativeGetChannelNames() {
            return (String[]) EngineAnswers.call(String[].class, "MainActivity.nativeGetChannelNames");
        }

        @Implementation
        protected static int[] nativeGetChannelLoads() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetChannelLoads");
        }

        @Implementation
        protected static int nativeGetChannel() {
            return (int) EngineAnswers.call(int.class, "MainActivity.nativeGetChannel");
        }

        @Implementation
        protected static void nativeChangeChannel(int index) {
            EngineAnswers.call(void.class, "MainActivity.nativeChangeChannel", index);
        }

        @Implementation
        protected static boolean nativePlayerReport(String report) {
            return (boolean) EngineAnswers.call(boolean.class, "MainActivity.nativePlayerReport", report);
        }

        @Implementation
        protected static int[] nativeGetShopTable() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetShopTable");
        }

        @Implementation
        protected static void nativeFindShop(int entity, int map, int x, int y) {
            EngineAnswers.call(void.class, "MainActivity.nativeFindShop", entity, map, x, y);
        }

        @Implementation
        protected static boolean nativeIsDead() {
            return (boolean) EngineAnswers.call(boolean.class, "MainActivity.nativeIsDead");
        }

        @Implementation
        protected static String nativeItemWorkshopResponse(int request) {
            return (String) EngineAnswers.call(String.class, "MainActivity.nativeItemWorkshopResponse", request);
        }

        @Implementation
        protected static void nativeRestart(boolean town) {
            EngineAnswers.call(void.class, "MainActivity.nativeRestart", town);
        }

        @Implementation
        protected static String nativeCalendarResponse(int request) {
            return (String) EngineAnswers.call(String.class, "MainActivity.nativeCalendarResponse", request);
        }

        @Implementation
        protected static String nativePuzzleResponse() {
            return (String) EngineAnswers.call(String.class, "MainActivity.nativePuzzleResponse");
        }

        @Implementation
        protected static int[] nativeGetFishingState() {
            return (int[]) EngineAnswers.call(int[].class, "MainActivity.nativeGetFishingState");
        }

        @Implementation
        protected static boolean nativeFishingAction(int state, int value, int revision) {
            return (boolean) EngineAnswers.call(boolean.class, "MainActivity.nativeFishingAction", state, value, revision);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcAfkController", isInAndroidSdk = false)
    public static class PcAfkController {
        @Implementation
        protected static int[] nativeState() {
            return (int[]) EngineAnswers.call(int[].class, "PcAfkController.nativeState");
        }

        @Implementation
        protected static boolean nativeConfigure(int epoch, int wait, int logout, boolean release) {
            return (boolean) EngineAnswers.call(boolean.class, "PcAfkController.nativeConfigure", epoch, wait, logout, release);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcAssets", isInAndroidSdk = false)
    public static class PcAssets {
        @Implementation
        protected static byte[] nativeRead(String pack, String path) {
            File file = new File(pack, path);
            try {
                // The path is joined to the pack folder and read as a plain file, with no pack
                // format behind it. A missing file and a failed read both give null.
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            } catch (IOException e) {
                return null;
            }
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcAtlasView", isInAndroidSdk = false)
    public static class PcAtlasView extends ShadowView {
        @Implementation
        protected static String[] nativeLandRows() {
            return (String[]) EngineAnswers.call(String[].class, "PcAtlasView.nativeLandRows");
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcAutoHuntView", isInAndroidSdk = false)
    public static class PcAutoHuntView extends ShadowViewGroup {
        @Implementation
        protected static boolean nativeConfigure(int[] words) {
            return (boolean) EngineAnswers.call(boolean.class, "PcAutoHuntView.nativeConfigure", words);
        }

        @Implementation
        protected static int[] nativeState() {
            return (int[]) EngineAnswers.call(int[].class, "PcAutoHuntView.nativeState");
        }

        @Implementation
        protected static void nativePreviewRange(int owner, int range) {
            EngineAnswers.call(void.class, "PcAutoHuntView.nativePreviewRange", owner, range);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcAutoPotionView", isInAndroidSdk = false)
    public static class PcAutoPotionView extends ShadowViewGroup {
        @Implementation
        protected static int[] nativeState() {
            return (int[]) EngineAnswers.call(int[].class, "PcAutoPotionView.nativeState");
        }

        @Implementation
        protected static boolean nativeConfigure(int[] words) {
            return (boolean) EngineAnswers.call(boolean.class, "PcAutoPotionView.nativeConfigure", words);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcAuxiliaryUi", isInAndroidSdk = false)
    public static class PcAuxiliaryUi extends ShadowViewGroup {
        @Implementation
        protected static int[] nativeState() {
            return (int[]) EngineAnswers.call(int[].class, "PcAuxiliaryUi.nativeState");
        }

        @Implementation
        protected static boolean nativeRequest(int epoch, int operation, int revision, int value, int value2, byte[] sign, int[] fields) {
            return (boolean) EngineAnswers.call(boolean.class, "PcAuxiliaryUi.nativeRequest", epoch, operation, revision, value, value2, sign, fields);
        }

        @Implementation
        protected static boolean nativeGuildCommand(int epoch, int category, int object, int value, byte[] sign) {
            return (boolean) EngineAnswers.call(boolean.class, "PcAuxiliaryUi.nativeGuildCommand", epoch, category, object, value, sign);
        }

        @Implementation
        protected static int[] nativePrices(int epoch, int vnum) {
            return (int[]) EngineAnswers.call(int[].class, "PcAuxiliaryUi.nativePrices", epoch, vnum);
        }

        @Implementation
        protected static int[] nativePlacement(int epoch, boolean map) {
            return (int[]) EngineAnswers.call(int[].class, "PcAuxiliaryUi.nativePlacement", epoch, map);
        }

        @Implementation
        protected static boolean nativePreview(int epoch, int race, boolean guild, boolean align, float[] placement) {
            return (boolean) EngineAnswers.call(boolean.class, "PcAuxiliaryUi.nativePreview", epoch, race, guild, align, placement);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcBattlePassView", isInAndroidSdk = false)
    public static class PcBattlePassView extends ShadowViewGroup {
        @Implementation
        protected static String[] nativeSnapshot() {
            return (String[]) EngineAnswers.call(String[].class, "PcBattlePassView.nativeSnapshot");
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int action) {
            return (boolean) EngineAnswers.call(boolean.class, "PcBattlePassView.nativeAction", epoch, action);
        }

        @Implementation
        protected static boolean nativeTicket(int epoch, int cell, int revision) {
            return (boolean) EngineAnswers.call(boolean.class, "PcBattlePassView.nativeTicket", epoch, cell, revision);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcCommunityView", isInAndroidSdk = false)
    public static class PcCommunityView extends ShadowViewGroup {
        @Implementation
        protected static boolean nativeAction(int epoch, int action, int target, byte[] text) {
            return (boolean) EngineAnswers.call(boolean.class, "PcCommunityView.nativeAction", epoch, action, target, text);
        }

        @Implementation
        protected static byte[] nativeSnapshot(int epoch, int revision) {
            return (byte[]) EngineAnswers.call(byte[].class, "PcCommunityView.nativeSnapshot", epoch, revision);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcCraftView", isInAndroidSdk = false)
    public static class PcCraftView extends ShadowViewGroup {
        @Implementation
        protected static int[] nativeSnapshot() {
            return (int[]) EngineAnswers.call(int[].class, "PcCraftView.nativeSnapshot");
        }

        @Implementation
        protected static boolean nativeAction(int[] state) {
            return (boolean) EngineAnswers.call(boolean.class, "PcCraftView.nativeAction", state);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcCubeView", isInAndroidSdk = false)
    public static class PcCubeView extends ShadowViewGroup {
        @Implementation
        protected static int[] nativeState() {
            return (int[]) EngineAnswers.call(int[].class, "PcCubeView.nativeState");
        }

        @Implementation
        protected static boolean nativeAction(int main, int session, int fileCrc, int recipe, int multiplier, int cell, boolean close) {
            return (boolean) EngineAnswers.call(boolean.class, "PcCubeView.nativeAction", main, session, fileCrc, recipe, multiplier, cell, close);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcDeviceActivityView", isInAndroidSdk = false)
    public static class PcDeviceActivityView extends ShadowViewGroup {
        @Implementation
        protected static String[] nativeSnapshot() {
            return (String[]) EngineAnswers.call(String[].class, "PcDeviceActivityView.nativeSnapshot");
        }

        @Implementation
        protected static boolean nativeCommand(int requestEpoch, String command) {
            return (boolean) EngineAnswers.call(boolean.class, "PcDeviceActivityView.nativeCommand", requestEpoch, command);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcDragonSoulView", isInAndroidSdk = false)
    public static class PcDragonSoulView extends ShadowViewGroup {
        @Implementation
        protected static boolean nativeAction(int[] request) {
            return (boolean) EngineAnswers.call(boolean.class, "PcDragonSoulView.nativeAction", request);
        }

        @Implementation
        protected static int[] nativeState() {
            return (int[]) EngineAnswers.call(int[].class, "PcDragonSoulView.nativeState");
        }

        @Implementation
        protected static void nativeInspect(int revision, int cell, int vnum) {
            EngineAnswers.call(void.class, "PcDragonSoulView.nativeInspect", revision, cell, vnum);
        }

        @Implementation
        protected static int[] nativeHighlights() {
            return (int[]) EngineAnswers.call(int[].class, "PcDragonSoulView.nativeHighlights");
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcDuelView", isInAndroidSdk = false)
    public static class PcDuelView extends ShadowViewGroup {
        @Implementation
        protected static boolean nativeCommand(int epoch, String command) {
            return (boolean) EngineAnswers.call(boolean.class, "PcDuelView.nativeCommand", epoch, command);
        }

        @Implementation
        protected static String[] nativeSnapshot() {
            return (String[]) EngineAnswers.call(String[].class, "PcDuelView.nativeSnapshot");
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcEventWindow", isInAndroidSdk = false)
    public static class PcEventWindow extends ShadowViewGroup {
        @Implementation
        protected static int[] nativePoll(int epoch, int sequence) {
            return (int[]) EngineAnswers.call(int[].class, "PcEventWindow.nativePoll", epoch, sequence);
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int game, int event, int x, int y) {
            return (boolean) EngineAnswers.call(boolean.class, "PcEventWindow.nativeAction", epoch, game, event, x, y);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcExchangeView", isInAndroidSdk = false)
    public static class PcExchangeView extends ShadowViewGroup {
        @Implementation
        protected static int[] nativeSnapshot() {
            return (int[]) EngineAnswers.call(int[].class, "PcExchangeView.nativeSnapshot");
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int session, int revision, int action, int targetType, int targetIndex, int item, int word7, int word8, int word9) {
            return (boolean) EngineAnswers.call(boolean.class, "PcExchangeView.nativeAction", epoch, session, revision, action, targetType, targetIndex, item, word7, word8, word9);
        }

        @Implementation
        protected static String nativeName() {
            return (String) EngineAnswers.call(String.class, "PcExchangeView.nativeName");
        }

        @Implementation
        protected static int[] nativeInventoryBlocked() {
            return (int[]) EngineAnswers.call(int[].class, "PcExchangeView.nativeInventoryBlocked");
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcGameAudio", isInAndroidSdk = false)
    public static class PcGameAudio {
        @Implementation
        protected static String[] nativeContext() {
            return (String[]) EngineAnswers.call(String[].class, "PcGameAudio.nativeContext");
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcGrowthPetView", isInAndroidSdk = false)
    public static class PcGrowthPetView extends ShadowViewGroup {
        @Implementation
        protected static String[] nativeSnapshot() {
            return (String[]) EngineAnswers.call(String[].class, "PcGrowthPetView.nativeSnapshot");
        }

        @Implementation
        protected static boolean nativeCommand(int generation, String command) {
            return (boolean) EngineAnswers.call(boolean.class, "PcGrowthPetView.nativeCommand", generation, command);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcGuildMarks", isInAndroidSdk = false)
    public static class PcGuildMarks {
        // The cipher and the block decoder are the engine's own work, shared with GuildMarkServer;
        // an answer set by the scenario or a test comes first.
        @Implementation
        protected static byte[] nativeCrypt(byte[] data, boolean encrypt) {
            byte[] answer = (byte[]) EngineAnswers.call(byte[].class, "PcGuildMarks.nativeCrypt", data, encrypt);
            // A null answer, from no setting or a JSON null, falls through to the shared cipher.
            // An answer that is set is returned as given, so the input bytes are not used then.
            return answer != null ? answer : GuildMarkServer.crypt(data, encrypt);
        }

        @Implementation
        protected static int[] nativeBlock(byte[] compressed) {
            int[] answer = (int[]) EngineAnswers.call(int[].class, "PcGuildMarks.nativeBlock", compressed);
            // With no answer set, the shared decoder inflates the bytes. It gives null when they
            // do not inflate to a whole 3072-pixel block, for example when the data is cut short.
            return answer != null ? answer : GuildMarkServer.block(compressed);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcGuildView", isInAndroidSdk = false)
    public static class PcGuildView extends ShadowViewGroup {
        @Implementation
        protected static String[] nativeSnapshot() {
            return (String[]) EngineAnswers.call(String[].class, "PcGuildView.nativeSnapshot");
        }

        @Implementation
        protected static boolean nativeCanUpload(int epoch, int vid, boolean ground) {
            return (boolean) EngineAnswers.call(boolean.class, "PcGuildView.nativeCanUpload", epoch, vid, ground);
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int owner, int kind, int a, int b, byte[] text) {
            return (boolean) EngineAnswers.call(boolean.class, "PcGuildView.nativeAction", epoch, owner, kind, a, b, text);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcIkarusBusinessView", isInAndroidSdk = false)
    public static class PcIkarusBusinessView extends ShadowViewGroup {
        @Implementation
        protected static boolean nativeBusiness(int epoch, boolean open) {
            return (boolean) EngineAnswers.call(boolean.class, "PcIkarusBusinessView.nativeBusiness", epoch, open);
        }

        @Implementation
        protected static void nativeView(int epoch, int mode) {
            EngineAnswers.call(void.class, "PcIkarusBusinessView.nativeView", epoch, mode);
        }

        @Implementation
        protected static byte[][] nativeSnapshot(int epoch, int revision) {
            return (byte[][]) EngineAnswers.call(byte[][].class, "PcIkarusBusinessView.nativeSnapshot", epoch, revision);
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int kind, byte[] body, byte[] expected, int index) {
            return (boolean) EngineAnswers.call(boolean.class, "PcIkarusBusinessView.nativeAction", epoch, kind, body, expected, index);
        }

        @Implementation
        protected static int nativeFindShop(int epoch, int entity, int map, int x, int y) {
            return (int) EngineAnswers.call(int.class, "PcIkarusBusinessView.nativeFindShop", epoch, entity, map, x, y);
        }

        @Implementation
        protected static boolean nativeWhisper(int epoch, byte[] packet) {
            return (boolean) EngineAnswers.call(boolean.class, "PcIkarusBusinessView.nativeWhisper", epoch, packet);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcItemShopView", isInAndroidSdk = false)
    public static class PcItemShopView extends ShadowViewGroup {
        @Implementation
        protected static long[] nativeContext() {
            return (long[]) EngineAnswers.call(long[].class, "PcItemShopView.nativeContext");
        }

        @Implementation
        protected static byte[] nativePacket(int epoch, int kind, int revision) {
            return (byte[]) EngineAnswers.call(byte[].class, "PcItemShopView.nativePacket", epoch, kind, revision);
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int kind, int revision, int productId, int quantity, long requestId, int language) {
            return (boolean) EngineAnswers.call(boolean.class, "PcItemShopView.nativeAction", epoch, kind, revision, productId, quantity, requestId, language);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcLootPartyView", isInAndroidSdk = false)
    public static class PcLootPartyView extends ShadowViewGroup {
        @Implementation
        protected static byte[] nativeSnapshot(int revision) {
            return (byte[]) EngineAnswers.call(byte[].class, "PcLootPartyView.nativeSnapshot", revision);
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int op, int vid, int value) {
            return (boolean) EngineAnswers.call(boolean.class, "PcLootPartyView.nativeAction", epoch, op, vid, value);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcLuckyBox", isInAndroidSdk = false)
    public static class PcLuckyBox {
        @Implementation
        protected static int[] nativeState() {
            return (int[]) EngineAnswers.call(int[].class, "PcLuckyBox.nativeState");
        }

        @Implementation
        protected static boolean nativeAction(int box, int revision, int option) {
            return (boolean) EngineAnswers.call(boolean.class, "PcLuckyBox.nativeAction", box, revision, option);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcMailbox", isInAndroidSdk = false)
    public static class PcMailbox {
        @Implementation
        protected static String[] nativeState() {
            return (String[]) EngineAnswers.call(String[].class, "PcMailbox.nativeState");
        }

        @Implementation
        protected static boolean nativeAction(int main, int session, int action, int postId) {
            return (boolean) EngineAnswers.call(boolean.class, "PcMailbox.nativeAction", main, session, action, postId);
        }

        @Implementation
        protected static boolean nativeWrite(int main, int session, boolean checkOnly, byte[] name, byte[] subject, byte[] text, int yang, int won, int slotKind, int slotFlags, int vnum, int count) {
            return (boolean) EngineAnswers.call(boolean.class, "PcMailbox.nativeWrite", main, session, checkOnly, name, subject, text, yang, won, slotKind, slotFlags, vnum, count);
        }

        @Implementation
        protected static int[] nativeDetail(int main, int session, int postId) {
            return (int[]) EngineAnswers.call(int[].class, "PcMailbox.nativeDetail", main, session, postId);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcMinimapView", isInAndroidSdk = false)
    public static class PcMinimapView extends ShadowView {
        @Implementation
        protected static boolean nativeReadPose(float[] pose) {
            // The pose is the answer's numbers, copied into the caller's array.
            float[] answer = (float[]) EngineAnswers.call(float[].class, "PcMinimapView.nativeReadPose", pose);
            // With nothing set, the caller's array stays as it was and false is returned.
            if (answer == null) return false;
            // An answer longer than pose is cut to pose's length. A shorter answer fills only the
            // start of pose and leaves the rest unchanged.
            System.arraycopy(answer, 0, pose, 0, Math.min(answer.length, pose.length));
            return true;
        }

        @Implementation
        protected static int[] nativeMarkers() {
            return (int[]) EngineAnswers.call(int[].class, "PcMinimapView.nativeMarkers");
        }

        @Implementation
        protected static String nativeMapName() {
            return (String) EngineAnswers.call(String.class, "PcMinimapView.nativeMapName");
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcNameplatesView", isInAndroidSdk = false)
    public static class PcNameplatesView extends ShadowView {
        @Implementation
        protected static String[] nativeLabels(int revision) {
            return (String[]) EngineAnswers.call(String[].class, "PcNameplatesView.nativeLabels", revision);
        }

        @Implementation
        protected static void nativeRaster(long vid, int width, int height, float originX, float originY, int kind, int[] pixels) {
            // Nothing is drawn here: the pixels are only logged, and an array of more than 24
            // items shows its first 24 and its length.
            EngineAnswers.call(void.class, "PcNameplatesView.nativeRaster", vid, width, height, originX, originY, kind, pixels);
        }

        @Implementation
        protected static int[] nativePlayerGauge() {
            return (int[]) EngineAnswers.call(int[].class, "PcNameplatesView.nativePlayerGauge");
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcNpcWorkshopView", isInAndroidSdk = false)
    public static class PcNpcWorkshopView extends ShadowViewGroup {
        @Implementation
        protected static int[] nativeSnapshot() {
            return (int[]) EngineAnswers.call(int[].class, "PcNpcWorkshopView.nativeSnapshot");
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int session, int action, int slot, int inventoryWindow, int inventorySlot, int vnum) {
            return (boolean) EngineAnswers.call(boolean.class, "PcNpcWorkshopView.nativeAction", epoch, session, action, slot, inventoryWindow, inventorySlot, vnum);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcProgressionView", isInAndroidSdk = false)
    public static class PcProgressionView extends ShadowViewGroup {
        @Implementation
        protected static int[] nativeSnapshot() {
            return (int[]) EngineAnswers.call(int[].class, "PcProgressionView.nativeSnapshot");
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int kind, int revision, int action, byte[] text) {
            return (boolean) EngineAnswers.call(boolean.class, "PcProgressionView.nativeAction", epoch, kind, revision, action, text);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcRefineView", isInAndroidSdk = false)
    public static class PcRefineView extends ShadowViewGroup {
        @Implementation
        protected static int[] nativeSnapshot() {
            return (int[]) EngineAnswers.call(int[].class, "PcRefineView.nativeSnapshot");
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int revision, boolean yes) {
            return (boolean) EngineAnswers.call(boolean.class, "PcRefineView.nativeAction", epoch, revision, yes);
        }

        @Implementation
        protected static boolean nativeDrop(int epoch, int hash, int tab, int slot, int category, float vx, float vy) {
            return (boolean) EngineAnswers.call(boolean.class, "PcRefineView.nativeDrop", epoch, hash, tab, slot, category, vx, vy);
        }

        @Implementation
        protected static int nativeDropResult() {
            return (int) EngineAnswers.call(int.class, "PcRefineView.nativeDropResult");
        }

        @Implementation
        protected static boolean nativeGive(int epoch, int bag, int hash, int count, int tab, int slot) {
            return (boolean) EngineAnswers.call(boolean.class, "PcRefineView.nativeGive", epoch, bag, hash, count, tab, slot);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcShopView", isInAndroidSdk = false)
    public static class PcShopView extends ShadowView {
        @Implementation
        protected static int[] nativeContext() {
            return (int[]) EngineAnswers.call(int[].class, "PcShopView.nativeContext");
        }

        @Implementation
        protected static int[] nativeOffer(int slot) {
            return (int[]) EngineAnswers.call(int[].class, "PcShopView.nativeOffer", slot);
        }

        @Implementation
        protected static byte[][] nativeTabNames() {
            return (byte[][]) EngineAnswers.call(byte[][].class, "PcShopView.nativeTabNames");
        }

        @Implementation
        protected static boolean nativeAction(int kind, int epoch, int cell, int slot, int vnum, int count, int[] snapshot) {
            return (boolean) EngineAnswers.call(boolean.class, "PcShopView.nativeAction", kind, epoch, cell, slot, vnum, count, snapshot);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcSkillAffectView", isInAndroidSdk = false)
    public static class PcSkillAffectView extends ShadowView {
        @Implementation
        protected static int nativeVisibleCount() {
            return (int) EngineAnswers.call(int.class, "PcSkillAffectView.nativeVisibleCount");
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcStorageView", isInAndroidSdk = false)
    public static class PcStorageView extends ShadowViewGroup {
        @Implementation
        protected static int[] nativeState() {
            return (int[]) EngineAnswers.call(int[].class, "PcStorageView.nativeState");
        }

        @Implementation
        protected static boolean nativeMove(int session, int location, int rev, int item, int cover, int cell, int vnum, int count) {
            return (boolean) EngineAnswers.call(boolean.class, "PcStorageView.nativeMove", session, location, rev, item, cover, cell, vnum, count);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcSystemMenu", isInAndroidSdk = false)
    public static class PcSystemMenu extends ShadowViewGroup {
        @Implementation
        protected static void nativeFastPickup(boolean enable) {
            EngineAnswers.call(void.class, "PcSystemMenu.nativeFastPickup", enable);
        }

        @Implementation
        protected static void nativeSalesText(boolean enable) {
            EngineAnswers.call(void.class, "PcSystemMenu.nativeSalesText", enable);
        }

        @Implementation
        protected static void nativeNameOptions(boolean always) {
            EngineAnswers.call(void.class, "PcSystemMenu.nativeNameOptions", always);
        }

        @Implementation
        protected static void nativeShopDistance(int distance) {
            EngineAnswers.call(void.class, "PcSystemMenu.nativeShopDistance", distance);
        }

        @Implementation
        protected static void nativeDamageOptions(boolean show, boolean multiple, boolean modern) {
            EngineAnswers.call(void.class, "PcSystemMenu.nativeDamageOptions", show, multiple, modern);
        }

        @Implementation
        protected static void nativeWeatherOptions(boolean night, boolean snow, boolean texture) {
            EngineAnswers.call(void.class, "PcSystemMenu.nativeWeatherOptions", night, snow, texture);
        }

        @Implementation
        protected static int nativeLootFilterToken() {
            return (int) EngineAnswers.call(int.class, "PcSystemMenu.nativeLootFilterToken");
        }

        @Implementation
        protected static boolean nativeSubmitLootFilter(int token, byte[] state) {
            return (boolean) EngineAnswers.call(boolean.class, "PcSystemMenu.nativeSubmitLootFilter", token, state);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcTargetInfoView", isInAndroidSdk = false)
    public static class PcTargetInfoView extends ShadowViewGroup {
        @Implementation
        protected static long[] nativeDetails() {
            return (long[]) EngineAnswers.call(long[].class, "PcTargetInfoView.nativeDetails");
        }

        @Implementation
        protected static int[] nativeDrops() {
            return (int[]) EngineAnswers.call(int[].class, "PcTargetInfoView.nativeDrops");
        }

        @Implementation
        protected static boolean nativeRequest(int vid) {
            return (boolean) EngineAnswers.call(boolean.class, "PcTargetInfoView.nativeRequest", vid);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcTextSizes", isInAndroidSdk = false)
    public static class PcTextSizes {
        @Implementation
        protected static void nativeApply(int[] stored, int[] storedBold) {
            EngineAnswers.call(void.class, "PcTextSizes.nativeApply", stored, storedBold);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcVoiceChat", isInAndroidSdk = false)
    public static class PcVoiceChat {
        @Implementation
        protected static void nativeConfigure(String cacheDir) {
            EngineAnswers.call(void.class, "PcVoiceChat.nativeConfigure", cacheDir);
        }

        @Implementation
        protected static void nativeActivity(boolean active, boolean permitted) {
            EngineAnswers.call(void.class, "PcVoiceChat.nativeActivity", active, permitted);
        }

        @Implementation
        protected static void nativeAudioRouteReady(boolean ready) {
            EngineAnswers.call(void.class, "PcVoiceChat.nativeAudioRouteReady", ready);
        }

        @Implementation
        protected static byte[] nativeSnapshot() {
            return (byte[]) EngineAnswers.call(byte[].class, "PcVoiceChat.nativeSnapshot");
        }

        @Implementation
        protected static String nativeChatPenaltyMessage(String envelope) {
            return (String) EngineAnswers.call(String.class, "PcVoiceChat.nativeChatPenaltyMessage", envelope);
        }

        @Implementation
        protected static boolean nativeNeedsAudioRoute() {
            return (boolean) EngineAnswers.call(boolean.class, "PcVoiceChat.nativeNeedsAudioRoute");
        }

        @Implementation
        protected static boolean nativeAction(int epoch, int kind, int value, byte[] text) {
            return (boolean) EngineAnswers.call(boolean.class, "PcVoiceChat.nativeAction", epoch, kind, value, text);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcWhisperNotifications", isInAndroidSdk = false)
    public static class PcWhisperNotifications {
        @Implementation
        protected static int nativePortrait(byte[] name) {
            return (int) EngineAnswers.call(int.class, "PcWhisperNotifications.nativePortrait", name);
        }

        @Implementation
        protected static String[] nativeEvents() {
            return (String[]) EngineAnswers.call(String[].class, "PcWhisperNotifications.nativeEvents");
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcWorldSounds", isInAndroidSdk = false)
    public static class PcWorldSounds {
        @Implementation
        protected static long[] nativeDrain() {
            return (long[]) EngineAnswers.call(long[].class, "PcWorldSounds.nativeDrain");
        }

        @Implementation
        protected static long[] nativeWarmup() {
            return (long[]) EngineAnswers.call(long[].class, "PcWorldSounds.nativeWarmup");
        }

        @Implementation
        protected static void nativeWarmupComplete(long generation, boolean ok) {
            EngineAnswers.call(void.class, "PcWorldSounds.nativeWarmupComplete", generation, ok);
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.PcZodiacView", isInAndroidSdk = false)
    public static class PcZodiacView extends ShadowViewGroup {
        @Implementation
        protected static int[] nativeSnapshot() {
            return (int[]) EngineAnswers.call(int[].class, "PcZodiacView.nativeSnapshot");
        }
    }

    @Implements(className = "com.fenlemex.client.mobile.SecureBootstrap", isInAndroidSdk = false)
    public static class SecureBootstrap {
        @Implementation
        protected static String update(String json, String locale, boolean refreshCatalog) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.update", json, locale, refreshCatalog);
        }

        @Implementation
        protected static String verifyApplication(String json, String locale, String applicationRoot) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.verifyApplication", json, locale, applicationRoot);
        }

        @Implementation
        protected static String androidUpdateInfo(String json, String locale) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.androidUpdateInfo", json, locale);
        }

        @Implementation
        protected static String mobileUpdate(String json, String locale, boolean product, int versionCode) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.mobileUpdate", json, locale, product, versionCode);
        }

        @Implementation
        protected static String channelStates(String json) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.channelStates", json);
        }

        @Implementation
        protected static String maintenanceStatus(String json) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.maintenanceStatus", json);
        }

        @Implementation
        protected static String publicLinks(String json) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.publicLinks", json);
        }

        @Implementation
        protected static void foreground(boolean active) {
            EngineAnswers.call(void.class, "SecureBootstrap.foreground", active);
        }

        @Implementation
        protected static int authorize(String account, byte[] password) {
            return (int) EngineAnswers.call(int.class, "SecureBootstrap.authorize", account, password);
        }

        @Implementation
        protected static byte[] authorizationBanMessage(String account) {
            return (byte[]) EngineAnswers.call(byte[].class, "SecureBootstrap.authorizationBanMessage", account);
        }

        @Implementation
        protected static String diagnosticsBegin(String json) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.diagnosticsBegin", json);
        }

        @Implementation
        protected static String diagnosticsSubmit(String json, String source, String email, String note) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.diagnosticsSubmit", json, source, email, note);
        }

        @Implementation
        protected static String diagnosticsManual(String json) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.diagnosticsManual", json);
        }

        @Implementation
        protected static String diagnosticsPending(String json) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.diagnosticsPending", json);
        }

        @Implementation
        protected static String diagnosticsDiscard(String json, String path) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.diagnosticsDiscard", json, path);
        }

        @Implementation
        protected static void diagnosticsNote(String note) {
            EngineAnswers.call(void.class, "SecureBootstrap.diagnosticsNote", note);
        }

        @Implementation
        protected static void diagnosticsFault() {
            EngineAnswers.call(void.class, "SecureBootstrap.diagnosticsFault");
        }

        @Implementation
        protected static void diagnosticsCleanExit() {
            EngineAnswers.call(void.class, "SecureBootstrap.diagnosticsCleanExit");
        }

        @Implementation
        protected static boolean integrityFailed() {
            return (boolean) EngineAnswers.call(boolean.class, "SecureBootstrap.integrityFailed");
        }

        @Implementation
        protected static String status() {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.status");
        }

        @Implementation
        protected static void cancel() {
            EngineAnswers.call(void.class, "SecureBootstrap.cancel");
        }

        @Implementation
        protected static String prepareIntro(String json, String locale) {
            return (String) EngineAnswers.call(String.class, "SecureBootstrap.prepareIntro", json, locale);
        }

        @Implementation
        protected static boolean introReady() {
            return (boolean) EngineAnswers.call(boolean.class, "SecureBootstrap.introReady");
        }

        @Implementation
        protected static void setContentRoot(String root) {
            EngineAnswers.call(void.class, "SecureBootstrap.setContentRoot", root);
        }
    }
}
