package com.calravia.validation;

import java.util.regex.Pattern;

import javax.swing.JTextField;

/**
 * Makes a text field valid while the whole of its text matches a pattern.
 */
public class RegexTextFieldValidator extends TextComponentValidator
{
    /** An email address: a local part, "@" and a domain with at least one dot, without spaces. */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    private final Pattern pattern;

    public RegexTextFieldValidator(JTextField field, Pattern pattern)
    {
        super(field);
        this.pattern = pattern;
        validate();
    }

    @Override
    protected boolean isValid(String text)
    {
        return pattern.matcher(text).matches();
    }
}
