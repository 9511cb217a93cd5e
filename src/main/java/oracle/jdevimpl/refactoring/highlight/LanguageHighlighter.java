package oracle.jdevimpl.refactoring.highlight;

import oracle.ide.Context;
import oracle.ide.model.Node;

/**
 * Language highlighter, eg. Java highlighter, XML highlighter
 * Subclasses have to be registered first to be used by HighlightPlugin
 */
public abstract class LanguageHighlighter {
    
    /**
     * Answers whether the language can be correctly highlighted.
     *  
     * @param node the context node
     * @return true if highlighting is supported
     */
    public abstract boolean canHighlight(final Node node);

    /**
     * Highlights appropriate sections of the editor pane. Part of the document
     * can be selected or the call is caused by a caret movement/click.
     *  
     * @param ctx the context
     * @param hpp the highlight plugin
     * @param selStart the start offset of the selected part of the document
     * @param selEnd the end offset of the selected part of the document
     */
    public abstract void highlight(final Context ctx, final HighlightPlugin hpp, 
            final int selStart, final int selEnd);

    /**
     * The method should be called then highlighting is applied to the
     * first elements of the highlighter's context. Implement if you need
     * to handle list listeners or resources.
     * 
     * @param ctx the context that can potentially be handled.
     */
    public void attach(final Context ctx) {
        // overriden in subclasses
    }
    
    /**
     * The method is called then there are no clients interested in
     * highlighting.
     */
    public void detach() {
        // overriden in subclasses
    }
  }
