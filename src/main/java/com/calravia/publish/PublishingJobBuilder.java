/*
 * Builds a publish job as an encrypted, compressed archive in a temporary file on a background
 * worker thread. doInBackground creates the file. The File overload of publishTo layers an
 * encrypting stream and a PkgArchive tagged with MIMETYPE over it, and the Archive overload then
 * has the metadata and the document write their entries in that order. While writing, the builder
 * listens to both publishables, which can add or withdraw step counts and report finished steps.
 * Each report advances the progress percentage and the "message" property that the UI binds to.
 */
package com.calravia.publish;

import com.calravia.concurrent.RFuture;
import com.calravia.io.EncryptedOutputStream;
import com.calravia.io.InterruptibleStreams;
import com.calravia.util.Archive;
import com.calravia.util.PkgArchive;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.Deflater;

import javax.swing.SwingWorker;

import org.bouncycastle.openpgp.PGPException;

public class PublishingJobBuilder extends SwingWorker<File, Void> implements RFuture<File, IOException>,
        PublishingListener {
    /**
     * MIME type written into the archive so the file is identified as a published job.
     */
    public static final String MIMETYPE = "application/x-calravia.demoapp.published";

    private Publishable metadata;
    private Publishable document;
    /**
     * Denominator for progress; starts at 2 and is raised or lowered by the publishables through
     * the step registration callbacks while they publish.
     */
    private int publishingSteps;
    private int completedSteps;
    private String message;

    public PublishingJobBuilder(Publishable metadata, Publishable document) {
        this.metadata = metadata;
        this.document = document;
        this.publishingSteps = 2; // 1 for each publishable
    }

    @Override
    protected File doInBackground() throws IOException {
        setMessage("Creating job file");

        File file = File.createTempFile("photobook-", "");
        file.deleteOnExit();
        // If publishing throws, the temporary file is deleted so a failed job leaves no partial
        // file; on success it survives until the JVM exits, because of deleteOnExit.
        boolean success = false;
        try {
            publishTo(file);
            success = true;
        } finally {
            if (!success) {
                file.delete();
            }
        }

        return file;
    }

    private void publishTo(File file) throws IOException {
        OutputStream out = InterruptibleStreams.getOutputStream(file);
        try {
            // The public key is a classpath resource beside this class; the archive writes through
            // the encrypting stream, so everything reaching the file passes through the encryptor.
            URL keyUrl = PublishingJobBuilder.class.getResource("resources/calravia.pubkey");
            out = new EncryptedOutputStream(out, keyUrl);
            PkgArchive archive = new PkgArchive(out, MIMETYPE);
            archive.setLevel(Deflater.BEST_COMPRESSION);
            publishTo(archive);
            // The archive is closed first so its trailing data is written while the encrypting
            // stream is still open; the finally block then closes the stream on every path,
            // including a PGPException.
            archive.close();
        } catch (PGPException exc) {
            throw new IOException("error creating encrypted stream", exc);
        } finally {
            out.close();
        }
    }

    private void publishTo(Archive archive) throws IOException {
        // Registering before publishing lets step registrations and updates made during publishTo
        // reach this builder; removing in finally stops the publishables from reporting here after
        // the job ends or fails.
        metadata.addPublishingListener(this);
        document.addPublishingListener(this);
        try {
            updateState("Adding job details");
            metadata.publishTo(archive);
            document.publishTo(archive);
            setMessage("Finalising job file");
            setProgress(100);
        } finally {
            metadata.removePublishingListener(this);
            document.removePublishingListener(this);
        }
    }

    public String getMessage() {
        return message;
    }

    protected void setMessage(String message) {
        String previousMessage = this.message;
        this.message = message;
        firePropertyChange("message", previousMessage, message);
    }

    private void updateState(String message) {
        setMessage(message);
        completedSteps++;
        // Integer percentage: with the 2 base steps plus 3 registered by the document, the total
        // is 5 and each step adds 100 / 5 = 20. SwingWorker.setProgress accepts only 0 to 100, so
        // completed steps must not exceed the total.
        setProgress(100 * completedSteps / publishingSteps);
    }

    @Override
    public void publishingStateUpdate(PublishingEvent evt) {
        updateState(evt.getMessage());
    }

    @Override
    public void registerPublishingSteps(int numSteps) {
        publishingSteps += numSteps;
    }

    @Override
    public void unregisterPublishingSteps(int numSteps) {
        publishingSteps -= numSteps;
    }
}
