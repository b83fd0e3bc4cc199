/*
 * Runs the spell-check action on a text pane and drives it from the test thread. The first run
 * must stop at a spelling dialog: the test reads the pane's selection and the suggestion list,
 * picks the suggestion and clicks Change. The second run, now over corrected text, must finish
 * without a dialog. waitForDialog polls the open windows and a completion flag, and find and click
 * walk the component tree depth first. The finally block disposes every spelling dialog still
 * open, even after a failed assertion.
 */
package com.calravia.spelling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.swabunga.spell.swing.JSpellDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextPane;

import org.junit.jupiter.api.Test;

/**
 * Text > Check Spelling on a page's text, with the dictionary named by the
 * spelling bundle: the dialog stops at the misspelt word with the right
 * suggestion, Change replaces it, and correct text raises no dialog.
 * Needs a display (xvfb-run -a).
 */
class SpellCheckActionTest
{
	@Test
	void flagsMisspeltWordAndPassesCorrectText() throws Exception
	{
		// One-element arrays let the lambdas that run on the event thread hand back the objects
		// they build, because captured locals must be effectively final.
		JTextPane[] editor = new JTextPane[1];
		SpellCheckAction[] action = new SpellCheckAction[1];
		EventQueue.invokeAndWait(() -> {
			action[0] = new SpellCheckAction();
			editor[0] = new JTextPane();
			editor[0].setText("The quick browm fox jumped over the lazy dog.");
		});
		ActionEvent evt = new ActionEvent(editor[0], ActionEvent.ACTION_PERFORMED, "spellcheck");
		try
		{
			// invokeLater keeps the test thread free to poll for the dialog and to drive it while
			// the action runs.
			EventQueue.invokeLater(() -> action[0].actionPerformed(evt));
			// A null flag means the test waits only for a dialog, which fails after about 30
			// seconds.
			JSpellDialog dialog = waitForDialog(null);
			String[] flagged = new String[1];
			List<String> suggestions = new ArrayList<>();
			// Choosing brown's index picks the word that Change will apply. If brown were missing,
			// indexOf would give -1, which clears the selection, and the assertion below would
			// then fail.
			EventQueue.invokeAndWait(() -> {
				flagged[0] = editor[0].getSelectedText();
				JList<?> list = find(dialog, JList.class);
				for (int i = 0; i < list.getModel().getSize(); i++)
					suggestions.add(list.getModel().getElementAt(i).toString());
				list.setSelectedIndex(suggestions.indexOf("brown"));
			});
			assertEquals("browm", flagged[0]);
			assertTrue(suggestions.contains("brown"), "suggests brown: " + suggestions);
			click(dialog, "Change");

			AtomicBoolean done = new AtomicBoolean();
			// done is set only after actionPerformed returns, so a null result from waitForDialog
			// means the run ended without showing a dialog.
			EventQueue.invokeLater(() -> { action[0].actionPerformed(evt); done.set(true); });
			assertNull(waitForDialog(done), "correct text raised the dialog");
			assertEquals("The quick brown fox jumped over the lazy dog.", editor[0].getText());
		}
		finally
		{
			EventQueue.invokeAndWait(() -> {
				for (Window window : Window.getWindows())
					if (window instanceof JSpellDialog)
						window.dispose();
			});
		}
	}

	/* The showing spelling dialog; null once done is set without one. */
	private static JSpellDialog waitForDialog(AtomicBoolean done) throws InterruptedException
	{
		// 300 rounds of 100 ms give roughly 30 seconds before the AssertionError.
		for (int i = 0; i < 300; i++)
		{
			// Windows are checked before the flag, so a dialog from the same run is still returned
			// if done is already set.
			for (Window window : Window.getWindows())
				if (window instanceof JSpellDialog && window.isShowing())
					return (JSpellDialog) window;
			if (done != null && done.get())
				return null;
			Thread.sleep(100);
		}
		throw new AssertionError("spell check neither showed a dialog nor finished");
	}

	private static <T> T find(Container container, Class<T> type)
	{
		// Returns the first match in depth-first component order, or null when nothing matches.
		for (Component child : container.getComponents())
		{
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Clicks a button whose label equals text, on the event thread. When no button has that label,
	 * nothing is clicked and no error is raised.
	 */
	private static void click(Container container, String text) throws Exception
	{
		for (Component child : container.getComponents())
		{
			if (child instanceof JButton && text.equals(((JButton) child).getText()))
			{
				EventQueue.invokeAndWait(((JButton) child)::doClick);
				return;
			}
			if (child instanceof Container)
				click((Container) child, text);
		}
	}
}
