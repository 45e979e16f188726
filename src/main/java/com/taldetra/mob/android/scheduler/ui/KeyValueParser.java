package com.taldetra.mob.android.scheduler.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Splits texts such as "a=1,b=2" into their pairs.
 */
class KeyValueParser {

	/**
	 * The pairs in the text's order; each pair is cut at its first keyValueSeparator, and a part
	 * without one is skipped.
	 */
	static Map<String, String> parse(String pairSeparator, char keyValueSeparator, String text) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String pair : text.split(Pattern.quote(pairSeparator))) {
			int i = pair.indexOf(keyValueSeparator);
			if (i >= 0)
				result.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
		}
		return result;
	}
}
