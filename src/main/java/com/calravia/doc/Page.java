/*
 * A page built from a Template, holding a title, one Photo.View per photo field and one
 * StyledDocument per text field, with both counts fixed by the template at construction. Editing,
 * previewing and publishing are all handed to the template: getEditor calls createEditor,
 * publishTo publishes whatever createPublishable returns, and the inner Previewer asks
 * createPreviewer for a viewer only while it is displayable. Title changes fire a "title" event
 * through the page's PropertyChangeSupport. The copying constructors start from the template's
 * defaults and then overwrite as many leading views and blocks as both the template and the source
 * provide.
 */
package com.calravia.doc;

import com.calravia.gui.AspectRatioLayout;
import com.calravia.gui.Editable;
import com.calravia.gui.Previewable;
import com.calravia.publish.Publishable;
import com.calravia.publish.PublishingListener;
import com.calravia.text.StyledBlock;
import com.calravia.theme.Template;
import com.calravia.util.Archive;
import com.calravia.util.ListModelList;
import com.calravia.util.UndoActionManager;

import java.awt.EventQueue;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.text.StyledDocument;

public class Page implements Previewable, Editable, Publishable {
	
	private final Template template;
	
	private String title;
	
	/**
	 * Lengths are set once from the template's field counts; later changes replace entries rather
	 * than add them.
	 */
	private final ListModelList<Photo.View> photoViews;
	private final ListModelList<StyledDocument> textBlocks;
	
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	
	private final Set<PublishingListener> publishingListeners = new HashSet<>();
	
	/**
	 * With a template of 3 photo fields and 2 text fields, this yields 3 empty views and 2 empty
	 * blocks.
	 */
	public Page(final Template template) {
		this.template = template;
		
		/* Initialise photo view list. */
		final int n_views = template.getNumPhotoFields();
		final List<Photo.View> views = new ArrayList<>(n_views);
		for(int i = 0; i < n_views; ++i) {
			views.add(new Photo.View());
		}
		photoViews = new ListModelList<>(views);
		
		/* Initialise styled text block list. */
		final int n_blocks = template.getNumTextFields();
		final List<StyledDocument> blocks = new ArrayList<>(n_blocks);
		for(int i = 0; i < n_blocks; ++i) {
			blocks.add(new StyledBlock());
			// Each new block reports its edits to the shared UndoActionManager listener, so text
			// typed into the page can be undone.
			blocks.get(i).addUndoableEditListener(UndoActionManager.getUndoableEditListener());
		}
		textBlocks = new ListModelList<>(blocks);
	}
	
	/**
	 * this(template) first builds the full default lists, so slots the source does not fill keep
	 * empty views and blocks.
	 */
	public Page(final Template template, final String title, final List<Photo.View> photo_views, final List<StyledDocument> text_blocks) {
		this(template);
		this.title = title;
		
		int n;
		
		/* Initialise photo views. */
		final int n_photo_fields = template.getNumPhotoFields();
		final int n_photo_views = photo_views.size();
		// With 2 photo fields and a source of 4 views, only the first 2 are copied; with 1 source
		// view, slot 1 stays a default empty view.
		n = Math.min(n_photo_fields, n_photo_views);
		for(int i = 0; i < n; ++i) {
			final Photo.View old_view = photo_views.get(i);
			// Views are copied, so later framing changes on this page do not move the source's
			// views.
			photoViews.set(i, new Photo.View(old_view));
		}
		
		/* Initialise text blocks. */
		final int n_text_fields = template.getNumTextFields();
		final int n_text_blocks = text_blocks.size();
		n = Math.min(n_text_fields, n_text_blocks);
		for(int i = 0; i < n; ++i) {
			final StyledDocument old_text = text_blocks.get(i);
			// Text blocks are not copied: this page and the source hold the same StyledDocument
			// objects, and the default block made for this slot is dropped.
			textBlocks.set(i, old_text);
		}
	}
	
	/**
	 * Rebuilds a page for another template, keeping the title and as many views and blocks as the
	 * new template has fields for.
	 */
	public Page(final Template template, final Page page) {
		this(template, page.title, page.photoViews, page.textBlocks);
	}
	
	public void addPropertyChangeListener(final PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(final PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}
	
	public void removePropertyChangeListener(final String propertyName, final PropertyChangeListener listener) {
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}
	
	@Override
	public void addPublishingListener(final PublishingListener listener) {
		publishingListeners.add(listener);
		// The page publishes as a single step, so each listener is told to expect one.
		listener.registerPublishingSteps(1);
	}
	
	@Override
	public void removePublishingListener(final PublishingListener listener) {
		publishingListeners.remove(listener);
		listener.unregisterPublishingSteps(1);
	}
	
	@Override
	public PublishingListener[] getPublishingListeners() {
		return publishingListeners.toArray(new PublishingListener[0]);
	}
	
	@Override
	public String getName() {
		// Page does not override hashCode, so the name is "page" followed by the identity hash
		// code.
		return "page" + this.hashCode();
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(final String title) {
		final String old_title = this.title;
		this.title = title;
		// PropertyChangeSupport skips the event when old and new titles are equal and non-null.
		changeSupport.firePropertyChange("title", old_title, title);
	}
	
	public Template getTemplate() {
		return template;
	}
	
	@Override
	public void publishTo(final Archive archive) throws IOException {
		final Publishable publishable = template.createPublishable(this);
		publishable.publishTo(archive);
	}
	
	public ListModelList<Photo.View> getPhotoViewList() {
		return photoViews;
	}
	
	public ListModelList<StyledDocument> getTextBlockList() {
		return textBlocks;
	}
	
	@Override
	public JComponent getPreviewer() {
		return new Previewer();
	}
	
	@Override
	public JComponent getEditor() {
		final Template template = getTemplate();
		return (template == null) ? null : template.createEditor(Page.this);
	}
	
	/**
	 * Shows at most one page viewer, sized by AspectRatioLayout, and keeps it only while this
	 * component is displayable.
	 */
	public class Previewer extends JComponent {
		
		private static final long serialVersionUID = -3324803205915873555L;
		
		protected JComponent pageViewer;
		
		public Previewer() {
			setLayout(new AspectRatioLayout());
			
			/* Create the page viewer only while this component is displayable. */
			addHierarchyListener(new HierarchyListener() {
				
				@Override
				public void hierarchyChanged(final HierarchyEvent evt) {
					final long flags = evt.getChangeFlags();
					// Only the displayability bit matters; other hierarchy changes, such as a new
					// parent, are ignored.
					if((HierarchyEvent.DISPLAYABILITY_CHANGED & flags) == HierarchyEvent.DISPLAYABILITY_CHANGED) {
						if(Previewer.this.isDisplayable()) {
							Previewer.this.initialise();
						} else {
							Previewer.this.dispose();
						}
					}
				}
				
			});
			
		}
		
		protected void initialise() {
			// The viewer is built on a later turn of the event queue rather than inside the
			// hierarchy event being dispatched.
			EventQueue.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					final JComponent viewer = Previewer.this.createPageViewer();
					Previewer.this.setPageViewer(viewer);
				}
				
			});
		}
		
		protected void dispose() {
			setPageViewer(null);
		}
		
		protected JComponent createPageViewer() {
			final Template template = Page.this.getTemplate();
			return (template == null) ? null : template.createPreviewer(Page.this);
		}
		
		/**
		 * Swaps the single child: the same instance returns early, and null only removes the
		 * current viewer.
		 */
		protected void setPageViewer(final JComponent newViewer) {
			final JComponent oldViewer = pageViewer;
			
			if(oldViewer == newViewer) {
				return;
			}
			
			if(oldViewer != null) {
				remove(oldViewer);
			}
			
			if(newViewer != null) {
				add(newViewer);
			}
			
			pageViewer = newViewer;
			
			// Adding or removing a child does not lay out or redraw the container by itself.
			revalidate();
			repaint();
		}
	}
	
}
