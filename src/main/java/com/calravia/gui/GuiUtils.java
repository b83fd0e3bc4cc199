/*
 * Static helpers for Swing geometry, frame state and building preconfigured components. The
 * geometry methods change and return the object passed in, creating one only when it is null.
 * scaleToFit keeps the aspect ratio while filling a maximum size. createScrollPane installs the
 * nested ViewportLayout, createHTMLLabel builds on createHTMLArea, and createFixedHeightTextArea
 * builds on createTextArea.
 */
package com.calravia.gui;

import com.calravia.gui.event.Actions;
import com.calravia.util.Utils;
import com.calravia.validation.LinesDocumentFilter;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;

public final class GuiUtils
{
	public static final String SERIF_LOGICAL_FONT_NAME = "Serif";
	public static final String SANS_SERIF_LOGICAL_FONT_NAME = "SansSerif";
	public static final String MONOSPACED_LOGICAL_FONT_NAME = "Monospaced";
	public static final String DIALOG_AWT_FONT_NAME = "Dialog";
	public static final String DIALOG_INPUT_AWT_FONT_NAME = "DialogInput";

	private GuiUtils()
	{
	}

	public static Dimension addContainerInsets(Container c, Dimension d)
	{
		// A null container returns d as given, which may itself be null; otherwise the insets are
		// added into d in place.
		if(c==null)
			return d;
		if(d==null)
			d = new Dimension();
		final Insets insets = c.getInsets();
		d.width += insets.left+insets.right;
		d.height += insets.top+insets.bottom;
		return d;
	}

	public static Rectangle calculateInnerArea(Container c, Rectangle r)
	{
		if(c==null)
			return null;
		if(r==null)
			r = new Rectangle();
		final Insets insets = c.getInsets();
		// The area is in the container's own coordinates, so x and y are the left and top insets,
		// not the container's position.
		r.x = insets.left;
		r.y = insets.top;
		r.width = c.getWidth()-(insets.left+insets.right);
		r.height = c.getHeight()-(insets.top+insets.bottom);
		return r;
	}

	public static Dimension scaleToFit(Dimension d, int maxWidth, int maxHeight)
	{
		// Zero or negative sizes are rejected because a zero width or height would make the ratio
		// and the divisions below meaningless.
		if(d.width<=0||d.height<=0||maxWidth<=0||maxHeight<=0)
			throw new IllegalArgumentException("both dimensions must have positive width and height");
		// Cross-multiplying compares aspect ratios without division. For example, d 400x300 in
		// 200x200 gives 60000 < 80000, so width is limited: height = 60000/400 = 150 and width =
		// 200. Smaller inputs are scaled up the same way.
		final int max_width_by_height = maxWidth*d.height;
		final int max_height_by_width = maxHeight*d.width;
		if(max_width_by_height<max_height_by_width)
		{
			d.height = Utils.ceilingDivide(max_width_by_height, d.width);
			d.width = maxWidth;
		}
		else if(max_width_by_height>max_height_by_width)
		{
			d.width = Utils.ceilingDivide(max_height_by_width, d.height);
			d.height = maxHeight;
		}
		else
		{
			d.width = maxWidth;
			d.height = maxHeight;
		}
		return d;
	}

	public static Dimension scaleToFit(Dimension d, Dimension maxSize)
	{
		return scaleToFit(d, maxSize.width, maxSize.height);
	}

	public static Rectangle scaleToFit(Rectangle r, Rectangle bounds)
	{
		final Dimension size = r.getSize();
		scaleToFit(size, bounds.width, bounds.height);
		r.width = size.width;
		r.height = size.height;
		// The scaled size is centred in bounds, so 400x300 fitted into 0,0,200x200 becomes 200x150
		// at y = (200-150)/2 = 25.
		r.x = bounds.x+(bounds.width-r.width) / 2;
		r.y = bounds.y+(bounds.height-r.height) / 2;
		return r;
	}

	public static Window getWindow(Component c)
	{
		while(c!=null)
		{
			// A popup menu is not a child of its invoker, so the walk jumps to the invoker to
			// reach the window that opened the popup.
			if(c instanceof Window)
				return (Window)c;
			else if(c instanceof JPopupMenu)
				c = ((JPopupMenu)c).getInvoker();
			else
				c = c.getParent();
		}
		return null;
	}

	public static boolean isMaximised(Frame frame)
	{
		int state = frame.getExtendedState();
		// MAXIMIZED_BOTH is two bits, so a frame maximised in only one direction does not count.
		return ((state&Frame.MAXIMIZED_BOTH)==Frame.MAXIMIZED_BOTH);
	}

	public static void setMaximised(Frame frame, boolean maximised)
	{
		// Only the maximised bits change, so an iconified frame stays iconified.
		int state = frame.getExtendedState();
		if(maximised)
			state |= Frame.MAXIMIZED_BOTH;
		else
			state &= ~Frame.MAXIMIZED_BOTH;
		frame.setExtendedState(state);
	}

	public static boolean isIconified(Frame frame)
	{
		int state = frame.getExtendedState();
		return ((state&Frame.ICONIFIED)==Frame.ICONIFIED);
	}

	public static void setIconified(Frame frame, boolean iconified)
	{
		int state = frame.getExtendedState();
		if(iconified)
			state |= Frame.ICONIFIED;
		else
			state &= ~Frame.ICONIFIED;
		frame.setExtendedState(state);
	}

	public static Object getProperty(Component c, Object key)
	{
		while(c!=null)
		{
			if(c instanceof JComponent)
			{
				JComponent jc = (JComponent)c;
				// Walks from c up through its parents and returns the first non-null client
				// property; a null value counts as absent.
				Object value = jc.getClientProperty(key);
				if(value!=null)
					return value;
			}
			c = c.getParent();
		}
		return null;
	}

	public static JDialog createDialog(Component owner, String title, boolean modal)
	{
		// The dialog is owned by the owner's window; any window that is not a Frame is taken as a
		// Dialog.
		final Component window = getWindow(owner);
		if(window instanceof Frame)
			return new JDialog((Frame)window, title, modal);
		else
			return new JDialog((Dialog)window, title, modal);
	}

	/**
	 * Gives a minimum size of zero in each direction the scroll pane can scroll, and the view's
	 * minimum in a direction whose policy is NEVER. This lets the pane shrink without hiding
	 * content it cannot scroll to. The class holds no fields, so one shared instance serves every
	 * pane from createScrollPane.
	 */
	static class ViewportLayout
			extends javax.swing.ViewportLayout
	{
		private static final long serialVersionUID = 8936063628520965446L;

		static ViewportLayout SHARED_INSTANCE = new ViewportLayout();

		@Override
		public Dimension minimumLayoutSize(Container container)
		{
			Dimension min_size = new Dimension(0, 0);

			final Component view = ((JViewport)container).getView();
			final Container parent = container.getParent();
			if(view!=null&&parent instanceof JScrollPane)
			{
				final JScrollPane scrollpane = (JScrollPane)parent;
				Dimension view_min_size = view.getMinimumSize();
				if(scrollpane.getHorizontalScrollBar()==null||scrollpane.getHorizontalScrollBarPolicy()==ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER)
					min_size.width = view_min_size.width;
				if(scrollpane.getVerticalScrollBar()==null||scrollpane.getVerticalScrollBarPolicy()==ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER)
					min_size.height = view_min_size.height;
			}
			return min_size;
		}
	}

	public static JScrollPane createScrollPane(Component view, boolean vertical_scroll, boolean horizontal_scroll)
	{
		final int vertical_policy = vertical_scroll ? ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS
				: ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER;
		final int horizontal_policy = horizontal_scroll ? ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS
				: ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER;
		final JScrollPane scrollpane = new JScrollPane(view, vertical_policy, horizontal_policy);
		scrollpane.getViewport().setLayout(ViewportLayout.SHARED_INSTANCE); // use our ViewportLayout
		return scrollpane;
	}

	public static JTextArea createTextArea(Document doc, String text, int rows, int cols, boolean tabTraversal)
	{
		JTextArea area = new JTextArea(doc, text, rows, cols);
		if(tabTraversal)
		{
			// getFocusTraversalKeys returns an unmodifiable set, so it is copied before adding
			// Tab. With Tab and Shift+Tab as traversal keys, they move focus instead of inserting
			// a tab character.
			Set<AWTKeyStroke> forwardFocusKeys = new HashSet<AWTKeyStroke>(area.getFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS));
			forwardFocusKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
			area.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forwardFocusKeys);
			Set<AWTKeyStroke> backwardFocusKeys = new HashSet<AWTKeyStroke>(area.getFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS));
			backwardFocusKeys.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK));
			area.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backwardFocusKeys);
		}
		return area;
	}

	public static JTextArea createFixedHeightTextArea(Document doc, String text, int rows, boolean tabTraversal)
	{
		JTextArea area = createTextArea(doc, text, rows, 0, tabTraversal);
		// The cast holds when doc is null, since JTextArea then creates a PlainDocument; a
		// document passed in must be an AbstractDocument.
		AbstractDocument ad = (AbstractDocument)area.getDocument();
		ad.setDocumentFilter(new LinesDocumentFilter(rows));
		return area;
	}

	public static JEditorPane createHTMLArea()
	{
		JEditorPane html_area = new JEditorPane();
		html_area.setEditable(false);
		// A fully transparent caret is never visible in the read-only pane.
		html_area.setCaretColor(new Color(0, 0, 0, 0));
		html_area.setContentType("text/html; charset=UTF-8");
		html_area.addHyperlinkListener(Actions.onHyperlinkActivated(new DesktopActions.BrowseAction()));
		// Makes the HTML render with the component's own font and foreground instead of the HTML
		// defaults.
		html_area.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
		return html_area;
	}

	public static JEditorPane createHTMLLabel()
	{
		final JEditorPane label = createHTMLArea();
		// Removing the highlighter and drag support keeps selections from showing and text from
		// being dragged, so the pane acts like a label.
		label.setHighlighter(null);
		label.setDragEnabled(false);
		label.setBorder(UIManager.getBorder("Label.border"));
		label.setOpaque(UIManager.getBoolean("Label.opaque"));
		// A non-opaque label gets a fully transparent background so the parent shows through.
		if(label.isOpaque())
			label.setBackground(UIManager.getColor("Label.background"));
		else
			label.setBackground(new Color(255, 255, 255, 0));
		return label;
	}

	public static Font scaleFont(Font f, float scale)
	{
		// The point size is scaled as a float, so 12pt at scale 1.5 gives 18pt without rounding.
		return f.deriveFont(scale*f.getSize2D());
	}

	public static void preloadFonts()
	{
		final GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		final String[] names = env.getAvailableFontFamilyNames();
		final int[] styles = new int[]{
				Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD|Font.ITALIC};
		final int size = 0;
		for(String name:names)
		{
			for(int style:styles)
			{
				Font font = new Font(name, style, size);
				// The result is ignored; the call is made only for its side effect of touching
				// each family and style once here rather than at first use.
				font.getItalicAngle();
			}
		}
	}

	public static Rectangle getIconBounds(JLabel label)
	{
		// Uses the label's inner area and the same compound-label layout as the label UI, with the
		// disabled icon when disabled, so the icon rectangle is in the label's own coordinates.
		final Rectangle view_bounds = GuiUtils.calculateInnerArea(label, null);
		final Rectangle icon_bounds = new Rectangle();
		final Rectangle text_bounds = new Rectangle();
		SwingUtilities.layoutCompoundLabel(
				label,
				label.getFontMetrics(label.getFont()),
				label.getText(),
				(label.isEnabled()) ? label.getIcon() : label.getDisabledIcon(),
				label.getVerticalAlignment(),
				label.getHorizontalAlignment(),
				label.getVerticalTextPosition(),
				label.getHorizontalTextPosition(),
				view_bounds,
				icon_bounds,
				text_bounds,
				label.getIconTextGap());
		return icon_bounds;
	}

	public static BufferedImage createSnapshot(Component c, Rectangle bounds)
	{
		GraphicsConfiguration gc = c.getGraphicsConfiguration();
		BufferedImage image = gc.createCompatibleImage(bounds.width, bounds.height);
		Graphics g = image.getGraphics();
		// Translating by -x, -y maps the corner of bounds onto the image origin, so only that part
		// of c lands in the image; c must have a graphics configuration.
		g.translate(-bounds.x, -bounds.y);
		c.paint(g);
		g.dispose();
		return image;
	}

	public static BufferedImage createSnapshot(Component c)
	{
		return createSnapshot(c, new Rectangle(c.getSize()));
	}
}
