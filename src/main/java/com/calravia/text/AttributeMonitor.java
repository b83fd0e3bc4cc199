package com.calravia.text;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyledDocument;

/**
 * Monitors and broadcasts changes to the attributes of the editor's current
 * selection.  This class allows observers to be informed of attribute-specific
 * changes at the current selection.
 */

public class AttributeMonitor {

  private JEditorPane editor;

  private Map<Object, Object> values;

  private PropertyChangeSupport change_support;

  private CaretListener caret_listener;

  private DocumentListener document_listener;

  private PropertyChangeListener document_prop_listener;

  /**
   * Creates a new <code>AttributeMonitor</code> for the specified editor.
   *
   * @param editor the editor to monitor.
   */
  public AttributeMonitor(JEditorPane editor) {
    values = new HashMap<Object, Object>();
    change_support = new PropertyChangeSupport(this);
    caret_listener = new CaretListener() {
      @Override
      public void caretUpdate(CaretEvent evt) {
        updateAttributes();
      }
    };
    // Only attribute changes trigger a refresh from the document. Inserts and removes are ignored
    // here.
    document_listener = new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent evt) {
        updateAttributes();
      }

      @Override
      public void insertUpdate(DocumentEvent evt) { }

      @Override
      public void removeUpdate(DocumentEvent evt) { }
    };
    // When the editor's document is replaced, the document listener moves from the old document to
    // the new one. The cache is then refreshed against the new content.
    document_prop_listener = new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        Object old_value = evt.getOldValue();
        if (old_value != null)
          ((StyledDocument) old_value)
              .removeDocumentListener(document_listener);
        Object new_value = evt.getNewValue();
        if (new_value != null)
          ((StyledDocument) new_value)
              .addDocumentListener(document_listener);
        updateAttributes();
      }
    };

    editor.addCaretListener(caret_listener);
    // The editor must hold a StyledDocument. updateAttributes makes the same cast.
    StyledDocument document = (StyledDocument) editor.getDocument();
    if (document != null) document.addDocumentListener(document_listener);
    editor.addPropertyChangeListener("document", document_prop_listener);
    this.editor = editor;
  }

  /**
   * Returns the name of the bound property that corresponds with a specified
   * attribute key.
   *
   * @param key the attribute key.
   *
   * @return the name of the bound property.
   */
  public String getPropertyNameForKey(Object key) {
    // Two keys with the same toString share one property name, and so share listeners and events.
    // The key must not be null.
    return key.toString();
  }

  /**
   * Adds the specified key to the set of attributes that this monitor is
   * tracking.
   *
   * @param key the key of the attribute to be added.
   *
   * @return the name of the bound property.
   */
  public String addMonitoredAttribute(Object key) {
    // A new key starts as a null placeholder and stays null until the next caret, attribute or
    // document change. A key that is already tracked keeps its cached value.
    if (!values.containsKey(key)) values.put(key, null);
    return getPropertyNameForKey(key);
  }

  /**
   * Removes the specified key from the set of attributes that this monitor is
   * tracking.
   *
   * @param key the key of the attribute to be removed.
   */
  public void removeMonitoredAttribute(Object key) {
    // Listeners registered for this key stay registered but get no further events.
    values.remove(key);
  }

  /**
   * Returns the value of the attribute tagged with the specified key in the
   * current selection.
   *
   * @param key the key of the attribute to retrieve.
   *
   * @return the value of the attribute tagged with the specified key in the
   * current selection, or <code>null</code> if no selection is made or a simple
   * matching value could not be determined.
   */
  public Object getAttribute(Object key) {
    return values.get(key);
  }

  /**
   * Adds a <code>PropertyChangeListener</code> to the AttributeMonitor.
   *
   * @param listener - change listener to register.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    change_support.addPropertyChangeListener(listener);
  }

  /**
   * Removes a <code>PropertyChangeListener</code> from the AttributeMonitor.
   *
   * @param listener - change listener to remove.
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    change_support.removePropertyChangeListener(listener);
  }

  /**
   * Adds a <code>PropertyChangeListener</code> to the AttributeMonitor for a
   * specific property.
   *
   * @param prop - name of the property to add the listener to.
   *
   * @param listener - property change listener to register.
   */
  public void addPropertyChangeListener(String prop, PropertyChangeListener listener) {
    change_support.addPropertyChangeListener(prop, listener);
  }

  /**
   * Removes a <code>PropertyChangeListener</code> to the AttributeMonitor for a
   * specific property.
   *
   * @param prop - name of the property to remove the listener from.
   *
   * @param listener - property change listener to remove.
   */
  public void removePropertyChangeListener(String prop, PropertyChangeListener listener) {
    change_support.removePropertyChangeListener(prop, listener);
  }

  /**
   * Adds a <code>PropertyChangeListener</code> to the AttributeMonitor for the
   * <code>Map</code> <code>Value</code> associated with the specified key.
   *
   * @param key - key to add the listener for.
   *
   * @param listener - property change listener to register.
   */
  public void addPropertyChangeListener(Object key, PropertyChangeListener listener) {
    String p_name = addMonitoredAttribute(key);
    change_support.addPropertyChangeListener(p_name, listener);
  }

  /**
   * Removes a <code>PropertyChangeListener</code> from the AttributeMonitor
   * for the value associated with the specified key.
   *
   * @param key - key to remove the listener for.
   *
   * @param listener - property change listener to remove.
   */
  public void removePropertyChangeListener(Object key, PropertyChangeListener listener) {
    // This only unregisters the listener. The key stays monitored.
    String p_name = getPropertyNameForKey(key);
    change_support.removePropertyChangeListener(p_name, listener);
  }

  /* Refreshes the cached data and broadcasts update messages */
  private void updateAttributes() {
    int start = editor.getSelectionStart();
    int end = editor.getSelectionEnd();
    StyledDocument doc = (StyledDocument) editor.getDocument();
    // A collapsed selection would give length zero and so null for every key. It is widened to one
    // character instead: the one before the caret, or the one after it when the caret sits at the
    // start of its paragraph. For example, a caret at 10 in mid-paragraph samples 9..10, and a
    // caret at a paragraph start of 0 samples 0..1.
    if (start == end) {
      Element p = doc.getParagraphElement(start);
      if (start > p.getStartOffset()) {
        start--;
      } else {
        end++;
      }
    }
    // put() only replaces values of keys already present, so this loop does not alter the key set.
    // Listeners must not add or remove monitored keys while it runs.
    for (Object key : values.keySet()) {
      Object old_value = values.get(key);
      Object new_value = getCharacterAttribute(doc, start, end - start, key);
      values.put(key, new_value);
      // PropertyChangeSupport sends no event when the old and new values are equal and non-null,
      // so listeners hear only real changes. A null-to-null update is still sent.
      change_support.firePropertyChange(getPropertyNameForKey(key),
          old_value, new_value);
    }
  }

  /**
   * Gets the value of the attribute shared by all characters in the specified
   * range. If no simple matching value can be found within the range, a
   * <code>null</code> value is returned.
   *
   * @param document the document to search.
   *
   * @param offset the document offset at which to start searching.
   *
   * @param length the number of characters to search.
   *
   * @param key the key of the attribute to search for.
   *
   * @return the value of the attribute tagged with the specified key in the
   * range given, or <code>null</code> if a single simple matching value isn't
   * found.
   */
  public static Object getCharacterAttribute(StyledDocument document,
      int offset, int length, Object key) {
    // The result is null when the length is zero or negative, when the first character lacks the
    // attribute, or when any later character differs under equals().
    if (length <= 0) return null;
    Element character;
    AttributeSet attrs;
    Object value;
    character = document.getCharacterElement(offset);
    attrs = character.getAttributes();
    value = attrs.getAttribute(key);
    if (value == null) return null;
    // Each offset is checked separately, so the cost grows with the length of the range.
    for (int i = offset + 1; i < offset + length; ++i) {
      attrs = document.getCharacterElement(i).getAttributes();
      if (!value.equals(attrs.getAttribute(key))) return null;
    }
    return value;
  }

  /**
   * Gets the value of the attribute shared by all paragraphs in the specified
   * range. If no simple matching value can be found within the range, a
   * <code>null</code> value is returned.
   *
   * @param document the document to search.
   *
   * @param offset the document offset at which to start searching.
   *
   * @param length the number of characters to search.
   *
   * @param key the key of the attribute to search for.
   *
   * @return the value of the attribute tagged with the specified key in the
   * range given, or <code>null</code> if a single simple matching value isn't
   * found.
   */
  public static Object getParagraphAttribute(StyledDocument document,
      int offset, int length, Object key) {
    if (length <= 0) return null;
    Element paragraph;
    AttributeSet attrs;
    Object value;
    paragraph = document.getParagraphElement(offset);
    attrs = paragraph.getAttributes();
    value = attrs.getAttribute(key);
    if (value == null) return null;
    // A paragraph is looked up once for every character offset it covers, not once per paragraph.
    for (int i = offset + 1; i < offset + length; ++i) {
      attrs = document.getParagraphElement(i).getAttributes();
      if (!value.equals(attrs.getAttribute(key))) return null;
    }
    return value;
  }
}
