/*
 * Displays child components each through its own affine transform while keeping them usable for
 * input. Children added to the pane are redirected into a content pane, whose TransformLayout
 * stores each child's transform in a shared map when it lays them out. Painting, hit testing,
 * point conversion and repaint mapping all read that map. A transparent glass pane at index 0
 * takes mouse and drop events, and its listener maps them through inverse transforms to the
 * deepest child under the point. Repaints routed here by BubblingRepaintManager are mapped forward
 * through the same transforms.
 */
package com.calravia.geom;

import com.calravia.gui.OverlayLayout;
import com.calravia.gui.datatransfer.DataTransfer;
import com.calravia.gui.event.GlassPaneListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DnDConstants;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class TransformPane extends JComponent implements BubblingRepaintReceiver {
	private static final long serialVersionUID = -7273025110190542571L;

	/**
	 * Supplies a child's transform and bounds, and either may be null: a null transform means
	 * identity and null bounds leave the child's bounds unchanged. invalidate is called whenever
	 * the layout is invalidated, so implementations can drop computed values.
	 */
	public static interface TransformConstraint {
		public AffineTransform getTransform();

		public Rectangle getBounds();

		public void invalidate();
	}

	public static class SimpleTransformConstraint implements TransformConstraint {
		private AffineTransform at;
		private Rectangle bounds;

		public SimpleTransformConstraint(AffineTransform at, Rectangle bounds) {
			this.at = at;
			this.bounds = bounds;
		}

		public Rectangle getBounds() {
			return bounds;
		}

		public AffineTransform getTransform() {
			return at;
		}

		/**
		 * Nothing is computed or cached here, so there is nothing to reset.
		 */
		public void invalidate() {
		}
	}

	protected class TransformLayout implements LayoutManager2 {
		/**
		 * Keyed by content-pane child; a missing or null entry is handled like a constraint that
		 * supplies nothing.
		 */
		private Map<Component, TransformConstraint> constraints = new HashMap<Component, TransformConstraint>();

		public void addLayoutComponent(Component comp, Object constraint) {
			// A non-null constraint that is not a TransformConstraint fails this cast with
			// ClassCastException.
			constraints.put(comp, (TransformConstraint) constraint);
		}

		public void addLayoutComponent(String name, Component comp) {
			assert false;
		}

		public void removeLayoutComponent(Component comp) {
			constraints.remove(comp);
		}

		public void invalidateLayout(Container target) {
			assert target == contentPane;

			for (TransformConstraint constraint : constraints.values()) {
				constraint.invalidate();
			}
		}

		public void layoutContainer(Container target) {
			assert target == contentPane;

			AffineTransform identity = new AffineTransform();
			for (Component comp : contentPane.getComponents()) {
				AffineTransform transform = null;
				Rectangle bounds = null;
				TransformConstraint constraint = constraints.get(comp);
				if (constraint != null) {
					transform = constraint.getTransform();
					bounds = constraint.getBounds();
				}
				// Every current child gets an entry, identity when unconstrained, which painting
				// and hit testing read later.
				transforms.put(comp, transform == null ? identity : transform);
				// Without constraint bounds, the child keeps whatever bounds it already had.
				if (bounds != null) {
					comp.setBounds(bounds);
				}
			}
		}

		/**
		 * Preferred size reaches the furthest right and bottom edges of the children's transformed
		 * bounds. For example, bounds (0,0,100,50) under a 2x scale become (0,0,200,100), giving
		 * 200x100. Unconstrained children count with their untransformed bounds, and anything left
		 * of or above the origin adds nothing because the size starts at 0x0.
		 */
		public Dimension preferredLayoutSize(Container target) {
			assert target == contentPane;

			Dimension pref = new Dimension();
			for (Component comp : contentPane.getComponents()) {
				TransformConstraint constraint = constraints.get(comp);
				Rectangle bounds;
				if (constraint != null) {
					bounds = constraint.getBounds();
					if (bounds == null) {
						bounds = comp.getBounds();
					}
					AffineTransform at = constraint.getTransform();
					if (at != null) {
						bounds = at.createTransformedShape(bounds).getBounds();
					}
				} else {
					bounds = comp.getBounds();
				}
				pref.width = Math.max(pref.width, bounds.x + bounds.width);
				pref.height = Math.max(pref.height, bounds.y + bounds.height);
			}
			return pref;
		}

		public Dimension minimumLayoutSize(Container target) {
			assert target == contentPane;
			return new Dimension(0, 0);
		}

		public Dimension maximumLayoutSize(Container target) {
			assert target == contentPane;
			return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
		}

		public float getLayoutAlignmentX(Container target) {
			return 0;
		}

		public float getLayoutAlignmentY(Container target) {
			return 0;
		}
	}

	/**
	 * Adapts the base listener's point conversion and hit testing to the per-child transforms, so
	 * glass-pane events line up with what is drawn.
	 */
	protected class TransformGlassPaneListener extends GlassPaneListener {

		/**
		 * Maps p from this pane's coordinates into dest's. It finds the content-pane child that
		 * holds dest, undoes that child's transform and then its offset, and lets Swing convert
		 * the rest of the way. p itself is modified.
		 */
		protected Point convertPoint(Point p, Component dest) {
			Component target = dest;
			if (target != contentPane) {
				target = getDirectChild(contentPane, target);
				if (target != null) {
					AffineTransform transform = transforms.get(target);
					if (transform != null) {
						try {
							transform.inverseTransform(p, p);
						} catch (NoninvertibleTransformException e) {
						}
					}
					Rectangle bounds = target.getBounds();
					p.translate(-bounds.x, -bounds.y);
				}
			}
			return SwingUtilities.convertPoint(target, p, dest);
		}

		@Override
		protected Component getDeepestComponentAt(int x, int y) {
			// Children are tested from index 0 upward, the reverse of paint order, so the child
			// drawn on top wins where children overlap.
			Component[] components = contentPane.getComponents();
			for (int i = 0; i < components.length; i++) {
				Component comp = components[i];
				Point p = new Point(x, y);
				AffineTransform transform = transforms.get(comp);
				if (transform != null) {
					try {
						transform.inverseTransform(p, p);
					} catch (NoninvertibleTransformException e) {
						continue; // a child scaled to nothing covers no point
					}
				}
				Rectangle bounds = comp.getBounds();
				// Undoes the translation that paintChildren applies after the transform.
				p.translate(-bounds.x, -bounds.y);
				if (comp.contains(p.x, p.y)) {
					return SwingUtilities.getDeepestComponentAt(comp, p.x, p.y);
				}
			}
			// When no child is hit, the pane itself is the target.
			return TransformPane.this;
		}
	}

	private Component glassPane;

	private Container contentPane;

	/**
	 * Filled by TransformLayout.layoutContainer and keyed by direct children of the content pane.
	 */
	private Map<Component, AffineTransform> transforms = new HashMap<Component, AffineTransform>();

	public TransformPane() {
		setDoubleBuffered(true);
		setLayout(new OverlayLayout());

		// The glass pane must come first: setGlassPane and setContentPane rely on it sitting at
		// index 0 and the content pane at index 1.
		setGlassPane(createGlassPane());
		setContentPane(createContentPane());
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		contentPane.add(comp, constraints, index);
	}

	@Override
	public void remove(int index) {
		contentPane.remove(index);
	}

	@Override
	public void remove(Component comp) {
		contentPane.remove(comp);
	}

	public Component getGlassPane() {
		return glassPane;
	}

	/**
	 * A transparent, null-layout panel that receives mouse, motion and copy-or-move drop events
	 * through a single TransformGlassPaneListener.
	 */
	protected Component createGlassPane() {
		JPanel glassPane = new JPanel(null);
		glassPane.setOpaque(false);
		GlassPaneListener listener = new TransformGlassPaneListener();
		glassPane.addMouseListener(listener);
		glassPane.addMouseMotionListener(listener);
		DataTransfer.addDropTargetListener(glassPane, DnDConstants.ACTION_COPY_OR_MOVE, listener);
		return glassPane;
	}

	public void setGlassPane(Component glassPane) {
		if (glassPane == null) {
			throw new IllegalArgumentException("null glasspane not allowed");
		}

		// Replacing removes the current glass pane at index 0 before inserting the new one in the
		// same slot.
		if (this.glassPane != null) {
			super.remove(0);
		}
		this.glassPane = glassPane;
		super.addImpl(glassPane, null, 0);
	}

	public Container getContentPane() {
		return contentPane;
	}

	protected Container createContentPane() {
		Container contentPane = new Container();
		contentPane.setLayout(new TransformLayout());
		return contentPane;
	}

	public void setContentPane(Container contentPane) {
		if (contentPane == null) {
			throw new IllegalArgumentException("null transformPane not allowed");
		}

		// Index 1 holds the existing content pane because the glass pane always occupies index 0.
		if (this.contentPane != null) {
			super.remove(1);
		}

		this.contentPane = contentPane;
		super.addImpl(contentPane, null, 1);
	}

	/**
	 * Converts the dirty rectangle into content-pane coordinates, then applies the transform of
	 * c's direct child, matching how paintChildren draws it. For example, with a 2x scale and
	 * child bounds at (10,10), a dirty (0,0,5,5) in the child becomes (10,10,5,5), then
	 * (20,20,10,10). If c is not under the content pane, no child is found and no transform is
	 * applied.
	 */
	public void repaint(JComponent c, int x, int y, int width, int height) {
		Rectangle r = new Rectangle(x, y, width, height);
		r = SwingUtilities.convertRectangle(c, r, contentPane);
		Component child = getDirectChild(contentPane, c);
		AffineTransform at = transforms.get(child);
		if (at != null) {
			r = at.createTransformedShape(r).getBounds();
		}
		repaint(r);
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Background is filled only when opaque, so a non-opaque pane shows whatever lies behind
		// it.
		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	@Override
	protected void paintChildren(Graphics g) {
		// Forcing a layout before each paint keeps the transforms map in step with the
		// constraints.
		contentPane.invalidate();
		contentPane.validate();
		Component[] components = contentPane.getComponents();
		// Painted from the last index to the first, so index 0 ends up on top, matching the order
		// hit testing uses.
		for (int i = components.length - 1; i >= 0; i--) {
			Component c = components[i];
			if (c.isVisible()) {
				Graphics2D g2 = (Graphics2D) g.create();
				// Antialiasing is switched on unless the incoming context has it explicitly off.
				if (g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING) != RenderingHints.VALUE_ANTIALIAS_OFF) {
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				}
				if (g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING) != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF) {
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				}
				AffineTransform at = transforms.get(c);
				if (at != null) {
					// The transform is applied before the translation to the child's bounds, so
					// bounds are positions in untransformed space; the clip then limits drawing to
					// the child's own area.
					g2.transform(at);
				}
				Rectangle bounds = c.getBounds();
				g2.translate(bounds.x, bounds.y);
				g2.clipRect(0, 0, bounds.width, bounds.height);
				c.paint(g2);
				// Disposing the copy leaves g's transform, clip and hints unchanged for the next
				// child.
				g2.dispose();
			}
		}
	}

	/**
	 * Returns the component on descendent's parent chain, possibly descendent itself, whose parent
	 * is ancestor. Returns null when either argument is null, when descendent is not below
	 * ancestor, or when the two are the same component.
	 */
	public static Component getDirectChild(Component ancestor, Component descendent) {
		if ((ancestor == null) || (descendent == null))
			return null;

		Component parent;
		while ((parent = descendent.getParent()) != null) {
			if (parent == ancestor) {
				return descendent;
			}
			descendent = parent;
		}
		return null;
	}

}
