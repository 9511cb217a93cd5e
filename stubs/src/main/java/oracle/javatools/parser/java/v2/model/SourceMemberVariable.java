/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

/** A field variable or an enum constant. */
public interface SourceMemberVariable extends SourceVariable, SourceMember, JavaField {
}
