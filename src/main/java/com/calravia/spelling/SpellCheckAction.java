/*
 * Wraps a spell checker as a Swing text action. When fired, it finds the editor pane the event
 * targets and runs the checker's interactive check on it.
 */
package com.calravia.spelling;

import com.swabunga.spell.swing.JTextComponentSpellChecker;

import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.text.StyledEditorKit;

public class SpellCheckAction extends StyledEditorKit.StyledTextAction
{
	private static final long serialVersionUID = 455707694250482828L;

	private final JTextComponentSpellChecker spell_checker;

	public SpellCheckAction()
	{
		this(Spelling.getDefaultSpellChecker());
	}

	public SpellCheckAction(JTextComponentSpellChecker spell_checker)
	{
		super("spellcheck");

		this.spell_checker = spell_checker;
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		JEditorPane editor = getEditor(evt);
		// No editor pane could be found from the event, so there is nothing to check.
		if (editor == null)
			return;
		spell_checker.spellCheck(editor);
	}
}
