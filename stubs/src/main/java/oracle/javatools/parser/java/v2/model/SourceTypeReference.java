/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import oracle.javatools.parser.java.v2.CallerContext;

/** A type as written in the source; getResolvedType() gives what it names. */
public interface SourceTypeReference extends SourceHasName, JavaHasType {

    int getArrayDimension();

    void setContext(CallerContext context);
}
