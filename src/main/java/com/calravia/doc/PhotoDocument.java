/*
 * Contract for a publishable photo document: a list of photos and an ordered list of pages under a
 * Theme, with a name, a URI, a modified flag and bound-property listeners. Each page-changing
 * operation is paired with a canX query, so a caller can check before calling the mutator, which
 * declares the checked DocumentException.
 */
package com.calravia.doc;

import com.calravia.publish.Publishable;
import com.calravia.theme.Theme;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JComponent;

public interface PhotoDocument extends Publishable {
	
	void addPropertyChangeListener(PropertyChangeListener listener);
	
	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);
	
	PropertyChangeListener[] getPropertyChangeListeners();
	
	PropertyChangeListener[] getPropertyChangeListeners(String propertyName);
	
	void removePropertyChangeListener(PropertyChangeListener listener);
	
	void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
	
	boolean isModified();
	
	void setModified(boolean modified);
	
	String getName();
	
	void setName(String name);
	
	String getURI();
	
	void setURI(String uri);
	
	void close();
	
	List<Photo> getPhotos();
	
	List<Page> getPages();
	
	/**
	 * Query methods let menus and drag handlers enable or refuse an action without catching
	 * exceptions.
	 */
	boolean canAddPage();
	
	boolean canAddPage(final int index);
	
	boolean canMovePage(final int fromIndex, final int toIndex);
	
	boolean canRemovePage(final Page page);
	
	boolean canRemovePage(final int index);
	
	boolean canSetPage(int index, Page page);
	
	/**
	 * The index-free forms take no position; the indexed forms take the position in the page list.
	 */
	void addPage(Page page) throws DocumentException;
	
	void addPage(int index, Page page) throws DocumentException;
	
	void removePage(final Page page) throws DocumentException;
	
	void removePage(int index) throws DocumentException;
	
	void setPage(int index, Page page) throws DocumentException;
	
	Theme getTheme();
	
	Object getStyleOverrides();
	
	JComponent getEditor();
	
}
