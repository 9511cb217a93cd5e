/*
 * Java implementation of the language highlighter, accepting only Java source nodes. When start
 * and end are equal the offset is a caret position: the parsed SourceFile for the node's URL is
 * fetched from the project's JavaManager and walked by SourceVisitor from that offset. Otherwise
 * the selected text is searched for throughout the whole buffer and every occurrence is
 * highlighted, overlapping ones included.
 */
package oracle.jdevimpl.refactoring.highlight;

import java.net.URL;
import java.text.MessageFormat;

import oracle.ide.Context;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Java source files highlighter.
 */
final class JavaHighlighter extends LanguageHighlighter {
    
    @Override
    public boolean canHighlight(Node node) {
        return node instanceof JavaSourceNode;
    }

    @Override
    public void highlight(Context ctx, HighlightPlugin hp, int sf, int st) {
        final JavaSourceNode node = (JavaSourceNode)ctx.getNode();
        if (sf == st) {
            whenHighlight(ctx, hp, node, sf);
        } else {
            // The buffer is released in finally, so it is given back even if reading the text
            // fails.
            TextBuffer tb = node.acquireTextBuffer();
            String text;
            try {
                text = tb.getString(0, tb.getLength());
            } finally {
                node.releaseTextBuffer();
            }
            String substring = text.substring(sf, st);
            highlightText(hp, text, substring);
        }
    }

    private void highlightText(final HighlightPlugin hp, final String text,
            final String substring) {
        final int l = substring.length();
        int offset = 0;

        while (true) {
            offset = text.indexOf(substring, offset);
            if (offset == -1) {
                break;
            }
            String tooltip = MessageFormat.format(RefactoringArb.getString(182), substring);
            hp.highlight(offset, offset + l, tooltip);
            // Advancing by one rather than by the match length finds overlapping matches:
            // selecting "aa" in "aaa" highlights 0–2 and 1–3.
            ++offset;
        }
    }

    private void whenHighlight(Context ctx, HighlightPlugin hp, JavaSourceNode node, int caretPos) {
        final Project prj = ctx.getProject();
        // Without a project or a parsed source file nothing is highlighted.
        if (prj != null) {
            JavaManager jm = JavaManager.getJavaManager(prj);
            URL url = node.getURL();
            SourceFile source = jm.getSourceFile(url);
            if (source != null) {
                final SourceVisitor v = new SourceVisitor(hp, source, caretPos);
                v.visit(source);
            }
        }
    }
}
