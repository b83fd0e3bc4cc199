/*
 * Ties two buttons to one ButtonModel's selected state: pressing button1 selects the model and
 * pressing button2 deselects it. Subclasses implement update to reflect the model in the buttons.
 * update runs after each model or button swap and on every item change of the model. Each setter
 * moves its listener from the old object to the new one, so no model or button is listened to
 * twice.
 */
package com.calravia.gui.event;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

public abstract class ButtonPair extends Object
{
    protected ButtonModel model;
    protected AbstractButton button1;
    protected AbstractButton button2;

    public boolean isSelected()
    {
        // Having no model reads as not selected.
        return (model != null && model.isSelected());
    }

    public void setSelected(boolean b)
    {
        // Without a model the call does nothing, and the model is not touched when it already
        // holds the requested value.
        if (model == null || model.isSelected() == b) {
            return;
        }

        model.setSelected(b);
    }

    protected abstract void update();

    public ButtonModel getModel()
    {
        return model;
    }

    public void setModel(ButtonModel newModel)
    {
        ButtonModel oldModel = model;
        if (newModel == oldModel) {
            return;
        }

        if (oldModel != null) {
            oldModel.removeItemListener(modelListener);
        }

        if (newModel != null) {
            newModel.addItemListener(modelListener);
        }

        model = newModel;

        // update runs after the field is assigned, so it sees the new model, which may be null.
        update();
    }

    public AbstractButton getButton1()
    {
        return button1;
    }

    public void setButton1(AbstractButton newButton)
    {
        AbstractButton oldButton = button1;
        if (newButton == oldButton) {
            return;
        }

        if (oldButton != null) {
            oldButton.removeActionListener(button1Listener);
        }

        if (newButton != null) {
            newButton.addActionListener(button1Listener);
        }

        button1 = newButton;

        update();
    }

    public AbstractButton getButton2()
    {
        return button2;
    }

    public void setButton2(AbstractButton newButton)
    {
        AbstractButton oldButton = button2;
        if (newButton == oldButton) {
            return;
        }

        if (oldButton != null) {
            oldButton.removeActionListener(button2Listener);
        }

        if (newButton != null) {
            newButton.addActionListener(button2Listener);
        }

        button2 = newButton;

        update();
    }


    /**
     * Any item change on the model, including one made by another button that shares it, triggers
     * update.
     */
    private ItemListener modelListener = new ItemListener() {

        public void itemStateChanged(ItemEvent e)
        {
            update();
        }

    };

    private ActionListener button1Listener = new ActionListener() {

        public void actionPerformed(ActionEvent e)
        {
            // button1 always selects and button2 always deselects, whatever state the buttons
            // themselves show.
            setSelected(true);
        }

    };

    private ActionListener button2Listener = new ActionListener() {

        public void actionPerformed(ActionEvent e)
        {
            setSelected(false);
        }

    };

}
