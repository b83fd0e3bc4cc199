package com.calravia.validation;

import javax.swing.JTextField;

/**
 * Makes a confirmation field valid while its text equals that of the field it confirms.
 */
public class ConfirmationTextFieldValidator extends TextComponentValidator
{
    private final JTextField original;

    public ConfirmationTextFieldValidator(JTextField confirm, JTextField original)
    {
        super(confirm);
        this.original = original;
        original.getDocument().addDocumentListener(this);
        validate();
    }

    @Override
    protected boolean isValid(String text)
    {
        return text.equals(original.getText());
    }
}
