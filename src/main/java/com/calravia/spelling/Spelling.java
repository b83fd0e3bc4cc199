/*
 * Loads spelling dictionaries and builds a default spell checker from user preferences and a
 * resource bundle. getDefaultSpellChecker reads the locale and dictionary locations from this
 * package's preference node, and falls back to the bundle for the main dictionary. getDictionary
 * then loads each location, either straight from a file or through the class loader. In the
 * class-loader case, spellDictionaryHashMap reads the text using the connection's charset.
 */
package com.calravia.spelling;

import com.calravia.io.IOUtils;
import com.calravia.util.Resources;
import com.calravia.util.URIs;
import com.calravia.util.Utils;
import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.swing.JTextComponentSpellChecker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

public class Spelling
{
	private Spelling() { }

	public static SpellDictionaryHashMap spellDictionaryHashMap(URL url) throws IOException
	{
		URLConnection conn = url.openConnection();
		String encoding = IOUtils.getContentCharset(conn);
		// The connection reported no charset, so the dictionary text is decoded as UTF-8.
		if (encoding == null)
			encoding = "utf-8";
		InputStream is = conn.getInputStream();
		try
		{
			Reader reader = new InputStreamReader(is, encoding);
			return new SpellDictionaryHashMap(reader);
		}
		finally
		{
			// Closing in finally releases the stream whether the dictionary builds or throws.
			is.close();
		}
	}

	public static SpellDictionary getDictionary(ClassLoader loader, String name)
	{
		String scheme = URIs.toURI(name).getScheme();
		try
		{
			// Only the file scheme is read straight from disk. Every other name, including one
			// with no scheme, is looked up as a class-loader resource.
			if ((scheme != null) && (scheme.equalsIgnoreCase("file")))
			{
				File file = URIs.toFile(name);
				return new SpellDictionaryHashMap(file);
			}
			else
			{
				URL url = Resources.getResource(loader, name);
				return spellDictionaryHashMap(url);
			}
		}
		catch (Exception exc)
		{
			String message = String.format("can't load dictionary resource %s from %s", name, loader);
			// Any failure while loading is rethrown through Resources.missingResourceException,
			// with the name, the loader and the original exception passed along.
			throw Resources.missingResourceException(message, "", name, exc);
		}
	}

	public static JTextComponentSpellChecker getDefaultSpellChecker()
	{
		Class<?> cls = Spelling.class;
		ClassLoader loader = cls.getClassLoader();
		Preferences prefs = Preferences.userNodeForPackage(cls);

		Locale locale = Utils.locale(prefs.get("locale", null));

		ResourceBundle bundle = ResourceBundle.getBundle(Resources.getBundleName(cls, "spelling"), locale);

		String main_uri = prefs.get("dictionary.main", null);
		if (main_uri == null)
			main_uri = bundle.getString("dictionary.main");

		SpellDictionary main_dict = getDictionary(loader, main_uri);

		String user_dict_uri = prefs.get("dictionary.user", null);

		// The user dictionary is optional: when the preference is not set, the checker gets null
		// for it.
		SpellDictionary user_dict = (user_dict_uri == null) ?
		                            (null) :
		                            (getDictionary(loader, user_dict_uri));

		String title = bundle.getString("dialog.title");

		return new JTextComponentSpellChecker(main_dict, user_dict, title);
	}
}
