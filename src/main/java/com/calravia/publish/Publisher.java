/*
 * Delivers a finished job file either by moving it to a place the user picks or by uploading it
 * over HTTP, and shows an HTML note rendered from a template with the file's size. setJobFile must
 * be called first, because both publish methods and the note read jobFile. The note lives in one
 * HTML document shared by setJobFile and every pane from getComponent, so text set later also
 * shows in panes that already exist. A cancelled save dialog raises CancellationException, and a
 * non-2xx upload reply raises IOException.
 */
package com.calravia.publish;

import com.calravia.concurrent.Futures;
import com.calravia.gui.FileChooser;
import com.calravia.gui.GuiUtils;
import com.calravia.gui.swingworker.HttpUploadWorker;
import com.calravia.gui.swingworker.WorkerUtils;
import com.calravia.io.IOUtils;
import com.calravia.util.Resources;
import com.calravia.util.Utils;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.Document;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;

/**
 * A utility class for publishing a job via file or network.
 */
public class Publisher
{
	
	private static final String MESSAGE_TEMPLATE =
			Resources.getText(Publisher.class, "resources/method.html");
	
	/**
	 * Holds the template as loaded until setJobFile writes the rendered text into it.
	 */
	private final Document html_doc =
			(new JEditorPane("text/html", MESSAGE_TEMPLATE)).getDocument();
	
	private File jobFile;
	
	public void setJobFile(File jobFile)
	{
		this.jobFile = jobFile;
		
		final String file_size = Utils.formatBytes(jobFile.length());
		Map<String, String> template_data = new HashMap<String, String>(1);
		template_data.put("file.size", file_size);
		
		// The template gets one value, keyed "file.size". The temporary pane only serves to load
		// the rendered HTML into the shared html_doc.
		final String html = Utils.render(MESSAGE_TEMPLATE, template_data);
		JEditorPane editor = GuiUtils.createHTMLLabel();
		editor.setDocument(html_doc);
		editor.setText(html);
	}
	
	
	public void publishToFile(final Component parent, final String name)
			throws IOException
	{
		final ResourceBundle properties = ResourceBundle.getBundle(
				Resources.getBundleName(getClass(), "publishing"));
		
		final String desc = properties.getString("jobfile.description");
		final String exts = properties.getString("jobfile.extensions");
		
		// Extensions are split on each single space or comma.
		final FileFilter filter = new FileNameExtensionFilter(desc, exts.split(" |,"));
		// Starts in the directory taken from the parent's "currentDirectory" property.
		final FileChooser chooser = new FileChooser((File)GuiUtils.getProperty(parent, "currentDirectory"));
		chooser.addChoosableFileFilter(filter);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setFileFilter(filter);
		chooser.setSelectedFile(new File(name));
		int state = chooser.showSaveAsDialog(parent);
		File dest = chooser.getSelectedFile();
		// An existing destination is deleted first, and failure to delete raises IOException.
		// After the move jobFile is cleared, so publishing again needs a new setJobFile.
		if (state == JFileChooser.APPROVE_OPTION && dest != null) {
			if (dest.exists()) {
				if (!dest.delete()) {
					throw new IOException("could not overwrite file " + dest);
				}
			}
			IOUtils.move(jobFile, dest);
			jobFile = null;
		}
		else {
			// Cancelling, or approving with no file, raises CancellationException.
			throw new CancellationException("no file selected");
		}
	}
	
	
	public void publishToWeb(final Component parent, final String name)
			throws IOException
	{
		// The upload address is read from the system property on every call.
		final String upload_url = System.getProperty("photobook.publishing.url");
		HttpPost request = new HttpPost(upload_url);
		FileEntity content = new FileEntity(jobFile, ContentType.create("application/x-calravia.demoapp.published"));
		HttpUploadWorker worker = new HttpUploadWorker(request, content);
		
		worker.execute();
		
		final String message = "Uploading " + Utils.formatBytes(jobFile.length());
		JComponent gui = WorkerUtils.createWorkerGui(worker, message, null);
		JDialog dialog = WorkerUtils.createWorkerDialog(worker, parent, null, gui);
		
		//don't display a progress bar in the event that the work is already done
		if (!worker.isDone()) {
			dialog.setVisible(true);
		}
		// Takes the worker's response once it has finished.
		HttpResponse response = Futures.get(worker);
		
		final int status = response.getStatusLine().getStatusCode();
		// Only 2xx codes count as success; for example 302 or 500 raises IOException.
		if (status < 200 || status >= 300) {
			throw new IOException("upload failed - server returned status code " + status);
		}
	}
	
	
	/**
	 * Each call returns a new pane showing the shared document.
	 */
	public JComponent getComponent()
	{
		final JEditorPane html_pane = GuiUtils.createHTMLLabel();
		html_pane.setDocument(html_doc);
		return html_pane;
	}
	
}
