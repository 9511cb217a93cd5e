/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdevimpl.audit.java;

import java.util.List;

import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;

/**
 * Java source helpers.
 */
public class JavaHelper {
  private JavaHelper() {
  }

  /**
   * Adds a (non-static) import of name to the file unless the file already imports it. It goes
   * before the first import whose name sorts equal or greater, or at the end.
   */
  public static void addImport(SourceFile sourceFile, String name) {
    List<SourceImport> imports = sourceFile.getSourceImports();
    for (SourceImport existing : imports) {
      if (!existing.isStatic() && name.equals(existing.getName())) {
        return;
      }
    }
    int i = 0;
    for (; i < imports.size(); i++) {
      if (name.compareTo(imports.get(i).getName()) <= 0) {
        break;
      }
    }
    imports.add(i, sourceFile.getFactory().createImportDeclaration(0, name));
  }
}
