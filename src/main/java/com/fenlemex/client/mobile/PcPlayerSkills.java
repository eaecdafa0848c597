/*
 * Keeps the local player's skill slots and turns them into cooldowns, names, tooltip lines and
 * icons. The constructor reads the fixed tables from assets once. After that, update() replaces
 * the slot snapshot and tracks full cooldown lengths, and updateAffects() stores the active-effect
 * words. The per-slot getters find a record through offset() in the current snapshot, so they give
 * 0, null or empty text until update() has supplied one. name() and guildDescription() call
 * loadLocale() to swap in translated rows when the game language changes, while the upgrade checks
 * keep reading the table loaded at construction.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcPlayerSkills
{
  /**
   * Latest snapshot: nine header ints, then one five-int record per slot holding the slot key,
   * skill id, level, grade and remaining cooldown in milliseconds.
   */
  int[] state = new int[0];
  /**
   * Skill power per level as a percentage, indexed by level; effects() divides the entry by 100.
   */
  private int[] powers = new int[0];
  /**
   * Skill id to tab-separated columns: 2 to 4 are names by grade, 5 to 9 are description lines, 10
   * is the flag list, and format, minimum and maximum triples start at 17.
   */
  final Map<Integer, String[]> descriptions = new HashMap<>();
  /**
   * Holds the same rows as first read from the Turkish table and is never replaced by
   * loadLocale(), so upgrade rules do not depend on the display language.
   */
  private final Map<Integer, String[]> upgradeDescriptions = new HashMap<>();
  /**
   * Icon asset path keyed by vnum * 3 + grade, with grade from 0 to 2.
   */
  private final Map<Integer, String> paths = new HashMap<>();
  private final Map<Integer, Bitmap> icons = new HashMap<>();
  private final Map<String, Bitmap> atlases = new HashMap<>();
  private final AssetManager assets;
  /**
   * Revision of the locale whose rows are in descriptions; it is -1 before any load.
   */
  private int localeRevision = -1;
  /**
   * Full cooldown length per slot key, used as the divisor in cooldownFraction().
   */
  private final Map<Integer, Integer> cooldownLengths = new HashMap<>();
  /**
   * Uptime in milliseconds when state arrived; remaining times are counted down from here.
   */
  long received;
  /**
   * Columns 12 and 13 of skills.tsv, keyed by id * 50 + point, so id 3 at point 10 is key 160.
   */
  private final Map<Integer, float[]> costs = new HashMap<>();
  /**
   * Five-int rule per skill id; index 3 names another skill whose record canUpgrade() consults.
   */
  private final Map<Integer, int[]> rules = new HashMap<>();
  private final Map<Integer, float[]> guildCosts = new HashMap<>();
  private boolean guildCostsLoaded;
  private final Map<Integer, Integer> affectBits = new HashMap<>();
  private final Set<Integer> toggleSkills = new HashSet<>();
  private final int[] activeAffects = new int[3];

  PcPlayerSkills(AssetManager assets)
  {
    this.assets = assets;
    // Each loader has its own try, so a missing or broken file leaves only its own map empty.
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(PcAssets.open(assets, "pc/locale/tr/skilldesc.txt"), Charset.forName("windows-1254"))))
    {
      for (String line; (line = reader.readLine()) != null;)
      {
        String[] fields = line.split("\t", -1);
        // Rows under six columns are skipped, and a non-numeric id skips just that row.
        if (fields.length < 6)
          continue;
        try
        {
          int vnum = Integer.parseInt(fields[0]);
          descriptions.put(vnum, fields);
          upgradeDescriptions.put(vnum, fields);
          // Column 10 holds pipe-separated flags, and only an exact TOGGLE entry marks the skill.
          if (fields.length > 10 && Arrays.asList(fields[10].split("\\|", -1)).contains("TOGGLE"))
            toggleSkills.add(vnum);
        }
        catch (NumberFormatException ignore) { }
      }
    }
    catch (IOException ignore) { }
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(PcAssets.open(assets, "pc/player-combat/icons.tsv"), StandardCharsets.UTF_8)))
    {
      for (String line; (line = reader.readLine()) != null;)
      {
        String[] fields = line.split("\t");
        if (fields.length != 3)
          continue;
        // The catch sits outside the loop, so a non-numeric field ends this file's loading and
        // keeps the rows already read.
        paths.put(Integer.parseInt(fields[0]) * 3 + Integer.parseInt(fields[1]), fields[2]);
      }
    }
    catch (IOException | NumberFormatException ignore) { }
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(PcAssets.open(assets, "pc/player-combat/skills.tsv"), StandardCharsets.UTF_8)))
    {
      for (String line; (line = reader.readLine()) != null;)
      {
        String[] fields = line.split("\t");
        if (fields.length < 14)
          continue;
        costs.put(Integer.parseInt(fields[0]) * 50 + Integer.parseInt(fields[1]), new float[] {Float.parseFloat(fields[12]), Float.parseFloat(fields[13])});
      }
    }
    catch (IOException | NumberFormatException ignore) { }
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(PcAssets.open(assets, "pc/player-combat/affect_skills.tsv"), StandardCharsets.UTF_8)))
    {
      for (String line; (line = reader.readLine()) != null;)
      {
        String[] fields = line.split("\\t");
        if (fields.length == 2)
          affectBits.put(Integer.parseInt(fields[1]), Integer.parseInt(fields[0]));
      }
    }
    catch (IOException | NumberFormatException ignore) { }
    try
    {
      JSONObject saved = new JSONObject(readJson("pc/ui/character/skill_rules.json"));
      for (Iterator<String> keysIterator = saved.keys(); keysIterator.hasNext();)
      {
        String key = keysIterator.next();
        JSONArray values = saved.getJSONArray(key);
        // optInt turns missing entries into 0, so short arrays still give five ints.
        int[] rule = new int[5];
        for (int index = 0; index < rule.length; index++)
          rule[index] = values.optInt(index);
        rules.put(Integer.parseInt(key), rule);
      }
    }
    catch (IOException | JSONException | NumberFormatException ignore) { }
    try
    {
      JSONArray values = new JSONArray(readJson("pc/ui/character/skill_powers.json"));
      // powers is sized before it is filled, so a bad entry partway through leaves the later
      // levels at 0.
      powers = new int[values.length()];
      for (int index = 0; index < powers.length; index++)
        powers[index] = values.getInt(index);
    }
    catch (IOException | JSONException ignore) { }
  }

  private String readJson(String asset) throws IOException
  {
    // Reads the whole asset into memory and decodes it as UTF-8.
    try (InputStream input = PcAssets.open(assets, asset))
    {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] bytes = new byte[4096];
      for (int count; (count = input.read(bytes)) != -1;)
        buffer.write(bytes, 0, count);
      return buffer.toString("UTF-8");
    }
  }

  void loadLocale()
  {
    if (localeRevision == PcGameLocale.revision())
      return;
    // The revision is recorded before loading, so a failed load is not retried until the locale
    // changes.
    localeRevision = PcGameLocale.revision();
    try
    {
      // Rows with fewer than six columns, or rows absent from this file, keep their previous
      // entry.
      JSONArray rows = new JSONArray(readJson("pc/ui/character/skills_" + PcGameLocale.language() + ".json"));
      for (int index = 0; index < rows.length(); index++)
      {
        JSONArray row = rows.getJSONArray(index);
        String[] fields = new String[row.length()];
        for (int column = 0; column < fields.length; column++)
          fields[column] = row.getString(column);
        if (fields.length >= 6)
          descriptions.put(Integer.parseInt(fields[0]), fields);
      }
    }
    catch (IOException | JSONException | NumberFormatException ignore) { }
  }

  void update(int[] values)
  {
    long now = SystemClock.uptimeMillis();
    // A null snapshot clears every tracked length and empties the slot list.
    if (values == null)
    {
      cooldownLengths.clear();
      values = new int[0];
    }
    for (int offset = 9; offset + 4 < values.length; offset += 5)
    {
      int slot = values[offset];
      int reported = values[offset + 4];
      int current = offset(slot);
      // Time left on the old snapshot's record, counted down by the time since it arrived.
      int actual = current < 0 ? 0 : Math.max(0, state[current + 4] - (int) (now - received));
      boolean complete = reported <= 0;
      if (complete)
        cooldownLengths.remove(slot);
      else if (current >= 0 && state[current + 1] == values[offset + 1])
      {
        // When the same skill is still in the slot, the report continues the old cooldown unless
        // it beats the local countdown by more than 250 ms. For example, 5000 ms left with 1000 ms
        // elapsed gives 4250: a report of 4100 keeps the stored length, and a report of 8000
        // stores 8000.
        actual += 250;
        if (reported > actual || !cooldownLengths.containsKey(slot))
          cooldownLengths.put(slot, reported);
      }
      else
        cooldownLengths.put(slot, reported);
    }
    // The old snapshot is replaced only after the loop, because the loop reads it through
    // offset().
    state = values;
    received = now;
  }

  float cooldownFraction(int slot)
  {
    // Remaining time over full length, capped at 1, so 3000 of 8000 gives 0.375. With no stored
    // length, the default of 1 makes any remaining time give 1.
    return Math.min(1f, remaining(slot) / (float) Math.max(1, cooldownLengths.getOrDefault(slot, 1)));
  }

  void updateAffects(int[] values)
  {
    // Index 133 is the combo flag and 130 to 132 are the affect words; a null or short array turns
    // them off.
    comboEnabled = values != null && values.length > 133 && values[133] > 0;
    for (int index = 0; index < activeAffects.length; index++)
      activeAffects[index] = values != null && values.length > 130 + index ? values[130 + index] : 0;
  }

  boolean activeAffect(int slot)
  {
    if (id(slot) == 122)
      return comboEnabled;
    if (!toggleSkills.contains(id(slot)))
      return false;
    Integer bit = affectBits.get(id(slot));
    // Bit 37, for example, is tested as bit 5 of word 1. Skills without a bit, or with one outside
    // 0 to 95, count as inactive.
    return bit != null && bit >= 0 && bit < activeAffects.length * 32
        && (activeAffects[bit / 32] & 1 << bit % 32) != 0;
  }

  int offset(int slot)
  {
    // Linear search for the slot key; -1 when it is absent, which each getter turns into 0 or
    // null.
    for (int offset = 9; offset + 4 < state.length; offset += 5)
      if (state[offset] == slot)
        return offset;
    return -1;
  }

  String name(int vnum)
  {
    loadLocale();
    String[] fields = descriptions.get(vnum);
    // Unknown ids fall back to "Beceri " followed by the id.
    return fields == null ? "Beceri " + vnum : fields[2];
  }

  String gradedName(int slot)
  {
    String[] fields = descriptions.get(id(slot));
    // Grade picks column 2, 3 or 4, with grades of 2 and above sharing column 4; a missing or
    // empty column falls back to name().
    int column = 2 + Math.min(2, grade(slot));
    return fields == null || fields.length <= column || fields[column].isEmpty() ? name(id(slot)) : fields[column];
  }

  List<String> effects(int slot, Map<String, Double> values)
  {
    List<String> text = new ArrayList<>();
    String[] fields = descriptions.get(id(slot));
    int level = level(slot);
    // Level 0 and levels past the powers table give no lines, because power is indexed by level.
    if (fields == null || level <= 0 || level >= powers.length)
      return text;
    Map<String, Double> variables = new HashMap<>(values);
    double power = powers[level] / 100d;
    variables.put("skillpoint", power);
    variables.put("k", power);
    // Üçlü sütunlar: biçim, en az ifadesi, en çok ifadesi.
    for (int index = 17; index + 2 < fields.length && index < 29; index += 3)
    {
      // Only the triples starting at columns 17, 20, 23 and 26 are read, and a triple without a
      // format or a minimum is skipped.
      if (fields[index].isEmpty() || fields[index + 1].isEmpty())
        continue;
      // A formula or format error drops only that line, since IllegalFormatException is an
      // IllegalArgumentException.
      try
      {
        double minimum = PcSkillFormula.evaluate(fields[index + 1], variables);
        // An empty maximum repeats the minimum, so two-value formats still get both arguments.
        double maximum = fields[index + 2].isEmpty() ? minimum : PcSkillFormula.evaluate(fields[index + 2], variables);
        text.add(String.format(Locale.ROOT, fields[index], minimum, maximum));
      }
      catch (IllegalArgumentException ignore) { }
    }
    return text;
  }

  List<String> guildDescription(int vnum, int level)
  {
    if (!guildCostsLoaded)
    {
      // The flag is set before reading, so a failed load is logged once and never retried.
      guildCostsLoaded = true;
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(PcAssets.open(assets, "pc/ui/guild/skill-costs.tsv"), StandardCharsets.UTF_8)))
      {
        for (String line; (line = reader.readLine()) != null;)
        {
          String[] fields = line.split("\t");
          if (fields.length == 4)
            guildCosts.put(Integer.parseInt(fields[0]) * 8 + Integer.parseInt(fields[1]), new float[] {Float.parseFloat(fields[2]), Float.parseFloat(fields[3])});
        }
      }
      catch (IOException | NumberFormatException exception)
      {
        Log.e("Korhan2Mobile", "Guild skill tooltip costs", exception);
      }
    }
    loadLocale();
    List<String> text = new ArrayList<>();
    String[] fields = descriptions.get(vnum);
    text.add(name(vnum));
    if (fields != null)
    {
      for (int index = 5; index < 10 && index < fields.length; index++)
        if (!fields[index].isEmpty())
          text.add(fields[index]);
      // Shows the current level and the next, within 1 to 7. Level 0 shows only level 1 as the
      // next level, level 3 shows 3 and 4, and level 7 shows only the master line.
      for (int current = Math.max(1, level); current <= Math.min(7, level + 1); current++)
      {
        String key = current == level ? current == 7 ? "TOOLTIP_SKILL_LEVEL_MASTER" : "TOOLTIP_SKILL_LEVEL" : "TOOLTIP_NEXT_SKILL_LEVEL_1";
        try
        {
          text.add(String.format(Locale.ROOT, PcGameLocale.current().text(key), current, 7));
        }
        catch (IllegalArgumentException ignore) { }
        Map<String, Double> variables = new HashMap<>();
        // Here k is the level's share of seven, so level 7 gives 1.
        variables.put("k", current / 7d);
        variables.put("skillpoint", current / 7d);
        for (int index = 17; index + 2 < fields.length && index < 29; index += 3)
        {
          if (fields[index].isEmpty() || fields[index + 1].isEmpty())
            continue;
          try
          {
            double minimum = PcSkillFormula.evaluate(fields[index + 1], variables);
            double maximum = fields[index + 2].isEmpty() ? minimum : PcSkillFormula.evaluate(fields[index + 2], variables);
            text.add(String.format(Locale.ROOT, fields[index], minimum, maximum));
          }
          catch (IllegalArgumentException ignore) { }
        }
        float[] cost = guildCosts.get(vnum * 8 + current);
        if (cost != null)
        {
          // cost[1] is appended after the cooldown label, and cost[0] fills the GSP format.
          text.add(PcGameLocale.current().text("TOOLTIP_SKILL_COOL_TIME") + (int) cost[1]);
          try
          {
            text.add(String.format(Locale.ROOT, PcGameLocale.current().text("TOOLTIP_NEED_GSP"), (int) cost[0]));
          }
          catch (IllegalArgumentException ignore) { }
        }
      }
    }
    return text;
  }

  int remaining(int slot)
  {
    int offset = offset(slot);
    // Counts down the reported time by the uptime elapsed since received, never going below 0.
    return offset < 0 ? 0 : Math.max(0, state[offset + 4] - (int) (SystemClock.uptimeMillis() - received));
  }

  Bitmap icon(int slot)
  {
    int offset = offset(slot);
    // Grade is capped at 2 because icon keys cover only grades 0 to 2.
    return offset < 0 ? null : icon(state[offset + 1], Math.min(2, state[offset + 3]));
  }

  int id(int slot)
  {
    int offset = offset(slot);
    return offset < 0 ? 0 : state[offset + 1];
  }

  private boolean comboEnabled;

  int level(int slot)
  {
    int offset = offset(slot);
    return offset < 0 ? 0 : state[offset + 2];
  }

  int grade(int slot)
  {
    int offset = offset(slot);
    return offset < 0 ? 0 : state[offset + 3];
  }

  float[] cost(int slot, int point)
  {
    // Returns null when skills.tsv has no row for this id and point.
    return costs.get(id(slot) * 50 + point);
  }

  /** Öğrenilmiş ve PASSIVE olmayan beceriler kullanılabilir sayılır. */
  boolean usable(int slot)
  {
    String[] fields = descriptions.get(id(slot));
    return level(slot) > 0 && fields != null && fields.length > 10
        && !fields[10].contains("PASSIVE");
  }

  /** Beceri ekranındaki derece kısaltmasını üretir. */
  String degree(int slot)
  {
    // Grade 1 counts from level 20 and grade 2 from level 30, never below 1. So grade 1 at level
    // 23 gives M4, and grade 2 at level 31 gives G2.
    int grade = grade(slot);
    int level = level(slot);
    if (grade == 3)
      return "P";
    if (grade == 2)
      return "G" + Math.max(1, level - 29);
    if (grade == 1)
      return "M" + Math.max(1, level - 19);
    return Integer.toString(level);
  }

  int levelLimit(int slot)
  {
    return PcSkillUpgradeRules.levelLimit(upgradeDescriptions.get(id(slot)), rules.get(id(slot)));
  }

  boolean canUpgrade(int slot, int characterLevel, int skillPoints)
  {
    // Slot keys of 101 and above never allow an upgrade.
    if (slot >= 101)
      return false;
    String[] fields = upgradeDescriptions.get(id(slot));
    int[] rule = rules.get(id(slot));
    int requiredSkillLevel = 0;
    int requiredSkillGrade = 0;
    // When rule index 3 names another skill, that skill's level and grade fields are passed on as
    // the required skill's level and grade; otherwise both stay 0.
    if (rule != null && rule[3] > 0)
      for (int offset = 9; offset + 4 < state.length; offset += 5)
        if (state[offset + 1] == rule[3])
        {
          requiredSkillLevel = state[offset + 2];
          requiredSkillGrade = state[offset + 3];
          break;
        }
    // The last argument is true only for skill ids 137 to 140.
    return PcSkillUpgradeRules.allowed(fields, rule, level(slot), grade(slot), characterLevel, skillPoints, requiredSkillLevel, requiredSkillGrade,
        id(slot) >= 137 && id(slot) <= 140);
  }

  Bitmap icon(int vnum, int grade)
  {
    int key = vnum * 3 + Math.max(0, Math.min(2, grade));
    if (icons.containsKey(key))
      return icons.get(key);
    String asset = paths.get(key);
    Bitmap bitmap = null;
    if (asset != null)
    {
      PcUiSubImage image = PcUiSubImage.load(assets, asset);
      if (image != null)
      {
        String atlas = image.atlasName.toLowerCase(Locale.ROOT);
        Bitmap sheet = atlases.get(atlas);
        // containsKey is used instead of a null check, so a sheet that failed once is not loaded
        // again.
        if (!atlases.containsKey(atlas))
        {
          sheet = PcUiTextures.load(assets, "pc/ui/" + atlas);
          // Falls back to the atlas beside the icon asset: a/b/x.sub, for example, looks under
          // a/b/.
          if (sheet == null)
            sheet = PcUiTextures.load(assets, asset.substring(0, asset.lastIndexOf('/') + 1) + atlas);
          atlases.put(atlas, sheet);
        }
        if (sheet != null)
          try
          {
            // A source rectangle outside the sheet throws, which leaves the icon null.
            bitmap = Bitmap.createBitmap(sheet, image.source.left, image.source.top, image.source.width(), image.source.height());
          }
          catch (IllegalArgumentException ignore) { }
      }
    }
    // Null results are cached too, so a missing icon is looked up only once.
    icons.put(key, bitmap);
    return bitmap;
  }
}
