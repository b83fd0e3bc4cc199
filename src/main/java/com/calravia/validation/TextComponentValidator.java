/*
 * Listens to the component's document for edits and to its "document" property for replacement.
 * After either, it recomputes validity and stores it as the Boolean client property that
 * ActionEnabler reads. The constructor does not validate itself, because isValid in a subclass may
 * use fields that are not yet set while this constructor runs.
 */
package com.calravia.validation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Base class of validators that check a text component's text whenever it changes, following a replaced document.
 * Subclasses call {@link #validate()} once they are set up.
 */
abstract class TextComponentValidator implements DocumentListener, PropertyChangeListener
{
    protected final JTextComponent component;

    protected TextComponentValidator(JTextComponent component)
    {
        this.component = component;
        component.getDocument().addDocumentListener(this);
        component.addPropertyChangeListener("document", this);
    }

    protected abstract boolean isValid(String text);

    protected void validate()
    {
        component.putClientProperty(ActionEnabler.VALID_PROPERTY, isValid(component.getText()));
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        ((Document) evt.getOldValue()).removeDocumentListener(this);
        ((Document) evt.getNewValue()).addDocumentListener(this);
        validate();
    }

    public void insertUpdate(DocumentEvent evt)
    {
        validate();
    }

    public void removeUpdate(DocumentEvent evt)
    {
        validate();
    }

    public void changedUpdate(DocumentEvent evt)
    {
        // Attribute-only changes also revalidate, even though the text has not changed.
        validate();
    }
}
