package oracle.jdeveloper.refactoring.model;

import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaClass;

/**
 * As an implementor for this this class you will need to ensure that equals()
 * and hashCode() work, as these methods are used to check whether a class is
 * in a hashmap.
 */
public abstract class ClassDescription {
    public ClassDescription() {
        super();
    }

    public abstract String getPackageName();

    public abstract String getClassName();

    public abstract String getQualifiedName();

    public abstract boolean isInterface();

    /**
     * Return the JavaClass for this class.
     *
     * @param javaProvider the provider used to look up the class
     * @return the JavaClass
     */
    public abstract JavaClass getJavaClass(JavaProvider javaProvider);

    /**
     * If two classes point to the same class i.e. have same qualified name
     * then they are equal.
     *
     * @param that the object to compare
     * @return true if equal
     */
    public boolean equals(Object that) {
        boolean equal = false;
        if (this == that) {
            equal = true;
        } else if (that instanceof ClassDescription) {
            ClassDescription other = (ClassDescription)that;
            // Equality rests only on the qualified name, so a description built from a JavaClass
            // equals one built from names for the same class. getQualifiedName must not return
            // null.
            if (this.getQualifiedName().equals(other.getQualifiedName())) {
                equal = true;
            }
        }
        return equal;
    }

    /** Hash is based on qualified name. */
    public int hashCode() {
        // Consistent with equals, so descriptions of the same class collide in hash maps whichever
        // factory built them.
        return getQualifiedName().hashCode();
    }

    /**
     * Factory method to aid your implementation.
     *
     * @param sourceClass the class to describe
     * @return the description
     */
    public static ClassDescription createClassDescription(JavaClass sourceClass) {
        // getJavaClass on the result ignores the provider and returns this class.
        return new JotClassDescription(sourceClass);
    }

    /**
     * Factory method to aid your implementation.
     *
     * @param packageName the package name, may be null
     * @param className the class name
     * @param isInterface whether the class is an interface
     * @return the description
     */
    public static ClassDescription createClassDescription(String packageName,
                                                          String className,
                                                          boolean isInterface) {
        // The class is looked up through the provider only when getJavaClass is called.
        return new StringClassDescription(packageName, className, isInterface);
    }

    /**
     * Implementation of ClassDescription based on a real classs we can navigate
     * to.
     */
    private static class JotClassDescription extends ClassDescription {
        private JavaClass _javaClass;

        public JotClassDescription(JavaClass javaClass) {
            this._javaClass = javaClass;
        }

        public String getPackageName() {
            return _javaClass.getPackageName();
        }

        public String getClassName() {
            return _javaClass.getName();
        }

        public String getQualifiedName() {
            return _javaClass.getQualifiedName();
        }

        public boolean isInterface() {
            return _javaClass.isInterface();
        }

        public JavaClass getJavaClass(JavaProvider provider) {
            return _javaClass;
        }

    }


    /**
     * Implementation of ClassDescription based on just names without a
     * corresponding class to navigate to.
     */
    private static class StringClassDescription extends ClassDescription {
        private String _packageName;
        private String _className;
        private String _qualifiedName;
        private boolean _isInterface;

        private StringClassDescription(String packageName,
                                       String className,
                                       boolean isInterface) {
            // A null package becomes "" for getPackageName, but the qualified name has no leading
            // dot. For example, (null, "Foo") gives "Foo" and ("a.b", "Foo") gives "a.b.Foo".
            _packageName = (packageName == null) ? "" : packageName;
            _className = className;
            _qualifiedName = (packageName == null) ? className : packageName + '.' + className;
            _isInterface = isInterface;
        }

        public String getPackageName() {
            return _packageName;
        }

        public String getClassName() {
            return _className;
        }

        public String getQualifiedName() {
            return _qualifiedName;
        }

        public boolean isInterface() {
            return _isInterface;
        }

        public JavaClass getJavaClass(JavaProvider provider) {
            String qName = getQualifiedName();

            // Looked up again on every call; nothing is cached.
            return provider.getClass(qName);
        }
    }
}
