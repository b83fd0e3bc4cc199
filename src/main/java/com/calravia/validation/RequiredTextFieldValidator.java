package com.calravia.validation;

import javax.swing.text.JTextComponent;

/**
 * Makes a text component valid while its text is not blank.
 */
public class RequiredTextFieldValidator extends TextComponentValidator
{
    public RequiredTextFieldValidator(JTextComponent component)
    {
        super(component);
        validate();
    }

    @Override
    protected boolean isValid(String text)
    {
        return !text.isBlank();
    }
}
