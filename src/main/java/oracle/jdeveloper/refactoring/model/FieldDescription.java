package oracle.jdeveloper.refactoring.model;

import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaType;

/**
 * Describes a field.
 */

public class FieldDescription extends MemberDescription {
    public FieldDescription(JavaField javaField) {
        super(javaField);
    }

    /**
     * Qualified name of the field's type, or java.lang.Object if it
     * cannot be resolved.
     */
    public final String getType() {
        JavaField javaField = getJavaField();
        JavaType resolvedType = javaField.getResolvedType();
        String type;

        if (resolvedType != null) {
            type = resolvedType.getQualifiedName();
        } else {
            // An unresolved type falls back to Object, so callers always get a name.
            type = "java.lang.Object"; // NOI18N
        }
        return type;
    }

    /**
     * Short name is class name + field name.
     */
    public String getShortName() {
        // Uses the simple class name, for example "Foo.count".
        return getClassName() + '.' + getMemberName();
    }

    /**
     * The provider is ignored; the wrapped field is returned.
     */
    public JavaField getJavaField(JavaProvider javaProvider) {
        return getJavaField();
    }

    public JavaField getJavaField() {
        return (JavaField)getJavaMember();
    }
}
