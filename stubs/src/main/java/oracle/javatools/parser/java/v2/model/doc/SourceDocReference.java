/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model.doc;

import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceVariable;

/** A reference in a doc comment (@link, @see, @param, ...). */
public interface SourceDocReference extends SourceElement {

    String getDocText();

    JavaHasType getResolvedObject();

    JavaMember getResolvedMember();

    /** For an @param reference, the parameter it names. */
    SourceVariable getResolvedParameter();
}
