/*
 * Runs a dialog pane that walks the user through publishing a document as CardLayout cards:
 * introduction, job metadata, terms acceptance, choice of publishing method, and a confirmation
 * for saving to file or for uploading. All cards are built once in the constructor, and the Next,
 * Back and method buttons switch between them by name. Accepting the terms runs a
 * PublishingJobBuilder with a progress dialog, and its result file is handed to the Publisher. The
 * method card's actions then save or upload that file under the committed metadata name.
 */
package com.calravia.publish;

import com.calravia.concurrent.Futures;
import com.calravia.gui.DialogPane;
import com.calravia.gui.GuiUtils;
import com.calravia.gui.SimpleBindingUtils;
import com.calravia.gui.event.Actions;
import com.calravia.gui.swingworker.WorkerUtils;
import com.calravia.util.Resources;
import com.calravia.validation.ActionEnabler;

import java.awt.CardLayout;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class PublishingWizard extends DialogPane<Void> {
    private static final long serialVersionUID = -2662758799138496721L;

    private static final Logger log = Logger.getLogger(PublishingWizard.class.getName());

    private static final String INTRODUCTION_CARD_NAME = "introduction";
    private static final String METADATA_ENTRY_CARD_NAME = "metadataEntry";
    private static final String PUBLISHING_TERMS_CARD_NAME = "publishingTerms";
    private static final String PUBLISHING_METHODS_CARD_NAME = "publishingMethods";
    private static final String PUBLISHED_TO_FILE_CARD_NAME = "publishedToFile";
    private static final String PUBLISHED_TO_WEB_CARD_NAME = "publishedToWeb";

    private Publishable document;
    /**
     * Holds the job details entered on the metadata card; they are committed on Next, and the name
     * is used when saving or uploading.
     */
    private JobMetadata metadata;
    private PublishingTerms publishingTerms;
    /**
     * Receives the built job file and performs the save or upload; the method card is shown only
     * after setJobFile has succeeded.
     */
    private Publisher publisher;
    private CardLayout layout;

    public PublishingWizard(Publishable document) {
        this.document = document;
        // The metadata is seeded from the document's name and initialised before its card is
        // created below.
        this.metadata = new JobMetadata(document.getName());
        this.metadata.initialise();
        this.publishingTerms = new PublishingTerms();
        this.publisher = new Publisher();
        this.layout = new CardLayout();

        // The fields above must be assigned before these calls because each card factory reads
        // them. CardLayout shows the first card added, so the introduction is the initial card.
        setLayout(layout);
        add(createIntroductionCard(), INTRODUCTION_CARD_NAME);
        add(createMetadataEntryCard(), METADATA_ENTRY_CARD_NAME);
        add(createPublishingTermsCard(), PUBLISHING_TERMS_CARD_NAME);
        add(createPublishingMethodsCard(), PUBLISHING_METHODS_CARD_NAME);
        add(createPublishedToFileCard(), PUBLISHED_TO_FILE_CARD_NAME);
        add(createPublishedToWebCard(), PUBLISHED_TO_WEB_CARD_NAME);
    }

    @Override
    public JDialog createDialog(Component parent, String title) {
        JDialog dialog = super.createDialog(parent, title);
        // CardLayout's preferred size covers the largest card, so packing fits every step without
        // resizing; the dialog is then centred on its owner.
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getOwner());
        return dialog;
    }

    public int showDialog(Component parent) {
        return showDialog(parent, "Publish");
    }

    public void showIntroduction() {
        layout.show(this, INTRODUCTION_CARD_NAME);
    }

    protected JComponent createIntroductionCard() {
        // Create content
        JEditorPane text = GuiUtils.createHTMLLabel();
        text.setText(Resources.getText(PublishingWizard.class, "resources/introduction.html"));

        // Create buttons
        ActionMap actionMap = getActionMap();
        Action nextAction = Actions.create(this::showMetadata);
        nextAction.putValue(Action.NAME, "Next");

        JButton nextButton = new JButton(nextAction);

        JButton cancelButton = new JButton();
        // Cancel buttons reuse the pane's own action from its ActionMap, keeping its behaviour but
        // replacing its label.
        cancelButton.setAction(actionMap.get("DialogPane.cancel"));
        cancelButton.setText("Cancel");

        // Create card
        MigLayout layout = new MigLayout("insets 0", "[min, grow]", "");
        JComponent content = new JPanel(layout);

        content.add(text);

        Component buttons = createButtonBar(cancelButton, null, nextButton);

        return createCard(content, buttons);
    }

    public void showMetadata() {
        layout.show(this, METADATA_ENTRY_CARD_NAME);
    }

    protected JComponent createMetadataEntryCard() {
        // Create content
        JComponent content = metadata.getComponent();

        // Create buttons
        ActionMap actionMap = getActionMap();
        Action nextAction = Actions.create(this::acceptMetadata);
        nextAction.putValue(Action.NAME, "Next");
        // The ActionEnabler ties whether Next is enabled to the metadata panel it watches.
        new ActionEnabler(nextAction, content);

        JButton nextButton = new JButton(nextAction);

        Action prevAction = Actions.create(this::showIntroduction);
        prevAction.putValue(Action.NAME, "Back");
        JButton prevButton = new JButton(prevAction);

        JButton cancelButton = new JButton();
        cancelButton.setAction(actionMap.get("DialogPane.cancel"));
        cancelButton.setText("Cancel");

        // Create card
        Component buttons = createButtonBar(cancelButton, prevButton, nextButton);

        return createCard(content, buttons);
    }

    public void acceptMetadata() {
        // Committing first stores the entered values before the card changes. The terms checkbox
        // is then cleared, so every visit, including one after going Back, requires accepting the
        // terms again.
        metadata.commit();
        layout.show(this, PUBLISHING_TERMS_CARD_NAME);
        this.publishingTerms.initialise();
    }

    protected JComponent createPublishingTermsCard() {
        // Create content
        JComponent content = publishingTerms.getComponent();

        // Create buttons
        ActionMap actionMap = getActionMap();
        Action nextAction = Actions.create(this::acceptPublishingTerms);
        // Publish Now is tied to the terms panel, which holds the acceptance checkbox and its
        // validator.
        new ActionEnabler(nextAction, content);
        nextAction.putValue(Action.NAME, "Publish Now");

        JButton nextButton = new JButton(nextAction);

        Action prevAction = Actions.create(this::showMetadata);
        prevAction.putValue(Action.NAME, "Back");
        JButton prevButton = new JButton(prevAction);

        JButton cancelButton = new JButton();
        cancelButton.setAction(actionMap.get("DialogPane.cancel"));
        cancelButton.setText("Cancel");

        // Create card
        Component buttons = createButtonBar(cancelButton, prevButton, nextButton);

        return createCard(content, buttons);
    }

    public void acceptPublishingTerms() {
        // A new worker is created for each attempt because a SwingWorker runs only once; execute
        // starts it off the event thread.
        PublishingJobBuilder worker = new PublishingJobBuilder(metadata, document);
        worker.execute();

        // Create progress message label
        JLabel message = new JLabel(" ");
        PropertyChangeListener binding = SimpleBindingUtils.textBinding(message);
        WorkerUtils.addPropertyChangeListener(worker, "message", binding);

        // Create and display worker GUI
        JComponent gui = WorkerUtils.createWorkerGui(worker, message, null);
        JDialog dialog = WorkerUtils.createWorkerDialog(worker, this, null, gui);
        // The progress dialog is shown only if the job has not already finished.
        if (!worker.isDone()) {
            dialog.setVisible(true);
        }

        try {
            // Reads the worker's result; on success the file goes to the Publisher and the method
            // card appears. Cancellation is only logged, and any other failure shows an error; in
            // both cases the wizard stays on the terms card so the user can retry or go back.
            File jobFile = Futures.get(worker);
            publisher.setJobFile(jobFile);
            layout.show(this, PUBLISHING_METHODS_CARD_NAME);
        } catch (CancellationException exc) {
            log.info("publishing was cancelled");
        } catch (Exception exc) {
            log.severe("publishing failed due to " + exc);
            JOptionPane.showMessageDialog(this, "Could not publish job", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    protected JComponent createPublishingMethodsCard() {
        // Create content
        JComponent chooseMethodPane = publisher.getComponent();

        // Create buttons
        ActionMap actionMap = getActionMap();
        Action saveToFileAction = Actions.create(this::publishToFile);
        saveToFileAction.putValue(Action.NAME, "Save to File...");

        JButton saveToFileButton = new JButton(saveToFileAction);

        Action uploadFileAction = Actions.create(this::publishToWeb);
        uploadFileAction.putValue(Action.NAME, "Upload to Server");
        JButton uploadFileButton = new JButton(uploadFileAction);

        JButton cancelButton = new JButton();
        cancelButton.setAction(actionMap.get("DialogPane.cancel"));
        cancelButton.setText("Cancel");

        // Create card
        MigLayout layout = new MigLayout("insets 0", "[min, grow]", "");
        JComponent content = new JPanel(layout);

        content.add(chooseMethodPane);

        Component buttons = createButtonBar(cancelButton, saveToFileButton, uploadFileButton);

        return createCard(content, buttons);
    }

    public void publishToFile() {
        try {
            // Uses the committed metadata name; on cancellation or failure the method card stays,
            // so another method can be chosen.
            publisher.publishToFile(this, metadata.getName());
            layout.show(this, PUBLISHED_TO_FILE_CARD_NAME);
        } catch (CancellationException exc) {
            log.info("publishing to file cancelled");
        } catch (Exception exc) {
            log.severe("publishing to file failed");
            JOptionPane.showMessageDialog(this, "Could not save published job to selected file", "Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void publishToWeb() {
        try {
            // Same flow as publishToFile, but switches to the uploaded confirmation on success.
            publisher.publishToWeb(this, metadata.getName());
            layout.show(this, PUBLISHED_TO_WEB_CARD_NAME);
        } catch (CancellationException exc) {
            log.info("publishing to web cancelled");
        } catch (Exception exc) {
            log.severe("publishing to web failed");
            JOptionPane.showMessageDialog(this, "Could not publish job to web", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    protected JComponent createPublishedToFileCard() {
        // Create content
        JEditorPane savedText = GuiUtils.createHTMLLabel();
        savedText.setText(Resources.getText(PublishingWizard.class, "resources/saved.html"));

        // Create buttons
        ActionMap actionMap = getActionMap();

        JButton doneButton = new JButton();
        // The done cards offer only the pane's close action, with no Back or Cancel, so the wizard
        // ends once a job has been saved or uploaded.
        doneButton.setAction(actionMap.get("DialogPane.close"));
        doneButton.setText("Done");

        // Create card
        MigLayout layout = new MigLayout("insets 0", "[min, grow]", "");
        JComponent content = new JPanel(layout);

        content.add(savedText);

        Component buttons = createButtonBar(null, null, doneButton);

        return createCard(content, buttons);
    }

    protected JComponent createPublishedToWebCard() {
        // Create content
        JEditorPane uploadedText = GuiUtils.createHTMLLabel();
        uploadedText.setText(Resources.getText(PublishingWizard.class, "resources/uploaded.html"));

        // Create buttons
        ActionMap actionMap = getActionMap();

        JButton doneButton = new JButton();
        doneButton.setAction(actionMap.get("DialogPane.close"));
        doneButton.setText("Done");

        // Create card
        MigLayout layout = new MigLayout("insets 0", "[min, grow]", "");
        JComponent content = new JPanel(layout);

        content.add(uploadedText);

        Component buttons = createButtonBar(null, null, doneButton);

        return createCard(content, buttons);
    }

    /**
     * Places up to three buttons in fixed cells: the first at the left, then a pushing gap, then
     * the second and third at the right. A null slot is left empty instead of shifting later
     * buttons. For example, the done cards pass only the third button, so Done sits in the
     * rightmost cell where Next appears on the other cards.
     */
    protected static JComponent createButtonBar(Component button1, Component button2, Component button3) {
        // Create form
        MigLayout layout = new MigLayout("fill, insets 0", "[p:120lp, fill]unrel:push[p:120lp, fill][p:120lp, fill]",
                "");
        JPanel buttonBar = new JPanel(layout);

        if (button1 != null) {
            buttonBar.add(button1, "cell 0 0");
        }

        if (button2 != null) {
            buttonBar.add(button2, "cell 1 0");
        }

        if (button3 != null) {
            buttonBar.add(button3, "cell 2 0");
        }

        return buttonBar;
    }

    protected static JComponent createCard(Component content, Component buttons) {
        // Stacks content, a separator and the button bar; only the content row grows, so extra
        // height goes to the content and the buttons stay at the bottom.
        MigLayout layout = new MigLayout("fill, insets dialog, wrap", "[fill]", "[grow, fill]unrel[]unrel[]");
        JPanel card = new JPanel(layout);

        card.add(content);
        card.add(new JSeparator(JSeparator.HORIZONTAL));
        card.add(buttons);

        return card;
    }
}
