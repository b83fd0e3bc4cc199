/*
 * Declares lifecycle, document open and print, about and preferences hooks, and a dialog pane
 * accessor.
 */
package com.calravia.gui;

public interface Application
{
	void launch(String[] args);
	void relaunch();
	
	void quit();
	
	boolean openDocument(String file);
	boolean printDocument(String file);
	
	void about();
	void preferences();
	
	boolean showAboutMenuItem();
	boolean showPreferencesMenuItem();
	
	DialogPane<?> getDialogPane();
}
