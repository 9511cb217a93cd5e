/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import java.util.List;

/** A method or constructor declaration. */
public interface SourceMethod extends SourceMember, JavaMethod {

    SourceBlock getBlock();

    SourceFormalParameterList getFormalParameterList();

    List<SourceVariable> getSourceParameters();

    SourceTypeReference getSourceReturnType();

    void setSourceReturnType(SourceTypeReference returnType);

    SourceThrowsClause getThrowsClause();

    boolean hasSubsignatureOf(JavaMethod method);
}
