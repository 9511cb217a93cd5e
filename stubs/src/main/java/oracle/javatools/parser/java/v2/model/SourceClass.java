/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import java.net.URL;
import java.util.List;

public interface SourceClass extends SourceMember, JavaClass {

    URL getURL();

    JavaPackage getPackage();

    JavaField getField(String name);

    boolean isAnonymous();

    boolean isMemberClass();

    boolean isSubtypeOf(JavaClass javaClass);

    SourceClassBody getSourceBody();

    List<SourceMethod> getSourceMethods();

    List<SourceFieldVariable> getSourceFieldVariables();

    SourceTypeReference getSourceSuperclass();

    void setSourceSuperclass(SourceTypeReference superclass);

    /** The live list of implemented (or, for an interface, extended) type references. */
    List<SourceTypeReference> getSourceInterfaces();

    SourceSuperclassClause getSuperclassClause();

    SourceInterfacesClause getInterfacesClause();
}
