/*
 * Loads a theme from an XML file at a URL and keeps its metadata, its templates keyed by id, and a
 * page sequence made of fixed front pages, a repeatable body and fixed back pages. The constructor
 * runs unmarshall once, and that fills every field the other methods read. The page methods edit a
 * caller-owned page list in place. They check indexes against the front and back sizes and the
 * length limits, pad the body with a blank page, and then relabel every page through applyTo. A
 * manifest file next to the theme file drives copying the theme into a new document's folder or
 * into an archive.
 */
package com.calravia.theme;

import com.calravia.app.demoapp.DemoDocument;
import com.calravia.app.demoapp.DocumentUnmarshaller;
import com.calravia.doc.Page;
import com.calravia.doc.PhotoDocument;
import com.calravia.io.IOUtils;
import com.calravia.util.Archive;
import com.calravia.util.URIs;
import com.calravia.xml.DOMUnmarshaller;
import com.calravia.xml.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A simple theme holds a collection of page templates and a page sequence that specifies
 * the order in which pages of each template may be used.
 */
public class SimpleSVGTheme
implements Theme
{
    public static final String MEDIA_RSS_NS =
        "http://search.yahoo.com/mrss/";

    public static final String THEME_NS =
        "http://www.calravia.com/xml/Theme";

    private String id;
    private URL location;

    private String title;
    private String link;
    private String desc;
    private Set<String> categories;
    private String media;
    private String thumbnail_uri;
    private String doc_template_uri;

    /**
     * Maps template id to template; applyTo compares against it by identity, so only the instances
     * created here count as belonging to this theme.
     */
    private Map<String,Template> templates;

    /**
     * One slot of a front or back sequence: an optional label used as the page title and the
     * templates allowed in that slot.
     */
    private static class PageMaster
    {
          public final String label;
          public final List<Template> templates;

          public PageMaster(String label, List<Template> templates)
          {
              this.label = label;
              this.templates = Collections.unmodifiableList(templates);
          }
    }

    /**
     * Front and back stay empty and body starts empty unless the master sequence supplies them, so
     * every size computation below works with no sequences defined.
     */
    private List<PageMaster> front  = Collections.emptyList();
    private List<PageMaster> back   = Collections.emptyList();
    private List<Template>   body   = Collections.emptyList();
    /**
     * Number shown as the title of the first body page; later body pages count up from it.
     */
    private int body_start_no = 1;

    /**
     * Template used for the filler page that addPage and removePage insert or drop at the end of
     * the body.
     */
    private Template blank;
    private int min_length;
    private int max_length;


    /**
     * Loads and parses the theme document right away; a missing master-page-sequence element
     * leaves categories and templates unset.
     */
    public SimpleSVGTheme(URL location)
    throws IOException
    {
        this.location = location;

        String uri = URIs.toString(location);
        Document document = XMLUtils.load(uri);

        unmarshall(document.getDocumentElement());
    }


    public String getId()
    {
        return id;
    }


    public String getURI()
    {
        return URIs.toString(location);
    }


    /**
     * Resolves a relative reference against the folder that holds the theme file, because the "."
     * step drops the file name: for a theme at .../t/theme.xml, "a.svg" becomes .../t/a.svg. A
     * malformed result is rethrown unchecked.
     */
    private URL resolve(String uri)
    {
        try
        {
            URL base = new URL(location, ".");
            return new URL(base, uri);
        }
        catch(MalformedURLException exc)
        {
            throw new IllegalArgumentException(exc);
        }
    }


    public String getTitle()
    {
        return title;
    }


    public String getLink()
    {
        return link;
    }


    public String getDescription()
    {
        return desc;
    }


    public Set<String> getCategories()
    {
        return categories;
    }


    public String getMedia()
    {
        return media;
    }


    public String getThumbnailURI()
    {
        return thumbnail_uri;
    }


    /**
     * Builds a new document from the document template. The theme files are first copied into the
     * new document's backing store, and the document is bound to that installed copy rather than
     * to this instance.
     */
    public PhotoDocument createDocument()
    {
        if ( doc_template_uri == null )
        {
            throw new RuntimeException("can't create new document from legacy theme");
        }

        DemoDocument.FileLayout backing_store = null;
        PhotoDocument doc;

        try
        {
            backing_store = new DemoDocument.FileLayout();

            SimpleSVGTheme theme = install(backing_store.theme);

            DocumentUnmarshaller adapter = new DocumentUnmarshaller(backing_store);
            adapter.setTheme(theme);

            DOMUnmarshaller<DemoDocument> unmarshaller = new DOMUnmarshaller(adapter);
            doc = unmarshaller.unmarshall(doc_template_uri);

            // Clearing the reference hands the store over to the document, so the finally block
            // closes it only when a step above failed; errors from that close are ignored so the
            // original failure propagates.
            backing_store = null;
        }
        catch(IOException exc)
        {
            throw new RuntimeException("could not create document", exc);
        }
        finally
        {
            if ( backing_store != null )
            {
                try
                {
                    backing_store.close();
                }
                catch(IOException exc) {}
            }
        }

        return doc;
    }


    /**
     * Reads manifest.txt next to the theme file, one UTF-8 path per line, and returns the paths in
     * file order.
     */
    private Iterable<String> getManifest()
    throws IOException
    {
        ArrayList<String> entries = new ArrayList<String>();

        URL manifest = resolve("manifest.txt");
        InputStream is = manifest.openStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));

        try
        {
            String entry;
            while ( (entry = reader.readLine()) != null )
            {
                String name = URIs.getName(entry);
                // An entry whose last name segment is non-empty and has no dot is treated as a
                // folder and gets a trailing slash, so "images" becomes "images/" while
                // "images/a.png" is kept as is; later steps tell folders from files by that slash.
                if ( name.length() > 0 && ! name.contains(".") )
                {
                    entry = entry.concat("/");
                }
                entries.add(entry);
            }
        }
        finally
        {
            reader.close();
        }

        return entries;
    }


    /**
     * Copies every manifest entry into dst_base and returns a theme loaded from the copied theme
     * file. The manifest must list folders before the files inside them, since folders are created
     * only when their own entry is reached.
     */
    private SimpleSVGTheme install(File dst_base)
    throws IOException
    {
        // An existing folder is accepted: mkdir fails but isDirectory passes.
        if ( ! dst_base.mkdir() && ! dst_base.isDirectory() )
        {
            throw new IOException("could not create new theme directory");
        }

        for ( String entry : getManifest() )
        {
            File dst = new File(dst_base, entry);

            // Refuses any entry whose resolved path leaves dst_base, for example one containing
            // "../", before anything is written for it.
            if ( ! isWithin(dst_base, dst) )
            {
                throw new IOException("theme manifest entry outside theme directory: " + entry);
            }

            if ( entry.endsWith("/") )
            {
                dst.mkdir();
            }
            else
            {
                URL src = resolve(entry);
                IOUtils.copy(src, dst);
            }
        }

        // The copy is expected under the same file name as the last path segment of this theme's
        // location.
        String name = URIs.getName(location.getPath());
        URL url = URIs.toURL(new File(dst_base, name));

        return new SimpleSVGTheme(url);
    }


    /**
     * Compares canonical paths, so "." and ".." segments and links are resolved first. Appending a
     * separator keeps "/x/theme2" from matching base "/x/theme"; the base itself also counts as
     * within.
     */
    private static boolean isWithin(File base, File file)
    throws IOException
    {
        String base_path = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base_path.endsWith(File.separator) ? base_path : base_path + File.separator;
        return path.equals(base_path) || path.startsWith(prefix);
    }


    /**
     * Writes every manifest file into the archive under its manifest path; folder entries are
     * skipped because they have no content, and each output stream is closed even if the copy
     * fails.
     */
    public void saveTo(Archive dest)
    throws IOException
    {
        for ( String entry : getManifest() )
        {
            if ( ! entry.endsWith("/") )
            {
                URL src = resolve(entry);
                OutputStream out = dest.addFile(entry);
                try
                {
                    IOUtils.copy(src, out);
                }
                finally
                {
                    out.close();
                }
            }
        }
    }


    public void applyTo(List<Page> pages)
    {
        for ( int i = 0, n = pages.size(); i < n; ++i )
        {
            Page page = pages.get(i);

            Template template = page.getTemplate();
            // An identity check, so a page whose template has the same id but comes from another
            // theme instance is also rejected.
            if ( templates.get(template.getId()) != template )
            {
                throw new UnsupportedOperationException("updating pages from another theme is not supported");
            }

            // Every page is relabeled, because inserting or removing one page shifts the body
            // numbers of all later pages.
            page.setTitle(getPageLabel(pages, i));
        }
    }


    /**
     * Picks a title by position. For example, with 2 front pages, 1 back page, 6 pages in all and
     * body_start_no 1: indexes 0 and 1 take the front labels, index 5 takes the back label, index
     * 2 becomes "1" and index 4 becomes "3".
     */
    private String getPageLabel(List<Page> pages, int index)
    {
        int body_offset = front.size();
        int back_offset = pages.size() - back.size();

        if ( index < body_offset )
        {
            return front.get(index).label;
        }
        else
        if ( index >= back_offset )
        {
            return back.get(index - back_offset).label;
        }
        else
        {
            return Integer.toString(index - body_offset + body_start_no);
        }
    }


    public JComponent createPreviewer(List<Page> pages, int index)
    {
        Page page = pages.get(index);
        Template template = page.getTemplate();
        return template.createPreviewer(page);
    }


    /**
     * Requires the page's template to be an SVGTemplate; any other template type fails the cast
     * with a ClassCastException.
     */
    public JComponent createEditor(List<Page> pages, int index)
    {
        Page page = pages.get(index);

        SVGTemplate template = (SVGTemplate) page.getTemplate();
        SVGPageEditor editor = new SVGPageEditor(template, page.getPhotoViewList(), page.getTextBlockList());
        editor.setIndex(index);
        editor.setName(page.getName());

        return editor.getComponent();
    }


    public boolean canAddPage(List<Page> pages)
    {
        return pages.size() < max_length;
    }


    public boolean canAddPage(List<Page> pages, int index)
    {
        int size = pages.size();
        // Insertion is allowed only inside the body or just after it. With 1 front page, 1 back
        // page and 5 pages, indexes 1 to 4 pass, and index 4 places the new page just before the
        // back page.
        return size < max_length && index >= front.size() && index <= size - back.size();
    }


    public boolean canMovePage(List<Page> pages, int from, int to)
    {
        int body_offset = front.size();
        int back_offset = pages.size() - back.size();

        // Both positions are checked against the current list, so a body page can move only to
        // another body index, never into or past the front or back sections.
        return from >= body_offset && from < back_offset &&
                 to >= body_offset &&   to < back_offset;
    }


    public boolean canRemovePage(List<Page> pages, Page page)
    {
        int index = pages.indexOf(page);
        return canRemovePage(pages, index);
    }


    public boolean canRemovePage(List<Page> pages, int index)
    {
        int size = pages.size();
        // Below or at minLength nothing may be removed, whatever the index.
        if ( size <= min_length )
        {
            return false;
        }

        int back_offset = size - back.size();
        if ( index < front.size() || index >= back_offset )
        {
            return false;
        }

        // The last body page may not be removed when it is the blank filler, since removePage
        // manages that page itself.
        return index != back_offset-1 || pages.get(index).getTemplate() != blank;
    }


    public void addPage(List<Page> pages, Page page)
    throws ThemeComplianceException
    {
        // Appends at the end of the body, just before the back pages.
        int index = pages.size() - back.size();
        addPage(pages, index, page);
    }


    public void addPage(List<Page> pages, int index, Page page)
    throws ThemeComplianceException
    {
        // Template choices are worked out for the page's target position, so a page added at a
        // front or back slot must use one of that slot's templates.
        Collection<Template> templates = getTemplates(pages, index, page);

        Template template = page.getTemplate();
        if ( ! templates.contains(template) )
        {
            throw new ThemeComplianceException("incompatible template");
        }

        if ( pages.contains(page) )
        {
            // Move the page
            int from = pages.indexOf(page);
            if ( index == from )
            {
                return;
            }

            if ( ! canMovePage(pages, from, index) )
            {
                throw new ThemeComplianceException("cannot move page");
            }

            // Removing first and then inserting at index puts the page at index in the final list,
            // so moving from 2 to 4 leaves it at 4.
            pages.remove(from);
            pages.add(index, page);
        }
        else
        {
            // Add a new page
            if ( ! canAddPage(pages, index) )
            {
                throw new ThemeComplianceException("can't add page");
            }

            pages.add(index, page);
            // Keeps a blank filler at the end of the body. If the last body page, other than the
            // new page, is blank, it is dropped and the body length stays the same. Otherwise a
            // blank is added and the body grows by two. For example, with front F, body B1 and
            // back K, adding N before K gives F B1 N blank K.
            int body_end = pages.size()-back.size()-1;

            Page last = pages.get(body_end);
            if ( page != last && last.getTemplate() == blank )
            {
                pages.remove(body_end);
            }
            else
            {
                pages.add(body_end+1, new Page(blank));
            }
        }

        applyTo(pages);
    }


    public void removePage(List<Page> pages, Page page)
    throws ThemeComplianceException
    {
        if ( pages.contains(page) )
        {
            int index = pages.indexOf(page);
            removePage(pages, index);
        }
    }


    /**
     * Mirrors the padding in addPage: after the removal a trailing blank is dropped if there is
     * one, otherwise a new blank is appended, so the body shrinks by two or stays the same length.
     */
    public void removePage(List<Page> pages, int index)
    throws ThemeComplianceException
    {
        if ( ! canRemovePage(pages, index) )
        {
            throw new ThemeComplianceException("too few pages");
        }

        pages.remove(index);

        int body_end = pages.size()-back.size()-1;

        Page last = pages.get(body_end);
        if ( last.getTemplate() == blank )
        {
            pages.remove(body_end);
        }
        else
        {
            pages.add(body_end+1, new Page(blank));
        }

        applyTo(pages);
    }


    public Template getTemplate(String id)
    {
        return templates.get(id);
    }


    public Collection<Template> getTemplates(List<Page> pages, int index)
    {
        return getTemplates(pages, index, pages.get(index));
    }


    public Collection<Template> getTemplates(List<Page> pages, int index, Page page)
    {
        // If the page is not yet in the list, inserting it will add one page, so the start of the
        // back section moves up by one. With 5 pages and 1 back page, index 4 then counts as body
        // for a new page but as back for a page already in the list.
        int back_offset = pages.size()-back.size();
        if ( page == null || !pages.contains(page) )
        {
            back_offset++;
        }

        if ( index < front.size() )
        {
            return front.get(index).templates;
        }
        else
        if ( index >= back_offset )
        {
            return back.get(index-back_offset).templates;
        }
        else
        {
            return body;
        }
    }


    /**
     * Reads the theme root element. Children are handled in document order, and template elements
     * must come before master-page-sequence, because page masters look templates up by id while
     * they are parsed.
     */
    private void unmarshall(Node node)
    {
        Element element = XMLUtils.requireElementNS(node, THEME_NS, "theme");

        this.id    = element.getAttributeNS(null, "uuid");
        this.media = element.getAttributeNS(null, "media");

        Set<String> categories = new HashSet<String>();
        Map<String,Template> templates = new HashMap<String,Template>();

        for ( Element child : XMLUtils.getChildElements(node) )
        {
            if      ( XMLUtils.testElementNS(child, THEME_NS, "title")  )
            {
                this.title = child.getTextContent();
            }
            else
            if ( XMLUtils.testElementNS(child, THEME_NS, "link")   )
            {
                this.link  = child.getTextContent();
            }
            else
            if ( XMLUtils.testElementNS(child, THEME_NS, "desc")   )
            {
                this.desc  = child.getTextContent();
            }
            else
            if ( XMLUtils.testElementNS(child, THEME_NS, "category") )
            {
                categories.add(child.getTextContent());
            }
            else
            if ( XMLUtils.testElementNS(child, MEDIA_RSS_NS, "thumbnail") )
            {
                 String url = child.getAttributeNS(null, "url");
                 this.thumbnail_uri = URIs.toString(resolve(url));
            }
            else
            if ( XMLUtils.testElementNS(child, THEME_NS, "document-template") )
            {
                 String loc = child.getAttributeNS(null, "location");
                 this.doc_template_uri = URIs.toString(resolve(loc));
            }
            else
            if ( XMLUtils.testElementNS(child, THEME_NS, "template") )
            {
                Template template = unmarshallTemplate(child);
                templates.put(template.getId(), template);

            }
            else
            if ( XMLUtils.testElementNS(child, THEME_NS, "master-page-sequence") )
            {
                // The collected categories and templates are published only here, just before the
                // sequence that needs them; the loop then stops, so any later children are
                // ignored.
                this.categories = Collections.unmodifiableSet(categories);
                this.templates  = Collections.unmodifiableMap(templates);

                unmarshallMasterSequence(child);
                break;
            }
        }
    }


    private Template unmarshallTemplate(Node node)
    {
        Element element = XMLUtils.requireElementNS(node, THEME_NS, "template");

        String loc = element.getAttributeNS(null, "location");
        String uri = URIs.toString(resolve(loc));

        // The template id comes from the xml:id attribute; the master attribute is passed on to
        // the template as is.
        String id = element.getAttributeNS("http://www.w3.org/XML/1998/namespace", "id");
        String master = element.getAttributeNS(null, "master");

        return new SVGTemplate(uri, id, master);
    }


    private void unmarshallMasterSequence(Node node)
    {
        Element element =
        XMLUtils.requireElementNS(node, THEME_NS, "master-page-sequence");

        // minLength and maxLength are required; an absent attribute reads as an empty string and
        // parseInt throws on it.
        this.min_length = Integer.parseInt(element.getAttributeNS(null, "minLength"));
        this.max_length = Integer.parseInt(element.getAttributeNS(null, "maxLength"));

        for ( Element child : XMLUtils.getChildElements(node) )
        {
            if ( XMLUtils.testElementNS(child, THEME_NS, "blank-page-master") )
            {
                String id = child.getAttributeNS(null, "template");
                // The blank template is looked up among the templates already parsed.
                blank = templates.get(id);
            }
            else
            if ( XMLUtils.testElementNS(child, THEME_NS, "front-page-sequence") )
            {
                List<PageMaster> front = new ArrayList<PageMaster>();
                for ( Node page_master : XMLUtils.getChildElements(child) )
                {
                    front.add(unmarshallPageMaster(page_master));
                }
                this.front = Collections.unmodifiableList(front);
            }
            else
            if ( XMLUtils.testElementNS(child, THEME_NS, "body-page-sequence") )
            {
                String start_at = child.getAttributeNS(null, "start-numbering-from");
                if ( start_at != null && start_at.length() > 0 )
                {
                    this.body_start_no = Integer.parseInt(start_at);
                }

                Node pm_node = XMLUtils.getFirstChildElement(child);
                if ( pm_node == null || XMLUtils.getNextSiblingElement(pm_node) != null )
                {
                    throw new IllegalArgumentException(
                        "body-page-sequence must contain exactly one page-master element"
                    );
                }

                // The body keeps only the templates of its single page master; any label on that
                // master is ignored, because body pages are numbered instead.
                this.body = Collections.unmodifiableList(unmarshallPageMaster(pm_node).templates);
            }
            else
            if ( XMLUtils.testElementNS(child, THEME_NS, "back-page-sequence") )
            {
                List<PageMaster> back = new ArrayList<PageMaster>();
                for ( Node page_master : XMLUtils.getChildElements(child) )
                {
                    back.add(unmarshallPageMaster(page_master));
                }
                this.back = Collections.unmodifiableList(back);
            }
        }
    }


    /**
     * Reads an optional leading label element followed by template-reference elements only; any
     * other element after the label fails requireElementNS.
     */
    private PageMaster unmarshallPageMaster(Node node)
    {
        XMLUtils.requireElementNS(node, THEME_NS, "page-master");

        String label = null;
        List<Template> templates = new ArrayList<Template>();

        Element first = XMLUtils.getFirstChildElement(node);
        if ( XMLUtils.testElementNS(first, THEME_NS, "label") )
        {
            label = first.getTextContent();
            first = XMLUtils.getNextSiblingElement(first);
        }

        for ( Element tref = first; tref != null; tref = XMLUtils.getNextSiblingElement(tref) )
        {
             XMLUtils.requireElementNS(tref, THEME_NS, "template-reference");

             String id = tref.getAttributeNS(null, "template");
             Template template = this.templates.get(id);

             templates.add(template);
        }

        return new PageMaster(label, templates);
    }
}
