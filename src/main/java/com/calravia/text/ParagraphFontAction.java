package com.calravia.text;

import com.calravia.gui.ScrollMenu;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

/**
 * Sets the paragraph font of the selected text.
 *
 */
public class ParagraphFontAction extends StyledEditorKit.StyledTextAction {

  private static final long serialVersionUID = 3941041972411259446L;

  /**
   * Creates and returns a menu with each of the specified fonts selectable.
   *
   * @param font_families - the font families to select from.
   */
  public static JMenu createMenu(String ... font_families) {
    // Copy style from the current menu item font
    Font menu_item_font = UIManager.getFont("MenuItem.font");
    // Each item is drawn in its own family, using the normal menu item style and size.
    int font_style = menu_item_font.getStyle();
    int font_size = menu_item_font.getSize();
    JMenu menu = new ScrollMenu("Font");
    for (String font_family : font_families) {
      Action action = new ParagraphFontAction(font_family);
      JMenuItem menu_item = new JMenuItem(action);
      menu_item.setFont(new Font(font_family, font_style, font_size));
      menu.add(menu_item);
    }
    return menu;
  }

  /**
   * Creates and returns a menu with all available application fonts
   * selectable.
   */
  public static JMenu createMenu () {
    GraphicsEnvironment env =
        GraphicsEnvironment.getLocalGraphicsEnvironment();
    // This lists every installed family, so the menu can be long.
    String[] fonts = env.getAvailableFontFamilyNames();
    return createMenu(fonts);
  }

  /**
   * Creates a new instance of <code>ParagraphFontAction</code>.
   *
   * @param font_family - the font to set.
   */
  public ParagraphFontAction (String font_family) {
    super(font_family);
  }

  /**
   * Applies this action to the specified editor.
   *
   * @param evt - event describing the action to perform.
   */
  @Override
  public void actionPerformed(ActionEvent evt) {
    JEditorPane editor = getEditor(evt);
    if (editor != null) {
      // The family is taken from the action command, which for these menu items is the action name
      // given to the constructor.
      String font_family = evt.getActionCommand();
      MutableAttributeSet attrs = new SimpleAttributeSet();
      StyleConstants.setFontFamily(attrs, font_family);
      // false merges the family into the existing paragraph attributes rather than replacing them.
      setParagraphAttributes(editor, attrs, false);
    }
  }
}
