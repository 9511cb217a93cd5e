/*
 * Wraps a parser member and answers name questions by delegating to the member or its owning
 * class. Equality and hashing both follow the wrapped member, so two descriptions of equal members
 * act as the same key in hash-based collections. Subclasses reach the member through getJavaMember
 * and cast it to their own kind.
 */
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
        return _javaMember.getOwningClass();
    }

    /**
     * The simple name of the owning class; getFqClassName gives its qualified name instead.
     */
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
        // Compares the wrapped members of the two descriptions. hashCode is the member's
        // own, keeping the two consistent.
        if (that == this) {
            return true;
        }
        if (!(that instanceof MemberDescription)) {
            return false;
        }
        return _javaMember.equals(((MemberDescription) that)._javaMember);
    }

    public int hashCode() {
        return _javaMember.hashCode();
    }

    /**
     * The provider argument is ignored; the owning class is returned directly.
     */
    protected JavaClass getJavaClass(JavaProvider provider) {
        return getOwningClass();
    }
}
