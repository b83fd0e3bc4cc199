package ch.randelshofer.quaqua;

// Replaces Quaqua's column browser JBrowser, which no registry serves.
// A small stand-in written for this project: it has only the members that
// com.calravia.theme.ThemeBrowser uses, and its columns are never resizable.

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A column browser over a tree: one list per level. Selecting a node shows
 * its children in the next column; selecting a leaf shows the preview
 * renderer's component in the last column.
 */

public class JBrowser extends JComponent {

    private static final long serialVersionUID = 1L;

    /* A column listing the children of one node. */
    private class Column extends JScrollPane {

        private static final long serialVersionUID = 1L;

        private final JList<Object> list = new JList<>();
        private TreePath parentPath;

        public Column () {
            super(VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER);
            setViewportView(list);
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.addListSelectionListener(evt -> {
                Object value = list.getSelectedValue();
                if (!updating && value != null) {
                    setSelectionPath(parentPath.pathByAddingChild(value));
                }
            });
        }

        public void setParentPath (TreePath path) {
            if (!path.equals(parentPath)) {
                parentPath = path;
                Object node = path.getLastPathComponent();
                DefaultListModel<Object> items = new DefaultListModel<>();
                for (int i = 0; i < model.getChildCount(node); i++) {
                    items.addElement(model.getChild(node, i));
                }
                list.setModel(items);
            }
        }
    }

    private final TreeModel model;
    private final TreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
    private final List<Column> columns = new ArrayList<>();
    private final JScrollPane previewColumn = new JScrollPane();
    private BrowserPreviewRenderer previewRenderer;
    private ListCellRenderer<Object> cellRenderer = new DefaultListCellRenderer();
    private int visibleRowCount = 8;
    private int fixedCellWidth = -1;
    private int previewColumnWidth = -1;
    private boolean updating;

    public JBrowser (TreeNode root) {
        model = new DefaultTreeModel(root);
        selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        selectionModel.addTreeSelectionListener(evt -> updateColumns());
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        updateColumns();
    }

    public TreeModel getModel () {
        return model;
    }

    public void addTreeSelectionListener (TreeSelectionListener listener) {
        selectionModel.addTreeSelectionListener(listener);
    }

    public void setSelectionPath (TreePath path) {
        selectionModel.setSelectionPath(path);
    }

    /** Sets the rows each column shows; 0 lets the size decide. */
    public void setVisibleRowCount (int count) {
        visibleRowCount = count;
        updateColumns();
    }

    /** Accepted for compatibility: the columns of this browser are never resizable. */
    public void setColumnsResizable (boolean resizable) {
    }

    /** Sets the renderer of the column cells, whose values are the tree nodes. */
    public void setColumnCellRenderer (ListCellRenderer<Object> renderer) {
        cellRenderer = renderer;
        updateColumns();
    }

    /** Sets the width of the column cells; -1 takes it from the renderer. */
    public void setFixedCellWidth (int width) {
        fixedCellWidth = width;
        updateColumns();
    }

    public void setPreviewRenderer (BrowserPreviewRenderer renderer) {
        previewRenderer = renderer;
        updateColumns();
    }

    /** Sets the width of the preview column; -1 takes it from the renderer. */
    public void setPreviewColumnWidth (int width) {
        previewColumnWidth = width;
        updateColumns();
    }

    /* Shows a column for each node on the selection path that has children,
     * then the preview if the path ends at a leaf. */
    private void updateColumns () {
        TreePath path = selectionModel.getSelectionPath();
        Object[] nodes = path != null ? path.getPath() : new Object[] { model.getRoot() };
        boolean leaf = model.isLeaf(nodes[nodes.length - 1]);
        int count = leaf ? nodes.length - 1 : nodes.length;
        updating = true;
        remove(previewColumn);
        for (int i = 0; i < count; i++) {
            if (i == columns.size()) {
                columns.add(new Column());
                add(columns.get(i));
            }
            Column column = columns.get(i);
            column.list.setVisibleRowCount(visibleRowCount);
            column.list.setCellRenderer(cellRenderer);
            column.list.setFixedCellWidth(fixedCellWidth);
            column.setParentPath(new TreePath(Arrays.copyOf(nodes, i + 1)));
            if (i + 1 < nodes.length) {
                column.list.setSelectedValue(nodes[i + 1], true);
            } else {
                column.list.clearSelection();
            }
        }
        while (columns.size() > count) {
            remove(columns.remove(count));
        }
        updating = false;
        if (leaf && previewRenderer != null && path != null) {
            previewColumn.setViewportView(previewRenderer.getPreviewRendererComponent(this, selectionModel.getSelectionPaths()));
            previewColumn.setPreferredSize(null);
            if (previewColumnWidth >= 0) {
                previewColumn.setPreferredSize(new Dimension(previewColumnWidth, previewColumn.getPreferredSize().height));
            }
            add(previewColumn);
        }
        revalidate();
        repaint();
    }
}
