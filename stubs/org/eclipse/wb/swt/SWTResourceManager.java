/*
 * Replacement written from this project's callers; it is not the original GUI designer library
 * class. Only the three lookups the project uses are here: class-path images, fonts and system
 * colours. Every result is cached for the life of the application and never disposed, since the
 * callers share and keep them.
 */
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<String, Image> _images = new HashMap<>();
	private static final Map<String, Font> _fonts = new HashMap<>();
	private static final Map<Integer, Color> _colors = new HashMap<>();

	private static Display getDisplay() {
		Display display = Display.getCurrent();
		return (display != null) ? display : Display.getDefault();
	}

	/**
	 * Loads an image from the class path, resolved against the given class (an absolute path
	 * starts at the class-path root). Returns null when the resource is missing or unreadable;
	 * a failed load is not cached, so it is retried on the next call.
	 */
	public static Image getImage(Class<?> clazz, String path) {
		// Keyed by the resolved resource, so windows asking for the same file share one image.
		URL url = clazz.getResource(path);
		if (url == null) {
			return null;
		}
		String key = url.toString();
		Image image = _images.get(key);
		if (image == null || image.isDisposed()) {
			image = null;
			try (InputStream stream = url.openStream()) {
				image = new Image(getDisplay(), stream);
				_images.put(key, image);
			} catch (IOException | SWTException e) {
				image = null;
			}
		}
		return image;
	}

	/**
	 * Returns the font with the given name, height in points and SWT style bits.
	 */
	public static Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		Font font = _fonts.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(getDisplay(), new FontData(name, height, style));
			_fonts.put(key, font);
		}
		return font;
	}

	/**
	 * Returns the system colour for an SWT.COLOR_* id.
	 */
	public static Color getColor(int systemColorId) {
		Color color = _colors.get(systemColorId);
		if (color == null) {
			color = getDisplay().getSystemColor(systemColorId);
			_colors.put(systemColorId, color);
		}
		return color;
	}
}
