/*
 * Shows a live preview of one template page in an SVG component and keeps its photo and text
 * fields in step with two list models, where field i pairs with list item i. When the component
 * becomes displayable, load fetches and sets the page document; once Batik starts dispatching the
 * SVG load event, initialise finds the fields, sizes the photo views, links each text document's
 * default style to its field's CSS, draws every field and starts listening to the lists. When the
 * component stops being displayable, dispose detaches the listeners and disposes the component.
 * Field redraws are queued on the update manager's runnable queue, and an update listener sleeps
 * after each update to throttle repaints.
 */
package com.calravia.theme;

import com.calravia.doc.Photo;
import com.calravia.svg.SVG12Utils;
import com.calravia.svg.XSVGComponent;
import com.calravia.text.Documents;
import com.calravia.util.ListModelList;
import com.calravia.util.URIs;

import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.bridge.UpdateManagerAdapter;
import org.apache.batik.bridge.UpdateManagerEvent;
import org.apache.batik.swing.svg.SVGLoadEventDispatcherAdapter;
import org.apache.batik.swing.svg.SVGLoadEventDispatcherEvent;
import org.apache.batik.swing.svg.SVGLoadEventDispatcherListener;
import org.apache.batik.swing.svg.SVGUserAgent;
import org.apache.batik.swing.svg.SVGUserAgentAdapter;
import org.apache.batik.util.RunnableQueue;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGSVGElement;

public class SVGPagePreviewer extends SVGPageConverter
{	private final static Logger log = Logger.getLogger(SVGPagePreviewer.class.getName());
	protected XSVGComponent contentPane = new XSVGComponent(createUserAgent(), true, false);
	/**
	 * Both lists are null before initialise and again after dispose; item i is the field for list
	 * index i.
	 */
	protected NodeList photoElements;
	protected NodeList textElements;
	
	/**
	 * The same listener instances are kept so that dispose can remove exactly those added in
	 * initialise.
	 */
	private final ListDataListener photoListListener;
	private final ListDataListener textListListener;
	
	public SVGPagePreviewer(SVGTemplate template, ListModelList<Photo.View> photo_views, ListModelList<StyledDocument> text_blocks)
	{	super(template, photo_views, text_blocks);
		contentPane.setPriority(getUpdatePriority());
		contentPane.setDocumentState(XSVGComponent.ALWAYS_DYNAMIC);
		// The hierarchy listener drives load and dispose, while the load-event listener drives
		// initialise.
		contentPane.addHierarchyListener(createHierarchyListener());
		contentPane.addSVGLoadEventDispatcherListener(createSVGLoadEventListener());
		photoListListener = createPhotoListListener();
		textListListener = createTextListListener();
	}
	
	/** @return Priority of repaint thread. 
	 */
	protected int getUpdatePriority()
	{	return Thread.MIN_PRIORITY;
	}

	/** @return Minimum time between repaints in milliseconds.
	 */
	protected int getMinRepaintTime()
	{	return 500;
	}
	
	protected SVGUserAgent createUserAgent()
	{
		return new SVGUserAgentAdapter()
		{
			// Resolved once, when the agent is made, from resources/userAgent.css relative to this
			// package.
			private String userStyleSheetURI = URIs.toString(getClass().getResource("resources/userAgent.css"));
			
			public String getUserStyleSheetURI()
			{
				return userStyleSheetURI;
			}
		};
		
	}

	protected HierarchyListener createHierarchyListener()
	{
		return new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent evt)
			{
				// Hierarchy events for other components, such as ancestors, are ignored.
				if (evt.getChanged() != contentPane)
				{
					return;
				}
				// Only care about display-ability changes.
				if ((evt.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED) == 0)
				{
					return;
				}
				if (contentPane.isDisplayable())
				{
					load();
				}
				else
				{
					dispose();
				}
			}
		};
	}
	
	protected SVGLoadEventDispatcherListener createSVGLoadEventListener()
	{
		return new SVGLoadEventDispatcherAdapter()
		{
			public void svgLoadEventDispatchStarted(SVGLoadEventDispatcherEvent evt)
			{
				initialise();
			}
		};
	}
	
	private ListDataListener createPhotoListListener()
	{
		return new ListDataListener()
		{
			// Only changed ranges redraw fields; added or removed ranges are not acted on here, so
			// the pairing of fields with list items relies on the lists keeping their size.
			public void contentsChanged(ListDataEvent e)
			{
				log.info("photo list changed");
				// The event range is inclusive, so a change to item 3 alone arrives as index0 =
				// index1 = 3.
				updatePhotoFields(e.getIndex0(), e.getIndex1());
			}
			
			public void intervalAdded(ListDataEvent e)
			{
			}
			
			public void intervalRemoved(ListDataEvent e)
			{
			}
		};
	}
	
	private ListDataListener createTextListListener()
	{
		return new ListDataListener()
		{
			public void contentsChanged(ListDataEvent e)
			{
				log.info("textBlock list changed");
				updateTextFields(e.getIndex0(), e.getIndex1());
			}
			
			public void intervalAdded(ListDataEvent e)
			{
			}
			
			public void intervalRemoved(ListDataEvent e)
			{
			}
		};
	}
	
	public JComponent getComponent()
	{
		return contentPane;
	}
	
	@Override
	protected String getPhotoURI(Photo photo)
	{
		return URIs.toString(photo.getPreviewURI());
	}
	
	@Override
	protected Element getEmptyPhotoContent(SVGSVGElement content_node)
	{
		Document doc = content_node.getOwnerDocument();
		// A grey rectangle filling the whole field stands in for a missing photo, tagged
		// layout-hint like the text placeholder.
		Element rect = SVG12Utils.createRectElement(doc, null, null, "100%", "100%");
		rect.setAttributeNS(null, "class", "layout-hint");
		rect.setAttributeNS(null, "fill", "grey");
		rect.setAttributeNS(null, "stroke", "none");
		return rect;
	}
	
	protected void updatePhotoField(int index)
	{	final Node field = photoElements.item(index);
		final Photo.View view = photoViews.get(index);
		
		class PhotoFieldUpdater implements Runnable
		{	private final Node field;
			private final Photo photo;
			private final AffineTransform transform;
			/**
			 * Volatile because cancel is called on the caller's thread while run executes on the
			 * update thread.
			 */
			private volatile boolean cancelled;
			
			public PhotoFieldUpdater(Node field, Photo photo, AffineTransform transform)
			{	this.field = field;
				this.photo = photo;
				this.transform = transform;
			}
			
			public void cancel()
			{	cancelled = true;
			}
			
			public void run()
			{	if (!cancelled) updatePhotoField(field, photo, transform);
			}
		}
		
		// The photo and transform are read now, so a queued update draws the state at the time of
		// the change, not at the time it runs.
		PhotoFieldUpdater updater = new PhotoFieldUpdater(field, view.getPhoto(), view.getTransform());
		UpdateManager um = contentPane.getUpdateManager();
		RunnableQueue queue = um.getUpdateRunnableQueue();
		// Holding the queue's iterator lock keeps the scan and the new insertion from interleaving
		// with other changes to the queue.
		synchronized (queue.getIteratorLock())
		{	// Cancel any queued update tasks for the same field.
			for (Iterator<?> iter = queue.iterator(); iter.hasNext();)
			{	Object next = iter.next();
				if (next instanceof PhotoFieldUpdater)
				{	PhotoFieldUpdater old_updater = (PhotoFieldUpdater) next;
					// Fields are matched by identity; for three quick changes to field 2, the
					// first two queued updaters are cancelled and stay in the queue as no-ops, and
					// only the third draws.
					if (old_updater.field == field)
					{	old_updater.cancel();
					}
				}
			}
			// The new updater is queued inside the lock, after the cancels, so it is never
			// cancelled by its own scan.
			queue.invokeLater(updater);
		}
	}
	
	/**
	 * Bounds are inclusive; when last is below first, as with zero fields giving (0, -1), nothing
	 * happens.
	 */
	protected void updatePhotoFields(int first, int last)
	{	for (int i = first; i <= last; i++)
		{	updatePhotoField(i);
		}
	}
	
	@Override protected Element getEmptyTextContent(SVGSVGElement content_node)
	{	String text = "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.";
		Style css_style = getStyle(content_node);
		StyledDocument document = Documents.styledDocument(text, css_style);
		// Rendered through the inherited getTextContent, then tagged layout-hint so that CSS can
		// tell it apart from real text.
		Element text_content = super.getTextContent(content_node, document);
		text_content.setAttributeNS(null, "class", "layout-hint");
		return text_content;
	}
	
	/**
	 * Unlike photo updates, earlier queued text updates are not cancelled, and the document is
	 * held by reference, so each queued run draws its content as it stands when that run executes.
	 */
	protected void updateTextField(int index)
	{	final Node field = textElements.item(index);
		final StyledDocument text = textBlocks.get(index);
		
		class TextFieldUpdater implements Runnable
		{	private final Node field;
			private final StyledDocument text;
			
			TextFieldUpdater(Node field, StyledDocument text)
			{	this.field = field;
				this.text = text;
			}
			
			public void run()
			{	updateTextField(field, text);
			}
		}
		
		TextFieldUpdater updater = new TextFieldUpdater(field, text);
		UpdateManager um = contentPane.getUpdateManager();
		RunnableQueue queue = um.getUpdateRunnableQueue();
		queue.invokeLater(updater);
	}
	
	protected void updateTextFields(int first, int last)
	{	for (int i = first; i <= last; i++)
		{	updateTextField(i);
		}
	}

	protected void setLayoutVisible(boolean layoutVisible)
	{
		// The root element is toggled through the layout-visible class, which the layout-hint
		// overlays can key on.
		Element root = contentPane.getSVGDocument().getRootElement();
		SVG12Utils.switchClass(root, "layout-visible", layoutVisible);
	}
	
	protected SVGDocument createDocument()
	{
		// Index and name must be set before the component becomes displayable, because load reads
		// them at that point.
		return template.getSVGDocument("screen/thumbnail", getIndex(), getName());
	}

	protected void load()
	{
		SVGDocument document = createDocument();
		// Resize component to match new document.
		SVGSVGElement root = document.getRootElement();
		// The number is taken in its specified units and the unit itself is dropped, so a width of
		// "210mm" gives a preferred width of 210 pixels; casting to int truncates any fraction.
		float width = root.getWidth().getBaseVal().getValueInSpecifiedUnits();
		float height = root.getHeight().getBaseVal().getValueInSpecifiedUnits();
		Dimension preferred_size = new Dimension((int) width, (int) height);
		contentPane.setPreferredSize(preferred_size);
		// Display SVG image.
		contentPane.setSVGDocument(document);
	}
	
	protected void initialise()
	{
		// Check things are still ok, since loading is asynchronous.
		if (!contentPane.isDisplayable())
		{
			return;
		}
		// Throttle repainting by sleeping after each update.
		UpdateManager update_manager = contentPane.getUpdateManager();
		update_manager.addUpdateManagerListener(new UpdateManagerAdapter()
		{	private long repaint_start;
			private long avg_repaint_time;
			
			public void updateStarted(UpdateManagerEvent evt)
			{	repaint_start = System.currentTimeMillis();
			}
			
			public void updateCompleted(UpdateManagerEvent evt)
			{	long repaint_time = System.currentTimeMillis() - repaint_start;
				// A running average that gives the latest time a weight of one tenth: starting
				// from 0, a 200 ms update gives (200 + 0) / 10 = 20.
				avg_repaint_time = (repaint_time + 9 * avg_repaint_time) / 10;
				// Sleep tops each update up to the minimum repaint time, with a quarter of the
				// average as the floor: after a 200 ms update with an average of 20, it sleeps
				// max(300, 5) = 300 ms; after an 800 ms update it sleeps only the floor.
				long sleep_time = Math.max(getMinRepaintTime() - repaint_time, avg_repaint_time / 4);
				try
				{	Thread.sleep(sleep_time);
				} 
				catch (InterruptedException e)
				{	Thread.currentThread().interrupt();
				}
				catch (Exception e)
				{
				}
			}
		});
		
		// Find photo and text fields.
		SVGDocument doc = contentPane.getSVGDocument();
		photoElements = SVGTemplate.getPhotoFields(doc);
		textElements = SVGTemplate.getTextFields(doc);
		
		// Initialise photo view sizes from the field bounds.
		for (int i = 0; i < photoElements.getLength(); i++)
		{	Node field = photoElements.item(i);
			SVGSVGElement content = SVGTemplate.getContentNode(field);
			Rectangle2D bounds = getFieldBounds2D(content);
			double width = bounds.getWidth();
			double height = bounds.getHeight();
			// Photo view i gets the width and height of field i, so the photo list needs at least
			// as many items as there are photo fields.
			Photo.View view = photoViews.get(i);
			view.setSize(width, height);
		}
		
		// Initialise text styles from the fields' CSS styles.
		for (int i = 0; i < textElements.getLength(); i++)
		{	Node field = textElements.item(i);
			SVGSVGElement content_node = SVGTemplate.getContentNode(field);
			Style css_style = getStyle(content_node);
			StyledDocument text = textBlocks.get(i);
			Style default_style = text.getStyle("default");
			// Attributes missing from a text document now resolve through the field's CSS style
			// and then through the user-agent tab width.
			default_style.setResolveParent(css_style);			
		}
		
		// Add layout overlays.
		setLayoutVisible(true);
		
		// Initialise field widgets.
		updatePhotoFields(0, photoElements.getLength() - 1);
		// Every field is drawn once from the current lists before listening starts, so no earlier
		// change is missed.
		updateTextFields(0, textElements.getLength() - 1);

		// Listen for updates...
		photoViews.addListDataListener(photoListListener);
		// Listening begins only after the first full draw; dispose removes these same instances.
		textBlocks.addListDataListener(textListListener);
	}
	
	protected void dispose()
	{
		// Listeners are removed first, so list changes after this point queue no work against
		// fields that are about to be cleared.
		photoViews.removeListDataListener(photoListListener);
		textBlocks.removeListDataListener(textListListener);
		
		photoElements = null;
		textElements = null;

		contentPane.dispose();
	}
}
