/*
 * Publishes one page of an SVG template as a standalone SVG file inside an archive. The
 * constructor hands the template, the page's photo views and its text blocks to SVGPageConverter.
 * publishTo loads the "print" variant of the template and builds a Batik graphics tree over it. It
 * then fills the i-th photo field and the i-th text field from the i-th list entry, and writes the
 * document as one archive entry.
 */
package com.calravia.theme;

import com.calravia.doc.Photo;
import com.calravia.publish.Publishable;
import com.calravia.publish.PublishingListener;
import com.calravia.util.Archive;
import com.calravia.util.ListModelList;
import com.calravia.xml.XMLUtils;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import javax.swing.text.StyledDocument;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.bridge.svg12.SVG12BridgeContext;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;

public class SVGPagePublishable extends SVGPageConverter
	implements Publishable
{
	private Set<PublishingListener> publishingListeners =
		new HashSet<PublishingListener>();

	public SVGPagePublishable(
		SVGTemplate template,
		ListModelList<Photo.View> photo_views,
		ListModelList<StyledDocument> text_blocks
	)
	{
		super(template, photo_views, text_blocks);
	}

	public void addPublishingListener(PublishingListener listener)
	{
		// A null listener or one already present is ignored, so one step is registered only when a
		// listener is newly added.
		if (listener != null && publishingListeners.add(listener))
			listener.registerPublishingSteps(1);
	}

	public void removePublishingListener(PublishingListener listener)
	{
		// Unregistering only when the removal succeeds keeps register and unregister calls
		// balanced for unknown or already removed listeners.
		if (publishingListeners.remove(listener))
			listener.unregisterPublishingSteps(1);
	}

	public PublishingListener[] getPublishingListeners()
		{ return publishingListeners.toArray(new PublishingListener[0]); }

	protected String getPhotoURI(Photo photo)
	{
		String name = photo.getName();
		// The path is relative to the published page, so photo "beach.jpg" becomes
		// "../photos/beach.jpg".
		return "../photos/" + name;
	}

	protected SVGDocument createDocument()
	{
		// The page index lets the template choose its odd or even layout.
		return template.getSVGDocument("print", getIndex(), getName());
	}

	public void publishTo(Archive archive) throws IOException
	{
		SVGOMDocument doc = (SVGOMDocument)createDocument();
		// build the graphics tree over a dynamic bridge context before filling the fields
		UserAgentAdapter userAgent = new UserAgentAdapter();
		DocumentLoader loader = new DocumentLoader(userAgent);
		BridgeContext context = new SVG12BridgeContext(userAgent, loader);
		context.setDynamic(true);
		GVTBuilder builder = new GVTBuilder();
		builder.build(context, doc);

		NodeList photo_fields = SVGTemplate.getPhotoFields(doc);
		NodeList text_fields = SVGTemplate.getTextFields(doc);
		// Fields are paired with list entries by position, so the lists must follow the order in
		// which the template lists its fields.
		assert(photoViews.size() == photo_fields.getLength());
		assert(textBlocks.size() == text_fields.getLength());
		for (int i = 0; i < photo_fields.getLength(); ++i)
		{
			Node field = photo_fields.item(i);
			Photo.View view = photoViews.get(i);
			// size the view from its field, as the previewer does
			Rectangle2D bounds = getFieldBounds2D(SVGTemplate.getContentNode(field));
			// The view takes the field's width and height before its transform is read for the
			// update.
			view.setSize(bounds.getWidth(), bounds.getHeight());
			updatePhotoField(field, view.getPhoto(), view.getTransform());
		}
		for (int i = 0; i < text_fields.getLength(); ++i)
		{
			Node field = text_fields.item(i);
			StyledDocument text = textBlocks.get(i);
			updateTextField(field, text);
		}
		// The entry is named after the page, so page "p3" is written as "p3.svg".
		OutputStream out = archive.addFile(getName() + ".svg");
		try
		{
			XMLUtils.save(doc, out);
		}
		finally
		{
			// The stream is closed even when saving throws.
			out.close();
		}
	}
}
