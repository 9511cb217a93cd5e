/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.doc;

import oracle.javatools.parser.java.v2.model.SourceElement;

/** A block tag such as "@param"; getName() includes the "@". */
public interface SourceDocBlockTag extends SourceElement {

    String getName();

    SourceDocReference getReference();
}
