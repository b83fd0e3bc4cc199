/*
 * Groups themes into a two-level tree and shows it in a column browser. The top level holds
 * categories: the known media sizes, then any calendar categories. Under each category sit its
 * themes, sorted by title. Custom renderers draw the category and theme cells and an HTML preview
 * of a single selected theme. A selection listener mirrors the lead selection into selectedTheme
 * and two client properties. The constructor selects the first leaf, so a theme is normally chosen
 * from the start.
 */
package com.calravia.theme;

import ch.randelshofer.quaqua.BrowserPreviewRenderer;
import ch.randelshofer.quaqua.JBrowser;

import com.calravia.gui.BrowserFocusTraversalPolicy;
import com.calravia.gui.BrowserListCellRenderer;
import com.calravia.gui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Component for browsing a hierarchically organised collection of themes.
 * 
 */
public class ThemeBrowser extends JComponent {
	
	private static final long serialVersionUID = -3362415639052584410L;
	
	/* Returns theme tree appropriate for specified themes. */
	private static TreeNode makeThemeTree(Iterable<Theme> themes) {
		// LinkedHashMap keeps insertion order, so pre-seeding every media definition with null
		// fixes their order first. Calendar categories follow in the order they are first met.
		// Null values mark empty categories, which are skipped when the tree is built.
		Map<Object, Map<String, Theme>> theme_map = new LinkedHashMap<Object, Map<String, Theme>>();
		for( Object category : MEDIA_DEFINITIONS.values() ) theme_map.put(category, null);
		for( Theme theme : themes ) {
			// Yields null for a media string with no definition; the null key then gathers such
			// themes into one group of its own.
			Object key = MEDIA_DEFINITIONS.get(theme.getMedia());
			for( String category : theme.getCategories() ) {
				// Calendar themes are grouped by their first calendar category instead of by media
				if( category.toLowerCase().contains("calendar") ) {
					// The first category containing "calendar" in any case wins. For example,
					// categories ["Travel", "Wall Calendar"] give the key "Wall Calendar".
					key = category;
					break;
				}
			}
			Map<String, Theme> group = theme_map.get(key);
			if( group == null ) { group = new TreeMap<String, Theme>(); theme_map.put(key, group); }
			// Sorted by title; the id keeps themes of the same title apart
			group.put(theme.getTitle() + "\0" + theme.getId(), theme);
		}
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for( Map.Entry<Object, Map<String, Theme>> entry : theme_map.entrySet() ) {
			Object key = entry.getKey();
			Map<String, Theme> group = entry.getValue();
			if( group != null ) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(key);
				for( Theme theme : group.values() ) {
					// Theme nodes are created without permission to have children.
					node.add(new DefaultMutableTreeNode(theme, false));
				}
				root.add(node);
			}
		}
		return root;
	}
	
	/* Nested class for media type. */
	private static final class ThemeMedia {
		
		public final String name;
		public final float width; // mm
		public final float height; // mm
		
		private ThemeMedia(String name, float width, float height) {
			this.name = name;
			this.width = width;
			this.height = height;
		}
		
	}
	
	/* Media definitions pertinent to displayed themes. */
	private static final Map<String, ThemeMedia> MEDIA_DEFINITIONS;
	static {
		// Keys are matched against Theme.getMedia(); their order here sets the order of the media
		// categories in the browser.
		Map<String, ThemeMedia> map = new LinkedHashMap<String, ThemeMedia>();
		map.put("ISO_A4_LANDSCAPE", new ThemeMedia("A4 Landscape", 297, 210));
		map.put("CUSTOM_210X185", new ThemeMedia("Compact Landscape", 210, 185));
		map.put("CUSTOM_203X203", new ThemeMedia("8\" Square", 203, 203));
		map.put("CUSTOM_150X150", new ThemeMedia("Minibook", 150, 150));
		MEDIA_DEFINITIONS = map;
	}
	
	/* Nested class for rendering cell within theme browser. */
	private static class ThemeBrowserCellRenderer extends BrowserListCellRenderer {
	
		/**
		 * For the A4 definition this renders "A4 Landscape" over "297mm x 210mm", with sizes
		 * rounded to whole millimetres.
		 */
		private static final String MEDIA_TEMPLATE = "<html>%s<br><span style='font-size:0.9em;' >%.0fmm x %.0fmm</span></html>";
		
		public ThemeBrowserCellRenderer() {
			setPreferredSize(new Dimension(200, 45));
			setBorder(new EmptyBorder(5, 5, 5, 5));
		}
		
		@Override
		public String getRendererText() {
			// Category nodes hold either a ThemeMedia or a calendar category string; the string
			// case falls through to node.toString().
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) getValue();
			Object value = node.getUserObject();
			if( value instanceof ThemeMedia ) {
				ThemeMedia media = (ThemeMedia) value;
				return String.format(MEDIA_TEMPLATE, media.name, media.width, media.height);
			}
			else if( value instanceof Theme ) {
				Theme theme = (Theme) value;
				return theme.getTitle();
			}
			else return node.toString();
		}
		
	}
	
	/* Nested class for rendering preview of theme within theme browser. */
	private static class ThemePreviewRenderer implements BrowserPreviewRenderer {
		
		/**
		 * The three %s slots are filled in order with the thumbnail URI, the description and the
		 * link.
		 */
		private static final String TEMPLATE =
			"<html>" +
				"<head><style>p {margin-top:4; margin-bottom:0;}</style></head>" +
				"<body style='width:320; height:380; text-align:center;' >" +
					"<img src='%s' width='320' height='320' >" +
					"<p>%s</p>" +
					"<p><a href='%s' >more info...</a></p>" +
				"</body>" +
			"</html>";
		
		/**
		 * One editor pane is reused for every preview, so each call overwrites the previous
		 * content.
		 */
		private final JEditorPane preview = GuiUtils.createHTMLArea();
		
		public ThemePreviewRenderer() {
			preview.setBorder(new EmptyBorder(0, 0, 0, 0));
			preview.setBackground(Color.WHITE);
			preview.setOpaque(true);
			preview.setFont(GuiUtils.scaleFont(UIManager.getFont("Label.font"), 0.857f));
		}
		
		@Override
		public Component getPreviewRendererComponent(JBrowser browser, TreePath[] paths) {
			// When several paths are selected, the pane is returned with whatever it showed last.
			if( paths.length == 1 ) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) paths[0].getLastPathComponent();
				Theme theme = (Theme) node.getUserObject();
				if( theme != null ) {
					String img = theme.getThumbnailURI();
					String desc = theme.getDescription();
					String link = theme.getLink();
					String html = String.format(TEMPLATE, img, desc, link);
					preview.setText(html);
					// Moves the caret to the start so the newly set content is shown from its top.
					preview.setCaretPosition(0);
				}
			}
			return preview;			
		}
			
		
	}
	
	/** Name of theme property associated with current selection. */
	public static final String SELECTED_THEME_PROPERTY = "ThemeManager.selectedTheme";
	
	/* OSX browser component that serves as nestable selection list. */
	private JBrowser browser;
	
	/* Currently selected theme. */
	private Theme selectedTheme;
	
	/**
	 * Creates a browser for the specified themes. 
	 */
	public ThemeBrowser(Iterable<Theme> themes) {
		
		// Builds the tree before the browser exists, since JBrowser takes its root at
		// construction.
		TreeNode tree = makeThemeTree(themes);
		
		browser = new JBrowser(tree);
		browser.setFocusTraversalPolicy(new BrowserFocusTraversalPolicy());
		browser.setFocusTraversalPolicyProvider(true);
		browser.setVisibleRowCount(0); // 0 => determine visible rows from size
		browser.setColumnsResizable(false);
		browser.setColumnCellRenderer(new ThemeBrowserCellRenderer());
		browser.setFixedCellWidth(-1);
		browser.setPreviewRenderer(new ThemePreviewRenderer());
		browser.setPreviewColumnWidth(-1); // -1 => determine width from renderer
		
		// Selection handler
		browser.addTreeSelectionListener(new TreeSelectionListener() {
			@Override public void valueChanged(TreeSelectionEvent evt) {
				// The lead path is null when the selection is cleared, which resets the selected
				// theme to null.
				TreePath lead = evt.getNewLeadSelectionPath();
				Object value = lead == null ? null : ((DefaultMutableTreeNode) lead.getLastPathComponent()).getUserObject();
				if( value instanceof Theme ) {
					setSelectedTheme((Theme) value);
				}
				else {
					setSelectedTheme(null);
				}
			}
		});

		// Select first leaf by default. 
		TreeModel model = browser.getModel();
		// Descends through the first child at each level. With the tree built above this reaches
		// the first theme, by title, of the first non-empty category.
		Object node = model.getRoot();
		TreePath path = new TreePath(node);
		while( !model.isLeaf(node) ) {
			node = model.getChild(node, 0);
			path = path.pathByAddingChild(node);
		}
		// The listener is registered above, so this call already sets selectedTheme and its client
		// properties before the constructor returns.
		browser.setSelectionPath(path);
		
		setBorder(new LineBorder(new Color(0x999999), 1));
		
		//  Layout browser, fill empty space with list background
		setLayout(new BorderLayout());
		// Placed at WEST so the browser keeps its preferred width, while the CENTER panel takes
		// any extra width in the list background colour.
		add(browser, BorderLayout.WEST);
		JPanel fill = new JPanel(null);
		fill.setOpaque(true);
		fill.setBackground(UIManager.getColor("List.background"));
		add(fill, BorderLayout.CENTER);
		
		// Pins the minimum to the preferred size computed from the browser and its renderers.
		setMinimumSize(getPreferredSize());
		
	}
	
	/** Returns user selection. */
	public Theme getSelectedTheme() {
		return selectedTheme;
	}
	
	/* Sets user selection. */
	protected void setSelectedTheme(Theme theme) {
		selectedTheme = theme;
		// putClientProperty fires a property change when the value differs, so outside components
		// can listen under this key instead of polling getSelectedTheme.
		putClientProperty(SELECTED_THEME_PROPERTY, selectedTheme);
		// Assert that selected theme is valid
		putClientProperty("FormData.isValid", selectedTheme != null);
	}
	
}
