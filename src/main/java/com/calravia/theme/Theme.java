package com.calravia.theme;

import com.calravia.doc.Page;
import com.calravia.doc.PhotoDocument;
import com.calravia.util.Archive;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * A theme is a collection of templates that can be installed as a unit.
 */
public interface Theme
{
    String getId();
    String getURI();

    String getTitle();
    String getLink();
    String getDescription();
    Set<String> getCategories();
    String getMedia();
    String getThumbnailURI();

    /**
     * Fails with a runtime exception when the theme cannot produce a new document.
     */
    PhotoDocument createDocument();
    void saveTo(Archive a) throws IOException;
    /**
     * Relabels pages by position and rejects pages whose templates belong to another theme.
     */
    void applyTo(List<Page> pages);

    JComponent createEditor(List<Page> pages, int index);
    JComponent createPreviewer(List<Page> pages, int index);

    boolean canAddPage(List<Page> pages);
    boolean canAddPage(List<Page> pages, int index);
    boolean canMovePage(List<Page> pages, int from, int to);
    boolean canRemovePage(List<Page> pages, Page page);
    boolean canRemovePage(List<Page> pages, int index);

    void addPage(List<Page> pages, Page page) throws ThemeComplianceException;
    /**
     * A page already in the list is moved to index rather than inserted, and its template must be
     * allowed there.
     */
    void addPage(List<Page> pages, int index, Page page) throws ThemeComplianceException;
    /**
     * Does nothing if the page is not in the list.
     */
    void removePage(List<Page> pages, Page page) throws ThemeComplianceException;
    void removePage(List<Page> pages, int index) throws ThemeComplianceException;

    Template getTemplate(String id);

    /**
     * Gets all of the valid templates for a page sequence at a given index.
     */
    Collection<Template> getTemplates(List<Page> pages, int index);

    /**
     * Gets all of the valid templates for a page in a sequence at a given index.
     */
    Collection<Template> getTemplates(List<Page> pages, int index, Page page);

}
