/*
 * Displays each element of a ListModel as a Swing component made by a SelectorCellRenderer and
 * tracks one selected index. The cells sit in a content panel, with a transparent glass panel
 * stacked above it that takes mouse presses, drag gestures and drop targets; a press is mapped
 * back through the content panel to a cell index. A ListDataListener mirrors model inserts,
 * removals and changes into the cells, and on inserts and removals it shifts or clears the
 * selection. Selection changes go to ListSelectionListeners, and an optional component is shown
 * while the model is empty.
 */
package com.calravia.gui;

import com.calravia.gui.datatransfer.DataTransfer;
import com.calravia.util.ListModel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTarget;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class Selector<E> extends ScrollablePanel {

  private static final long serialVersionUID = 4302769057381920224L;

  private ListModel<E> listModel;

  private JComponent contentPane, glassPane, emptyListComponent;

  private SelectorCellRenderer<E> renderer;

  /**
   * Model index of the selected element, or -1 for none; the data listener keeps it pointing at
   * the same element.
   */
  private int selectedIndex;

  private Color selectionBackground, selectionForeground;

  private ListDataListener listDataListener = new ListDataListener() {

    public void contentsChanged(ListDataEvent evt) {
      // Changed cells are removed and rendered again, since a cell component is built from its
      // item once and is not refreshed here.
      int index0 = evt.getIndex0();
      int index1 = evt.getIndex1();
      removeItems(index0, index1);
      addItems(index0, index1);
      // Notify listeners that the selected item has changed.
      if (selectedIndex >= index0 && selectedIndex <= index1) {
        fireListSelectionChanged(selectedIndex, selectedIndex, false);
      }
      revalidate();
      repaint();
    }

    public void intervalAdded(ListDataEvent evt) {
      int index0 = evt.getIndex0();
      int index1 = evt.getIndex1();
      addItems(index0, index1);
      // An insert at or before the selection shifts it by the range length: selected 5 with 2..3
      // added becomes 7. No event fires, as the selected element is the same.
      if (selectedIndex >= index0) {
        selectedIndex = selectedIndex + (index1 - index0 + 1);
      }
      revalidate();
      repaint();
    }

    public void intervalRemoved(ListDataEvent evt) {
      int index0 = evt.getIndex0();
      int index1 = evt.getIndex1();
      removeItems(index0, index1);
      // A selection inside the removed range is cleared with an event; one after it moves up, e.g.
      // 5 becomes 3 when 2..3 are removed.
      if (selectedIndex >= index0) {
        if (selectedIndex <= index1) {
          setSelectedIndex(-1);
        } else {
          selectedIndex = selectedIndex - (index1 - index0 + 1);
        }
      }
      revalidate();
      repaint();
    }

  };

  private final MouseListener mouse_listener = new MouseAdapter() {

    @Override
    public void mousePressed(MouseEvent evt) {
      // The press point is relative to the glass panel; adding its offset gives the Selector
      // coordinates that locationToIndex expects.
      Point location = evt.getPoint();
      location.x += glassPane.getX();
      location.y += glassPane.getY();
      int index = locationToIndex(location);
      setSelectedIndex(index);
    }

  };

  public Selector() {
    setOpaque(true);
    setBackground(UIManager.getColor("List.background"));
    selectionBackground = UIManager.getColor("List.selectionBackground");
    selectionForeground = UIManager.getColor("List.selectionForeground");

    renderer = new DefaultCellRenderer<E>();

    glassPane = new JPanel(null);
    glassPane.setOpaque(false);
    glassPane.addMouseListener(mouse_listener);

    contentPane = new JPanel(new GridLayout(0, 1));
    contentPane.setOpaque(false);

    setLayout(new OverlayLayout());

    // Index 0 is topmost in Swing's z-order, so the glass panel gets mouse events before the
    // cells.
    add(glassPane, 0);
    add(contentPane, 1);
  }

  public Selector(ListModel<E> listModel) {
    this();
    setListModel(listModel);
  }

  public ListModel<E> getListModel() {
    return listModel;
  }

  public void setListModel(ListModel<E> listModel) {
    if (this.listModel != null) {
      this.listModel.removeListDataListener(listDataListener);
      // Old cells are removed using the old model's size; for an empty model the range 0..-1
      // removes nothing.
      removeItems(0, this.listModel.size() - 1);
    }
    this.listModel = listModel;
    if (listModel == null) return;
    addItems(0, listModel.size() - 1);
    listModel.addListDataListener(listDataListener);
    setSelectedIndex(-1);
  }

  public JComponent getEmptyListComponent() {
    return emptyListComponent;
  }

  public void setEmptyListComponent(JComponent emptyListComponent) {
    if (emptyListComponent == this.emptyListComponent) return;
    if (this.emptyListComponent != null) {
      remove(this.emptyListComponent);
    }
    this.emptyListComponent = emptyListComponent;
    if (this.emptyListComponent != null) {
      // Visible only while there is nothing to display.
      this.emptyListComponent.setVisible(listModel == null || listModel.size() == 0);
      add(this.emptyListComponent, 2);
    }
  }

  protected void addItems(int firstIndex, int lastIndex) {
    for (int i = firstIndex; i <= lastIndex; i++) {
      addItem(i);
    }
  }
  
  protected void removeItems(int firstIndex, int lastIndex) {
    // Goes from the last index down so lower positions stay valid while removing: 2..4 removes 4,
    // 3, then 2.
    for (int i = lastIndex; i >= firstIndex; i--) {
      removeItem(i);
    }
  }

  protected void addItem(int index) {
    if (emptyListComponent != null)
      emptyListComponent.setVisible(false);
    E item = listModel.get(index);
    JComponent c = renderer.getSelectorCellRenderer(this, item, index, false, false);
    // A cell's child position in contentPane equals its model index.
    contentPane.add(c, index);
  }

  protected void removeItem(int index) {
    contentPane.remove(index);
    if (emptyListComponent != null) {
      if (listModel == null || listModel.size() == 0) {
        emptyListComponent.setVisible(true);
      }
    }
  }

  /**
   * Copy-on-write iteration uses a snapshot, so listeners may add or remove listeners while being
   * notified.
   */
  private List<ListSelectionListener> listeners = new CopyOnWriteArrayList<ListSelectionListener>();

  public void addListSelectionListener(ListSelectionListener l) {
    listeners.add(l);
  }

  public void removeListSelectionListener(ListSelectionListener l) {
    listeners.remove(l);
  }

  protected void fireListSelectionChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
    ListSelectionEvent event = new ListSelectionEvent(this, firstIndex, lastIndex, isAdjusting);
    for (ListSelectionListener l : listeners) {
      l.valueChanged(event);
    }
    repaint();
  }

  public E getSelectedItem() {
    if (selectedIndex < 0 | selectedIndex >= listModel.size())
      return null;
    return listModel.get(selectedIndex);
  }

  public int getSelectedIndex() {
    return selectedIndex;
  }

  public void setSelectedIndex(int newIndex) {
    // An index at or past the model size throws; -1 clears the selection, and an unchanged index
    // fires nothing.
    if (newIndex >= (listModel == null ? 0 : listModel.size()))
      throw new IndexOutOfBoundsException();
    if (newIndex != selectedIndex) {
      selectedIndex = newIndex;
      fireListSelectionChanged(selectedIndex, selectedIndex, false);
    }
  }

  public LayoutManager getCellLayout() {
    return contentPane.getLayout();
  }

  public void setCellLayout(LayoutManager layout) {
    contentPane.setLayout(layout);
  }

  public SelectorCellRenderer<E> getCellRenderer() {
    return renderer;
  }

  public void setCellRenderer(SelectorCellRenderer<E> renderer) {
    this.renderer = renderer;
    // Reassigning the current model rebuilds every cell with the new renderer and resets the
    // selection to -1.
    setListModel(getListModel());
  }

  public Component findComponentAt(int x, int y) {
    // Hit-testing is moved into contentPane's coordinate space, so the glass panel on top is
    // skipped and cells are found.
    x -= contentPane.getX();
    y -= contentPane.getY();
    return contentPane.findComponentAt(x, y);
  }

  public Component getComponentAt(int x, int y) {
    x -= contentPane.getX();
    y -= contentPane.getY();
    return contentPane.getComponentAt(x, y);
  }
  
  public Point indexToLocation(int index) {
    Component component = contentPane.getComponent(index);
    Point location = component.getLocation(null);
    location.x += contentPane.getX();
    location.y += contentPane.getY();
    return location;
  }

  public int locationToIndex(Point location) {
    // A point off every cell yields contentPane itself or null, and both give a z-order of -1,
    // meaning no index.
    Component comp = getComponentAt(location);
    return contentPane.getComponentZOrder(comp);
  }

  public Color getSelectionBackground() {
    return selectionBackground;
  }

  public void setSelectionBackground(Color selectionBackground) {
    this.selectionBackground = selectionBackground;
  }

  public Color getSelectionForeground() {
    return selectionForeground;
  }

  public void setSelectionForeground(Color selectionForeground) {
    this.selectionForeground = selectionForeground;
  }

  // Drag-n-drop support

  public void addDragGestureListener(DragGestureListener dgl, int actions) {
    // Gestures are attached to the glass panel because it lies above the cells and receives their
    // mouse events.
    DataTransfer.addDragGestureListener(glassPane, actions, dgl);
  }

  @Override
  public synchronized void setDropTarget(DropTarget dt) {
    // Drops are accepted by the glass panel rather than by the Selector itself.
    glassPane.setDropTarget(dt);
  }
 
}
