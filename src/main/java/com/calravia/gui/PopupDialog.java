/*
 * Shows a lightweight dialog inside a window's JRootPane rather than in a separate window. The
 * dialog sits in a transparent background pane. While shown, that pane lies on the layered pane's
 * popup layer at the content pane's bounds and follows it through a component listener. When
 * modal, mouse listeners on the pane catch clicks meant for the content below. show and hide run
 * as a pair: show saves the owner's menu bar and may swap in the dialog's own, and hide restores
 * it and removes the listeners and the pane.
 */
package com.calravia.gui;

import com.calravia.gui.event.CombinedMouseAdapter;
import com.calravia.gui.event.CombinedMouseListener;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class PopupDialog extends JComponent
{
	private static final long							serialVersionUID	= -7821289004287060444L;

	/**
	 * show uses this without a null check, while hide skips its cleanup when it is null.
	 */
	private JRootPane									owner;
	private boolean										modal;

	private Container									backgroundPane;
	private JMenuBar									menuBar;
	/**
	 * Holds the owner's menu bar from show until hide puts it back, then returns to null.
	 */
	private JMenuBar									ownerMenuBar;

	/**
	 * Keeps the background pane matched to the content pane: it copies the content pane's
	 * position, size and visibility as they change.
	 */
	private final ComponentListener						boundsListener	= new ComponentListener()
																		{
																			@Override
																			public void componentShown(final ComponentEvent evt)
																			{
																				backgroundPane.setVisible(true);
																			}

																			@Override
																			public void componentHidden(final ComponentEvent evt)
																			{
																				backgroundPane.setVisible(false);
																			}

																			@Override
																			public void componentMoved(final ComponentEvent evt)
																			{
																				backgroundPane.setLocation(evt.getComponent().getLocation());
																			}

																			@Override
																			public void componentResized(final ComponentEvent evt)
																			{
																				backgroundPane.setSize(evt.getComponent().getSize());
																			}
																		};
	/**
	 * Added to the background pane for clicks, motion and wheel only while a modal dialog is
	 * shown.
	 */
	private CombinedMouseListener						modalMouseListener	= new CombinedMouseAdapter();

	public PopupDialog(final JRootPane owner)
	{
		this(owner, false);
	}

	public PopupDialog(final JRootPane owner, final boolean modal)
	{
		super();
		setVisible(false);
		setFocusable(true);
		// Enabling these masks makes the dialog itself the target of mouse events over it, even
		// with no listeners.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
		enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		setOpaque(true);
		setBorder(new DropShadowBorder());

		this.owner = owner;
		setModal(modal);

		// The pane is created last, and setBackgroundPane adds this dialog to it.
		setBackgroundPane(createBackgroundPane());
	}

	public boolean isModal()
	{
		return modal;
	}

	public void setModal(final boolean modal)
	{
		this.modal = modal;
	}

	public JMenuBar getJMenuBar()
	{
		return menuBar;
	}

	public void setJMenuBar(final JMenuBar menuBar)
	{
		// While shown, the owner's bar changes at once. A null bar restores the one saved by show.
		if (isVisible()) owner.setJMenuBar((menuBar == null) ? ownerMenuBar : menuBar);
		this.menuBar = menuBar;
	}

	protected Container createBackgroundPane()
	{
		final JComponent c = new JPanel(null);
		c.setOpaque(false);
		return c;
	}

	public Container getBackgroundPane()
	{
		return backgroundPane;
	}

	public void setBackgroundPane(final Container newBackgroundPane)
	{
		if (newBackgroundPane == null) throw new IllegalArgumentException("backgroundPane must not be null");
		// Replacing the pane is refused once the dialog is displayable.
		if (isDisplayable()) throw new IllegalComponentStateException("cannot set backgroundPane when dialog is displayable");

		final Component oldBackgroundPane = backgroundPane;
		if (newBackgroundPane != oldBackgroundPane)
		{
			if (oldBackgroundPane != null) backgroundPane.remove(this);
			backgroundPane = newBackgroundPane;
			// Index 0 puts the dialog above anything else already in the pane.
			backgroundPane.add(this, 0);
		}
	}

	@Override
	@Deprecated
	public void hide()
	{
		// The constructor's setVisible(false) reaches hide before owner and backgroundPane are
		// assigned, so cleanup is skipped while owner is null.
		if (owner != null)
		{
			owner.setJMenuBar(ownerMenuBar);
			ownerMenuBar = null;

			owner.getLayeredPane().remove(backgroundPane);

			owner.getContentPane().removeComponentListener(boundsListener);
			backgroundPane.removeMouseListener(modalMouseListener);
			backgroundPane.removeMouseMotionListener(modalMouseListener);
			backgroundPane.removeMouseWheelListener(modalMouseListener);

			owner.revalidate();
			owner.repaint();
		}
		super.hide();
	}

	@Override
	@Deprecated
	public void show()
	{
		super.show();

		if (modal)
		{
			backgroundPane.addMouseListener(modalMouseListener);
			backgroundPane.addMouseMotionListener(modalMouseListener);
			backgroundPane.addMouseWheelListener(modalMouseListener);
		}

		owner.getContentPane().addComponentListener(boundsListener);
		// Bounds are copied once here. Later moves and resizes reach the pane through
		// boundsListener, added just above.
		backgroundPane.setBounds(owner.getContentPane().getBounds());
		owner.getLayeredPane().add(backgroundPane, JLayeredPane.POPUP_LAYER);

		// The bar is saved on every show, so hide can restore it even when the dialog has no menu
		// bar of its own.
		ownerMenuBar = owner.getJMenuBar();
		if (menuBar != null) owner.setJMenuBar(menuBar);

		requestFocusInWindow();
		owner.revalidate();
		owner.repaint();
	}

	public void pack()
	{
		setSize(getPreferredSize());
		revalidate();
	}

	public void setLocationRelativeTo(final Component c)
	{
		// Moves the dialog's corner to c's origin. The background pane shares the content pane's
		// bounds, so content-pane coordinates are the dialog's own parent coordinates.
		setLocation(SwingUtilities.convertPoint(c, 0, 0, owner.getContentPane()));
	}

	/**
	 * Ignoring the setter and always returning true below keeps the dialog its own focus cycle
	 * root, so focus traversal stays inside it.
	 */
	@Override
	public void setFocusCycleRoot(final boolean focusCycleRoot)
	{
	}

	@Override
	public boolean isFocusCycleRoot()
	{
		return true;
	}

	@Override
	public Container getFocusCycleRootAncestor()
	{
		return null;
	}

	@Override
	public boolean isOpaque()
	{
		// The dialog reports opaque only when its border is, so Swing also paints what lies behind
		// a border that is not opaque.
		return super.isOpaque() && (getBorder() != null && getBorder().isBorderOpaque());
	}

	@Override
	public Color getBackground()
	{
		// Without an explicit background, the look and feel's "control" colour is used.
		return (isBackgroundSet() ? super.getBackground() : UIManager.getColor("control"));
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		// Uses the inherited flag rather than the override above, so the inner area is filled even
		// when the border makes the dialog non-opaque. The border strip itself is never filled
		// here.
		if (super.isOpaque())
		{
			final Insets insets = getInsets();
			g.setColor(getBackground());
			g.fillRect(insets.left,
						insets.top,
						getWidth() - insets.left - insets.right,
						getHeight() - insets.top - insets.bottom);
		}
	}
}
