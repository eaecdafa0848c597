/*
 * Loads a UTF-8 JSON window manifest and checks its format tag, positive screen size and root
 * children. It then answers name lookups with absolute positions. find walks the tree depth-first
 * in document order and returns the first node whose name matches. The root window itself can
 * match too.
 */
package com.fenlemex.client.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads a PC UiScript window manifest and locates named controls at absolute positions. */
final class PcUiLayout {
	final int screenWidth;
	final int screenHeight;
	private final JSONObject window;

	static final class Node {
		final int x;
		final int y;
		final JSONObject source;
		Node(int c_x, int c_y, JSONObject object) {
			x = c_x;
			y = c_y;
			source = object;
		}
	}

	private PcUiLayout(JSONObject document) throws JSONException {
		// A missing "format", "screen" or "window" key also throws JSONException, so load returns
		// null in all of these cases.
		if (!"pc-uiscript-window-v1".equals(document.getString("format")))
			throw new JSONException("Unexpected PC UI manifest format");
		JSONObject screen = document.getJSONObject("screen");
		screenWidth = screen.getInt("width");
		screenHeight = screen.getInt("height");
		window = document.getJSONObject("window");
		if (screenWidth <= 0 || screenHeight <= 0 || !window.has("children"))
			throw new JSONException("Invalid PC UI window");
	}

	static PcUiLayout load(android.content.res.AssetManager assets,
			String name) {
		// The whole asset is read into memory before parsing; any read or parse failure yields
		// null instead of a partial layout.
		try (java.io.InputStream input = PcAssets.open(assets, name)) {
			java.io.ByteArrayOutputStream bytes =
				new java.io.ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int count; (count = input.read(buffer)) != -1;)
				bytes.write(buffer, 0, count);
			return new PcUiLayout(new JSONObject(new String(
				bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8)));
		} catch (java.io.IOException | JSONException ignored) {
			return null;
		}
	}

	Node find(String name) {
		return findChild(window, window.optInt("x", 0),
			window.optInt("y", 0), name);
	}

	JSONObject root() { return window; }

	/**
	 * Positions add up down the tree: each child's x and y are offsets from its parent. A window
	 * at x=10 holding a child at x=5 that holds a node at x=3 puts that node at x=18. Array
	 * entries that are not objects are skipped.
	 */
	private static Node findChild(JSONObject parent, int parent_x,
			int parent_y, String name) {
		if (name.equals(parent.optString("name")))
			return new Node(parent_x, parent_y, parent);
		JSONArray children = parent.optJSONArray("children");
		if (children == null)
			return null;
		for (int index = 0; index < children.length(); ++index) {
			JSONObject child = children.optJSONObject(index);
			if (child == null)
				continue;
			Node found = findChild(child,
				parent_x + child.optInt("x", 0),
				parent_y + child.optInt("y", 0), name);
			if (found != null)
				return found;
		}
		return null;
	}
}
