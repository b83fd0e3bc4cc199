/*
 * Groups three actions that hand a target to java.awt.Desktop: browse a URI, compose mail to a
 * URI, or open a file. Each takes its target from the constructor or, when built without one, from
 * the event's action command, converted with URIs.toURI or used as a file path. Any exception,
 * including an unsupported Desktop, ends in the look and feel's error feedback on the event
 * source.
 */
package com.calravia.gui;

import com.calravia.util.URIs;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URI;

import javax.swing.AbstractAction;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

public class DesktopActions
{
	public static class BrowseAction extends AbstractAction
	{
		private static final long serialVersionUID = -8314703500148411284L;
		
		private final URI uri;
		
		public BrowseAction()
		{
			this.uri = null;
		}
		
		public BrowseAction(final URI uri)
		{
			this.uri = uri;
		}
		
		public @Override void actionPerformed(final ActionEvent evt)
		{
			// A fixed URI takes precedence; the action command is read only when none was given.
			final URI uri = this.uri != null ? this.uri : URIs.toURI(evt.getActionCommand());
			
			try
			{
				Desktop.getDesktop().browse(uri);
			}
			
			catch (final Exception exc)
			{
				final LookAndFeel laf = UIManager.getLookAndFeel();
				// The event source must be a Component for this cast.
				laf.provideErrorFeedback((Component)evt.getSource());
			}
		}
	}
	
	public static class MailToAction extends AbstractAction
	{
		private static final long serialVersionUID = -7043232610136244217L;
		
		private final URI uri;
		
		public MailToAction()
		{
			this.uri = null;
		}
		
		public MailToAction(final URI uri)
		{
			this.uri = uri;
		}
		
		public @Override void actionPerformed(final ActionEvent evt)
		{
			final URI uri = this.uri != null ? this.uri : URIs.toURI(evt.getActionCommand());
			
			try
			{
				Desktop.getDesktop().mail(uri);
			}
			
			catch (final Exception exc)
			{
				final LookAndFeel laf = UIManager.getLookAndFeel();
				laf.provideErrorFeedback((Component)evt.getSource());
			}
		}
	}
	
	public static class OpenAction extends AbstractAction
	{
		private static final long serialVersionUID = 7247383116577398352L;
		
		private final File file;
		
		public OpenAction()
		{
			this.file = null;
		}
		
		public OpenAction(final File file)
		{
			this.file = file;
		}
		
		public @Override void actionPerformed(final ActionEvent evt)
		{
			// Without a fixed file, the action command is taken as a path, and relative paths
			// resolve against the working directory.
			final File file = this.file != null ? this.file : new File(evt.getActionCommand());
			
			try
			{
				Desktop.getDesktop().open(file);
			}
			
			catch (final Exception exc)
			{
				final LookAndFeel laf = UIManager.getLookAndFeel();
				laf.provideErrorFeedback((Component)evt.getSource());
			}
		}
	}
}
