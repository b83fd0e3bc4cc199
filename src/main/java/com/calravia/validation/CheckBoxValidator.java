/*
 * Keeps the check box's validity client property, which ActionEnabler reads, equal to its selected
 * state. It sets this once in the constructor and again after every item event.
 */
package com.calravia.validation;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Makes a check box valid while it is ticked.
 */
public class CheckBoxValidator implements ItemListener
{
    private final JCheckBox checkBox;

    public CheckBoxValidator(JCheckBox checkBox)
    {
        this.checkBox = checkBox;
        checkBox.addItemListener(this);
        validate();
    }

    private void validate()
    {
        // Autoboxed to Boolean, and only FALSE counts as invalid.
        checkBox.putClientProperty(ActionEnabler.VALID_PROPERTY, checkBox.isSelected());
    }

    public void itemStateChanged(ItemEvent evt)
    {
        validate();
    }
}
