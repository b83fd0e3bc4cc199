/*
 * Turns the page previewer into an editor: a transparent overlay holding one Swing editor per text
 * field and per photo field is stacked over the rendered SVG canvas, and each editor is placed by
 * a constraint tied to its field's content node. A zoom model and two scroll models drive the
 * canvas. The zoom listener rescales the scroll models around the view centre, and the scroll
 * listener turns their values into painting and rendering transforms. Giving focus to a field
 * editor publishes that field's models through shared properties and adds a highlight overlay
 * outlining the field. Edits are written back by storing the changed photo view or text document
 * at its own index in the lists shared with the superclass.
 */
package com.calravia.theme;

import com.calravia.doc.Photo;
import com.calravia.geom.GeomUtils;
import com.calravia.geom.TransformPane;
import com.calravia.gui.OverlayLayout;
import com.calravia.gui.SimpleBindingUtils;
import com.calravia.gui.datatransfer.DataTransfer;
import com.calravia.gui.datatransfer.LocalTransferable;
import com.calravia.gui.event.ActionAdapter;
import com.calravia.gui.event.Context;
import com.calravia.svg.BufferedOverlay;
import com.calravia.svg.CompoundOverlay;
import com.calravia.svg.EdgeOverlay;
import com.calravia.svg.SVGOverlayConstraint;
import com.calravia.svg.ShapeOverlay;
import com.calravia.svg.XSVGComponentOverlay;
import com.calravia.text.AttributeMonitor;
import com.calravia.text.Documents;
import com.calravia.text.ParagraphFontAction;
import com.calravia.text.StyledBlock;
import com.calravia.text.TTPEditorKit;
import com.calravia.util.ListModelList;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Dimension2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BoundedRangeModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.BridgeException;
import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.bridge.ViewBox;
import org.apache.batik.ext.awt.image.renderable.ClipRable;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.RootGraphicsNode;
import org.apache.batik.swing.gvt.Overlay;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGSVGElement;

public class SVGPageEditor extends SVGPagePreviewer {

    /**
     * Half-transparent blue (alpha 128 of 255), used to outline photo fields while their editor
     * holds focus.
     */
    private static Color photoHighlight = new Color(0, 0, 255, 128);

    /**
     * Half-transparent green, the matching outline colour for text fields.
     */
    private static Color textHighlight = new Color(0, 128, 0, 128);

    public SVGPageEditor(SVGTemplate template, ListModelList<Photo.View> photo_views, ListModelList<StyledDocument> text_blocks) {
        super(template, photo_views, text_blocks);
    }

    protected int getUpdatePriority() {
        return Thread.NORM_PRIORITY;
    }

    @Override protected int getMinRepaintTime() {
        return 20;
    }

    /**
     * Set only while the zoom listener rewrites the two scroll models, so the scroll listener
     * skips the half-updated states in between.
     */
    private boolean zoomModelIsAdjusting = false;

    /**
     * The two listeners are declared above the models because field initialisers run in textual
     * order, and createZoomModel and the position factories register these fields; declared later,
     * they would still be unassigned at that point.
     */
    private ChangeListener zoomListener = createZoomListener();

    private ChangeListener scrollListener = createScrollListener();

    private BoundedRangeModel zoomModel = createZoomModel();

    private BoundedRangeModel xPosition = createXPositionModel();

    private BoundedRangeModel yPosition = createYPositionModel();

    private ChangeListener createZoomListener() {
        return new ChangeListener() {
            // Rescales both scroll models so that the point at the centre of the old visible range
            // stays at the centre after the zoom changes, then lets the scroll listener rebuild
            // the transforms from the final values.
            public void stateChanged(ChangeEvent evt) {
                // Save old scrollbar values
                Dimension oldSize = new Dimension(
                    xPosition.getMaximum(),
                    yPosition.getMaximum()
                );
                Rectangle oldRange = new Rectangle(
                    xPosition.getValue(),
                    yPosition.getValue(),
                    xPosition.getExtent(),
                    yPosition.getExtent()
                );
                // Calculate new scrollbar values
                Rectangle2D viewBox = getViewBox();
                // The full scrollable size is the view box scaled first by the canvas's viewing
                // transform and then by the zoom percentage, so 150 gives a factor of 1.5.
                AffineTransform vt = contentPane.getViewingTransform();
                double scale = zoomModel.getValue() / 100.0;
                Dimension newSize = new Dimension(
                    (int) (viewBox.getWidth() * vt.getScaleX() * scale),
                    (int) (viewBox.getHeight() * vt.getScaleY() * scale)
                );
                // The new range keeps the old centre (x + width / 2) scaled by newSize / oldSize,
                // minus half the new extent. Example: old maximum 1000, value 200, extent 400
                // (centre 400); new maximum 2000 and extent 400 give ((400 + 400) * 2000 - 400 *
                // 1000) / 2000 = 600, whose centre 800 is the old centre doubled.
                Rectangle newRange = new Rectangle(contentPane.getSize());
                newRange.x = ((2 * oldRange.x + oldRange.width) * newSize.width - newRange.width * oldSize.width) /
                    (2 * oldSize.width);
                newRange.y = ((2 * oldRange.y + oldRange.height) * newSize.height - newRange.height * oldSize.height) /
                    (2 * oldSize.height);
                // Set new scrollbar values
                zoomModelIsAdjusting = true;
                // While the flag and the adjusting bits are set, the six setter calls below only
                // move the models. Clearing x's adjusting bit fires the scroll listener with y
                // still adjusting, so only the painting transform changes. Clearing y's bit fires
                // it again with neither adjusting, and the rendering transform is then set once
                // from the final values.
                xPosition.setValueIsAdjusting(true);
                yPosition.setValueIsAdjusting(true);
                // Each maximum is set before its extent and value, so the models clamp the new
                // value against the new size rather than the old one.
                xPosition.setMaximum(newSize.width);
                xPosition.setExtent(newRange.width);
                xPosition.setValue(newRange.x);
                yPosition.setMaximum(newSize.height);
                yPosition.setExtent(newRange.height);
                yPosition.setValue(newRange.y);
                zoomModelIsAdjusting = false;
                xPosition.setValueIsAdjusting(false);
                yPosition.setValueIsAdjusting(false);
            }
        };
    }

    private ChangeListener createScrollListener() {
        return new ChangeListener() {
            // Maps scroll positions and zoom to transforms. Updates made by the zoom listener are
            // skipped until it has set every model.
            public void stateChanged(ChangeEvent evt) {
                if (!zoomModelIsAdjusting) {
                    int cw = contentPane.getWidth();
                    int ch = contentPane.getHeight();
                    // tx is where the canvas centre lands in view coordinates: (width - 2 * value
                    // - extent + maximum) / 2. Example: width 500, maximum 1000, value 250, extent
                    // 500 gives (500 - 500 - 500 + 1000) / 2 = 250, the content centre 500 minus
                    // the scrolled-off 250.
                    int tx = (cw - 2 * xPosition.getValue() - xPosition.getExtent() +
                        xPosition.getMaximum()) / 2;
                    int ty = (ch - 2 * yPosition.getValue() - yPosition.getExtent() +
                        yPosition.getMaximum()) / 2;
                    double s = zoomModel.getValue() / 100.0;
                    // Translate to the target centre, scale by the zoom, then move the canvas
                    // centre to the origin, so the scale is applied about the canvas centre. The
                    // division by 2 is integer division.
                    AffineTransform renderingTransform = AffineTransform.getTranslateInstance(tx, ty);
                    renderingTransform.concatenate(AffineTransform.getScaleInstance(s, s));
                    renderingTransform.translate(-cw / 2, -ch / 2);
                    // The painting transform is the new rendering transform relative to the one
                    // the canvas last rendered with, so the existing image can be shifted and
                    // scaled at once. If that transform cannot be inverted, the painting transform
                    // stays equal to the new rendering transform.
                    AffineTransform paintingTransform = new AffineTransform(renderingTransform);
                    try {
                        paintingTransform.concatenate(
                            contentPane.getCurrentRenderingTransform().createInverse());
                    }
                    catch (NoninvertibleTransformException e) {
                    }
                    contentPane.setPaintingTransform(paintingTransform);
                    // A full re-render is requested only when no model is mid-drag. While a scroll
                    // bar or zoom control is being dragged, only the cheap painting transform
                    // follows the mouse.
                    if (!zoomModel.getValueIsAdjusting() && !xPosition.getValueIsAdjusting()
                        && !yPosition.getValueIsAdjusting()) {
                        contentPane.setRenderingTransform(renderingTransform);
                    }
                }
            }
        };
    }

    private BoundedRangeModel createZoomModel() {
        // Zoom is a percentage from 100 to 400 with zero extent. Values set outside that range are
        // clamped by DefaultBoundedRangeModel.
        BoundedRangeModel zoomModel = new DefaultBoundedRangeModel(100, 0, 100, 400);
        zoomModel.addChangeListener(zoomListener);
        return zoomModel;
    }

    private BoundedRangeModel createXPositionModel() {
        // Starts as value 0 with extent equal to the maximum of 100, so the whole range is visible
        // until the zoom listener first sets real sizes.
        BoundedRangeModel xPosition = new DefaultBoundedRangeModel(0, 100, 0, 100);
        xPosition.addChangeListener(scrollListener);
        return xPosition;
    }

    private BoundedRangeModel createYPositionModel() {
        BoundedRangeModel yPosition = new DefaultBoundedRangeModel(0, 100, 0, 100);
        yPosition.addChangeListener(scrollListener);
        return yPosition;
    }

    /**
     * Holds the editor-level actions bound below. It is attached to editorPane, and field editors
     * take part in it through their own action maps.
     */
    private Context context = new Context();

    /**
     * Shared with outside code through client properties on editorPane. Each holds the focused
     * field's model, or null when no field of that kind is focused.
     */
    private SimpleBindingUtils.Property photoScaleProperty
        = new SimpleBindingUtils.Property();

    private SimpleBindingUtils.Property textFontsProperty
        = new SimpleBindingUtils.Property();

    private SimpleBindingUtils.Property selectedFieldProperty
        = new SimpleBindingUtils.Property();

    /**
     * Resolves the rectangle the document is laid out in. An element named by the canvas's
     * fragment identifier is tried first, then the root element. If parsing its viewBox yields
     * nothing or throws, the result is the document size with its origin at 0, 0.
     */
    private Rectangle2D getViewBox() {
        SVGDocument svgDocument = contentPane.getSVGDocument();
        if (svgDocument != null) {
            Element docView = null;
            // First, try to get the viewBox from the fragment identifier, if any
            String fragId = contentPane.getFragmentIdentifier();
            if (fragId != null) {
                docView = svgDocument.getElementById(fragId);
            }
            // If there was no fragment identifier (or it did not produce a
            // valid element), use the document element.
            if (docView == null) {
                docView = svgDocument.getRootElement();
            }
            String vbAttr = docView.getAttributeNS(null, "viewBox");
            try {
                float vb[] = ViewBox.parseViewBoxAttribute(docView, vbAttr, null);
                if (vb != null) {
                    return new Rectangle2D.Float(vb[0], vb[1], vb[2], vb[3]);
                }
            }
            catch (BridgeException ex) {
            }
        }
        // Otherwise, use the bounds of the document
        Dimension2D docSize = contentPane.getSVGDocumentSize();
        return new Rectangle2D.Double(0, 0, docSize.getWidth(), docSize.getHeight());
    }

    /**
     * The overlay pane that the field editors are added to in initialise. It must be assigned
     * before editorPane, whose factory adds it to the view.
     */
    private JComponent svgOverlay = new TransformPane();

    private JComponent editorPane = createEditorPane();

    /**
     * Returns the outer panel holding the canvas and scroll bars, not the canvas alone.
     */
    public JComponent getComponent() {
        return editorPane;
    }

    private JComponent createEditorPane() {

        // The canvas comes from the superclass, which has already set it up when these field
        // initialisers run.
        contentPane.setDoubleBufferedRendering(true);

        final JPanel view = new JPanel(new OverlayLayout());
        // svgOverlay is added first, so in Swing's z-order it sits above the canvas and receives
        // mouse input first. Both are non-opaque so the white view background shows through.
        view.add(svgOverlay);
        view.add(contentPane);
        view.setBackground(Color.WHITE);
        view.setOpaque(true);
        contentPane.setOpaque(false);
        svgOverlay.setOpaque(false);

        view.setFocusable(true);
        // A press on an empty part of the overlay moves focus to the view. This takes permanent
        // focus away from any field editor, whose focusLost then clears its selection and
        // highlight.
        MouseListener editorFocusListener = new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                view.requestFocusInWindow();
            }
        };
        svgOverlay.addMouseListener(editorFocusListener);

        // Two columns and two rows: the view grows into cell 0 0, and each scroll bar keeps its
        // preferred thickness along the right or bottom edge.
        MigLayout layout = new MigLayout(
            "insets 0, gap 0",
            "[grow, fill][pref]",
            "[grow, fill][pref]"
        );
        JComponent editorPane = new JPanel(layout);

        editorPane.add(view, "cell 0 0");

        JScrollBar xScrollBar = new JScrollBar(JScrollBar.HORIZONTAL);
        // The scroll bars share the position models with the listeners above, so dragging a bar is
        // the same as scrolling programmatically.
        xScrollBar.setModel(xPosition);
        xScrollBar.setUnitIncrement(10);
        xScrollBar.setBlockIncrement(250);
        editorPane.add(xScrollBar, "cell 0 1");

        JScrollBar yScrollBar = new JScrollBar(JScrollBar.VERTICAL);
        yScrollBar.setModel(yPosition);
        yScrollBar.setUnitIncrement(10);
        yScrollBar.setBlockIncrement(250);
        editorPane.add(yScrollBar, "cell 1 0");

        Context.setComponentContext(editorPane, context);
        context.bind("editor.zoom.toFit", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            // Fit is the minimum zoom, 100 percent.
            public void actionPerformed(ActionEvent e) {
                zoomModel.setValue(zoomModel.getMinimum());
            }
        });
        context.bind("editor.zoom.in", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            // A step is a fifth of the zoom range: (400 - 100) / 5 = 60 points. Repeated steps
            // stop at the bounds because the model clamps its values.
            private final int INCREMENT =
                (zoomModel.getMaximum() - zoomModel.getMinimum()) / 5;
            public void actionPerformed(ActionEvent e) {
                int value = zoomModel.getValue();
                zoomModel.setValue(value + INCREMENT);
            }
        });
        context.bind("editor.zoom.out", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            private final int DECREMENT =
                (zoomModel.getMaximum() - zoomModel.getMinimum()) / 5;
            public void actionPerformed(ActionEvent e) {
                int value = zoomModel.getValue();
                zoomModel.setValue(value - DECREMENT);
            }
        });

        editorPane.putClientProperty("layout-visible", Boolean.TRUE);
        // Flipping the client property toggles the layout guides. The change is posted to the
        // canvas's update queue because the SVG DOM is changed on that thread. Before a document
        // has loaded there is no update manager, so nothing is queued; initialise applies the
        // current value itself.
        editorPane.addPropertyChangeListener("layout-visible", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                final boolean layoutVisible = Boolean.TRUE.equals(evt.getNewValue());
                UpdateManager um = contentPane.getUpdateManager();
                if (um != null) {
                    um.getUpdateRunnableQueue().invokeLater(new Runnable() {
                        public void run() {
                            setLayoutVisible(layoutVisible);
                        }
                    });
                }
            }
        });
        // These client properties let outer code reach the zoom model and the three shared
        // properties without a reference to this editor.
        editorPane.putClientProperty("zoomModel", zoomModel);
        editorPane.putClientProperty("photoScaleProperty", photoScaleProperty);
        editorPane.putClientProperty("textFontsProperty", textFontsProperty);
        editorPane.putClientProperty("selectedFieldProperty", selectedFieldProperty);

        return editorPane;
    }

    /**
     * Builds a buffered, antialiased overlay for one field. A 10-unit coloured stroke is drawn
     * along the field shape, then the shape's interior and a 5-unit band along its edge are
     * cleared. This leaves a ring 2.5 units wide just outside the edge. A second layer draws a
     * dashed line, 10 on and 10 off, that is clipped to the field.
     */
    private Overlay createHighlightOverlay(Node target, Color color) {

        Shape shape = getFieldShape(target);

        Stroke outerStroke = new BasicStroke(
            10f,
            BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND
        );
        Stroke innerStroke = new BasicStroke(
            5f,
            BasicStroke.CAP_ROUND,
            BasicStroke.JOIN_ROUND
        );
        Stroke edgeStroke = new BasicStroke(
            4f,
            BasicStroke.CAP_SQUARE,
            BasicStroke.JOIN_BEVEL,
            10f,
            new float[] { 10f, 10f },
            0.5f
        );

        ShapeOverlay strokeOverlay = new ShapeOverlay(shape);
        strokeOverlay.setStyle(ShapeOverlay.Style.STROKE);
        strokeOverlay.setStrokePaint(color);
        strokeOverlay.setStroke(outerStroke);
        strokeOverlay.setGraphicsNormalised(true);
        ShapeOverlay clearOverlay = new ShapeOverlay(shape);
        clearOverlay.setStyle(ShapeOverlay.Style.BOTH);
        clearOverlay.setComposite(AlphaComposite.Clear);
        clearOverlay.setStroke(innerStroke);
        clearOverlay.setGraphicsNormalised(true);
        EdgeOverlay edgeOverlay = new EdgeOverlay(contentPane);
        edgeOverlay.setStyle(ShapeOverlay.Style.STROKE);
        edgeOverlay.setStrokePaint(color);
        edgeOverlay.setStroke(edgeStroke);
        // Draw the boundary of the element and the part of the page that
        // is covered by it
        XSVGComponentOverlay comp1 = new XSVGComponentOverlay(contentPane, strokeOverlay, clearOverlay);
        comp1.setGraphicsTransformed(true);
        // Draw the edge of the page, clipped to the element's shape
        XSVGComponentOverlay comp2 = new XSVGComponentOverlay(contentPane, edgeOverlay);
        comp2.setClip(shape);
        comp2.setClipTransformed(true);

        CompoundOverlay compound = new CompoundOverlay(comp1, comp2);
        compound.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        );
        return new BufferedOverlay(compound, contentPane);

    }

    /**
     * Returns the field's outline in the space of the top-level child of the root graphics node.
     * It starts from the content node's bounds and climbs the graphics tree. At each node the
     * node's clip is intersected first and its transform applied second, so the clip is applied in
     * the node's own space.
     */
    private Shape getFieldShape(Node field) {

        // Get the bounds of the content node.
        SVGSVGElement content = SVGTemplate.getContentNode(field);
        Shape shape = getFieldBounds2D(content);

        // Apply the clip and transform of the content node's graphics node
        // and its ancestors.
        BridgeContext context = contentPane.getUpdateManager().getBridgeContext();

        GraphicsNode node = context.getGraphicsNode(content);
        RootGraphicsNode root = node.getRoot();
        while (true) {

            // Stop before the top-level child of the root graphics node
            if (node == null || node.getParent() == root) {
                break;
            }

            ClipRable clip = node.getClip();
            if (clip != null) {
                Area area = new Area(shape);
                Area clipArea = new Area(clip.getClipPath());
                area.intersect(clipArea);
                shape = area;
            }
            AffineTransform at = node.getTransform();
            if (at != null) {
                shape = at.createTransformedShape(shape);
            }

            // Step to the parent.
            node = node.getParent();

        }
        return shape;
    }

    /**
     * Stores the already modified view again at its own index, so the list records a replacement
     * at that index. The view object is the same reference, not a copy.
     */
    private void firePhotoViewChanged(int index) {
        Photo.View view = photoViews.get(index);
        photoViews.set(index, view);
    }

    /**
     * Builds a transparent, focusable component for one photo field. Scale, rotation, centring and
     * panning act on the field's Photo.View, and each change is reported through
     * firePhotoViewChanged. Drag and drop moves photos between fields.
     */
    private JComponent createPhotoEditor(final int index) {

        final Node field = photoElements.item(index);

        final Photo.View view = photoViews.get(index);

        final JPanel editor = new JPanel();
        editor.setOpaque(false);
        editor.setFocusable(true);
        editor.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                editor.requestFocusInWindow();
            }
        });

        // Scale is kept as a percentage from 100 to 200. The view's scale must lie between 1.0 and
        // 2.0 when the editor is built, or the model constructor throws IllegalArgumentException.
        // A scale of 1.5 starts the model at 150.
        int initial_scale = (int) (view.getScale() * 100);
        final BoundedRangeModel scale_model = new DefaultBoundedRangeModel(
            initial_scale, 0, 100, 200
        );
        // Every value change writes the scale back to the view and reports it, so scale_model is
        // the single path for scale edits, including those from the shared property's users.
        scale_model.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                view.setScale(scale_model.getValue() / 100.0);
                firePhotoViewChanged(index);
            }
        });

        ActionMap actionMap = editor.getActionMap();

        actionMap.put("photo.rotate.ccw", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e) {
                view.setOrientation(view.getOrientation().rotate270());
                firePhotoViewChanged(index);
            }
        });

        actionMap.put("photo.centre", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e) {
                view.setOffset(0, 0);
                firePhotoViewChanged(index);
            }
        });

        actionMap.put("photo.scale.toFit", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            public void actionPerformed(ActionEvent e) {
                // Fit is the minimum scale, 100 percent, which is 1.0 on the view.
                scale_model.setValue(scale_model.getMinimum());
            }
        });

        // Listen for focus to notify user when editable
        editor.addFocusListener(new FocusListener() {

            // Created once per editor when this listener is built, so repeated focus changes add
            // and remove the same overlay instance.
            private final Overlay overlay = createHighlightOverlay(field, photoHighlight);

            public void focusGained(FocusEvent evt) {
                photoScaleProperty.setValue(scale_model);
                selectedFieldProperty.setValue("photo");
                List<Overlay> overlays = contentPane.getOverlays();
                // The contains checks keep a second focus gain from adding the overlay twice.
                if (!overlays.contains(overlay)) {
                    overlays.add(overlay);
                    contentPane.repaint();
                }
            }

            public void focusLost(FocusEvent evt) {
                // Temporary losses, such as the window losing focus, keep the selection and
                // highlight, so they are still in place when focus returns.
                if (!evt.isTemporary()) {
                    photoScaleProperty.setValue(null);
                    selectedFieldProperty.setValue(null);
                    List<Overlay> overlays = contentPane.getOverlays();
                    if (overlays.contains(overlay)) {
                        overlays.remove(overlay);
                        contentPane.repaint();
                    }
                }
            }

        });

        // Listen for pan events
        class PhotoPanHandler extends MouseAdapter {

            boolean panning;

            private int x0;

            private int y0;

            private double x_offset;

            private double y_offset;

            public void mousePressed(MouseEvent evt) {
                // Panning starts only when the editor already has focus and holds a photo. A press
                // on an unfocused editor does nothing here, and the click that follows gives it
                // focus.
                if (editor.isFocusOwner() && view.getPhoto() != null) {
                    panning = true;
                    x0 = evt.getX();
                    y0 = evt.getY();
                    x_offset = view.getXOffset();
                    y_offset = view.getYOffset();
                }
            }

            public void mouseDragged(MouseEvent evt) {
                if (!panning) return;
                double[] delta = new double[] { evt.getX() - x0, evt.getY() - y0 };
                try {
                    // The mouse movement is mapped back through the view's transform, so the
                    // offset change is in the photo's own coordinates. A transform that cannot be
                    // inverted ends the drag with an AssertionError.
                    GeomUtils.inverseDeltaTransform(view.getTransform(), delta, 0, delta, 0, 1);
                }
                catch (NoninvertibleTransformException e) {
                    throw new AssertionError(e);
                }
                view.setOffset(x_offset - delta[0], y_offset - delta[1]);
                firePhotoViewChanged(index);
            }

            public void mouseReleased(MouseEvent evt) {
                panning = false;
            }

        }
        PhotoPanHandler panHandler = new PhotoPanHandler();
        editor.addMouseListener(panHandler);
        editor.addMouseMotionListener(panHandler);

        // Listen for drag events over editable
        class PhotoDragHandler implements DragGestureListener {
            /**
             * Starts dragging the photo out of the field, but only when the editor does not have
             * focus. While focused, the same mouse drag pans instead.
             */
            public void dragGestureRecognized(DragGestureEvent evt) {
                Photo photo = view.getPhoto();
                if (!editor.isFocusOwner() && photo != null) {

                    // Remove the photo and reset the scale
                    view.setPhoto(null);
                    // If the scale is already 100 the model fires no event, which is why the
                    // change is reported again explicitly on the next line.
                    scale_model.setValue(100);
                    firePhotoViewChanged(index);

                    // Create a drag image
                    RenderedImage thumbnail = photo.getThumbnail(110, 110);
                    GraphicsConfiguration gc = editor.getGraphicsConfiguration();
                    BufferedImage drag_image =
                        gc.createCompatibleImage(thumbnail.getWidth(), thumbnail.getHeight());
                    Graphics2D g2d = drag_image.createGraphics();
                    g2d.drawRenderedImage(thumbnail, new AffineTransform());
                    g2d.dispose();

                    // Start drag
                    Transferable t = new LocalTransferable(photo);
                    evt.startDrag(null, drag_image, new Point(0, 0), t, null);
                }
            }
        }
        PhotoDragHandler dragHandler = new PhotoDragHandler();
        DataTransfer.addDragGestureListener(editor, DnDConstants.ACTION_COPY_OR_MOVE, dragHandler);

        // Listen for drop events on editable
        class PhotoDropHandler implements DropTargetListener {

            /**
             * Drags of any kind are accepted while they hover; the data flavour is checked only on
             * drop.
             */
            public void dragEnter(DropTargetDragEvent dtde) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
            }

            public void dragOver(DropTargetDragEvent dtde) {
                dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
            }

            public void dragExit(DropTargetEvent dte) {
            }

            public void dropActionChanged(DropTargetDragEvent dtde) {
            }

            public void drop(DropTargetDropEvent dtde) {

                // Pass the drop on if not a supported Photo data flavor
                DataFlavor photo_flavor = DataTransfer.getLocalDataFlavor(Photo.class);
                // Drops that do not carry a local Photo go to the nearest ancestor with a drop
                // target, so the field does not block drops meant for the page around it.
                if (!dtde.isDataFlavorSupported(photo_flavor)) {
                    dropParent(dtde);
                    return;
                }

                // Accept the drop
                dtde.acceptDrop(DnDConstants.ACTION_COPY_OR_MOVE);
                try {

                    // Get the photo object from the transferable
                    Transferable t = dtde.getTransferable();
                    // The dropped photo replaces any photo already in the field, and the scale is
                    // reset to 100 percent.
                    Photo photo = (Photo) t.getTransferData(photo_flavor);

                    // Put the photo in the view
                    view.setPhoto(photo);
                    scale_model.setValue(100);
                    firePhotoViewChanged(index);

                    // Drop is complete
                    dtde.dropComplete(true);
                }
                catch (UnsupportedFlavorException e) {
                    // Should never reach here
                    throw new AssertionError(e);
                }
                catch (IOException e) {
                    // Fail the drop if there was an error
                    dtde.dropComplete(false);
                }
            }

            // Relays a rejected drop event to the parent drop target, if any
            private void dropParent(DropTargetDropEvent evt) {
                DropTarget dt = getParentDropTarget(editor);
                if (dt != null) {
                    dt.drop(evt);
                }
                else {
                    evt.rejectDrop();
                }
            }
            /**
             * Walks up the parent chain and returns the first ancestor's drop target, or null if
             * no ancestor has one.
             */
            private DropTarget getParentDropTarget(Component c) {
                Component parent = c.getParent();
                if (parent == null) {
                    return null;
                }
                DropTarget dt = parent.getDropTarget();
                if (dt == null) {
                    dt = getParentDropTarget(parent);
                }
                return dt;
            }

        }
        PhotoDropHandler dropHandler = new PhotoDropHandler();
        DataTransfer.addDropTargetListener(editor, DnDConstants.ACTION_COPY_OR_MOVE, dropHandler);

        return editor;
    }

    /**
     * Builds an editor pane for one text field that edits the shared StyledDocument at that index
     * in place. It maps standard editing actions to editor-level names, keeps a font-family model
     * in step with the caret, and writes the document back after an edit session.
     */
    private JComponent createTextEditor(final int index) {

        final Node field = textElements.item(index);
        final StyledDocument text = textBlocks.get(index);

        final JEditorPane editor = new JEditorPane();
        editor.setBorder(new EmptyBorder(0, 0, 0, 0));
        editor.setDragEnabled(false);
        editor.setOpaque(false);

        editor.setEditorKit(new TTPEditorKit());

        // A client property read by the editor kit or its caret. Its meaning is not visible here.
        editor.putClientProperty("caretAspectRatio", 0.1f);

        ActionMap actions = editor.getActionMap();
        // Wraps the pane's standard cut, copy, paste and delete-next actions under editor-level
        // names, each paired with this pane. The bold and italic names take the kit's actions as
        // they are, which are null if the kit provides none under those names.
        Action cut = actions.get("cut");
        actions.put("edit.cut", new ActionAdapter(cut, editor));
        Action copy = actions.get("copy");
        actions.put("edit.copy", new ActionAdapter(copy, editor));
        Action paste = actions.get("paste");
        actions.put("edit.paste", new ActionAdapter(paste, editor));
        Action delete = actions.get("delete-next");
        actions.put("edit.delete", new ActionAdapter(delete, editor));
        actions.put("text.bold", actions.get("font-bold"));
        actions.put("text.italic", actions.get("font-italic"));

        String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // Lists every font family installed locally. Choosing one fires contentsChanged, which
        // applies that family to the current paragraph.
        final ComboBoxModel<String> textFontsModel = new DefaultComboBoxModel<>(fonts);
        final Action fontFamilyAction = new ParagraphFontAction("font-family");
        textFontsModel.addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent evt) {
                String fontFamily = (String) textFontsModel.getSelectedItem();
                // The disabled check is how updates coming from the caret are kept from applying
                // the family back to the text.
                if (fontFamily != null && fontFamilyAction.isEnabled()) {
                    ActionEvent e =
                        new ActionEvent(editor, ActionEvent.ACTION_PERFORMED, fontFamily);
                    fontFamilyAction.actionPerformed(e);
                }
            }
            public void intervalAdded(ListDataEvent evt) {
            }
            public void intervalRemoved(ListDataEvent evt) {
            }
        });
        AttributeMonitor monitor = new AttributeMonitor(editor);
        // When the family at the caret changes, the combo selection follows it. The action is
        // disabled around setSelectedItem so the listener above does not reapply the same family.
        monitor.addPropertyChangeListener(StyleConstants.FontFamily, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Don't fire events for programmatic updates
                fontFamilyAction.setEnabled(false);
                textFontsModel.setSelectedItem(evt.getNewValue());
                fontFamilyAction.setEnabled(true);
            }
        });

        editor.addFocusListener(new FocusListener() {

            // Guards against repeated permanent gains or losses, so the document listener and
            // overlay are added and removed exactly once per edit session.
            private boolean hasPermanentFocus;

            private Overlay overlay = createHighlightOverlay(field, textHighlight);

            // Set by any insert, remove or attribute change while the editor holds permanent
            // focus. Only edited documents are written back on focus loss.
            private boolean edited;

            private DocumentListener listener = new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                    edited = true;
                }
                public void insertUpdate(DocumentEvent e) {
                    edited = true;
                }
                public void removeUpdate(DocumentEvent e) {
                    edited = true;
                }
            };

            // Shows or hides the field's content node by setting its display attribute, "inherit"
            // or "none". The change runs on the canvas's update queue, and nothing happens before
            // an update manager exists.
            private void setHintVisible(boolean hint_visible) {
                UpdateManager um = contentPane.getUpdateManager();
                if (um != null) {
                    final String display = hint_visible ? "inherit" : "none";
                    um.getUpdateRunnableQueue().invokeLater(new Runnable() {
                        public void run() {
                            Element content = SVGTemplate.getContentNode(field);
                            content.setAttributeNS(null, "display", display);
                        }
                    });
                }
            }

            public void focusGained(FocusEvent evt) {

                // Temporary gains are ignored, which matches focusLost ignoring temporary losses.
                if (evt.isTemporary()) return;
                if (hasPermanentFocus) return;
                hasPermanentFocus = true;
                edited = false;

                // Listen for changes
                text.addDocumentListener(listener);

                // Enable text actions
                textFontsProperty.setValue(textFontsModel);
                selectedFieldProperty.setValue("text");

                // Hide initial hint text, if any
                setHintVisible(false);

                // Add and paint the highlight overlay
                List<Overlay> overlays = contentPane.getOverlays();
                overlays.add(overlay);
                contentPane.repaint();

            }

            public void focusLost(FocusEvent evt) {

                if (evt.isTemporary()) return;
                if (!hasPermanentFocus) return;
                hasPermanentFocus = false;

                // Stop listening for changes
                text.removeDocumentListener(listener);

                // Update model if edited
                if (edited) {
                    // Storing the same document at its index reports the edit to the list.
                    // Unedited sessions leave the list untouched.
                    textBlocks.set(index, text);
                }

                // Disable text actions
                textFontsProperty.setValue(null);
                selectedFieldProperty.setValue(null);

                // The content node is shown again. Whether it holds a hint depends on how the
                // superclass redraws the field.
                setHintVisible(true);

                // Remove and erase the highlight overlay
                List<Overlay> overlays = contentPane.getOverlays();
                overlays.remove(overlay);
                contentPane.repaint();

            }

        });

        // Set the document as soon as component is displayable
        editor.addHierarchyListener(new HierarchyListener() {
            // The document is attached only while the pane is displayable. When the pane stops
            // being displayable it gets an empty StyledBlock, so the shared document is no longer
            // held by a pane that has left the screen.
            public void hierarchyChanged(HierarchyEvent evt) {
                long flags = evt.getChangeFlags();
                if ((HierarchyEvent.DISPLAYABILITY_CHANGED & flags) == HierarchyEvent.DISPLAYABILITY_CHANGED) {
                    if (editor.isDisplayable()) {
                        editor.setDocument(text);
                    }
                    else {
                        editor.setDocument(new StyledBlock());
                    }
                }
            }
        });

        return editor;
    }

    // Text content is not drawn into the template while it is being edited.
    protected Element getTextContent(SVGSVGElement content_node, StyledDocument text) {
        return null;
    }

    /**
     * Builds the placeholder shown in an empty text field. A fixed message is styled like the
     * field and drawn through the superclass's text rendering, since this class's own
     * getTextContent returns nothing. The result is tagged with the layout-hint class.
     */
    protected Element getEmptyTextContent(SVGSVGElement content_node) {
        String message = "Click to enter text";
        Style css_style = getStyle(content_node);
        StyledDocument document = Documents.styledDocument(message, css_style);
        Element text_content = super.getTextContent(content_node, document);
        text_content.setAttributeNS(null, "class", "layout-hint");
        return text_content;
    }

    protected SVGDocument createDocument() {
        // Uses the template's editor variant for the screen, for this page's index and name.
        return template.getSVGDocument("screen/editor", getIndex(), getName());
    }

    protected void initialise() {

        // Does nothing until the canvas is displayable, so the superclass set-up and the editors
        // are only built once the canvas is showing.
        if (!contentPane.isDisplayable()) {
            return;
        }

        super.initialise();

        // Applies the stored layout-visible flag directly, because a change to it made before a
        // document was loaded was never queued.
        boolean layout_visible = Boolean.TRUE.equals(editorPane.getClientProperty("layout-visible"));
        setLayoutVisible(layout_visible);

        // Create text editors and add them to svg overlay
        // Iterate through the elements in reverse order, so that the first
        // element in the document is displayed at the top of the z-order
        for (int i = textElements.getLength() - 1; i >= 0; i--) {
            JComponent editor = createTextEditor(i);
            Node field = textElements.item(i);
            SVGSVGElement content = SVGTemplate.getContentNode(field);
            // Each constraint ties the editor's bounds to its content node on the canvas, so the
            // editor follows the field as the canvas transforms change.
            TransformPane.TransformConstraint constraint =
                new SVGOverlayConstraint(contentPane, content);
            svgOverlay.add(editor, constraint);
        }

        // Create photo editors and add them to svg overlay
        // Iterate through the elements in reverse order, so that the first
        // element in the document is displayed at the top of the z-order
        for (int i = photoElements.getLength() - 1; i >= 0; i--) {
            JComponent editor = createPhotoEditor(i);
            Node field = photoElements.item(i);
            SVGSVGElement content = SVGTemplate.getContentNode(field);
            TransformPane.TransformConstraint constraint =
                new SVGOverlayConstraint(contentPane, content);
            svgOverlay.add(editor, constraint);
        }

    }

}
