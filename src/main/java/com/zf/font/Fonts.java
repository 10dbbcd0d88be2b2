package com.zf.font;

import java.util.EnumMap;
import java.util.Map;

/**
 * The font sets the engine draws its text with, registered by size before the renderer starts.
 */
public class Fonts {

	public enum FontSize {
		BIG, SMALL
	}

	/**
	 * How one tier of a font set is drawn.
	 */
	public static class FontParams {
		public float size;
		public float ascent;
		public float descent;
		public float leading;
		public boolean bold;
		public float shadowDx;
		public float shadowDy;
		public float shadowBlur;
		public int shadowColor;
		/** The four shadow values given to setShadow, in their order. */
		public float[] shadow;
		public int color;

		public void reset() {
			size = ascent = descent = leading = 0;
			bold = false;
			shadowDx = shadowDy = shadowBlur = 0;
			shadowColor = 0;
			shadow = null;
			color = 0;
		}

		public void setShadow(int shadowColor, float a, float b, float c, float d) {
			this.shadowColor = shadowColor;
			this.shadow = new float[] { a, b, c, d };
		}

		public void setColor(int color) {
			this.color = color;
		}
	}

	/**
	 * Three tiers of one font, from the smallest screen to the largest.
	 */
	public static class FontSet {
		public final FontParams[] tiers;

		public FontSet(FontParams small, FontParams medium, FontParams large) {
			tiers = new FontParams[] { small, medium, large };
		}
	}

	public static final Map<FontSize, FontSet> sets = new EnumMap<FontSize, FontSet>(FontSize.class);

	public static void register(FontSize size, FontSet set) {
		sets.put(size, set);
	}
}
