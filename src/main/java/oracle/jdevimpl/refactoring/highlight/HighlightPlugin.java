/*
 * Marks ranges in one editor pane and lets the user move between them. install keeps only the
 * registered language highlighters that accept the pane's node. If any remain, it registers the
 * plugin with the controller and stores it on the pane. whenHighlight passes the selection or
 * caret to those highlighters, while the highlightXxx methods run visitors over the parsed source.
 * Both routes end in highlight(from, to, tooltip), which adds a styled range to a lazily created
 * layer, a mark in the file overview margin, and an entry in a list sorted by start and then end
 * offset; in sticky mode caret moves rerun highlighting after a 500 ms pause.
 */
package oracle.jdevimpl.refactoring.highlight;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import oracle.ide.Context;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.model.Node;
import oracle.ide.model.NodeEvent;
import oracle.ide.model.NodeListener;
import oracle.javatools.buffer.LineMap;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.FileOverviewMargin;
import oracle.javatools.editor.highlight.HighlightLayer;
import oracle.javatools.editor.highlight.HighlightStyle;
import oracle.javatools.editor.highlight.HighlightedText;
import oracle.javatools.editor.plugins.EditorPlugin;
import oracle.javatools.parser.java.v2.model.JavaHasName;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.statement.SourceStatementLabel;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.highlighters.AnnotationHighlighter;
import oracle.jdevimpl.refactoring.highlight.highlighters.ConstructorHighlighter;
import oracle.jdevimpl.refactoring.highlight.highlighters.LabelHighlighter;
import oracle.jdevimpl.refactoring.highlight.highlighters.MethodHighlighter;
import oracle.jdevimpl.refactoring.highlight.highlighters.PackageHighlighter;
import oracle.jdevimpl.refactoring.highlight.highlighters.ResolvedTypeHighlighter;
import oracle.jdevimpl.refactoring.highlight.highlighters.ReturnHighlighter;
import oracle.jdevimpl.refactoring.highlight.highlighters.SuperAspectHighlighter;
import oracle.jdevimpl.refactoring.highlight.highlighters.ThrowsHighlighter;
import oracle.jdevimpl.refactoring.highlight.highlighters.VariableHighlighter;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * This class installs highlighters to the BasicEditorPane
 */
public final class HighlightPlugin implements EditorPlugin, Comparator {

    /**
     * Pane property under which install stores this plugin for getHighlightPlugin; it is set only
     * when at least one language highlighter accepted the node, and cleared in deinstall.
     */
    private static final String KEY = "CODEHIGHLIGHT";
    /**
     * Assigned only when install finds a matching language highlighter and stays null otherwise;
     * most methods below reach the editor through it.
     */
    private BasicEditorPane _editorPane;
    /**
     * Created on first use by getHighlightLayer, then destroyed and reset to null by
     * clearHighlights, so the next highlight starts a fresh layer.
     */
    private HighlightLayer _highlightLayer;

    // we're keeping highlights on a sorted list (sorted by position). it's
    // used to avoid overlapping highlights.
    private ArrayList<HighlightedText> _highlights = new ArrayList<HighlightedText>();

    /**
     * When true, each highlightXxx call clears earlier highlights before adding new ones;
     * setStickyMode also installs the caret listener that triggers highlighting.
     */
    boolean _stickyMode;
    /**
     * One object serves as node listener, caret listener and timer action, so deinstall can remove
     * the same instance it added.
     */
    private final Listeners _listeners = new Listeners();
    /**
     * The highlighters whose canHighlight accepted the node at install; each was attached there
     * and is detached in deinstall.
     */
    private ArrayList<LanguageHighlighter> _languageHighlighters;

    public HighlightPlugin() {
        super();
    }

    @Override
    public void install(BasicEditorPane editorPane) {
        final CodeEditor ceditor = CodeEditor.getCodeEditor(editorPane);
        final Context ctx = ceditor.getContext();
        final Node node = ctx.getNode();
        
        _languageHighlighters = new ArrayList<LanguageHighlighter>();
        HighlightController hc = HighlightController.getInstance();
        List<LanguageHighlighter> lhs = hc.getLanguageHighlighters();

        for (final LanguageHighlighter lh : lhs) {
            if (lh.canHighlight(node)) {
                lh.attach(ctx);
                _languageHighlighters.add(lh);
            }
        }
        
        // With no matching highlighter the plugin is neither stored on the pane nor registered
        // with the controller, and _editorPane stays null.
        if (!_languageHighlighters.isEmpty()) {
            _editorPane = editorPane;
            
            editorPane.putProperty(KEY, this); 
            hc.add(this);
        }
        
        // The node listener is added even when nothing matched; a revert then calls
        // clearHighlights, which does nothing while no layer exists.
        node.addNodeListener(_listeners);
    }

    @Override
    public void deinstall(BasicEditorPane editorPane) {
        // The timer is stopped first so a pending tick cannot run whenHighlight while the plugin
        // is being torn down.
        _listeners.cancelPendingActions();
        editorPane.removeCaretListener(_listeners);
        final CodeEditor ceditor = CodeEditor.getCodeEditor(editorPane);
        final Node node = ceditor.getContext().getNode();
        
        node.removeNodeListener(_listeners);
        HighlightController hc = HighlightController.getInstance();
        hc.remove(this);
        
        for (final LanguageHighlighter lh : _languageHighlighters) {
            lh.detach();
        }
        
        // _editorPane is non-null only when install registered the plugin, so the pane property
        // and layer are released only in that case.
        if (_editorPane != null) {
            editorPane.putProperty(KEY, null);
            _editorPane.destroyHighlightLayer(_highlightLayer);
        }
        
        _highlights.clear();
    }

    /**
     * Returns what install stored under KEY on this pane; install stores the plugin only when some
     * language highlighter accepted the node.
     */
    static HighlightPlugin getHighlightPlugin(final BasicEditorPane editorPane) {
        return (HighlightPlugin)editorPane.getProperty(KEY);
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent event) {

    }

    public HighlightLayer getHighlightLayer() {
        if (_highlightLayer == null) {
            _highlightLayer = _editorPane.createHighlightLayer();
        }
        return _highlightLayer;
    }

    public void highlight(SourceElement se, String tooltip) {
        this.highlight(se.getStartOffset(), se.getEndOffset(), tooltip);
    }

    /**
     * The Point key carries start in x and end in y, which compare reads the same way as a
     * HighlightedText. A non-negative result means a range with the same start and end is already
     * stored, so nothing is added. Example: with [10,15] and [30,35] stored, highlight(20,25) gets
     * -2, so the new entry goes in at index 1 and the list stays ordered.
     */
    public void highlight(int from, int to, String tooltip) {
        int pos = Collections.binarySearch(_highlights, new Point(from, to), this);
        if (pos < 0) {
            HighlightController hc = HighlightController.getInstance();
            HighlightStyle style = hc.getHighlightStyle();
            HighlightLayer hl = getHighlightLayer();
            HighlightedText hlText = hl.addHighlight(style, from, to);
            _highlights.add((-pos - 1), hlText); // pos=-ins_point - 1

            // display batch-highlight highlight markers on file overview marker
            HighlightMark mark = new HighlightMark(from, to, tooltip);
            // The IDE context is kept on the pane under "editor-ide-context"; its view is the
            // CodeEditor whose overview margin shows the mark on the line containing from.
            final Context ctx = (Context)_editorPane.getProperty("editor-ide-context");
            final CodeEditor editor = (CodeEditor)ctx.getView();
            FileOverviewMargin fileOverviewMargin = editor.getFileOverviewMargin();
            int line = editor.getLineFromOffset(from);
            // Every mark uses the "!codehighlight" group, so clearHighlights can remove them all
            // with one call.
            fileOverviewMargin.addMark("!codehighlight", line, mark);
        }
    }

    /**
     * Does nothing while no layer exists. Otherwise it removes layer highlights, margin marks and
     * list entries together, keeping the sorted list in step with what is shown. It then destroys
     * the layer so the next highlight creates a new one.
     */
    void clearHighlights() {
        if (_highlightLayer != null) {
            _highlightLayer.removeAllHighlights();
            // remove highlight markers
            final Context ctx = (Context)_editorPane.getProperty("editor-ide-context");
            final CodeEditor editor = (CodeEditor)ctx.getView();
            FileOverviewMargin fileOverviewMargin = editor.getFileOverviewMargin();
            fileOverviewMargin.clearMarks("!codehighlight");
            _highlights.clear();
            _editorPane.destroyHighlightLayer(_highlightLayer);
            _highlightLayer = null;
        }
    }

    boolean isInHighlight(final int pos) {
        final int it = Collections.binarySearch(_highlights, pos, this);
        return it >= 0;
    }

    /**
     * Each highlightXxx method follows this pattern: in sticky mode earlier highlights are
     * cleared, then a visitor bound to this plugin walks the given element and reports each match
     * back through highlight.
     */
    void highlightMethod(SourceFile sf, JavaMethod m) {
        if (_stickyMode) {
            clearHighlights();
        }

        Visitor h = new MethodHighlighter(this, m);
        h.visit(sf);
    }

    void highlightConstructor(SourceFile sf, JavaMethod m) {
        if (_stickyMode) {
            clearHighlights();
        }

        Visitor h = new ConstructorHighlighter(this, m);
        h.visit(sf);
    }

    void highlightVariable(SourceElement sh, JavaHasName var) {
        if (_stickyMode) {
            clearHighlights();
        }
        Visitor h = new VariableHighlighter(this, var);
        h.visit(sh);
    }

    /**
     * 
     * @param var - must be SourceVariable, not SourceFieldVariable
     */
    public void highlightParameter(SourceMethod sm, SourceVariable var) {
        if (_stickyMode) {
            clearHighlights();
        }
        // The visitor walks the whole owning source file, not only sm, so call sites elsewhere in
        // the file are reached.
        Visitor h = new ParameterHighlighter(this, sm, var);
        h.visit(sm.getOwningSourceFile());
    }

    public void highlightThrows(SourceElement sm, JavaType jtype) {
        if (_stickyMode) {
            clearHighlights();
        }
        Visitor h = new ThrowsHighlighter(this, jtype);
        h.visit(sm);
    }
    
    public void highlightThrows(SourceElement sm, JavaType[] jtype) {
        if (_stickyMode) {
            clearHighlights();
        }
        Visitor h = new ThrowsHighlighter(this, jtype);
        h.visit(sm);
    }

    public void highlightReturns(SourceMethod sm) {
        if (_stickyMode) {
            clearHighlights();
        }
        Visitor h = new ReturnHighlighter(this, sm);
        h.visit(sm);
    }

    public void highlightResolvedTypes(SourceFile source, JavaType[] types) {
        if (_stickyMode) {
            clearHighlights();
        }
        Visitor h = new ResolvedTypeHighlighter(this, types);
        h.visit(source);
    }

    public void highlightPackage(SourceFile source, JavaPackage java) {
        if (_stickyMode) {
            clearHighlights();
        }
        Visitor h = new PackageHighlighter(this, java);
        h.visit(source);
    }
    
    public void highlightSuperAspect(SourceClass sc, JavaType type) {
        if (_stickyMode) {
            clearHighlights();
        }
        Visitor h = new SuperAspectHighlighter(this, sc, type);
        h.visit(sc);
    }

    public void highlightClassDeclarations(SourceFile sf) {
        if (_stickyMode) {
            clearHighlights();
        }

        TextBuffer tb = sf.getTextBuffer();
        LineMap lm = tb.getLineMap();
        List sourceTypes = SourceElementAsList.asList(sf, new int[] { 3 });

        for (Object element : sourceTypes) {
            SourceClass sourceType = (SourceClass)element;
            SourceName nameElement = sourceType.getNameElement();
            
            if (null != nameElement) {
                int pos = nameElement.getStartOffset();
                int line = lm.getLineFromOffset(pos);
                int lineStart = lm.getLineStartOffset(line);
                int lineEnd = lm.getLineEndOffset(line);

                // The resource string is a MessageFormat pattern filled with the class name text.
                String tooltip = MessageFormat.format(RefactoringArb.getString(188),
                                                      nameElement.getText());
                highlight(lineStart, lineEnd, tooltip);
            }
        }
    }

    public void highlightAnnotation(SourceFile sourceFile, JavaType annotation) {
        if (_stickyMode) {
            clearHighlights();
        }

        final AnnotationHighlighter v = new AnnotationHighlighter(this, annotation);
        v.visit(sourceFile);
    }

    public void highlightStatementLabel(SourceFile sf, SourceStatementLabel label) {
        if (_stickyMode) {
            clearHighlights();
        }

        final LabelHighlighter v = new LabelHighlighter(this, label.getName(), label);
        v.visit(sf);
    }

    // Delegates to the package highlighter.
    public void highlightEnumConstant(SourceFile source, JavaPackage java) {
        if (_stickyMode) {
            clearHighlights();
        }
        Visitor h = new PackageHighlighter(this, java);
        h.visit(source);
    }

    /**
     * Orders by start offset, then by end offset. It accepts HighlightedText, Point and Integer so
     * the list of HighlightedText can be searched with a Point or Integer key. Example: [10,20]
     * against [10,25] gives a start difference of 0 and an end difference of -5, so the first
     * sorts before the second.
     */
    @Override
    public int compare(Object o1, Object o2) {
        int pos1 = getStartValue(o1);
        int pos2 = getStartValue(o2);
        int diff = pos1 - pos2;

        if (diff != 0) {
            return diff;
        } else {
            pos1 = getEndValue(o1);
            pos2 = getEndValue(o2);
            diff = pos1 - pos2;
            return diff;
        }
    }
    
    /**
     * A Point yields x and an Integer its own value; any other type counts as 0.
     */
    private static int getStartValue(Object o) {
        if (o instanceof HighlightedText) {
            return ((HighlightedText)o).getStartOffset();
        } else if (o instanceof Integer) {
            return ((Integer)o).intValue();
        } else if (o instanceof Point) {
            return ((Point)o).x;
        }
        
        return 0;
    }

    /**
     * A Point yields y and an Integer its own value, so an Integer key compares as a zero-length
     * range.
     */
    private static int getEndValue(Object o) {
        if (o instanceof HighlightedText) {
            return ((HighlightedText)o).getEndOffset();
        } else if (o instanceof Integer) {
            return ((Integer)o).intValue();
        } else if (o instanceof Point) {
            return ((Point)o).y;
        }
        
        return 0;
    }

    /**
     * Highlights from the current selection.
     * 
     * @param ctx
     */
    public void whenHighlight(Context ctx) {
        whenHighlight(ctx, false);
    }

    /**
     * 
     * @param ctx
     * @param caret - true whether to highlight from caret position
     */
    public void whenHighlight(final Context ctx, boolean caret) {
        int selectedFrom;
        int selectedTo;

        if (caret) {
            selectedFrom = _editorPane.getCaretPosition();
            selectedTo = selectedFrom;
        } else {
            selectedFrom = _editorPane.getSelectionStart();
            selectedTo = _editorPane.getSelectionEnd();
        }

        for (final LanguageHighlighter lh : _languageHighlighters) {
            lh.highlight(ctx, this, selectedFrom, selectedTo);
        }
    }

    // ---------- [ Searching ] ----------

    public boolean hasHighlights() {
        return !_highlights.isEmpty();
    }

    /**
     * Searching with the offset as key gives the index to start from, and the loop moves forward
     * to the first start strictly greater than the offset. range needs at least two slots and is
     * left unchanged when false is returned. Example: with [10,15] and [30,35], offset 10 gives
     * index 0; start 10 is not greater, so range becomes [30,35].
     */
    public boolean getHighlightAfter(int caretOffset, int[] range) {
        int pos = Collections.binarySearch(_highlights, caretOffset, this);

        if (pos < 0) {
            pos = -pos - 1;
        }

        for (int i = pos; i < _highlights.size(); ++i) {
            HighlightedText h = (HighlightedText)_highlights.get(i);
            int startOffset = h.getStartOffset();

            if (startOffset > caretOffset) {
                range[0] = startOffset;
                range[1] = h.getEndOffset();
                return true;
            }
        }

        return false;
    }

    /**
     * Mirrors getHighlightAfter: the loop starts one below the insertion index and walks down to
     * the first start strictly less than the offset. Example: with [10,15] and [30,35], offset 30
     * gives index 1, so index 0 is checked and range becomes [10,15].
     */
    public boolean getHighlightBefore(int caretOffset, int[] range) {
        int pos = Collections.binarySearch(_highlights, caretOffset, this);

        if (pos < 0) {
            pos = -pos - 1;
        }

        for (int i = pos; --i >= 0;) {
            HighlightedText h = (HighlightedText)_highlights.get(i);
            int startOffset = h.getStartOffset();

            if (startOffset < caretOffset) {
                range[0] = startOffset;
                range[1] = h.getEndOffset();
                return true;
            }
        }

        return false;
    }

    /**
     * In sticky mode, highlights follow the caret position.
     * 
     * @param stickyMode
     */
    public void setStickyMode(boolean stickyMode) {
        _stickyMode = stickyMode;

        if (_stickyMode) {
            _editorPane.addCaretListener(_listeners);
        } else {
            _editorPane.removeCaretListener(_listeners);
        }
    }

    /**
     * True only when ce's focused pane is this plugin's pane; a null ce gives false.
     */
    public boolean isEditing(final CodeEditor ce) {
        boolean ret = false;
        if (ce != null) {
            final BasicEditorPane bep = ce.getFocusedEditorPane();
            if (_editorPane == bep)
                ret = true;
        }
        return ret;
    }
    
    /**
     * Drives sticky mode by debouncing caret moves with a Swing timer, and clears highlights when
     * the node is reverted.
     */
    private class Listeners extends NodeListener
        implements CaretListener, ActionListener {

        private Timer _timer;
        public static final int DELAY = 500; // ms

        /* (non-Javadoc)
         * @see oracle.ide.model.NodeListener#nodeReverted(oracle.ide.model.NodeEvent)
         */
        public void nodeReverted(NodeEvent nodeEvent) {
            clearHighlights();
        }

        /**
         * Created on the first caret move with this object as its action; it does not repeat, so
         * each start fires at most once.
         */
        private Timer getTimer() {
            if (_timer == null) {
                _timer = new Timer(DELAY, this);
                _timer.setRepeats(false);
            }
            return _timer;
        }

        private void cancelPendingActions() {
            if (_timer != null) {
                _timer.stop();
            }
        }
        
        /* (non-Javadoc)
         * @see javax.swing.event.CaretListener#caretUpdate(javax.swing.event.CaretEvent)
         */
        @Override
        public void caretUpdate(CaretEvent e) {
            Timer t = getTimer();
            t.stop();
            t.start();
        }

        /* (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            final CodeEditor editor = CodeEditor.getCodeEditor(_editorPane);
            if (editor != null) {
                BasicEditorPane bep = editor.getFocusedEditorPane();
                if (bep != null) {
                    final int caretPos = editor.getCaretPosition();
                    if (!isInHighlight(caretPos)) {
                        final Context ctx = editor.getContext();
                        whenHighlight(ctx, true);
                    }
                }
            }
        }
    }
}
