/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import java.util.List;

/**
 * A node of a parsed Java source file. Offsets are character offsets into the
 * file's text buffer; getSymbolKind() returns one of the kind numbers the code compares.
 */
public interface SourceElement {

    int getSymbolKind();

    SourceElement getParent();

    List<SourceElement> getChildren();

    /** The children, filtered by a mask of element groups. */
    List<SourceElement> getChildren(int filter);

    SourceElement[] getContainedElements();

    int getStartOffset();

    int getEndOffset();

    SourceFile getOwningSourceFile();

    /** The element's text as written in the source. */
    String getText();

    /** Bindings are kept one per binding type (NodeBinding.getBindingType()). */
    NodeBinding getBinding(int bindingType);

    void setBinding(NodeBinding binding);

    void clearBinding(int bindingType);

    /** Appends this element to the given parent. */
    void addSelf(SourceElement parent);

    /** Inserts this element before the given sibling. */
    void addSelfBefore(SourceElement sibling);

    void removeSelf();

    void replaceSelf(SourceElement replacement);

    /** A copy of this element, to be added to the given file. */
    SourceElement cloneSelf(SourceFile targetFile);
}
