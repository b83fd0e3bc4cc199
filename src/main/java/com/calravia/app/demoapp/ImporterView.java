/*
 * Builds and updates a progress dialog for photo imports. getComponent creates the dialog, its
 * progress GUI and its message label on first call, so it must come before setTask or
 * setRemaining, which use them. The label reads Importing, the task name and the count remaining,
 * and is rebuilt whenever either changes.
 */
package com.calravia.app.demoapp;

import com.calravia.gui.GuiUtils;
import com.calravia.gui.ProgressBars;
import com.calravia.gui.swingworker.WorkerUtils;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

/**
 * ImporterView.
 */
public class ImporterView {
    private Component owner;
    private JDialog dialog;
    private JLabel message;
    private String taskname = "";
    private int remaining;

    public ImporterView(Component owner) {
        this.owner = owner;
    }

    private void initialise() {
        // Create the photo import GUI.
        message = new JLabel("Preparing to import photos...");

        dialog = GuiUtils.createDialog(owner, "Importing photos", false);

        Container content = dialog.getContentPane();

        MigLayout layout = new MigLayout(
            "fill, insets dialog",
            "[pref:400lp, grow, fill]",
            "[grow]"
        );
        content.setLayout(layout);

        JProgressBar progressBar = new JProgressBar();
        ProgressBars.initialise(progressBar);

        content.add(ProgressBars.createGui(progressBar, message, null));

        // The close button does nothing; the dialog is closed only by Importer once every import
        // is finished.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.pack();
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(owner);
    }

    public JDialog getComponent() {
        if (dialog == null) {
            initialise();
        }

        return dialog;
    }

    private void updateMessage() {
        // For example, task a.jpg with 2 remaining shows "Importing a.jpg (2 remaining)".
        message.setText(String.format(
            "Importing %s (%d remaining)", taskname, remaining)
        );
    }

    public void setTask(String taskname, SwingWorker<?, ?> worker) {
        this.taskname = taskname;
        updateMessage();

        // The content is swapped for a GUI bound to the new worker, reusing the same message
        // label.
        dialog.getContentPane().removeAll();
        dialog.getContentPane().add(WorkerUtils.createWorkerGui(worker, message, null));
        dialog.validate();
    }

    public void setRemaining(int remaining) {
        this.remaining = remaining;
        updateMessage();
    }
}
