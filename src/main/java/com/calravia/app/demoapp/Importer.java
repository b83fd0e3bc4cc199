/*
 * Imports image files into a shared photo list in the background. Each file gets a PhotoBuilder
 * that writes into a new UUID-named folder in photoDir and is run by the executor. A state
 * listener on each builder calls importStarted and importDone, which update two counters and the
 * ImporterView dialog. queuedFileCount counts imports not yet started; unfinishedCount counts
 * imports not yet done, and the dialog is hidden and disposed when that reaches zero. Photos are
 * added in the order their imports finish.
 */
package com.calravia.app.demoapp;

import com.calravia.concurrent.Futures;
import com.calravia.doc.Photo;
import com.calravia.gui.swingworker.WorkerUtils;
import com.calravia.image.PhotoBuilder;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * Importer.
 */
public class Importer {
    private static final Logger log =
        Logger.getLogger(Importer.class.getName());

    private List<Photo> photos;
    private File photoDir;
    private int queuedFileCount;
    private int unfinishedCount;
    private ImporterView view;
    private Executor executor;

    public Importer(List<Photo> photos, File photo_dir,
                    Executor executor, Component owner) {
        this.photos = photos;
        this.photoDir = photo_dir;
        this.executor = executor;
        this.view = new ImporterView(owner);
    }

    /**
     * Each start removes one from the queue; the assert catches more starts than queued files.
     */
    private void importStarted(String name, PhotoBuilder worker) {
        queuedFileCount--;
        assert queuedFileCount >= 0;
        view.setRemaining(queuedFileCount);

        view.setTask(name, worker);
    }

    /**
     * Every outcome, including OutOfMemoryError, is caught before the counter drops, so one failed
     * image can't keep the dialog open. A cancellation is only logged; other failures also show an
     * error dialog.
     */
    private void importDone(String name, PhotoBuilder worker) {
        try {
            Photo photo = Futures.get(worker);
            photos.add(photo);
        } catch (CancellationException exc) {
            log.info("photo import was cancelled");
        } catch (Exception | OutOfMemoryError exc) {
            log.severe("photo import failed due to "+exc);
            JOptionPane.showMessageDialog(view.getComponent(),
                "Could not add photo "+name, "Error", JOptionPane.ERROR_MESSAGE);
        }

        // For example, adding three files sets the count to 3, and the third finished import
        // brings it to 0 and closes the dialog.
        if (--unfinishedCount == 0) {
            JDialog dialog = view.getComponent();
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    private Runnable createImportWorker(File file) {
        // Construct file locations.
        String id = UUID.randomUUID().toString();
        // A random UUID folder keeps two source files with the same name from writing to the same
        // output.
        File out = new File(photoDir, id);

        final String file_name = file.getName();
        final PhotoBuilder worker = new PhotoBuilder(file, out);

        // Update the GUI with the current file.
        PropertyChangeListener state_listener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getNewValue() == SwingWorker.StateValue.STARTED) {
                    importStarted(file_name, worker);
                } else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    importDone(file_name, worker);
                }
            }
        };

        WorkerUtils.addPropertyChangeListener(worker, "state", state_listener);
        return worker;
    }

    /**
     * Counters are raised before the worker is queued, so a worker that starts at once cannot
     * drive queuedFileCount below zero.
     */
    public void add(File file) {
        view.getComponent().setVisible(true);

        // Queue a photo import.
        queuedFileCount++;
        unfinishedCount++;
        view.setRemaining(queuedFileCount);

        executor.execute(createImportWorker(file));
    }

    public void add(Collection<File> files) {
        // An empty collection returns before showing the dialog, since no import would ever finish
        // to close it.
        if (files.isEmpty()) {
            return;
        }

        view.getComponent().setVisible(true);

        // Queue photo imports.
        queuedFileCount += files.size();
        unfinishedCount += files.size();
        view.setRemaining(queuedFileCount);

        for (File file : files) {
            executor.execute(createImportWorker(file));
        }
    }
}
