/*
 * Parses a text descriptor into an atlas file name and a bounds rectangle, returning null on any
 * fault. The first two lines must be exactly the subImage title and version 1.0 or 2.0. The next
 * lines must each be one of five keys with one value. A later duplicate overrides an earlier one.
 */
package com.fenlemex.client.mobile;

import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** Reads a subImage rectangle definition and validates its atlas name and bounds. */
final class PcUiSubImage {
	final String atlasName;
	final Rect source;

	private PcUiSubImage(String atlasName, Rect source) {
		this.atlasName = atlasName;
		this.source = source;
	}

	static PcUiSubImage load(android.content.res.AssetManager assets,
			String name) {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(PcAssets.open(assets, name),
					StandardCharsets.US_ASCII))) {
			String title = reader.readLine();
			String version = reader.readLine();
			// Header lines are compared exactly, without trimming, so leading spaces or a
			// byte-order mark reject the file.
			if (!"title subImage".equals(title)
					|| (!"version 1.0".equals(version)
						&& !"version 2.0".equals(version)))
				return null;
			String atlas = null;
			int left = -1;
			int top = -1;
			int right = -1;
			int bottom = -1;
			String line;
			int lines = 0;
			// At most 12 property lines are read; later lines are ignored.
			while ((line = reader.readLine()) != null) {
				if (++lines > 12)
					break;
				// A blank line splits to a single empty part and rejects the whole file.
				String[] parts = line.trim().split("\\s+", 2);
				if (parts.length != 2)
					return null;
				switch (parts[0]) {
					case "image":
						// The quoted value must hold at least one character between the quotes.
						if (parts[1].length() < 3
								|| parts[1].charAt(0) != '"'
								|| parts[1].charAt(parts[1].length() - 1) != '"')
							return null;
						atlas = parts[1].substring(1, parts[1].length() - 1);
						break;
					case "left":
						left = Integer.parseInt(parts[1]);
						break;
					case "top":
						top = Integer.parseInt(parts[1]);
						break;
					case "right":
						right = Integer.parseInt(parts[1]);
						break;
					case "bottom":
						bottom = Integer.parseInt(parts[1]);
						break;
					default:
						return null;
				}
			}
			// The atlas name pattern allows no path separators or dots before the extension.
			// Bounds need non-negative left and top, strictly larger right and bottom, and an edge
			// of at most 4096. Android Rect treats right and bottom as exclusive.
			if (atlas == null
					|| !atlas.matches("(?i)[a-z0-9_-]+\\.(dds|tga|png)")
					|| left < 0 || top < 0 || right <= left || bottom <= top
					|| right > 4096 || bottom > 4096)
				return null;
			return new PcUiSubImage(atlas, new Rect(left, top, right, bottom));
		} catch (java.io.IOException | IllegalArgumentException ignored) {
			return null;
		}
	}
}
