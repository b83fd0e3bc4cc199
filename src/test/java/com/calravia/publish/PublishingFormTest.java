/*
 * Exercises the validation of the publishing details and terms forms on the event thread, reading
 * the verdict from the form's client property after each edit. Fields are found by the label just
 * before them among the form's direct children, and a form from filledDetails starts with every
 * required field set.
 */
package com.calravia.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/**
 * The validation rules of the publishing wizard's forms (com.calravia.validation),
 * seen through the "FormData.isValid" property of the forms that JobMetadata and
 * PublishingTerms build. The publishing job itself is tested elsewhere.
 */
class PublishingFormTest {

    @Test
    void detailsNeedNamesPhoneAddressAndAConfirmedEmail () throws Exception {
        EventQueue.invokeAndWait (() -> {
            JComponent form = filledDetails();
            assertTrue (valid (form));

            // A first name of spaces only counts as blank.
            field (form, "First name:").setText ("  ");
            assertFalse (valid (form), "blank first name");
            field (form, "First name:").setText ("Ann");
            field (form, "Phone:").setText ("");
            assertFalse (valid (form), "no phone");
            field (form, "Phone:").setText ("01234 567890");
            assertTrue (valid (form));

            // Both fields agree here, so only the address itself can make the form invalid.
            field (form, "Email:").setText ("ann@example");
            field (form, "Confirm email:").setText ("ann@example");
            assertFalse (valid (form), "email without a domain");
            field (form, "Email:").setText ("ann@example.org");
            assertFalse (valid (form), "confirmation differs");
            field (form, "Confirm email:").setText ("ann@example.org");
            assertTrue (valid (form));
        });
    }

    @Test
    void separateDeliveryAddressIsRequiredAndSameAddressFollowsThePostalOne () throws Exception {
        EventQueue.invokeAndWait (() -> {
            JComponent form = filledDetails();
            JTextComponent delivery = field (form, "Delivery address:");
            JCheckBox same = checkBox (form);

            // The box starts ticked; the first click unticks it and fills the delivery field with
            // a copy of the postal address.
            same.doClick();
            assertEquals ("1 High Street", delivery.getText(), "starts as a copy");
            delivery.setText ("");
            assertFalse (valid (form), "empty delivery address");
            // Emptying the delivery copy leaves the postal address untouched.
            assertEquals ("1 High Street", field (form, "Postal address:").getText());

            // Ticked again, delivery follows the postal address, so the empty delivery field stops
            // mattering but an empty postal address does.
            same.doClick();
            assertTrue (valid (form), "delivers to the postal address");
            field (form, "Postal address:").setText ("");
            assertFalse (valid (form));
        });
    }

    @Test
    void postalAddressTakesAtMostFiveLines () throws Exception {
        EventQueue.invokeAndWait (() -> {
            JTextComponent address = field (filledDetails(), "Postal address:");
            address.setText ("1\n2\n3\n4\n5");
            address.setCaretPosition (address.getDocument().getLength());
            // A sixth line typed at the end is refused whole, leaving the five lines unchanged.
            address.replaceSelection ("\n6");
            assertEquals ("1\n2\n3\n4\n5", address.getText());
        });
    }

    @Test
    void termsMustBeAcceptedEachTime () throws Exception {
        EventQueue.invokeAndWait (() -> {
            PublishingTerms terms = new PublishingTerms();
            JComponent form = terms.getComponent();
            // initialise clears the tick, so agreement does not carry over when the terms are
            // shown again.
            terms.initialise();
            assertFalse (valid (form));
            checkBox (form).doClick();
            assertTrue (valid (form));
            terms.initialise();
            assertFalse (valid (form), "shown again, the terms are unticked");
        });
    }

    /* The details form with every required field filled in. */
    private static JComponent filledDetails () {
        JobMetadata metadata = new JobMetadata ("My book");
        metadata.initialise();
        JComponent form = metadata.getComponent();
        field (form, "First name:").setText ("Ann");
        field (form, "Surname:").setText ("Lee");
        field (form, "Email:").setText ("ann@example.com");
        field (form, "Confirm email:").setText ("ann@example.com");
        field (form, "Phone:").setText ("01234 567890");
        field (form, "Postal address:").setText ("1 High Street");
        return form;
    }

    private static boolean valid (JComponent form) {
        // An absent property counts as valid; only an explicit Boolean.FALSE marks the form
        // invalid.
        return !Boolean.FALSE.equals (form.getClientProperty ("FormData.isValid"));
    }

    /* The text field that follows the label of the given text. */
    private static JTextComponent field (JComponent form, String label) {
        Component[] children = form.getComponents();
        // Stops one child short of the end, since the last child has no following field.
        for (int i = 0; i + 1 < children.length; i++) {
            if (children[i] instanceof JLabel && label.equals (((JLabel) children[i]).getText())) {
                return (JTextComponent) children[i + 1];
            }
        }
        throw new AssertionError ("no field " + label);
    }

    private static JCheckBox checkBox (JComponent form) {
        // The first check box among the form's direct children.
        for (Component child : form.getComponents()) {
            if (child instanceof JCheckBox) {
                return (JCheckBox) child;
            }
        }
        throw new AssertionError ("no check box");
    }
}
