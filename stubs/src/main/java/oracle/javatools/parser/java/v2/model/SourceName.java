/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

/** The identifier (or dotted name) of a declaration or reference. */
public interface SourceName extends SourceElement {

    String getName();

    void setText(String text);

    void setValue(String value);
}
