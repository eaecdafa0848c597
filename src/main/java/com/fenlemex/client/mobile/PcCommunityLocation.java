/*
 * Builds a location text for community lists from a channel number and a map index. key turns the
 * index into a map text key, dividing indexes of 10000 or more by 10000 first. describe resolves
 * text keys through the supplied function and joins an optional channel line and map line with a
 * newline. If neither line is built, it returns the not-found text instead.
 */
package com.fenlemex.client.mobile;

import java.util.function.Function;

final class PcCommunityLocation {
    static String key(int index) {
        // Integer division drops the remainder: 410000 and 415555 both become 41 and give MAP_C1.
        // Any index from 10000 to 19999 becomes 1, while 9999 is used as it is and falls to the
        // default.
        int m = index >= 10000 ? index / 10000 : index;
        switch (m) {
        case 1: return "MAP_A1";
        case 3: return "MAP_A3";
        case 4: return "MAP_GUILD_01";
        case 5: return "MAP_MONKEY_DUNGEON_11";
        case 6: return "GUILD_VILLAGE_01";
        case 21: return "MAP_B1";
        case 23: return "MAP_B3";
        case 24: return "MAP_GUILD_02";
        case 25: return "MAP_MONKEY_DUNGEON_12";
        case 26: return "GUILD_VILLAGE_02";
        case 41: return "MAP_C1";
        case 43: return "MAP_C3";
        case 44: return "MAP_GUILD_03";
        case 45: return "MAP_MONKEY_DUNGEON_13";
        case 46: return "GUILD_VILLAGE_03";
        case 61: return "MAP_N_SNOWM_01";
        case 62: return "MAP_N_FLAME_01";
        case 63: return "MAP_N_DESERT_01";
        case 64: return "MAP_N_THREEWAY";
        case 65: return "MAP_MILGYO";
        case 66: return "MAP_DEVILTOWER1";
        case 67: return "MAP_TRENT";
        case 68: return "MAP_TRENT02";
        case 69: return "MAP_WL_01";
        case 70: return "MAP_NUSLUCK01";
        case 71: return "MAP_SPIDERDUNGEON_02";
        case 72: return "MAP_SKIPIA_DUNGEON_01";
        case 73: return "MAP_SKIPIA_DUNGEON_02";
        case 74: return "MAP_N_SNOWM_02";
        case 75: return "MAP_N_FLAME_02";
        case 76: return "MAP_N_DESERT_02";
        case 77: return "MAP_A2_1";
        case 78: return "MAP_MILGYO_A";
        case 79: return "MAP_TRENT_A";
        case 80: return "MAP_TRENT02_A";
        case 81: return "MAP_WEDDING_01";
        // Indexes 91, 92 and 93 all share the same map key.
        case 91:
        case 92:
        case 93:
            return "MAP_E";
        case 98: return "MAP_PVP_TOURNAMENT";
        case 103: return "MAP_T1";
        case 104: return "MAP_SPIDERDUNGEON";
        case 105: return "MAP_T2";
        case 107: return "MAP_MONKEY_DUNGEON";
        case 108: return "MAP_MONKEY_DUNGEON2";
        case 109: return "MAP_MONKEY_DUNGEON3";
        case 110: return "MAP_T3";
        case 111: return "MAP_T4";
        case 112: return "MAP_DUEL";
        case 113: return "MAP_OXEVENT";
        case 114: return "MAP_SUNGZI";
        case 118: return "MAP_SUNGZI_FLAME_HILL_01";
        case 119: return "MAP_SUNGZI_FLAME_HILL_02";
        case 120: return "MAP_SUNGZI_FLAME_HILL_03";
        case 121: return "MAP_SUNGZI_SNOW";
        case 122: return "MAP_SUNGZI_SNOW_PASS01";
        case 123: return "MAP_SUNGZI_SNOW_PASS02";
        case 124: return "MAP_SUNGZI_SNOW_PASS03";
        case 125: return "MAP_SUNGZI_DESERT_01";
        case 126: return "MAP_SUNGZI_DESERT_HILL_01";
        case 127: return "MAP_SUNGZI_DESERT_HILL_02";
        case 128: return "MAP_SUNGZI_DESERT_HILL_03";
        case 130: return "GUILD_WAR1";
        case 131: return "GUILD_WAR2";
        case 132: return "GUILD_WAR3";
        case 133: return "GUILD_WAR4";
        case 180: return "METIN_TEST";
        case 181: return "MAP_EMPIREWAR01";
        case 182: return "MAP_EMPIREWAR02";
        case 183: return "MAP_EMPIREWAR03";
        case 184: return "MAP_SKIPIA_DUNGEON_011";
        case 185: return "MAP_SKIPIA_DUNGEON_021";
        case 186: return "MAP_SKIPIA_DUNGEON_012";
        case 187: return "MAP_SKIPIA_DUNGEON_022";
        case 188: return "MAP_SKIPIA_DUNGEON_013";
        case 189: return "MAP_SKIPIA_DUNGEON_023";
        case 193: return "MAP_SPIDERDUNGEON_02_1";
        case 194: return "MAP_HOLYPLACE_FLAME";
        case 195: return "MAP_PATHWAY_FLAME_01";
        case 196: return "MAP_PATHWAY_FLAME_02";
        case 197: return "MAP_PATHWAY_FLAME_03";
        case 198: return "MAP_HOLYPLACE_ICE";
        case 199: return "MAP_PATHWAY_ICE_01";
        case 200: return "MAP_PATHWAY_ICE_02";
        case 201: return "MAP_PATHWAY_ICE_03";
        case 202: return "MAP_HOLYPLACE_DESERT";
        case 203: return "MAP_PATHWAY_DESERT_01";
        case 204: return "MAP_PATHWAY_DESERT_02";
        case 205: return "MAP_PATHWAY_DESERT_03";
        case 208: return "MAP_SKIPIA_DUNGEON_BOSS";
        case 209: return "MAP_SKIPIA_DUNGEON_BOSS_1";
        case 210: return "MAP_SKIPIA_DUNGEON_BOSS_2";
        case 211: return "MAP_SKIPIA_DUNGEON_BOSS_3";
        case 216: return "MAP_DEVILCATACOMB";
        case 217: return "MAP_SPIDERDUNGEON_03";
        case 301: return "MAP_CAPEDRAGONHEAD";
        case 302: return "MAP_DAWNMISTWOOD";
        case 303: return "MAP_BAYBLACKSAND";
        case 304: return "MAP_MT_THUNDER";
        case 351: return "MAP_N_FLAME_DUNGEON_01";
        case 352: return "MAP_N_SNOW_DUNGEON_01";
        case 353: return "MAP_DAWNMIST_DUNGEON_01";
        case 354: return "MAP_MT_TH_DUNGEON_01";
        case 355: return "MAP_CZ_DUNGEON";
        case 356: return "MAP_N_FLAME_DRAGON";
        case 357: return "MAP_BATTLE_FIELD";
        case 358: return "MAP_DEFENSE_WAVE";
        case 359: return "MAP_DEFENSE_WAVE_PORT";
        case 360: return "MAP_MISTS_OF_ISLAND";
        case 361: return "MAP_MINIBOSS_01";
        case 362: return "MAP_MINIBOSS_02";
        case 363: return "MAP_BOSS_LABYRINTH";
        case 364: return "MAP_BOSS_CRACK_SKIPIA";
        case 365: return "MAP_BOSS_CRACK_FLAME";
        case 366: return "MAP_BOSS_CRACK_SNOW";
        case 367: return "MAP_BOSS_CRACK_DAWNMIST";
        case 368: return "MAP_BOSS_AWAKEN_SKIPIA";
        case 369: return "MAP_BOSS_AWAKEN_FLAME";
        case 370: return "MAP_BOSS_AWAKEN_SNOW";
        case 371: return "MAP_BOSS_AWAKEN_DAWNMIST";
        case 372: return "MAP_GUILD_PVE";
        case 373: return "MAP_EASTPLAIN_01";
        case 374: return "MAP_EMPIRECASTLE";
        case 375: return "MAP_BATTLE_ROYALE";
        case 376: return "MAP_EASTPLAIN_02";
        case 377: return "MAP_EASTPLAIN_03";
        // Indexes 378 to 381 all share one elemental dungeon key.
        case 378:
        case 379:
        case 380:
        case 381:
            return "MAP_ELEMENTAL_DUNGEON";
        case 382: return "MAP_MAZE_DUNGEON_01";
        case 383: return "MAP_MAZE_DUNGEON_02";
        case 384: return "MAP_MAZE_DUNGEON_03";
        case 385: return "MAP_SNAKE_VALLEY";
        case 386: return "MAP_SUNGMAHEE_TOWER_WAIT";
        case 387: return "MAP_SUNGMAHEE_TOWER_DUNGEON";
        case 388: return "MAP_ICE_CRYSTALS_CAVE";
        case 389: return "MAP_WHITE_DRAGON_VALLEY";
        case 390: return "MAP_SNAKE_TEMPLE_1";
        case 391: return "MAP_SNAKE_TEMPLE_2";
        case 392: return "MAP_PRIVATE_SHOP_MAP";
        case 393: return "MAP_WHITE_DRAGON_CAVE_01";
        case 394: return "MAP_WHITE_DRAGON_CAVE_02";
        case 395: return "MAP_WHITE_DRAGON_CAVE_BOSS";
        case 396: return "MAP_FARMING_DUNGEON";
        case 399: return "MAP_SECRET_DUNGEON";
        case 400: return "MAP_OTHER_WORLD_01";
        case 401: return "MAP_OTHER_WORLD_02";
        case 402: return "MAP_OTHER_WORLD_03";
        case 403: return "MAP_OTHER_WORLD_04";
        case 404: return "MAP_SUNGMAHEE_GATE_A1";
        case 405: return "MAP_SUNGMAHEE_GATE_B1";
        case 406: return "MAP_SUNGMAHEE_GATE_C1";
        case 407: return "MAP_SUNGMAHEE_GATE_THREEWAY";
        case 408: return "MAP_SUNGMAHEE_GATE_DESERT";
        case 409: return "MAP_SUNGMAHEE_GATE_FLAME";
        case 410: return "MAP_SUNGMAHEE_GATE_SNOW";
        case 411: return "MAP_SUNGMAHEE_GATE_DEVILS";
        case 412: return "MAP_SUNGMAHEE_GATE_DAWNMIST";
        case 416: return "MAP_GOLDEN_LAND";
        case 417: return "MAP_GOLDEN_LAND_STAGE";
        // Unknown indexes, including 0 and negatives, return the empty string. describe then
        // passes that empty key to the text function.
        default: return "";
        }
    }

    /**
     * text must return a non-null string for every key it is given, because each result is read
     * with isEmpty or replace.
     */
    static String describe(int channel, int index, Function<String, String> text) {
        StringBuilder builder = new StringBuilder();
        // Same reduction as in key, so m is the map number that key switches on.
        int m = index >= 10000 ? index / 10000 : index;
        String channelText = text.apply("COMMUNITY_CHANNEL_INFO");
        // The channel line needs a positive channel, a non-empty template and an index other than
        // 392. Channel 99 is shown only when the map number is 355. The 392 test uses the raw
        // index, not m, so an index such as 3920000 still shows its channel.
        if (channel > 0 && index != 392 && !channelText.isEmpty() && (channel != 99 || m == 355)) {
            // Every "%d" in the template is replaced. For example, channel 3 with the template "CH
            // %d" gives "CH 3", and channel 99 on map 355 gives "CH CH0".
            builder.append(channelText.replace("%d", channel == 99 ? "CH0" : Integer.toString(channel)));
        }
        // For an unknown index key returns "", and the map line depends on what text returns for
        // that empty key.
        String map = text.apply(key(index));
        String mapText = text.apply("COMMUNITY_MAP_INFO");
        if (!map.isEmpty() && !mapText.isEmpty()) {
            // The newline goes in only when a channel line is already there, so the map line never
            // starts with a blank line.
            if (builder.length() > 0) builder.append('\n');
            builder.append(mapText.replace("%s", map));
        }
        // If the channel line was skipped and the map or template text is empty, the builder is
        // empty and the result is the CHANNEL_NOT_FIND_INFO text.
        return builder.length() == 0 ? text.apply("CHANNEL_NOT_FIND_INFO") : builder.toString();
    }
}
