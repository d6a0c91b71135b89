package pl.bramevex.myconf.common;

import java.text.Normalizer;
import java.util.regex.Pattern;

/**
 * Turns text into a plain form for searching, so "Łódź" matches "lodz".
 */
public class StringSimplifier {

	private static final Pattern DIACRITICS = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");

	/**
	 * Removes accents. Letters that do not decompose (ł, Ł, đ, Đ, ø, Ø, ß) are mapped by hand. Case is
	 * kept.
	 */
	public static String stripDiacritics(String text) {
		if (text == null) {
			return null;
		}

		String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
		String stripped = DIACRITICS.matcher(decomposed).replaceAll("");

		return stripped.replace('ł', 'l').replace('Ł', 'L').replace('đ', 'd').replace('Đ', 'D')
				.replace('ø', 'o').replace('Ø', 'O').replace("ß", "ss");
	}
}
