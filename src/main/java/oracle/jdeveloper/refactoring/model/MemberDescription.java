package oracle.jdeveloper.refactoring.model;

import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaMember;

/**
 * Describes a class member.
 */
public abstract class MemberDescription {

    private JavaMember _javaMember;

    protected MemberDescription(JavaMember javaMember) {
        this._javaMember = javaMember;
    }

    protected JavaMember getJavaMember() {
        return _javaMember;
    }

    protected JavaClass getOwningClass() {
        // The wrapped member must be non-null, since every name getter dereferences it.
        return _javaMember.getOwningClass();
    }

    public final String getClassName() {
        return getOwningClass().getName();
    }

    public final String getFqClassName() {
        return getOwningClass().getQualifiedName();
    }

    public final String getMemberName() {
        return _javaMember.getName();
    }

    public boolean equals(Object that) {
        // Passes the argument unchanged to the wrapped member's equals. hashCode is the member's
        // own, keeping the two consistent.
        return _javaMember.equals(that);
    }

    public int hashCode() {
        return _javaMember.hashCode();
    }

    /**
     * The provider is ignored; the member's owning class is returned.
     */
    protected JavaClass getJavaClass(JavaProvider provider) {
        return getOwningClass();
    }
}
