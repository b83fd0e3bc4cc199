package com.calravia.text;

import java.awt.Container;

import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Proxy View for CSS rendering views.
 *
 */

public class RootView extends ProxyView {

  private ViewFactory factory;

  private Container c;

  /**
   * Instantiates a new <code>RootView</code>
   * @param factory the <code>ViewFactory</code> to use.
   * @param c the container to render within.
   */
  public RootView(ViewFactory factory, Container c) {
    this.factory = factory;
    this.c = c;
  }

  /**
   * Sets a document to render within this RootView.
   *
   * @param doc the document to render.
   */
  public void setDocument(Document doc) {
    // Any previous view is replaced by a new tree built from the document's default root element.
    Element elem = doc.getDefaultRootElement();
    View view = factory.create(elem);
    setView(view);
  }

  /*
   * Provides the Container that this view is rendering into.
   * @return the container.
   */
  @Override
  public Container getContainer() {
    // This is the container given at construction and may be null.
    return c;
  }

  /*
   * Returns the ViewFactory used to create views.
   *
   * @return the Factory.
   */
  @Override
  public ViewFactory getViewFactory() {
    return factory;
  }

  @Override
  public AttributeSet getAttributes() {
    // This view has no attributes of its own, so callers get null.
    return null;
  }
}
