/*
 * Keeps one process-wide UndoManager behind an edit listener and two Swing actions. Edits reported
 * to the listener are recorded, and the actions undo or redo them; after each of these steps
 * updateActions refreshes both actions' enabled state and labels from the manager.
 */
package com.calravia.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

public class UndoActionManager {

    private UndoManager undoManager = new UndoManager();
    private UndoableEditListener undoListener = new UndoableEditListener() {
        @Override
        public void undoableEditHappened (UndoableEditEvent evt) {
            undoManager.undoableEditHappened(evt);
            // Refreshing here enables Undo as soon as the first edit arrives.
            updateActions();
        }
    };
    /**
     * The name given here is replaced by updateActions in the constructor, which runs after all
     * instance fields are set.
     */
    private Action undoAction = new AbstractAction("edit.undo") {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed (ActionEvent evt) {
            undoManager.undo();
            updateActions();
        }
    };
    private Action redoAction = new AbstractAction("edit.redo") {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed (ActionEvent evt) {
            undoManager.redo();
            updateActions();
        }
    };
    /**
     * Every caller of the static getters shares this one instance and its single undo history.
     */
    private static UndoActionManager sharedInstance = new UndoActionManager();

    private UndoActionManager() {
        updateActions();
    }

    private void updateActions() {
        if (undoManager.canUndo()) {
            undoAction.setEnabled(true);
            // The label comes from UndoManager, such as "Undo" plus the last edit's name.
            undoAction.putValue(Action.NAME, undoManager.getUndoPresentationName());
        } else {
            undoAction.setEnabled(false);
            undoAction.putValue(Action.NAME, "Undo");
        }
        if (undoManager.canRedo()) {
            redoAction.setEnabled(true);
            redoAction.putValue(Action.NAME, undoManager.getRedoPresentationName());
        } else {
            redoAction.setEnabled(false);
            redoAction.putValue(Action.NAME, "Redo");
        }
    }

    public static UndoableEditListener getUndoableEditListener() {
        return sharedInstance.undoListener;
    }

    public static Action getUndoAction() {
        return sharedInstance.undoAction;
    }

    public static Action getRedoAction() {
        return sharedInstance.redoAction;
    }
}
