/*
 * Connects macOS application events from the com.apple.eawt API to this program's Application
 * object. One registration call enables the About and Preferences menu entries as the application
 * asks. It then installs a listener that turns open, reopen, quit, open-file, print-file, about
 * and preferences events into calls on that object.
 */
package com.calravia.gui;

import com.apple.eawt.ApplicationEvent;
import com.apple.eawt.ApplicationListener;

public final class OSXUtils
{
	private OSXUtils()
	{}

	@SuppressWarnings("deprecation")
	public static void registerOSXApplication(final Application app)
	{
		final com.apple.eawt.Application osx_app = com.apple.eawt.Application.getApplication();
		osx_app.setEnabledAboutMenu(app.showAboutMenuItem());
		osx_app.setEnabledPreferencesMenu(app.showPreferencesMenuItem());
		osx_app.addApplicationListener(new ApplicationListener()
		{
			@Override
			public void handleOpenApplication(final ApplicationEvent evt)
			{
				app.launch(null);
			}

			@Override
			public void handleReOpenApplication(final ApplicationEvent evt)
			{
				app.relaunch();
			}

			@Override
			public void handleQuit(final ApplicationEvent evt)
			{
				evt.setHandled(false);// Don't close immediately
				// Whether and when the program actually exits is left to app.quit.
				app.quit();
			}

			@Override
			public void handleOpenFile(final ApplicationEvent evt)
			{
				// Opening a file always takes priority over other dialogs.
				app.getDialogPane().cancel();
				// The handled flag mirrors openDocument's result, so a false return tells the
				// system the file was not opened.
				final boolean handled = app.openDocument(evt.getFilename());
				evt.setHandled(handled);
			}

			@Override
			public void handlePrintFile(final ApplicationEvent evt)
			{
				// Printing reports its outcome the same way as opening.
				final boolean handled = app.printDocument(evt.getFilename());
				evt.setHandled(handled);
			}

			@Override
			public void handleAbout(final ApplicationEvent evt)
			{
				app.about();
				evt.setHandled(true);// Note: must be set otherwise a second dialog is opened automatically
			}

			@Override
			public void handlePreferences(final ApplicationEvent evt)
			{
				app.preferences();
				// As with About, the event is marked handled once the preferences are shown.
				evt.setHandled(true);
			}
		});
	}
}
