/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import oracle.javatools.parser.java.v2.model.doc.SourceDocComment;

public interface SourceFieldDeclaration extends SourceVariableDeclaration, SourceMember {

    SourceClass getEnclosingClass();

    void setDocComment(SourceDocComment docComment);
}
