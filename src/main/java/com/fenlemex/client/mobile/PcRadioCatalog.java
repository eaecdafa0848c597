/*
 * Reads a bundled JSON asset of radio stations and music names into one catalog. Stations are
 * indexed by id in a fixed array and also added, in file order, to a TR list or a GLOBAL list
 * according to their region. The lookup methods read these structures, and text() resolves
 * localized strings with a fallback.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcRadioCatalog {
    static final class Station {
        final int id; final String name; final String url;
        Station(int id, String name, String url) { this.id = id; this.name = name; this.url = url; }
    }

    /**
     * Indexed directly by station id, so valid ids are 1..127 and slot 0 stays empty.
     */
    private final Station[] stations = new Station[128];
    final List<Station> turkey = new ArrayList<>();
    final List<Station> world = new ArrayList<>();
    final List<String> music = new ArrayList<>();

    /**
     * true selects the GLOBAL stations and false the TR stations.
     */
    List<Station> list(boolean global) {
        return global ? world : turkey;
    }

    Station station(int id) {
        // Returns null for ids out of range or for slots that have no station.
        return id <= 0 || id >= stations.length ? null : stations[id];
    }

    /**
     * Returns ids in the same order as the catalog file.
     */
    int[] ids(boolean global) {
        List<Station> source = list(global);
        int[] result = new int[source.size()];
        for (int i=0;i<result.length;i++) result[i] = source.get(i).id;
        return result;
    }

    // Any invalid or duplicate station entry fails the whole catalog.
    static PcRadioCatalog load(AssetManager assets) throws IOException {
        // Reads the whole asset into memory and decodes it as UTF-8 before parsing.
        try (InputStream input = PcAssets.open(assets, "pc/ui/radio/catalog.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            JSONObject root = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            PcRadioCatalog catalog = new PcRadioCatalog();
            JSONArray stationArray = root.getJSONArray("stations");
            for (int i=0;i<stationArray.length();i++) {
                JSONObject item = stationArray.getJSONObject(i);
                int id = item.getInt("id"); String url = item.getString("url"); String name = item.getString("name"); String region = item.getString("region");
                // Each station needs an id in 1..127 not used before, a non-blank name, an https
                // URL and a region of TR or GLOBAL.
                if (id < 1 || id >= catalog.stations.length || catalog.stations[id] != null || name.trim().isEmpty() || !url.startsWith("https://") || (!region.equals("TR") && !region.equals("GLOBAL"))) throw new IOException("PC radyo kaydı geçersiz");
                Station station = new Station(id, name, url); catalog.stations[id] = station; catalog.list(region.equals("GLOBAL")).add(station);
            }
            // Both regional lists must contain at least one station.
            if (catalog.turkey.isEmpty() || catalog.world.isEmpty()) throw new IOException("PC radyo listesi eksik");
            JSONArray musicArray = root.getJSONArray("music");
            // Music entries only contribute their name, and no check is made on them.
            for (int i=0;i<musicArray.length();i++) catalog.music.add(musicArray.getJSONObject(i).getString("name"));
            return catalog;
        } catch (JSONException e) { throw new IOException("PC radyo kataloğu okunamadı", e); }
    }

    String text(String key, String fallback) {
        // An empty value, or no active locale, falls back to the given text.
        PcLocaleCatalog locale = PcGameLocale.current(); String value = locale == null ? "" : locale.text(key);
        return value.isEmpty() ? fallback : value;
    }

    String listening(int id) {
        Station station = station(id); if (station == null) return "";
        // Every %s in the format is replaced with the station name. An unknown id returns an empty
        // string.
        return text("RADIO_LISTENING_FORMAT", "%s").replace("%s", station.name);
    }
}
