package com.calravia.text;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * A View with a single child view, to which it passes layout,
 * painting and model/view mapping.
 *
 */

public class ProxyView extends View {

  private View view;

  /**
   * Instantiates a new <code>ProxyView</code> with no element and no child.
   */
  public ProxyView() {
    super(null);
  }

  /**
   * Sets the child view, making this view its parent.
   * @param v the view to pass calls to.
   */
  public void setView(View v) {
    if (view != null) {
      view.setParent(null);
    }
    view = v;
    if (view != null) {
      view.setParent(this);
    }
  }

  @Override
  public Element getElement() {
    return (view != null) ? view.getElement() : null;
  }

  @Override
  public int getViewCount() {
    return (view != null) ? 1 : 0;
  }

  @Override
  public View getView(int n) {
    return view;
  }

  @Override
  public float getPreferredSpan(int axis) {
    return view.getPreferredSpan(axis);
  }

  @Override
  public float getMinimumSpan(int axis) {
    return view.getMinimumSpan(axis);
  }

  @Override
  public float getMaximumSpan(int axis) {
    return view.getMaximumSpan(axis);
  }

  /* Revalidates the container, as the root of its views. */
  @Override
  public void preferenceChanged(View child, boolean width, boolean height) {
    Container c = getContainer();
    if (c != null) {
      c.revalidate();
    }
  }

  @Override
  public void setSize(float width, float height) {
    view.setSize(width, height);
  }

  /* Lays out the child to the allocation and paints it. */
  @Override
  public void paint(Graphics g, Shape allocation) {
    Rectangle2D alloc = allocation.getBounds2D();
    setSize((float) alloc.getWidth(), (float) alloc.getHeight());
    view.paint(g, allocation);
  }

  @Override
  public Shape modelToView(int pos, Shape a, Position.Bias b) throws BadLocationException {
    return view.modelToView(pos, a, b);
  }

  @Override
  public int viewToModel(float x, float y, Shape a, Position.Bias[] bias) {
    return view.viewToModel(x, y, a, bias);
  }

  @Override
  public int getNextVisualPositionFrom(int pos, Position.Bias b, Shape a, int direction,
      Position.Bias[] biasRet) throws BadLocationException {
    return view.getNextVisualPositionFrom(pos, b, a, direction, biasRet);
  }
}
