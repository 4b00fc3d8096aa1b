/**
 * Text helpers for rule, template and statistic descriptions.
 */
public class StaticMethodsForRuleText {

	/**
	 * Wraps text in place so that no line is longer than width characters: the last blank
	 * before the limit becomes a line break. Existing line breaks are kept; a word longer than
	 * width stays whole on its own line.
	 */
	public static void wrapLine(StringBuffer text, int width) {
		// A width of 0 or less leaves the text unchanged.
		if (width <= 0)
			return;
		int lineStart = 0;
		int lastBlank = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				lineStart = i + 1;
				lastBlank = -1;
				continue;
			}
			if (c == ' ' || c == '\t')
				lastBlank = i;
			// Breaks only at a blank after the line start, so a long word runs on to the next
			// blank. With width 5, "abc defg" becomes "abc\ndefg".
			if (i - lineStart >= width && lastBlank > lineStart) {
				text.setCharAt(lastBlank, '\n');
				lineStart = lastBlank + 1;
				lastBlank = -1;
			}
		}
	}
}
