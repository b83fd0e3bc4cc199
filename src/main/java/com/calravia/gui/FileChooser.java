/*
 * Extends the Swing file chooser with an optional hint line shown under the chooser, a "Save As"
 * entry point, and checks made when a save is approved. When the chooser builds its dialog,
 * createDialog adds the hint label and repacks. When the user approves a save, approveSelection
 * first appends the active filter's first extension if the name lacks it. It then asks before
 * replacing an existing file, and only after that lets the base class close the dialog.
 */
package com.calravia.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileSystemView;

public final class FileChooser
		extends JFileChooser
{
	private static final long serialVersionUID = -5580056928260138428L;

	/**
	 * Text of the label added below the chooser; null means no label is added.
	 */
	private String hint_text;

	public FileChooser()
	{
		super();
	}

	public FileChooser(String currentDirectoryPath)
	{
		super(currentDirectoryPath);
	}

	public FileChooser(File currentDirectory)
	{
		super(currentDirectory);
	}

	public FileChooser(FileSystemView fsv)
	{
		super(fsv);
	}

	public FileChooser(String currentDirectoryPath, FileSystemView fsv)
	{
		super(currentDirectoryPath, fsv);
	}

	public FileChooser(File currentDirectory, FileSystemView fsv)
	{
		super(currentDirectory, fsv);
	}

	public String getHintText()
	{
		return hint_text;
	}

	public void setHintText(String hint_text)
	{
		this.hint_text = hint_text;
	}

	@Override
	protected JDialog createDialog(Component owner)
			throws HeadlessException
	{
		JDialog dialog = super.createDialog(owner);
		if(hint_text!=null)
		{
			JLabel hint = new JLabel(hint_text, SwingConstants.CENTER);
			MatteBorder outer_border = new MatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground"));
			EmptyBorder inner_border = new EmptyBorder(2, 2, 2, 2);
			hint.setBorder(new CompoundBorder(outer_border, inner_border));
			Container content_pane = dialog.getContentPane();
			// The hint goes to BorderLayout.SOUTH, which assumes the base dialog's content pane
			// uses BorderLayout; the assertion checks this only when assertions are enabled.
			assert (content_pane.getLayout().getClass()==BorderLayout.class);
			content_pane.add(hint, BorderLayout.SOUTH);
			// Adding the label makes the dialog taller, so it is packed again and re-centred on
			// the owner, otherwise the hint could be clipped or the dialog left off-centre.
			dialog.pack();
			dialog.setLocationRelativeTo(owner);
		}
		return dialog;
	}

	public int showSaveAsDialog(Component parent)
	{
		setDialogTitle("Save As");
		final int option = super.showSaveDialog(parent);
		// Clearing the title afterwards lets later dialogs from the same chooser fall back to the
		// look and feel's default title.
		setDialogTitle(null);
		return option;
	}

	@Override
	public void approveSelection()
	{
		File file = getSelectedFile();
		if(getDialogType()==SAVE_DIALOG&&file!=null)
		{
			// ensure that file name ends with extension
			FileFilter filter = getFileFilter();
			if(filter instanceof FileNameExtensionFilter)
			{
				FileNameExtensionFilter ext_filter = (FileNameExtensionFilter)filter;
				// Only the filter's first extension is appended. For example, extensions
				// {"txt","text"} and path "notes" give "notes.txt", while "NOTES.TXT" already
				// matches because both sides are lower-cased.
				String extension = "."+ext_filter.getExtensions()[0];
				String path = file.getPath();
				if(!path.toLowerCase().endsWith(extension.toLowerCase()))
				{
					file = new File(path+extension);
					setSelectedFile(file);
				}
			}
			if(file.exists())
			{
				int overwrite = showOverwriteConfirmDialog(file);
				// Any answer but Yes returns without calling the base method, so the dialog stays
				// open for another choice.
				if(overwrite!=JOptionPane.YES_OPTION)
					return;
			}
		}
		super.approveSelection();
	}

	/**
	 * Shows a Yes/No warning titled like the chooser's own dialog and returns the JOptionPane
	 * result; it is protected so a subclass can change the prompt.
	 */
	protected int showOverwriteConfirmDialog(File file)
	{
		String filename = file.getPath();
		String template = "%s already exists.\nDo you want to replace it?";
		String message = String.format(template, filename);
		String title = getUI().getDialogTitle(this);
		int optionType = JOptionPane.YES_NO_OPTION;
		int messageType = JOptionPane.WARNING_MESSAGE;
		return JOptionPane.showConfirmDialog(this, message, title, optionType, messageType);
	}
}
