/*
 * Helpers for building and editing SVG 1.2 documents through Batik's SVG 1.2 DOM. They create
 * documents and svg, rect, image, multiImage and subImageRef elements, copy position and size
 * attributes, and turn Java affine transforms into DOM transforms. They also edit the
 * space-separated class attribute and make XPath objects that resolve the svg and xlink prefixes.
 * A static initializer registers a VerticalAlignManager on the DOM implementation returned by
 * getDOMImplementation, at the time this class is first loaded.
 */
package com.calravia.svg;

import com.calravia.xml.NamespaceMap;
import com.calravia.xml.XMLUtils;
import com.calravia.xml.XPaths;

import java.awt.geom.AffineTransform;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.apache.batik.dom.svg.SVGOMMatrix;
import org.apache.batik.dom.svg.SVGOMTransform;
import org.apache.batik.dom.svg12.SVG12DOMImplementation;
import org.apache.batik.util.SVG12Constants;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGImageElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGTransform;

public final class SVG12Utils implements SVG12Constants
{
	/**
	 * The prefix bound to the SVG namespace by createNamespaceContext, for use in XPath
	 * expressions.
	 */
	public static final String SVG_NAMESPACE_PREFIX = "svg";

	private SVG12Utils() { }

	public static DOMImplementation getDOMImplementation()
	{
		return SVG12DOMImplementation.getDOMImplementation();
	}

	public static SVGDocument createSVGDocument(String namespaceURI, String qualifiedName, DocumentType docType)
	{
		return (SVGDocument)(getDOMImplementation().createDocument(namespaceURI, qualifiedName, docType));
	}

	public static Element createSVGElement(Document doc, String version, String x, String y, String width, String height, String viewBox)
	{
		Element svg = doc.createElementNS(SVG_NAMESPACE_URI, SVG_SVG_TAG);
		// These attributes go through XMLUtils.setOptionalAttributeNS, unlike the width and height
		// that the rect and image builders set directly.
		XMLUtils.setOptionalAttributeNS(svg, null, SVG_VERSION_ATTRIBUTE, version);
		XMLUtils.setOptionalAttributeNS(svg, null, SVG_X_ATTRIBUTE, x);
		XMLUtils.setOptionalAttributeNS(svg, null, SVG_Y_ATTRIBUTE, y);
		XMLUtils.setOptionalAttributeNS(svg, null, SVG_WIDTH_ATTRIBUTE, width);
		XMLUtils.setOptionalAttributeNS(svg, null, SVG_HEIGHT_ATTRIBUTE, height);
		XMLUtils.setOptionalAttributeNS(svg, null, SVG_VIEW_BOX_ATTRIBUTE, viewBox);
		return svg;
	}

	public static Element createRectElement(Document doc, String x, String y, String width, String height)
	{
		Element rect = doc.createElementNS(SVG_NAMESPACE_URI, SVG_RECT_TAG);
		XMLUtils.setOptionalAttributeNS(rect, null, SVG_X_ATTRIBUTE, x);
		XMLUtils.setOptionalAttributeNS(rect, null, SVG_Y_ATTRIBUTE, y);
		rect.setAttributeNS(null, SVG_WIDTH_ATTRIBUTE, width);
		rect.setAttributeNS(null, SVG_HEIGHT_ATTRIBUTE, height);
		return rect;
	}

	public static SVGImageElement createImageElement(Document doc, String x, String y, String width, String height, String uri)
	{
		// The cast throws ClassCastException if the document does not create an SVGImageElement
		// for this tag, so doc has to come from an SVG DOM.
		SVGImageElement image = (SVGImageElement)doc.createElementNS(SVG_NAMESPACE_URI, SVG_IMAGE_TAG);

		XMLUtils.setOptionalAttributeNS(image, null, SVG_X_ATTRIBUTE, x);
		XMLUtils.setOptionalAttributeNS(image, null, SVG_Y_ATTRIBUTE, y);

		image.setAttributeNS(null, SVG_WIDTH_ATTRIBUTE, width);
		image.setAttributeNS(null, SVG_HEIGHT_ATTRIBUTE, height);
		// The link goes in the XLink namespace under its qualified name.
		image.setAttributeNS(XLINK_NAMESPACE_URI, XLINK_HREF_QNAME, uri);

		return image;
	}

	public static Element createMultiImageElement(Document doc, String x, String y, String width, String height, String preserveAspectRatio)
	{
		Element multiImage = doc.createElementNS(SVG_NAMESPACE_URI, SVG_MULTI_IMAGE_TAG);

		XMLUtils.setOptionalAttributeNS(multiImage, null, SVG_X_ATTRIBUTE, x);
		XMLUtils.setOptionalAttributeNS(multiImage, null, SVG_Y_ATTRIBUTE, y);

		multiImage.setAttributeNS(null, SVG_WIDTH_ATTRIBUTE, width);
		multiImage.setAttributeNS(null, SVG_HEIGHT_ATTRIBUTE, height);
		XMLUtils.setOptionalAttributeNS(multiImage, null, SVG_PRESERVE_ASPECT_RATIO_ATTRIBUTE, preserveAspectRatio);

		return multiImage;
	}

	public static Element createSubImageRefElement(Document doc, String minPixelSize, String maxPixelSize, String href)
	{
		Element subImageRef = doc.createElementNS(SVG_NAMESPACE_URI, SVG_SUB_IMAGE_REF_TAG);

		XMLUtils.setOptionalAttributeNS(subImageRef, null, SVG_MIN_PIXEL_SIZE_ATTRIBUTE, minPixelSize);
		XMLUtils.setOptionalAttributeNS(subImageRef, null, SVG_MAX_PIXEL_SIZE_ATTRIBUTE, maxPixelSize);

		subImageRef.setAttributeNS(XLINK_NAMESPACE_URI, XLINK_HREF_QNAME, href);

		return subImageRef;
	}

	public static Element createPyramidElement(Document doc, String x, String y, String width, String height, String[] hrefs)
	{
		// The pyramid's multiImage gets no preserveAspectRatio. Its subImageRef children follow
		// the order of hrefs, with pixel-size ranges that double each time, e.g. three hrefs get 1
		// to 2, 2 to 4 and 4 to 8. An empty array gives a multiImage with no children.
		Element multiImage = createMultiImageElement(doc, x, y, width, height, null);

		// each level covers a pixel-size range twice as large as the previous one
		int scale = 1;
		for (String href : hrefs)
		{
			String minPixelSize = Integer.toString(scale);
			scale *= 2;
			String maxPixelSize = Integer.toString(scale);

			Element subImageRef = createSubImageRefElement(doc, minPixelSize, maxPixelSize, href);
			multiImage.appendChild(subImageRef);
		}

		return multiImage;
	}

	public static void copyPosition(Element source, Element target)
	{
		XMLUtils.copyAttributeNS(source, target, null, SVG_X_ATTRIBUTE);
		XMLUtils.copyAttributeNS(source, target, null, SVG_Y_ATTRIBUTE);
	}

	public static void copySize(Element source, Element target)
	{
		XMLUtils.copyAttributeNS(source, target, null, SVG_WIDTH_ATTRIBUTE);
		XMLUtils.copyAttributeNS(source, target, null, SVG_HEIGHT_ATTRIBUTE);
	}

	public static void copyRectangleBounds(Element source, Element target)
	{
		// Copies x and y, then width and height, each through XMLUtils.copyAttributeNS.
		copyPosition(source, target);
		copySize(source, target);
	}

	public static SVGMatrix createMatrix(AffineTransform at)
	{
		// Wraps the Java transform in Batik's DOM matrix; createTransform puts that matrix into a
		// new DOM transform.
		return new SVGOMMatrix(at);
	}

	public static SVGTransform createTransform(AffineTransform at)
	{
		SVGTransform transform = new SVGOMTransform();
		transform.setMatrix(createMatrix(at));
		return transform;
	}

	public static Set<String> getClasses(Element target)
	{
		String clsAttr = target.getAttributeNS(null, SVG_CLASS_ATTRIBUTE);
		Set<String> classes = new HashSet<String>();
		// Splits on runs of whitespace into a hash set, so a name that appears twice becomes a
		// single entry.
		Collections.addAll(classes, clsAttr.split("\\s+"));
		return classes;
	}

	public static void setClasses(Element target, Set<String> classes)
	{
		StringBuilder sb = new StringBuilder();
		Iterator<String> i = classes.iterator();
		// Names are joined with single spaces in the set's iteration order. For a HashSet that
		// order is not specified, so class order can change after an edit.
		if (i.hasNext())
		{
			sb.append(i.next());
			while (i.hasNext())
				sb.append(" ").append(i.next());
		}
		target.setAttributeNS(null, SVG_CLASS_ATTRIBUTE, sb.toString());
	}

	public static void switchClass(Element target, String className, boolean include)
	{
		// Reads the whole attribute, edits it and writes it back. Adding a name already present,
		// or removing one that is absent, still rewrites the attribute.
		Set<String> classes = getClasses(target);
		if (include)
			classes.add(className);
		else
			classes.remove(className);
		setClasses(target, classes);
	}

	public static void setActive(Element target, boolean isActiveElement)
	{
		// Adds or removes the active class; setHover and setFocus do the same for hover and focus.
		switchClass(target, "active", isActiveElement);
	}

	public static void setHover(Element target, boolean isHoverElement)
	{
		switchClass(target, "hover", isHoverElement);
	}

	public static void setFocus(Element target, boolean isFocusOwner)
	{
		switchClass(target, "focus", isFocusOwner);
	}

	public static NamespaceContext createNamespaceContext()
	{
		// Maps the svg and xlink prefixes to their namespaces, so expressions like //svg:rect
		// resolve.
		NamespaceMap context = new NamespaceMap();
		context.put(SVG_NAMESPACE_PREFIX, SVG_NAMESPACE_URI);
		context.put("xlink", XLINK_NAMESPACE_URI);
		return context;
	}

	public static XPath createXPath()
	{
		// Uses the default XPath factory of the platform.
		XPathFactory factory = XPathFactory.newInstance();
		return createXPath(factory);
	}

	public static XPath createXPath(XPathFactory factory)
	{
		XPath xpath = XPaths.create(factory);
		xpath.setNamespaceContext(createNamespaceContext());
		return xpath;
	}

	static
	{
		// Runs once, when the class is first loaded and before any helper here returns, so later
		// use of this DOM implementation sees the registered manager.
		SVG12DOMImplementation impl = (SVG12DOMImplementation)(SVG12Utils.getDOMImplementation());
		impl.registerCustomCSSValueManager(new VerticalAlignManager());
	}
}
