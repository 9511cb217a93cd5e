package oracle.jdeveloper.refactoring.model;

import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.jdeveloper.refactoring.util.Util;

/**
 * Describes a method.
 */

public class MethodDescription extends MemberDescription {
    public MethodDescription(JavaMethod javaMethod) {
        super(javaMethod);
    }

    public String[] getParameterTypes() {
        JavaMethod javaMethod = getJavaMethod();
        return Util.getFqParamTypes(javaMethod);
    }

    /**
     * Short name gives no modifiers, no return type and no throws.
     */
    public String getShortName() {
        return Util.getFullMethodName(getJavaMethod(), false,
                                      false, false);
    }

    /**
     * Return the long method name for this method.
     */
    public String getLongName() {
        // Differs from getShortName only in passing true as the first flag.
        return Util.getFullMethodName(getJavaMethod(), true,
                                      false, false);
    }

    public JavaMethod getJavaMethod(JavaProvider javaProvider) {
        // The provider is ignored; the wrapped method is returned.
        return getJavaMethod();
    }


    /**
     * Return the java method. Named specifically to avoid needing to downcast.
     */
    private JavaMethod getJavaMethod() {
        // The cast cannot fail because the only constructor takes a JavaMethod.
        return (JavaMethod)super.getJavaMember();
    }
}
