package com.calravia.theme.tools;

import com.calravia.doc.Photo;
import com.calravia.gui.GuiUtils;
import com.calravia.svg.SVG12Utils;
import com.calravia.text.Documents;
import com.calravia.text.StyledBlock;
import com.calravia.theme.SVGPageConverter;
import com.calravia.theme.SVGTemplate;
import com.calravia.util.URIs;
import com.calravia.xml.XMLUtils;

import java.io.File;
import java.io.IOException;

import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.bridge.svg12.SVG12BridgeContext;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGSVGElement;

/**
 * Utility for generating thumbnails from templates. To run the tool you must specify a list of
 * SVG template file names; each file is overwritten with its thumbnail version. 
 * 
 */	
public class Thumbnailer extends SVGPageConverter {
	
	/** Creates a new instance of <code>Thumbnailer</code>. */
	public Thumbnailer(SVGTemplate template) {
		// The thumbnailer has no sources behind its fields, so both are null.
		super(template, null, null);
	}
	
	/** Replace thumbnail block with page content and pre-render before returning SVG document. */
	protected SVGDocument createDocument() {
		SVGOMDocument doc = (SVGOMDocument) template.getSVGDocument("screen/thumbnail", getIndex(), getName());
		
		UserAgentAdapter userAgent = new UserAgentAdapter();
		DocumentLoader loader = new DocumentLoader(userAgent);
		BridgeContext context = new SVG12BridgeContext(userAgent, loader);
		// The document is built with a dynamic bridge context before any field is edited. Batik
		// keeps a dynamic tree in step with later DOM changes.
		context.setDynamic(true);
		GVTBuilder builder = new GVTBuilder();
		builder.build(context, doc);
		
		NodeList photo_fields = SVGTemplate.getPhotoFields(doc);
		NodeList text_fields = SVGTemplate.getTextFields(doc);
	
		for( int i=0; i<photo_fields.getLength(); i++ ) {
			Node field = photo_fields.item(i);
			// Every field gets an empty value, so the empty-content methods below decide what the
			// thumbnail shows.
			updatePhotoField(field, null, null);
		}
		
		for( int i=0; i<text_fields.getLength(); i++ ) {
			Node field = text_fields.item(i);
			updateTextField(field, new StyledBlock());
		}
			
		return doc;
	}
	
	/** No URI to source is avaliable for an image. */
	protected String getPhotoURI(Photo photo) {
		// Thumbnails reference no image files.
		return null;
	}
	
	/** Creates a dummy photo for page using rectangle. */
	protected Element getEmptyPhotoContent(SVGSVGElement content_node) {
		Document document = content_node.getOwnerDocument();		
		// Covers the whole content node, 100% in both directions.
		Element rect = SVG12Utils.createRectElement(document, null, null, "100%", "100%");
		// The class marks placeholder elements apart from real content.
		rect.setAttributeNS(null, "class", "layout-hint");
		rect.setAttributeNS(null, "fill", "grey");
		rect.setAttributeNS(null, "stroke", "none");
		return rect;
	}
	
	/** Creates a dummy content block filled with Lorem Ipsum. */
	protected Element getEmptyTextContent(SVGSVGElement content_node) {
		String text = "Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor" +
				" incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud" +
				" exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure" + 
				" dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur." +
				" Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt" + 
				" mollit anim id est laborum.";
		// Uses the field's own style so the dummy text takes the field's font.
		Style css_style = getStyle(content_node);
		StyledDocument document = Documents.styledDocument(text, css_style);
		Element text_content = super.getTextContent(content_node, document);
		text_content.setAttributeNS(null, "class", "layout-hint");
		return text_content;
	}
	
	/** Updates specified files, adding initial page thumbnail. */
	public static void main(String... args) throws IOException {
		// Without arguments nothing is written.
		if( args.length < 1 ) {
			System.err.println("Usage: thumbnailer template ...");
			System.err.println("WARNING: svg files will be overwritten with thumbnail versions");
		}
		else {
			// Preload fonts before generating documents
			GuiUtils.preloadFonts();
			// Generate thumbnails
			for( String uri : args ) {
				// Made absolute so that relative names resolve against the working directory
				// before conversion to a URI.
				File file = new File(uri).getAbsoluteFile();
				uri = URIs.toString(file);
				SVGTemplate template = new SVGTemplate(uri, null, null);
				
				Thumbnailer thumbnailer = new Thumbnailer(template);
				SVGDocument doc = thumbnailer.createDocument();
				// Each file is overwritten in place. An IOException stops the run, leaving earlier
				// files already rewritten.
				XMLUtils.save(doc, file);
			}
		}
	}
	
}
