/*
 * Builds a panel showing the terms text from a resource, a checkbox to accept the terms, and
 * payment text. The acceptance state lives in one button model owned by this object, so it
 * persists across calls to getComponent and initialise can clear it. The wizard calls initialise
 * each time it moves to the terms card and wraps the returned panel in an ActionEnabler for its
 * publish action.
 */
package com.calravia.publish;

import com.calravia.gui.GuiUtils;
import com.calravia.util.Resources;
import com.calravia.validation.CheckBoxValidator;
import com.calravia.validation.ContainerValidator;

import javax.swing.ButtonModel;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

public class PublishingTerms {
    /**
     * Shared by every checkbox that getComponent creates, so all of them show the same selection.
     */
    private ButtonModel acceptTerms;

    public PublishingTerms() {
        this.acceptTerms = new JToggleButton.ToggleButtonModel();
    }

    public void initialise() {
        acceptTerms.setSelected(false);
    }

    public JComponent getComponent() {
        JLabel termsLabel = new JLabel("<html><b>Terms & Conditions</b></html>");

        JEditorPane termsViewer = GuiUtils.createHTMLArea();
        termsViewer.setOpaque(true);
        termsViewer.setText(Resources.getText(PublishingTerms.class, "resources/terms.html"));
        // Moves the caret to the start so that the scroller opens at the top of the terms rather
        // than at the end of the inserted text.
        termsViewer.setCaretPosition(0);

        JScrollPane termsScroller = GuiUtils.createScrollPane(termsViewer, true, false);

        JCheckBox acceptTermsControl = new JCheckBox();
        acceptTermsControl.setModel(acceptTerms);
        acceptTermsControl.setText("I have read and agree to the above terms and conditions");
        new CheckBoxValidator(acceptTermsControl);

        JEditorPane payment = GuiUtils.createHTMLLabel();
        payment.setText(Resources.getText(PublishingTerms.class, "resources/payment.html"));

        // Create form
        MigLayout layout = new MigLayout("fill, insets 0, wrap", "[min, grow]", "[]rel[grow]rel[]unrel[]");
        JComponent content = new JPanel(layout);
        new ContainerValidator(content);

        content.add(termsLabel);
        content.add(termsScroller, "grow");
        content.add(acceptTermsControl);
        content.add(payment);

        return content;
    }
}
