/*
 * Binds an observable Property value one way to targets: another Property, a slider's or combo
 * box's model, or the shown card of a CardLayout container. A Binding registers a change listener
 * on its Property; bind pushes the current value at once, each later setValue pushes again, and
 * unbind detaches and pushes null, which each target maps to a disabled or default state. Static
 * factories build PropertyChangeListeners that copy an event's new value into a bean property, a
 * label's text or a range model.
 */
package com.calravia.gui;

import java.awt.CardLayout;
import java.awt.Container;
import java.beans.EventHandler;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A collection of classes that provide simple property binding for
 * fine-grained data.
 */
public final class SimpleBindingUtils {

  /**
   * No instances; the class groups the nested binding types and the factories.
   */
  private SimpleBindingUtils() {
  }

  /*
   * A class that holds a value and notifies change listeners whenever the
   * value is set.
   */

  public static class Property {

    private Object value;

    private List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public void addChangeListener(ChangeListener listener) {
      listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
      listeners.remove(listener);
    }

    protected void fireChangeEvent() {
      ChangeEvent evt = new ChangeEvent(this);
      for (ChangeListener listener : listeners) {
        listener.stateChanged(evt);
      }
    }

    public Object getValue() {
      return value;
    }

    /**
     * Listeners are notified on every set, even when the value is unchanged.
     */
    public void setValue(Object value) {
      this.value = value;
      fireChangeEvent();
    }

  }


  /*
   * We first define a skeleton class that provides generic property binding,
   * such that data is updated from a Property object to the target component.
   */

  public static abstract class Binding {

    protected Object target;

    protected Property property;

    /**
     * A ChangeEvent carries only its source, so the listener rereads the value from the Property.
     */
    private ChangeListener listener = new ChangeListener() {
      public void stateChanged(ChangeEvent evt) {
        updateValue(property.getValue());
      }
    };

    public Binding(Object target, Property property) {
      this.target = target;
      this.property = property;
    }

    /**
     * Pushes the current value immediately so the target matches before any change occurs.
     */
    public void bind() {
      property.addChangeListener(listener);
      updateValue(property.getValue());
    }

    public void unbind() {
      property.removeChangeListener(listener);
      // Null is the signal for each subclass to put its target into its unbound state.
      updateValue(null);
    }

    protected abstract void updateValue(Object value);

  }


  /*
   * The following are specialized Binding objects for various data types, as
   * required.
   */

  public static class PropertyBinding extends Binding {

    public PropertyBinding(Property target, Property property) {
      super(target, property);
    }

    /**
     * Setting the target Property fires its own listeners, so bindings can be chained.
     */
    @Override
    protected void updateValue(Object value) {
      ((Property) target).setValue(value);
    }

  }

  public static class SliderBinding extends Binding {

    /**
     * One empty model per binding, installed while nothing is bound.
     */
    private final BoundedRangeModel DEFAULT_VALUE = new DefaultBoundedRangeModel();

    public SliderBinding(JSlider target, Property property) {
      super(target, property);
    }

    @Override
    protected void updateValue(Object value) {
      JSlider slider = (JSlider) target;
      if (value == null) {
        slider.setModel(DEFAULT_VALUE);
        slider.setEnabled(false);
      } else {
        // The bound value must be a BoundedRangeModel; the slider then uses that same model
        // object.
        slider.setModel((BoundedRangeModel) value);
        slider.setEnabled(true);
      }
    }

  }

  public static class ComboBoxBinding extends Binding {

    private final ComboBoxModel DEFAULT_VALUE = new DefaultComboBoxModel();

    @SuppressWarnings("unchecked")
    public ComboBoxBinding(JComboBox target, Property property) {
      super(target, property);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void updateValue(Object value) {
      JComboBox comboBox = (JComboBox) target;
      if (value == null) {
        // Unbound means an empty model and a disabled combo box; a bound value must be a
        // ComboBoxModel.
        comboBox.setModel(DEFAULT_VALUE);
        comboBox.setEnabled(false);
      } else {
        comboBox.setModel((ComboBoxModel) value);
        comboBox.setEnabled(true);
      }
    }

  }

  public static class CardBinding extends Binding {

    public static final String DEFAULT_CARD_NAME = "default";

    public CardBinding(Container target, Property property) {
      super(target, property);
    }

    @Override
    protected void updateValue(Object value) {
      // Null selects the card named "default"; the container must use CardLayout, and an unknown
      // name leaves the shown card unchanged.
      String name = value == null ? DEFAULT_CARD_NAME : (String) value;
      Container container = (Container) target;
      CardLayout layout = (CardLayout) container.getLayout();
      layout.show(container, name);
    }

  }


  /*
   * Some static class factories.
   */

  public static PropertyChangeListener propertyBinding(Object target, String target_property) {
    // EventHandler builds a proxy listener that sets target_property on target to the event's
    // newValue, e.g. a target_property of "text" calls setText with evt.getNewValue().
    return EventHandler.create(PropertyChangeListener.class,
        target, target_property, "newValue");
  }

  public static PropertyChangeListener textBinding(final JLabel label) {
    return new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // The event's new value must be a String.
        label.setText((String) evt.getNewValue());
      }
    };
  }

  public static PropertyChangeListener valueBinding(final BoundedRangeModel model) {
    return new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        // The new value is cast to Integer and unboxed, so it must be a non-null Integer.
        model.setValue((Integer) evt.getNewValue());
      }
    };
  }

  public static PropertyChangeListener valueBinding(final JProgressBar progress_bar) {
    // Delegates to the model overload, so updates go to the model the progress bar holds at this
    // call.
    return valueBinding(progress_bar.getModel());
  }

}
