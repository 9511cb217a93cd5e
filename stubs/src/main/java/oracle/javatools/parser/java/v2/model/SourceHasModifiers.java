/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

/** Modifier bits are those of java.lang.reflect.Modifier. */
public interface SourceHasModifiers extends SourceElement {

    int getModifiers();

    void setModifiers(int modifiers);

    void addModifiers(int modifiers);

    void removeModifiers(int modifiers);

    boolean isPublic();

    boolean isProtected();

    boolean isPrivate();

    boolean isPackagePrivate();

    boolean isStatic();

    boolean isFinal();

    boolean isAbstract();
}
