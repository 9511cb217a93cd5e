/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2.model;

import java.net.URL;
import java.util.Collection;
import java.util.List;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.write.SourceTransaction;

/** A compilation unit: the file's text buffer, parsed. */
public interface SourceFile extends SourceElement, JavaFile {

    URL getURL();

    TextBuffer getTextBuffer();

    JavaProvider getProvider();

    SourceFactory getFactory();

    /** Starts collecting changes to this file; commit() writes them into the buffer. */
    SourceTransaction beginTransaction();

    /** Brings the model (and its resolution) up to date with the buffer. */
    void compile();

    /** The innermost element at the offset. */
    SourceElement getElementAt(int offset);

    String getPackageName();

    void setPackageName(String packageName);

    Collection<JavaClass> getClasses();

    /** The class of that simple name declared in this file, or null. */
    JavaClass getClass(String name);

    JavaClass getPrimaryClass();

    List<SourceClass> getSourceClasses();

    SourceClass getSourcePrimaryClass();

    List<SourceImport> getSourceImports();
}
