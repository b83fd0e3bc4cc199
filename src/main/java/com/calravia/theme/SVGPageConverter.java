/*
 * Abstract base that writes photo and text content into the fields of an SVG template page. Each
 * field update looks up the field's nested svg content node, builds new content, swaps the content
 * node for a childless copy of itself and appends the new content if there is any. Text is drawn
 * by laying out a StyledDocument with the text-to-path view factory at the field's width and
 * height and painting it into Batik's SVGGraphics2D, whose top-level group becomes the content.
 * Subclasses supply photo URIs and may supply placeholder content for an empty photo or empty
 * text.
 */
package com.calravia.theme;

import com.calravia.doc.Photo;
import com.calravia.graphics.DefaultClipGraphics2D;
import com.calravia.svg.SVG12Utils;
import com.calravia.text.RootView;
import com.calravia.text.SVGCSSStyleUtils;
import com.calravia.text.SimpleTabbedParagraphView;
import com.calravia.text.TTPEditorKit;
import com.calravia.util.ListModelList;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.text.Style;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.ViewFactory;

import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGImageElement;
import org.w3c.dom.svg.SVGSVGElement;
import org.w3c.dom.svg.SVGTransform;

public abstract class SVGPageConverter
{	private StyleContext text_styles = createStyleContext();
	protected SVGTemplate template;
	protected ListModelList<Photo.View> photoViews;
	protected ListModelList<StyledDocument> textBlocks;
	/**
	 * Stays -1 until setIndex is called; name likewise stays null until setName is called.
	 */
	private int index = -1;
	private String name;
	
	public SVGPageConverter(SVGTemplate template, ListModelList<Photo.View> photoViews, ListModelList<StyledDocument> textBlocks)
	{
		this.template = template;
		this.photoViews = photoViews;
		this.textBlocks = textBlocks;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	protected abstract String getPhotoURI(Photo photo);
	
	/**
	 * The image element is sized to the photo's width and height, and the given transform becomes
	 * its only base transform, because initialize clears the list before inserting it.
	 */
	protected Element getPhotoContent(SVGSVGElement content_node, Photo photo, AffineTransform transform)
	{	String photo_width = Integer.toString(photo.getWidth());
		String photo_height = Integer.toString(photo.getHeight());
		String uri = getPhotoURI(photo);
		Document doc = content_node.getOwnerDocument();
		SVGImageElement image = SVG12Utils.createImageElement(doc, null, null, photo_width, photo_height, uri);
		SVGTransform svg_transform  = SVG12Utils.createTransform(transform);
		image.getTransform().getBaseVal().initialize(svg_transform);
		return image;
	}
	
	protected Element getEmptyPhotoContent(SVGSVGElement content_node)
	{	return null;
	}
	
	protected void updatePhotoField(Node field, Photo photo, AffineTransform transform)
	{	SVGSVGElement content_node = SVGTemplate.getContentNode(field);
		// A null photo takes the placeholder path, which returns null here, so the field is simply
		// emptied.
		Element photo_content = photo == null ? 
			getEmptyPhotoContent(content_node) :
			getPhotoContent(content_node, photo, transform);
		// The shallow copy keeps the content node's attributes, such as the width and height that
		// getFieldBounds2D reads, but drops all earlier children.
		Node new_content = content_node.cloneNode(false);		
		field.replaceChild(new_content, content_node);
		if (photo_content != null)
		{	new_content.appendChild(photo_content);
		}
	}
	
	/**
	 * Every style made by getStyle resolves through "user-agent", so paragraphs get a 300-unit tab
	 * width unless the field's CSS or the document sets another.
	 */
	protected StyleContext createStyleContext()
	{	StyleContext styles = new StyleContext();
		// Need to create user-agent style so we can resolve tab widths.		
		Style ua_style = styles.addStyle("user-agent", null);
		SimpleTabbedParagraphView.setFixedTabWidth(ua_style, 300f);
		return styles;
	}
	
	/**
	 * Each call adds a new unnamed child of "user-agent" to the shared context and fills it from
	 * the element's CSS, so two fields never share one style object.
	 */
	protected Style getStyle(SVGElement element)
	{	Style ua_style = text_styles.getStyle("user-agent");
		Style style = text_styles.addStyle(null, ua_style);
		SVGCSSStyleUtils.setStyle(style, element);
		return style;
	}
	
	/**
	 * The rectangle sits at the origin and uses the base values of width and height, so the
	 * field's own x and y offsets are left out.
	 */
	protected Rectangle2D.Float getFieldBounds2D(SVGSVGElement content_node)
	{	float width = content_node.getWidth().getBaseVal().getValue();
		float height = content_node.getHeight().getBaseVal().getValue();
		return new Rectangle2D.Float(0f, 0f, width, height);
	}
	
	protected Element getTextContent(SVGSVGElement content_node, StyledDocument text)
	{	ViewFactory view_factory = new TTPEditorKit.TTPViewFactory();
		RootView root_view = new RootView(view_factory, null);
		// The document is attached before setSize, so the layout made by setSize works on this
		// text at the field's width.
		root_view.setDocument(text);
		Rectangle2D.Float bounds = getFieldBounds2D(content_node);
		root_view.setSize(bounds.width, bounds.height);
		SVGGraphics2D sg = new SVGGraphics2D(content_node.getOwnerDocument());
		Graphics2D g2d = new DefaultClipGraphics2D(sg, bounds);
		root_view.paint(g2d, bounds);
		// Everything painted above is collected in Batik's top-level group, which is returned as
		// the field's new content.
		return sg.getTopLevelGroup();
	}

	protected Element getEmptyTextContent(SVGSVGElement content_node)
	{	return null;
	}
	
	protected void updateTextField(Node field, StyledDocument text)
	{	SVGSVGElement content_node = SVGTemplate.getContentNode(field);
		// Only a document of length zero counts as empty; any character, even a space, is rendered
		// as real text.
		Element text_content = text.getLength() == 0?
			getEmptyTextContent(content_node) :
			getTextContent(content_node, text);
		Node new_content = content_node.cloneNode(false);		
		field.replaceChild(new_content, content_node);
		if (text_content != null)
		{	new_content.appendChild(text_content);
		}
	}
}
