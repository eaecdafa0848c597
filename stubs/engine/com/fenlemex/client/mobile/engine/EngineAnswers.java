/*
 * Stand-in for the native game engine (libfenlemex-mobile): the one table behind every shadow in
 * this folder. A native call does no game logic here: it is logged as "Class.method" with its
 * arguments and answered with what the scenario (JSON keyed "Class.method") or a test set for it,
 * or null / 0 / false when nothing is set. An answer given as {"sequence": [a, b, ...]} is taken
 * one value per call, the last one repeating; one given as {"delay": ms, "answer": a} comes after
 * ms of real time, as a blocking engine call would; {"after": "Class.method", "answer": a,
 * "else": b} answers a once that call has been made, b before, as the engine's state moves on
 * from a request; a text answer's "$N" is the N-th word of that call's arguments, as an engine's
 * reply names the request it answers.
 */
package com.fenlemex.client.mobile.engine;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EngineAnswers {
    /** The scenario of the start: patch ready, maintenance open, content root stubs/content. */
    public static final String START_SCENARIO = "stubs/engine/start-scenario.json";

    private static final Map<String, Object> answers = new HashMap<>();
    /** How many values each sequence has given, by the sequence itself. */
    private static final Map<Object, Integer> taken = new IdentityHashMap<>();
    private static final List<String> log = new ArrayList<>();
    private static final Map<String, List<Object[]>> calls = new HashMap<>();

    private EngineAnswers() {}

    /** Forgets every answer and call, then loads the start scenario and -Dscenario over it (files
     *  separated by commas, each over the one before). */
    public static synchronized void reset() {
        answers.clear();
        taken.clear();
        log.clear();
        calls.clear();
        load(START_SCENARIO);
        String scenario = System.getProperty("scenario", "");
        for (String file : scenario.split(",")) if (!file.isEmpty()) load(file);
    }

    /** Adds the answers of a scenario file over the ones set; keys starting with "//" are notes. */
    public static synchronized void load(String path) {
        try {
            JSONObject scenario = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()),
                    StandardCharsets.UTF_8));
            for (Iterator<String> keys = scenario.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.startsWith("//")) set(key, scenario.get(key));
            }
        } catch (Exception e) {
            throw new IllegalStateException("scenario " + path + ": " + e, e);
        }
    }

    public static synchronized void set(String key, Object answer) {
        answers.put(key, answer);
    }

    public static synchronized void sequence(String key, Object... answers) {
        try {
            set(key, new JSONObject().put("sequence", new JSONArray(Arrays.asList(answers))));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The answer set for key, not logged: a setting of the stand-ins themselves. */
    public static synchronized Object setting(String key) {
        return answers.get(key);
    }

    /** Every call so far, oldest first, as "Class.method(arg, ...)". */
    public static synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    /** The arguments of each call of key, oldest first. */
    public static synchronized List<Object[]> calls(String key) {
        return new ArrayList<>(calls.getOrDefault(key, new ArrayList<>()));
    }

    /** Logs the call and returns its answer converted to type (a boxed value for a primitive). */
    public static Object call(Class<?> type, String key, Object... args) {
        Object answer;
        synchronized (EngineAnswers.class) {
            StringBuilder line = new StringBuilder(key).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) line.append(", ");
                line.append(describe(args[i]));
            }
            log.add(line.append(')').toString());
            calls.computeIfAbsent(key, k -> new ArrayList<>()).add(args);
            answer = answers.get(key);
            while (answer instanceof JSONObject) {
                JSONObject choice = (JSONObject) answer;
                if (choice.length() == 1 && choice.opt("sequence") instanceof JSONArray) {
                    JSONArray sequence = choice.optJSONArray("sequence");
                    int index = taken.merge(sequence, 1, Integer::sum) - 1;
                    answer = sequence.opt(Math.min(index, sequence.length() - 1));
                } else if (choice.opt("by") instanceof JSONObject && choice.length() <= 2) {
                    // One answer per argument list, keyed as the log writes the arguments.
                    String arguments = line.substring(key.length() + 1, line.length() - 1);
                    JSONObject by = choice.optJSONObject("by");
                    answer = by.has(arguments) ? by.opt(arguments) : choice.opt("else");
                } else if (choice.has("after") && choice.has("answer") && choice.length() <= 3) {
                    // "Class.method" waits for any call of it; "Class.method(args)" holds while the
                    // latest call of that method had those arguments ("Class.method(args" while they
                    // began so); "$N" in a text answer is the N-th word of that call's arguments.
                    String after = choice.optString("after");
                    String last = latest(after.contains("(") ? after.substring(0, after.indexOf('(')) : after);
                    answer = (after.contains("(") ? last.startsWith(after)
                            : calls.containsKey(after)) ? choice.opt("answer") : choice.opt("else");
                    String[] words = last.replaceAll("^[^(]*\\(|\\)$", "").split("[ ,]+");
                    if (answer instanceof String) answer = Pattern.compile("\\$([1-9])").matcher((String) answer)
                            .replaceAll(word -> Matcher.quoteReplacement(Integer.parseInt(word.group(1)) <= words.length
                                    ? words[Integer.parseInt(word.group(1)) - 1] : word.group()));
                } else break;
            }
        }
        if (answer instanceof JSONObject && ((JSONObject) answer).length() == 2 && ((JSONObject) answer).has("delay")) {
            try {
                Thread.sleep(((JSONObject) answer).optLong("delay"));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer = ((JSONObject) answer).opt("answer");
        }
        return convert(type, answer);
    }

    private static String latest(String key) {
        for (int i = log.size() - 1; i >= 0; i--) if (log.get(i).startsWith(key + "(")) return log.get(i);
        return "";
    }

    private static String describe(Object value) {
        if (value instanceof byte[]) {
            // Names and messages show as their text; packets, with bytes no text has, as numbers.
            String text = new String((byte[]) value, StandardCharsets.UTF_8).replaceAll("\\x00+$", "");
            if (text.chars().allMatch(c -> c >= ' ' && c != 0xFFFD)) return text;
            int[] bytes = new int[((byte[]) value).length];
            for (int i = 0; i < bytes.length; i++) bytes[i] = ((byte[]) value)[i] & 0xFF;
            return describe(bytes);
        }
        if (value != null && value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            int length = Array.getLength(value);
            for (int i = 0; i < Math.min(length, 24); i++) items.add(describe(Array.get(value, i)));
            // Long arrays such as pixels show their start and their length.
            if (length > 24) items.add("... " + length + " items");
            return items.toString();
        }
        return String.valueOf(value);
    }

    static Object convert(Class<?> type, Object answer) {
        if (answer == JSONObject.NULL) answer = null;
        if (type == void.class) return null;
        if (answer != null && !type.isPrimitive() && type.isInstance(answer)) return answer;
        if (type == boolean.class) return answer instanceof Boolean ? answer : answer instanceof Number
                && ((Number) answer).intValue() != 0;
        if (type == int.class) return answer instanceof Number ? ((Number) answer).intValue() : 0;
        if (type == long.class) return answer instanceof Number ? ((Number) answer).longValue() : 0L;
        if (type == float.class) return answer instanceof Number ? ((Number) answer).floatValue() : 0f;
        if (answer == null) return null;
        if (type == String.class) return answer.toString();
        if (type == byte[].class && answer instanceof String) return ((String) answer).getBytes(StandardCharsets.UTF_8);
        if (type == byte[].class && answer instanceof JSONObject) return answer.toString().getBytes(StandardCharsets.UTF_8);
        if (type.isArray() && answer instanceof JSONArray) {
            JSONArray items = (JSONArray) answer;
            Class<?> item = type.getComponentType();
            Object array = Array.newInstance(item, items.length());
            for (int i = 0; i < items.length(); i++) {
                Object value = item == byte.class ? (Object) (byte) items.optInt(i) : convert(item, items.opt(i));
                Array.set(array, i, value);
            }
            return array;
        }
        throw new IllegalArgumentException("answer " + answer + " does not fit " + type.getSimpleName());
    }
}
