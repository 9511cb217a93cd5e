/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

public interface SourceHasName extends SourceElement {

    String getName();

    SourceName getNameElement();

    void setName(String name);
}
