/*
 * Turns an SVG template file into concrete page documents. getSVGDocument parses the file with
 * XInclude support and runs it through the bundled svgtemplate.xsl stylesheet, compiled once per
 * class. It passes media, page parity and page name as parameters and writes the result into a
 * fresh SVG DOM. Static XPath helpers locate the title and the photo and text fields. A lazy init
 * uses them on a "screen" rendering to cache the title and field counts. The create methods wire a
 * page's photo views and text blocks into a previewer, editor or publishable named after the page.
 */
package com.calravia.theme;

import com.calravia.doc.Page;
import com.calravia.publish.Publishable;
import com.calravia.svg.SVG12Utils;
import com.calravia.util.URIs;
import com.calravia.xml.XMLUtils;
import com.calravia.xml.XPaths;

import java.io.IOException;
import java.net.URL;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGSVGElement;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SVGTemplate
	implements Template
{
	private static final Logger log =
		Logger.getLogger(SVGTemplate.class.getName());

	/**
	 * Compiled once in the static initialiser and shared by every transformer this class creates.
	 */
	private static final Templates template_transform;

	private static final String TITLE_XPATH_EXPRESSION = 
		"/svg:svg/svg:title/text()";

	/**
	 * Returns the text of the title child of the root svg element, with the svg prefix bound by
	 * the XPath from SVG12Utils.
	 */
	public static String getTitle(SVGDocument doc)
	{
		XPath xpath = SVG12Utils.createXPath();
		return XPaths.evaluate(TITLE_XPATH_EXPRESSION, doc, xpath);
	}

	private static final String PHOTO_FIELD_XPATH_EXPRESSION = 
		"//svg:g[@class=\"photofield\"]";

	/**
	 * The class attribute must equal "photofield" exactly, so a group with class "photofield big"
	 * is not matched.
	 */
	public static NodeList getPhotoFields(SVGDocument doc)
	{
		XPath xpath = SVG12Utils.createXPath();
		return (NodeList)XPaths.evaluate(
			PHOTO_FIELD_XPATH_EXPRESSION, doc, XPathConstants.NODESET, xpath);
	}

	private static final String TEXT_FIELD_XPATH_EXPRESSION = 
		"//svg:g[@class=\"textfield\"]";

	/**
	 * As with photo fields, only an exact "textfield" class value matches.
	 */
	public static NodeList getTextFields(SVGDocument doc)
	{
		XPath xpath = SVG12Utils.createXPath();
		return (NodeList)XPaths.evaluate(
			TEXT_FIELD_XPATH_EXPRESSION, doc, XPathConstants.NODESET, xpath);
	}

	/**
	 * Returns null when the field has no child element or its first child element lacks the
	 * "content" class. A matching element that is not an svg element makes the cast throw
	 * ClassCastException.
	 */
	protected static SVGSVGElement getContentNode(Node field)
	{
		Element content = XMLUtils.getFirstChildElement(field);
		if (content == null) return null;
		Set<String> classes = SVG12Utils.getClasses(content);
		if (! classes.contains("content")) return null;
		return (SVGSVGElement)content;
	}

	static
	{
		URL url = SVGTemplate.class.getResource("resources/svgtemplate.xsl");
		Source stylesheet = new StreamSource(URIs.toString(url));
		try
		{
			template_transform = XMLUtils.createTemplates(stylesheet);
		}
		catch (IOException exc)
		{
			log.severe("could not load svgtemplate.xsl");
			// Rethrowing as an initializer error makes class loading fail, so any later use of the
			// class throws NoClassDefFoundError.
			throw new ExceptionInInitializerError(exc);
		}
	}

	private final String uri;
	private final String id;
	private final String master;
	private final String thumbnail;
	private String title;
	private int n_photo_fields;
	private int n_text_fields;

	public SVGTemplate(String uri, String id, String master)
	{
		// The check is case-sensitive, so "page.SVG" is rejected.
		if (! uri.endsWith(".svg"))
			throw new IllegalArgumentException(
				"non-svg template: " + uri);

		this.uri = uri;
		this.id = id;
		this.master = master;
		// ".../name.svg" -> ".../thumbnails/name.png"
		this.thumbnail = uri.replaceFirst("([^/]+)\\.svg$","thumbnails/$1.png");
	}

	public String getId()
		{ return id; }

	public String getMaster()
		{ return master; }

	/**
	 * A new icon is built from the thumbnail URI on every call.
	 */
	public Icon getThumbnail()
		{ return new ImageIcon(URIs.toURL(thumbnail)); }

	public SVGDocument getSVGDocument(String media, int page, String name)
	{
		SAXParserFactory factory = XMLUtils.createSAXParserFactory();
		// XInclude elements in the template are resolved while parsing, before the stylesheet sees
		// the document.
		factory.setXIncludeAware(true);
		XMLReader reader = XMLUtils.createXMLReader(factory);
		InputSource input_source = new InputSource(uri);
		Source source = new SAXSource(reader, input_source);
		// The system id and the document URI let relative references resolve against the
		// template's location.
		source.setSystemId(uri);
		SVGDocument doc = SVG12Utils.createSVGDocument(null, null, null);
		doc.setDocumentURI(uri);
		Result result = new DOMResult(doc);
		Transformer xslt = XMLUtils.createTransformer(template_transform);
		xslt.setParameter("media", media);
		String odd_or_even;
		// A negative page leaves oddOrEven unset. For example, page 3 gives "odd" and page 0 gives
		// "even", while init passes -1.
		if (page >= 0)
		{
			odd_or_even = (((page % 2) == 0) ? "even" : "odd");
			xslt.setParameter("oddOrEven", odd_or_even);
		}
		// A null name leaves the stylesheet's own default in place.
		if (name != null)
			xslt.setParameter("name", name);
		try
		{
			XMLUtils.transform(xslt, source, result);
		}
		catch (IOException exc)
		{
			log.severe("could not load template from " + uri);
			// The IOException is wrapped in an unchecked exception, so callers of this method
			// declare nothing.
			throw new RuntimeException(exc);
		}
		return doc;
	}

	public JComponent createPreviewer(Page page)
	{
		SVGPagePreviewer previewer =
			new SVGPagePreviewer(this, page.getPhotoViewList(), page.getTextBlockList());
		previewer.setName(page.getName());
		return previewer.getComponent();
	}

	public JComponent createEditor(Page page)
	{
		SVGPageEditor editor =
			new SVGPageEditor(this, page.getPhotoViewList(), page.getTextBlockList());
		editor.setName(page.getName());
		return editor.getComponent();
	}

	public Publishable createPublishable(Page page)
	{
		SVGPagePublishable pub =
			new SVGPagePublishable(this, page.getPhotoViewList(), page.getTextBlockList());
		pub.setName(page.getName());
		return pub;
	}

	/**
	 * The flag is set only after all three values are stored, so an init that throws leaves it
	 * false and the next getter retries.
	 */
	private boolean initialised = false;

	// loads the template once to read its title and field counts
	private void init()
	{
		// Uses "screen" media with no page parity and no name, because only the title and field
		// counts are needed.
		SVGDocument doc = getSVGDocument("screen", -1, null);
		this.title = getTitle(doc);
		this.n_photo_fields = getPhotoFields(doc).getLength();
		this.n_text_fields = getTextFields(doc).getLength();
		initialised = true;
	}

	/**
	 * The first call to any of the three getters parses and transforms the whole template.
	 */
	public String getTitle()
	{
		if (! initialised) init();
		return this.title;
	}

	public int getNumPhotoFields()
	{
		if (! initialised) init();
		return this.n_photo_fields;
	}

	public int getNumTextFields()
	{
		if (! initialised) init();
		return this.n_text_fields;
	}
}
