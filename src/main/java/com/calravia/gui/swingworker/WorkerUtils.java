/*
 * Builds Swing pieces tied to a SwingWorker through its property-change support: a progress bar
 * driven by the progress property, a panel around that bar, and a dialog that cancels the worker
 * when the user closes it and disposes itself once the worker's state reaches DONE.
 */
package com.calravia.gui.swingworker;

import com.calravia.concurrent.CancelAction;
import com.calravia.gui.GuiUtils;
import com.calravia.gui.ProgressBars;
import com.calravia.gui.SimpleBindingUtils;
import com.calravia.gui.event.Actions;
import com.calravia.gui.event.DisposeAction;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import net.miginfocom.swing.MigLayout;

public final class WorkerUtils
{
	private WorkerUtils()
	{
	}
	
	private static Predicate<PropertyChangeEvent> doneEventPredicate = new Predicate<PropertyChangeEvent>()
	{
		public boolean test(PropertyChangeEvent evt)
		{
			// Identity comparison suffices because enum constants are single instances.
			return evt.getNewValue() == SwingWorker.StateValue.DONE;
		}
	};
	
	public static void addPropertyChangeListener(SwingWorker<?,?> worker, String property, PropertyChangeListener listener)
	{
		worker.getPropertyChangeSupport().addPropertyChangeListener(property, listener);
	}
	
	public static JProgressBar createProgressBar(SwingWorker<?,?> worker)
	{
		JProgressBar progress_bar = ProgressBars.create();
		
		PropertyChangeListener binding = SimpleBindingUtils.valueBinding(progress_bar);
		addPropertyChangeListener(worker, "progress", binding);
		
		return progress_bar;
	}

	public static JComponent createWorkerGui(SwingWorker<?,?> worker, Object message, Icon icon)
	{
		JProgressBar progressBar = createProgressBar(worker);
		return ProgressBars.createGui(progressBar, message, icon);
	}

	public static JDialog createWorkerDialog(SwingWorker<?,?> worker, Component owner, String title, Component gui)
	{
		JDialog dialog = GuiUtils.createDialog(owner, title, true);		

		Action cancel = new CancelAction(worker, true);		
		Action dispose = new DisposeAction(dialog);
		
	    // Closing the window runs the cancel action instead of disposing; disposal waits for the
	    // worker's DONE state.
	    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);			
		dialog.addWindowListener(Actions.onWindowClosing(cancel));		
		
		addPropertyChangeListener(worker, "state", Actions.onPropertyChange(doneEventPredicate, dispose));

		Container content = dialog.getContentPane();		
		// Two columns: the gui spans both, and the cancel button skips the wide left cell to sit
		// in the right one; rows are the growing gui row, an unrelated gap, then the button row.
		MigLayout layout = new MigLayout("fill, insets dialog", "[pref:200lp, grow, fill][pref:100lp, fill]", "[grow]unrel[]");
		content.setLayout(layout);		
		
		content.add(gui, "span");
		
		JButton cancel_button = new JButton(cancel);
		cancel_button.setText("Cancel");
		content.add(cancel_button, "skip");			

		// Packing before locking the size gives the dialog its layout's preferred size, and only
		// then is it centred on the owner.
		dialog.pack();
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(owner);
		
		return dialog;		
	}
}
