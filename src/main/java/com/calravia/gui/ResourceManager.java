/*
 * Extends UIDefaults with typed getters that accept either a ready value or a string, and convert
 * the string on first use. The result is stored back under the same key, so later reads return it
 * without converting again. Images load through com.calravia.util.Resources with this class's own
 * class loader unless another one is passed, and icons are built from those images.
 */
package com.calravia.gui;

import com.calravia.util.Resources;

import java.awt.image.BufferedImage;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIDefaults;

public class ResourceManager extends UIDefaults
{
	private static final long							serialVersionUID	= 9127705252325159542L;

	public boolean getBoolean(final Object key, final boolean default_value)
	{
		return getBoolean(key, null, default_value);
	}

	public boolean getBoolean(final Object key, final Locale locale, final boolean default_value)
	{
		final Object value = get(key, locale);
		if (value instanceof Boolean) return (Boolean) value;
		else if (value instanceof String)
		{
			// Any string other than "true", ignoring case, parses as false. The parsed Boolean
			// then replaces the string, so a value such as "yes" stays false from then on.
			final boolean boolean_value = Boolean.parseBoolean((String) value);
			put(key, boolean_value);
			return boolean_value;
		}
		// Missing keys and values of other types return the default and leave the table unchanged.
		return default_value;
	}

	public BufferedImage getImage(final Object key)
	{
		return getImage(key, null);
	}

	public BufferedImage getImage(final Object key, final Locale locale)
	{
		return getImage(key, locale, getClass().getClassLoader());
	}

	public BufferedImage getImage(final Object key, final Locale locale, final ClassLoader loader)
	{
		final Object value = get(key, locale);
		if (value instanceof BufferedImage) return (BufferedImage) value;
		else if (value instanceof String)
		{
			final BufferedImage image = Resources.getImage(loader, (String) value);
			// Storing the image in place of its path string means later calls skip loading.
			put(key, image);
			return image;
		}
		return null;
	}

	@Override
	public Icon getIcon(final Object key)
	{
		return getIcon(key, null);
	}

	@Override
	public Icon getIcon(final Object key, final Locale locale)
	{
		return getIcon(key, locale, getClass().getClassLoader());
	}

	public Icon getIcon(final Object key, final Locale locale, final ClassLoader loader)
	{
		final BufferedImage image = getImage(key, locale, loader);
		// A fresh ImageIcon is made on each call, and only the underlying image is cached.
		return (image == null) ? null : new ImageIcon(image);
	}
}
