package evvadex.huntress;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Game texts by key, read from assets/strings/en.txt (language 1) or ru.txt (language 2): UTF-8
 * "key=text" lines, "\n" in a text is a line break. An unknown key gives the key itself.
 */
public class Strings
{
	private static HashMap<String, String> texts = new HashMap<String, String>();

	public static int detectLanguage() {
		return Locale.getDefault().getLanguage().equals("ru") ? 2 : 1;
	}

	public static void loadStrings(int lang, Context context) {
		HashMap<String, String> loaded = new HashMap<String, String>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(lang == 2 ? "strings/ru.txt" : "strings/en.txt"), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				if (eq > 0) loaded.put(line.substring(0, eq), line.substring(eq + 1).replace("\\n", "\n"));
			}
			reader.close();
		} catch (IOException e) {
			Game.logException(e);
		}
		texts = loaded;
	}

	public static String getString(String key) {
		String text = texts.get(key);
		return text == null ? key : text;
	}

	public static String get(String key) {
		return getString(key);
	}
}
