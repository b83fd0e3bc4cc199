/*
 * Starts a progress bar in indeterminate mode until its first change event, then lets it show real
 * values. It also wraps a bar in a panel: the bar sits at column 1 row 1, an optional message
 * above it, and an optional icon spans both rows on the left.
 */
package com.calravia.gui;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ProgressBars
{
	private ProgressBars()
	{}

	public static void initialise(final JProgressBar progressBar)
	{
		progressBar.setIndeterminate(true);
		progressBar.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(final ChangeEvent evt)
			{
				// Leave indeterminate mode on the first change, then stop listening.
				progressBar.setIndeterminate(false);
				progressBar.removeChangeListener(this);
			}
		});
	}

	public static JProgressBar create()
	{
		final JProgressBar progressBar = new JProgressBar();
		initialise(progressBar);
		return progressBar;
	}

	public static JComponent createGui(final JProgressBar progressBar, final Object message, final Icon icon)
	{
		// Two columns and two rows with zero gaps between them. The second column grows and fills,
		// so the bar and message take all spare width.
		final MigLayout layout = new MigLayout("insets 0", "[]0[grow, fill]", "[]0[]");
		final JPanel panel = new JPanel(layout);
		panel.add(progressBar, "cell 1 1");
		if (message != null)
		{
			final Component messageComp;
			// A Component message is used as it is, an Icon goes into a label, and anything else
			// becomes label text through toString.
			if (message instanceof Component) messageComp = (Component) message;
			else if (message instanceof Icon) messageComp = new JLabel((Icon) message);
			else messageComp = new JLabel(message.toString());
			panel.add(messageComp, "cell 1 0, gapbottom rel");
		}
		if (icon != null)
		{
			final JLabel iconLabel = new JLabel(icon);
			// The icon spans rows 0 and 1, so it stays beside both the message and the bar.
			panel.add(iconLabel, "cell 0 0 1 2, gapright rel");
		}
		return panel;
	}
}
