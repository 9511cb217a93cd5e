package oracle.jdevimpl.refactoring.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.javatools.editor.BasicDocument;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;

/**
 * Import handling for edits made directly on a document's text.
 */
public final class RichBuffer
{
  private RichBuffer()
  {
  }

  /**
   * Works out which of the given classes need an import in the file, and where an
   * import line would go.
   *
   * @param document the document of the file.
   * @param fqClassNames qualified names of the classes the new text uses.
   * @param sourceFile the parsed file.
   * @param needImports receives the names that need an import.
   * @param conflictImports receives the names whose simple name is already taken by
   *        another import or class of the file; they must stay qualified.
   * @return the offset at the start of the line after the last import (or after the
   * package clause, or 0), where "import ...;\n" can be inserted.
   */
  public static int getAddedImports(BasicDocument document, String[] fqClassNames,
                                    SourceFile sourceFile, Set needImports,
                                    Set conflictImports)
  {
    String packageName = sourceFile.getPackageName();
    List<SourceImport> imports = sourceFile.getSourceImports();

    for (int i = 0; i < fqClassNames.length; i++)
    {
      String fqName = fqClassNames[i];
      if (fqName == null)
      {
        continue;
      }
      fqName = fqName.replace('$', '.');
      int lastDot = fqName.lastIndexOf('.');
      if (lastDot < 0)
      {
        // A primitive or a class of the default package.
        continue;
      }
      String classPackage = fqName.substring(0, lastDot);
      String simpleName = fqName.substring(lastDot + 1);

      if (classPackage.equals("java.lang") || classPackage.equals(packageName)) // NOI18N
      {
        continue;
      }
      if (isImported(imports, fqName, classPackage))
      {
        continue;
      }
      if (isSimpleNameTaken(sourceFile, imports, simpleName, fqName))
      {
        conflictImports.add(fqName);
        continue;
      }
      needImports.add(fqName);
    }

    return getImportOffset(sourceFile, imports);
  }

  private static boolean isImported(List<SourceImport> imports, String fqName,
                                    String classPackage)
  {
    for (SourceImport sourceImport : imports)
    {
      if (sourceImport.isStatic())
      {
        continue;
      }
      String name = sourceImport.getName();
      if (fqName.equals(name) || (classPackage + ".*").equals(name)) // NOI18N
      {
        return true;
      }
    }
    return false;
  }

  private static boolean isSimpleNameTaken(SourceFile sourceFile, List<SourceImport> imports,
                                           String simpleName, String fqName)
  {
    for (SourceImport sourceImport : imports)
    {
      String name = sourceImport.getName();
      if (!sourceImport.isStatic() && name != null && name.endsWith("." + simpleName) &&
          !name.equals(fqName))
      {
        return true;
      }
    }

    Collection<JavaClass> classes = sourceFile.getClasses();
    if (classes != null)
    {
      for (Iterator<JavaClass> iterator = classes.iterator(); iterator.hasNext(); )
      {
        JavaClass javaClass = iterator.next();
        if (simpleName.equals(javaClass.getName()))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The start of the line after the last import, else after the package clause (the
   * part of the file before its first class), else 0.
   */
  private static int getImportOffset(SourceFile sourceFile, List<SourceImport> imports)
  {
    String text = sourceFile.getText();
    int end = -1;
    if (!imports.isEmpty())
    {
      end = imports.get(imports.size() - 1).getEndOffset();
    }
    else if (sourceFile.getPackageName() != null && sourceFile.getPackageName().length() > 0 &&
             text != null)
    {
      int firstClassStart = text.length();
      List<SourceClass> classes = sourceFile.getSourceClasses();
      if (classes != null && !classes.isEmpty())
      {
        firstClassStart = classes.get(0).getStartOffset();
      }
      int semicolon = text.lastIndexOf(';', Math.max(0, firstClassStart - 1));
      end = semicolon >= 0 ? semicolon + 1 : -1;
    }

    if (end < 0 || text == null)
    {
      return 0;
    }

    int newline = text.indexOf('\n', end);
    return newline >= 0 ? newline + 1 : text.length();
  }
}
