/*
 * Takes part in a move-classes refactoring as a URL handler. chooseURLs picks the Java files that
 * mention an old class name, together with the moved files; findUsages scans them into a
 * UsageModel of typed entries; doChanges applies the included entries in one command. Each public
 * method first checks the search type and leaves other searches alone. findUsages records package
 * clauses, imports, qualified and renamed names, and files that need new imports. doChanges works
 * out packages and needed imports before editing, then rewrites or removes names, and adds the new
 * imports last.
 */
package oracle.jdevimpl.refactoring.oprs.moveclasses;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceHasName;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.criteria.MoveClassesCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.SourceElementEntry;
import oracle.jdevimpl.refactoring.handlers.JavaURLHelper;
import oracle.jdevimpl.refactoring.jotpatch.Patch;

/**
 * Updates the Java sources for a move of classes to other packages (the files
 * themselves are moved by MoveClassesOperation): the package clause of each moved
 * file, imports of the moved classes, qualified references to them, and an import
 * for files of the old package that used a moved class by its simple name.
 */
public class MoveClassesURLHandler extends URLRefactoringHandler
{
  /** The package clause of a moved file; the entry is the file's line (getFileLine). */
  private static final int USAGE_PACKAGE = 2001;
  /** An import of a moved class; the entry is the import's name. */
  private static final int USAGE_IMPORT = 2002;
  /** A qualified reference to a moved class (type or expression). */
  private static final int USAGE_QUALIFIED = 2003;
  /**
   * A simple-name reference from the old package; the file needs an import. The entry is the
   * file's line (getFileLine).
   */
  private static final int USAGE_NEEDS_IMPORT = 2004;
  /** A name of a renamed class (declaration, constructor, reference); the new text is the entry's user object. */
  private static final int USAGE_RENAMED = 2005;

  /**
   * Each public method checks this first; for other searches the finders return null and doChanges
   * returns true.
   */
  private static boolean isMyType(SearchOperation searchOperation)
  {
    return searchOperation.getCriteria() != null &&
           searchOperation.getCriteria().getSearchType() == SearchCriteria.TYPE_MOVE_CLASSES;
  }

  public Project[] getIncludedProjects(SearchOperation searchOperation,
                                       ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    MoveClassesCriteria criteria = (MoveClassesCriteria) searchOperation.getCriteria();
    // The projects are chosen from the old fully qualified names of the moved classes.
    return getIncludedProjects(searchOperation, criteria.getFqOldClassesNames());
  }

  public HashSet chooseURLs(SearchOperation searchOperation, Project project,
                            ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    MoveClassesCriteria criteria = (MoveClassesCriteria) searchOperation.getCriteria();
    HashSet urls = JavaURLHelper.getJavaURLsContaining(searchOperation, project,
                                                       criteria.getOldClsNames(), false,
                                                       false, null, progressIndicator);
    // The moved files are always added, since their package clause changes even when the text
    // search would not pick them.
    urls.addAll(Arrays.asList(criteria.getOldUrls()));
    return urls;
  }

  public UsageModel findUsages(SearchOperation searchOperation, Project project, URL[] urls,
                               ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    MoveClassesCriteria criteria = (MoveClassesCriteria) searchOperation.getCriteria();
    UsageModel usageModel = new UsageModel();
    JavaManager javaManager = JavaManager.getJavaManager(project);

    HashSet movedUrls = new HashSet(Arrays.asList(criteria.getOldUrls()));
    HashSet oldNames = new HashSet(Arrays.asList(criteria.getFqOldClassesNames()));

    // Stops when the user cancels, returning the entries found so far.
    for (int i = 0; i < urls.length && !progressIndicator.isUserCancelled(); i++)
    {
      SourceFile sourceFile = javaManager.getSourceFile(urls[i]);
      if (sourceFile == null)
      {
        continue;
      }
      boolean moved = movedUrls.contains(urls[i]);
      if (moved)
      {
        // A moved file gets one entry for its package clause, anchored on getFileLine.
        add(usageModel, project, getFileLine(sourceFile), USAGE_PACKAGE);
      }

      HashSet importedNames = new HashSet();
      // Only a moved file has a new package; it lets imports of classes in that package be
      // dropped.
      String newPackage = moved ? getNewPackage(criteria, sourceFile) : null;

      // Collects only the kinds the switch handles: kind 3 cast to SourceClass, 6 to SourceMethod,
      // 14 to SourceImport, 27 to SourceTypeReference, 49 to SourceDotExpression and 57 to
      // SourceSimpleNameExpression.
      List elements = SourceElementAsList.asList(sourceFile, new int[] { 3, 6, 14, 27, 49, 57 });
      for (int j = 0; j < elements.size(); j++)
      {
        SourceElement element = (SourceElement) elements.get(j);
        switch (element.getSymbolKind())
        {
          case 3:
          case 6:
            {
              // The declaration of a renamed class, or one of its constructors.
              SourceClass sourceClass = element.getSymbolKind() == 3 ? (SourceClass) element
                                        : ((SourceMethod) element).getEnclosingClass();
              String fqName = sourceClass != null ? sourceClass.getQualifiedName() : null;
              // One segment is enough for a declaration name: p.A moved as q.B gives B, and
              // addRenamed skips the entry when the simple name stays A.
              if (fqName != null && oldNames.contains(fqName))
              {
                addRenamed(usageModel, project, ((SourceHasName) element).getNameElement(),
                           getNewText(criteria, fqName, 1));
              }
              break;
            }
          case 57:
            {
              // A renamed class used by its simple name as an expression, e.g. A.one().
              JavaHasType resolved = ((SourceSimpleNameExpression) element).getResolvedObject();
              // Only a name that resolves to a class can be a moved class; a variable or method of
              // the same name gives null.
              String fqName = resolved instanceof JavaClass ? getMovedName((JavaType) resolved, oldNames)
                                                            : null;
              if (fqName != null)
              {
                addRenamed(usageModel, project, ((SourceSimpleNameExpression) element).getNameElement(),
                           getNewText(criteria, fqName, 1));
              }
              break;
            }
          case 14:
            {
              SourceImport sourceImport = (SourceImport) element;
              String name = sourceImport.getName();
              // Static imports are left alone; an import of a moved class is recorded for
              // doChanges to rewrite or remove.
              if (!sourceImport.isStatic() && oldNames.contains(name))
              {
                importedNames.add(name);
                add(usageModel, project, sourceImport.getNameElement(), USAGE_IMPORT);
              }
              else if (!sourceImport.isStatic() && newPackage != null && name.lastIndexOf('.') > 0 &&
                       name.substring(0, name.lastIndexOf('.')).equals(newPackage) && !name.endsWith(".*"))
              {
                // A class of the package the file moves into needs no import.
                add(usageModel, project, sourceImport.getNameElement(), USAGE_IMPORT);
              }
              break;
            }
          case 27:
            {
              SourceTypeReference typeReference = (SourceTypeReference) element;
              // getMovedName strips arrays and type arguments, so A[] and A<String> both count as
              // A.
              String fqName = getMovedName(typeReference.getResolvedType(), oldNames);
              if (fqName == null)
              {
                break;
              }
              String written = typeReference.getName();
              // A reference written as the exact old qualified name, such as p.A, is rewritten
              // whole in doChanges.
              if (written != null && written.indexOf('.') > 0)
              {
                if (written.equals(fqName))
                {
                  add(usageModel, project, typeReference, USAGE_QUALIFIED);
                  break;
                }
              }
              // Otherwise the written text must be a dotted tail of the qualified name, and its
              // segment count takes as many segments of the new name: A.Inner for p.A.Inner moved
              // as q.B.Inner gives B.Inner. Any other written name gives no entry.
              if (written != null && fqName.endsWith("." + written))
              {
                // Written by its simple (or outer-qualified) name: renamed when the class is.
                addRenamed(usageModel, project, typeReference.getNameElement(),
                           getNewText(criteria, fqName, written.split("\\.").length));
              }
              break;
            }
          case 49:
            {
              SourceDotExpression dotExpression = (SourceDotExpression) element;
              // Compared as text: a dot expression reading exactly p.A, as in p.A.run(), is
              // replaced by the new qualified name.
              if (oldNames.contains(dotExpression.getText()))
              {
                add(usageModel, project, dotExpression, USAGE_QUALIFIED);
              }
              break;
            }
          default:
            break;
        }
      }

      // Computed here only to decide whether the file needs the entry; doChanges computes the list
      // again before any edit.
      if (!getNeededImports(criteria, sourceFile, moved).isEmpty())
      {
        add(usageModel, project, getFileLine(sourceFile), USAGE_NEEDS_IMPORT);
      }
    }
    return usageModel;
  }

  public boolean doChanges(SearchOperation searchOperation, UsageModel usageModel,
                           Project project)
  {
    if (!isMyType(searchOperation))
    {
      return true;
    }
    MoveClassesCriteria criteria = (MoveClassesCriteria) searchOperation.getCriteria();
    JavaManager javaManager = JavaManager.getJavaManager(project);
    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    try
    {
      // Files of the old package that need imports, with the classes they use.
      Map<SourceFile, List<String>> neededImports = new HashMap<SourceFile, List<String>>();
      HashSet movedUrls = new HashSet(Arrays.asList(criteria.getOldUrls()));
      // The packages of the files after the move.
      Map<SourceFile, String> filePackages = new HashMap<SourceFile, String>();

      // The imports and packages are worked out before any change, while the names still resolve.
      ArrayList entries = usageModel.getUsageEntries();
      for (int i = 0; i < entries.size(); i++)
      {
        BaseUsageEntry usageEntry = (BaseUsageEntry) entries.get(i);
        // Any exception in either pass reaches the catch below, which aborts every change and
        // returns false.
        SourceElement element = ((SourceElementEntry) usageEntry).getSourceElementOrThrow();
        SourceFile sourceFile = element.getOwningSourceFile();
        // The file of every entry gets its package, whether the entry is included or not: the new
        // package for a moved file, the current one otherwise.
        if (!filePackages.containsKey(sourceFile))
        {
          String newPackage = movedUrls.contains(sourceFile.getURL()) ? getNewPackage(criteria, sourceFile) : null;
          filePackages.put(sourceFile, newPackage != null ? newPackage : sourceFile.getPackageName());
        }
        // Needed imports are gathered only for files whose import entry is included.
        if (usageEntry.isIncluded() && usageEntry.getUsageType() == USAGE_NEEDS_IMPORT)
        {
          boolean moved = movedUrls.contains(sourceFile.getURL());
          neededImports.put(sourceFile, getNeededImports(criteria, sourceFile, moved));
        }
      }

      // Second pass: only included entries are applied, in the model's order.
      for (int i = 0; i < entries.size(); i++)
      {
        BaseUsageEntry usageEntry = (BaseUsageEntry) entries.get(i);
        if (!usageEntry.isIncluded())
        {
          continue;
        }
        SourceElement element = ((SourceElementEntry) usageEntry).getSourceElementOrThrow();
        switch (usageEntry.getUsageType())
        {
          case USAGE_PACKAGE:
            {
              SourceFile sourceFile = element.getOwningSourceFile();
              String newPackage = getNewPackage(criteria, sourceFile);
              // Null means no class of the file is among the moved ones, so the clause is left
              // alone.
              if (newPackage != null)
              {
                commandSupport.beginTransaction(sourceFile);
                sourceFile.setPackageName(newPackage);
              }
              break;
            }
          case USAGE_IMPORT:
            {
              SourceName name = (SourceName) element;
              // An import that is not of a moved class keeps its own name; findUsages records such
              // an import only when its package is the one the file moves into.
              String newName = criteria.getNewFqClsNameFromFqOldClassName(name.getName());
              if (newName == null)
              {
                newName = name.getName();
              }
              String filePackage = filePackages.get(name.getOwningSourceFile());
              // An import whose class ends up in the file's own package is removed whole, through
              // the name's parent; for example, a file moving from p to q drops import q.C.
              // Otherwise the name is rewritten: import p.A with A moved to r becomes import r.A.
              if (newName != null && newName.lastIndexOf('.') > 0 &&
                  newName.substring(0, newName.lastIndexOf('.')).equals(filePackage))
              {
                // The class comes into the file's own package: the import goes.
                commandSupport.beginTransaction(name);
                name.getParent().removeSelf();
              }
              else if (newName != null)
              {
                commandSupport.beginTransaction(name);
                name.setText(newName);
              }
              break;
            }
          case USAGE_RENAMED:
            {
              commandSupport.beginTransaction(element);
              ((SourceName) element).setText((String) usageEntry.getUserObject());
              break;
            }
          case USAGE_QUALIFIED:
            {
              // The old name is the written text, matched against the old qualified names; a text
              // that is not one of them gives null and no change.
              String oldName = element instanceof SourceTypeReference
                               ? ((SourceTypeReference) element).getName()
                               : element.getText();
              String newName = criteria.getNewFqClsNameFromFqOldClassName(oldName);
              if (newName != null)
              {
                SourceFile sourceFile = element.getOwningSourceFile();
                commandSupport.beginTransaction(sourceFile);
                SourceFactory factory = sourceFile.getFactory();
                if (element instanceof SourceTypeReference)
                {
                  // A new node replaces the old one, so a type reference stays a type and a dot
                  // expression stays an expression.
                  element.replaceSelf(factory.createType(newName));
                }
                else
                {
                  element.replaceSelf(factory.createExpression(newName));
                }
              }
              break;
            }
          default:
            break;
        }
      }

      // Imports are added after all other edits, from lists computed before them; imports of moved
      // classes under their old names were rewritten in place above instead.
      for (Map.Entry<SourceFile, List<String>> entry : neededImports.entrySet())
      {
        SourceFile sourceFile = entry.getKey();
        commandSupport.beginTransaction(sourceFile);
        SourceFactory factory = sourceFile.getFactory();
        for (String newName : entry.getValue())
        {
          Patch.add(sourceFile, factory.createImportDeclaration(0, newName));
        }
      }

      // The search operation is handed to the command support before the single commit of every
      // file touched above.
      commandSupport.setSearchOperation(searchOperation);
      Context context = searchOperation.getContext();
      return commandSupport.commit(context, criteria.getShortTitle());
    }
    catch (Exception e)
    {
      e.printStackTrace();
      commandSupport.abort();
      return false;
    }
  }

  private static void add(UsageModel usageModel, Project project, SourceElement element,
                          int usageType)
  {
    // A null element adds no entry.
    if (element != null)
    {
      usageModel.addUsageEntry(new SourceElementEntry(project, element, usageType));
    }
  }

  /**
   * The one line that stands for a whole file in the usages: its package clause, or in the default
   * package the name of its class.
   */
  private static SourceElement getFileLine(SourceFile sourceFile)
  {
    List children = sourceFile.getChildren();
    // The first child stands for the file only when it is of kind 21; otherwise the primary
    // class's name does.
    if (!children.isEmpty() && ((SourceElement) children.get(0)).getSymbolKind() == 21)
    {
      return (SourceElement) children.get(0);
    }
    return sourceFile.getSourcePrimaryClass().getNameElement();
  }

  /** Adds a renamed name when its text changes. */
  private static void addRenamed(UsageModel usageModel, Project project, SourceName name,
                                 String newText)
  {
    // Skips names whose text would not change, so an unchanged simple name is not listed as a
    // usage.
    if (name != null && newText != null && !newText.equals(name.getText()))
    {
      SourceElementEntry entry = new SourceElementEntry(project, name, USAGE_RENAMED);
      entry.setUserObject(newText);
      usageModel.addUsageEntry(entry);
    }
  }

  /**
   * The last segments of the new name of a moved class: for "p.A.Inner" renamed to
   * "p.Account.Inner" and 2 segments, "Account.Inner".
   */
  private static String getNewText(MoveClassesCriteria criteria, String fqOldName, int segments)
  {
    // Null when the old name is not one of the moved classes.
    String newName = criteria.getNewFqClsNameFromFqOldClassName(fqOldName);
    if (newName == null)
    {
      return null;
    }
    int start = newName.length();
    // Each pass moves start back to the previous dot: for p.Account.Inner (15 characters) and 2
    // segments, start goes 15, 9, 1 and the result is substring(2), Account.Inner. When the dots
    // run out, start becomes -1 and the whole name is returned.
    for (int i = 0; i < segments && start >= 0; i++)
    {
      start = newName.lastIndexOf('.', start - 1);
    }
    return newName.substring(start + 1);
  }

  /**
   * The qualified name of the type if it is one of the moved classes, else null.
   */
  private static String getMovedName(JavaType type, HashSet oldNames)
  {
    if (type == null)
    {
      return null;
    }
    // Arrays are reduced to their base component, so A[][] counts as A, and the erasure's name is
    // used when there is one, so a generic type counts by its class.
    if (type.isArray())
    {
      type = type.getBaseComponentType();
    }
    if (type == null)
    {
      return null;
    }
    String name = type.getTypeErasure() != null ? type.getTypeErasure().getQualifiedName()
                                                : type.getQualifiedName();
    return oldNames.contains(name) ? name : null;
  }

  /**
   * The new package of a moved file: that of the first class of the file that moves.
   */
  private static String getNewPackage(MoveClassesCriteria criteria, SourceFile sourceFile)
  {
    // Old and new names are parallel arrays matched by index. The file's classes are tried in
    // order and the first moved one decides: a new name q.r.B gives q.r, and a name without a dot
    // gives the default package as an empty string. The result is null when no class of the file
    // moves.
    String[] oldNames = criteria.getFqOldClassesNames();
    String[] newNames = criteria.getFqNewClassesNames();
    for (SourceClass sourceClass : sourceFile.getSourceClasses())
    {
      String fqName = sourceClass.getQualifiedName();
      for (int i = 0; i < oldNames.length; i++)
      {
        if (oldNames[i].equals(fqName))
        {
          int lastDot = newNames[i].lastIndexOf('.');
          return lastDot < 0 ? "" : newNames[i].substring(0, lastDot);
        }
      }
    }
    return null;
  }

  /**
   * The imports a file needs after the move: the new names of moved classes it uses by simple
   * name from another package than theirs, and, for a moved file, the classes of its old package
   * that stay there.
   */
  private static List<String> getNeededImports(MoveClassesCriteria criteria,
                                               SourceFile sourceFile, boolean moved)
  {
    List<String> ret = new ArrayList<String>();
    HashSet oldNames = new HashSet(Arrays.asList(criteria.getFqOldClassesNames()));
    // A file in the default package gets an empty string, so it compares with the package strings
    // below.
    String oldPackage = sourceFile.getPackageName() != null ? sourceFile.getPackageName() : "";
    String newPackage = moved ? getNewPackage(criteria, sourceFile) : null;
    String filePackage = newPackage != null ? newPackage : oldPackage;
    HashSet imported = new HashSet();
    for (SourceImport sourceImport : sourceFile.getSourceImports())
    {
      imported.add(sourceImport.getName());
    }
    // Both type references and simple names that resolve to classes are checked.
    List elements = SourceElementAsList.asList(sourceFile, new int[] { 27, 57 });
    for (int i = 0; i < elements.size(); i++)
    {
      SourceElement element = (SourceElement) elements.get(i);
      JavaType type;
      if (element.getSymbolKind() == 27)
      {
        SourceTypeReference typeReference = (SourceTypeReference) element;
        String written = typeReference.getName();
        // Skips a reference written with a dot, which needs no import, and one whose parent is of
        // kind 14, the kind findUsages casts to SourceImport.
        if (written == null || written.indexOf('.') >= 0 || element.getParent().getSymbolKind() == 14)
        {
          continue;
        }
        type = typeReference.getResolvedType();
      }
      else
      {
        JavaHasType resolved = ((SourceSimpleNameExpression) element).getResolvedObject();
        type = resolved instanceof JavaClass ? (JavaType) resolved : null;
      }
      if (type != null && type.isArray())
      {
        type = type.getBaseComponentType();
      }
      JavaClass javaClass = type != null ? type.getTypeErasure() : null;
      // Nested classes, which have an owning class, and classes without a source element are
      // skipped.
      if (javaClass == null || javaClass.getOwningClass() != null ||
          javaClass.getSourceElement() == null)
      {
        continue;
      }
      String oldName = javaClass.getQualifiedName();
      String newName = oldNames.contains(oldName)
                       ? criteria.getNewFqClsNameFromFqOldClassName(oldName) : oldName;
      // A class already imported under its old name is skipped, since that import is rewritten
      // instead; a new name without a dot lies in the default package, which cannot be imported.
      if (imported.contains(oldName) || newName.indexOf('.') < 0)
      {
        continue;
      }
      int lastDot = newName.lastIndexOf('.');
      String classPackage = lastDot < 0 ? "" : newName.substring(0, lastDot);
      // A class needs an import if it is moved or, for a moved file, if it stays in the file's old
      // package in another file: p.Main moving to q and using p.Util by simple name needs import
      // p.Util.
      boolean usedBefore = oldNames.contains(oldName) || (moved && classPackage.equals(oldPackage)
                           && javaClass.getSourceElement().getOwningSourceFile() != sourceFile);
      // Added only when the class's package differs from the file's package after the move, and
      // each name once: a file in p using A moved to r gets import r.A, while a file in r gets
      // none.
      if (usedBefore && !classPackage.equals(filePackage) && !ret.contains(newName))
      {
        ret.add(newName);
      }
    }
    return ret;
  }
}
