package com.calravia.theme;

import com.calravia.util.ResourceLoader;
import com.calravia.util.Resources;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Utility methods for creating/manipulating themes.
 * 
 */
public class Themes {
	
	/** 
	 * Creates a theme from the SVG document at the specified URL.
	 */
	public static Theme createTheme(URL url) {
		try {
			return new SimpleSVGTheme(url); 
		}
		catch( IOException exc ) {
			// The IOException is rethrown as an unchecked exception keyed by the URL, so callers
			// need not handle it.
			throw Resources.missingResourceException("failed to load theme", "", url.toString(), exc);
		}
	}
	
	/**
	 * Returns all themes found by the specified class loader.
	 */
	public static Iterable<Theme> getThemes(ClassLoader loader) {
		List<Theme> themes = new ArrayList<Theme>();
		
		String name = Theme.class.getName();
		try {
			// Every resource named after Theme's class name becomes one theme. One theme that
			// fails to load aborts the whole list.
			Enumeration<URL> urls = ResourceLoader.getResources(loader, name);
			while( urls.hasMoreElements() ) {
				URL url = urls.nextElement();
				Theme theme = createTheme(url);
				
				themes.add(theme);
			}
			
			return themes;
		}
		catch( IOException exc ) {
			throw Resources.missingResourceException("failed to load themes", "", name, exc);
		}
		
	}
	
}
