/*
 * Finds the usages of one class, named by its qualified name, across a set of source files, and
 * answers only when the search operation's criteria are of the class-search type. The search runs
 * in three steps through the public methods: getIncludedProjects picks the projects, chooseURLs
 * narrows each project's files to those containing the class's simple name, and findUsages unpacks
 * the criteria into searchClass. searchClass walks chosen kinds of source elements in each file.
 * classifyUsage decides whether each element is a wanted usage and of which type, and isClass does
 * the name comparison that every case shares.
 */
package oracle.jdevimpl.refactoring.search;

import java.net.URL;
import java.util.HashSet;
import java.util.List;

import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.criteria.SearchClassCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.SourceElementEntry;
import oracle.jdeveloper.usage.UsageArb;
import oracle.jdevimpl.refactoring.handlers.JavaURLHelper;

/**
 * Finds the usages of a class (search type 1): references to it as a type, creations of
 * it, imports of it, subclasses and implementations, uses of its members, its
 * declaration and javadoc references.
 */
public class FindClassURLHandler extends URLHandler
{
  /**
   * Null criteria or another search type makes every public method here return null.
   */
  private static boolean isMyType(SearchOperation searchOperation)
  {
    SearchCriteria criteria = searchOperation.getCriteria();
    return criteria != null && criteria.getSearchType() == SearchCriteria.TYPE_SEARCH_CLASS;
  }

  public Project[] getIncludedProjects(SearchOperation searchOperation,
                                       ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    SearchClassCriteria criteria = (SearchClassCriteria) searchOperation.getCriteria();
    // A null scope in the criteria is replaced by a dummy scope before the project lookup.
    Scope scope = criteria.getScope() != null ? criteria.getScope() : Scope.createDummyScope();
    // When a hint file is set, only the project of the operation's context is searched, whatever
    // the scope.
    if (searchOperation.getSearchHintFile() != null)
    {
      return new Project[] { searchOperation.getContext().getProject() };
    }
    return getIncludedProjects(searchOperation, scope, criteria.getFqClassName());
  }

  public HashSet chooseURLs(SearchOperation searchOperation, Project project,
                            ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    SearchClassCriteria criteria = (SearchClassCriteria) searchOperation.getCriteria();
    // Files are prefiltered by the simple name only, so "a.b.Outer$Inner" keeps any file
    // containing "Inner"; findUsages then resolves the real matches.
    String simpleName = getSimpleName(criteria.getFqClassName());
    return JavaURLHelper.getJavaURLsContaining(searchOperation, project,
                                               new String[] { simpleName },
                                               criteria.isIncludeLibraries(), false,
                                               criteria.getScope(), progressIndicator);
  }

  public UsageModel findUsages(SearchOperation searchOperation, Project project, URL[] urls,
                               ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    SearchClassCriteria criteria = (SearchClassCriteria) searchOperation.getCriteria();
    return searchClass(progressIndicator, project, urls,
                       criteria.getFqClassName(), criteria.getPackageName(),
                       criteria.isIncludeClass(), criteria.isIncludeAllocation(),
                       criteria.isIncludeImports(), criteria.isIncludeExtends(),
                       criteria.isIncludeMembers(), criteria.isIncludeDeclaration(),
                       criteria.isSearchInComments());
  }

  /**
   * Finds the usages of a class in the given files.
   *
   * @param progressIndicator shows the file being searched; cancelling stops the search.
   * @param project the project whose model resolves the files.
   * @param urls the files to search.
   * @param fqClassName the qualified name of the class.
   * @param packageName its package, used when the class cannot be resolved.
   * @param includeClass references to the class as a type or qualifier.
   * @param includeAllocation creations of the class (new C()).
   * @param includeImports imports of the class.
   * @param includeExtends extends and implements clauses naming the class.
   * @param includeMembers uses of the class's fields and methods through other references.
   * @param includeDeclaration the declaration of the class itself.
   * @param includeComments javadoc references to the class.
   * @return the usages found, never null.
   */
  public static UsageModel searchClass(ProgressIndicator progressIndicator,
                                       Project project,
                                       URL[] urls,
                                       String fqClassName,
                                       String packageName,
                                       boolean includeClass,
                                       boolean includeAllocation,
                                       boolean includeImports,
                                       boolean includeExtends,
                                       boolean includeMembers,
                                       boolean includeDeclaration,
                                       boolean includeComments)
  {
    UsageModel usageModel = new UsageModel();
    JavaManager javaManager = JavaManager.getJavaManager(project);

    // Cancelling is checked before each file, so a cancel stops the search between files and the
    // usages found so far are still returned.
    for (int i = 0; i < urls.length && !progressIndicator.isUserCancelled(); i++)
    {
      // The count shown is the number of files left including this one: with 5 URLs it shows 5 on
      // the first file and 1 on the last.
      progressIndicator.setProgressStepText(UsageArb.format(1, urls.length - i));
      SourceFile sourceFile = javaManager.getSourceFile(urls[i]);
      // Files for which the project's Java manager gives no source file are skipped.
      if (sourceFile == null)
      {
        continue;
      }

      // Only elements of these symbol kinds are visited; classifyUsage has a case for each, and
      // any other kind would fall to its default and be rejected.
      int[] kinds = new int[] { 3, 14, 27, 49, 53, 55, 57, 66 };
      List elements = SourceElementAsList.asList(sourceFile, kinds);
      // The set is per file, so when several visited elements map to the same marked element, that
      // element is recorded only once.
      HashSet recorded = new HashSet();
      for (int j = 0; j < elements.size(); j++)
      {
        SourceElement element = (SourceElement) elements.get(j);
        int usageType = classifyUsage(element, fqClassName, includeClass, includeAllocation,
                                      includeImports, includeExtends, includeMembers,
                                      includeDeclaration, includeComments);
        if (usageType >= 0)
        {
          // Entries point at the name element where there is one, and duplicates are detected on
          // that element.
          SourceElement marked = getMarkedElement(element);
          if (recorded.add(marked))
          {
            SourceElementEntry entry = new SourceElementEntry(project, marked, usageType);
            entry.setUsageTypeCode(usageType);
            usageModel.addUsageEntry(entry);
          }
        }
      }
    }

    return usageModel;
  }

  /**
   * The usage type of the element: TYPE_DEFINITION, TYPE_USAGE, or -1 when the element
   * is not a usage wanted.
   */
  private static int classifyUsage(SourceElement element, String fqClassName,
                                   boolean includeClass, boolean includeAllocation,
                                   boolean includeImports, boolean includeExtends,
                                   boolean includeMembers, boolean includeDeclaration,
                                   boolean includeComments)
  {
    // Each case casts the element to the model type of its kind, so the kinds in the array above
    // and these cases must agree.
    switch (element.getSymbolKind())
    {
      case 3:
        // Kind 3 elements are class declarations; only the searched class itself counts, and only
        // when declarations are wanted.
        return includeDeclaration && isClass((SourceClass) element, fqClassName)
               ? BaseUsageEntry.TYPE_DEFINITION : -1;
      case 14:
        {
          if (!includeImports)
          {
            return -1;
          }
          SourceImport sourceImport = (SourceImport) element;
          String name = sourceImport.getName();
          if (name == null)
          {
            return -1;
          }
          // Static imports are skipped; the name is compared in dotted form, so "a.b.Outer$Inner"
          // matches an import of "a.b.Outer.Inner".
          if (!sourceImport.isStatic() && name.equals(fqClassName.replace('$', '.')))
          {
            return BaseUsageEntry.TYPE_USAGE;
          }
          return -1;
        }
      case 27:
        {
          SourceTypeReference typeReference = (SourceTypeReference) element;
          if (!isClass(typeReference.getResolvedType(), fqClassName))
          {
            return -1;
          }
          SourceElement parent = typeReference.getParent();
          // A reference without a parent gets kind 0 and falls through to the plain
          // class-reference case.
          int parentKind = parent != null ? parent.getSymbolKind() : 0;
          // The parent's kind decides which flag applies: parents of kind 15 or 22 count under
          // includeExtends, a parent of kind 55 under includeAllocation, and any other parent
          // under includeClass.
          if (parentKind == 15 || parentKind == 22)
          {
            return includeExtends ? BaseUsageEntry.TYPE_USAGE : -1;
          }
          if (parentKind == 55)
          {
            return includeAllocation ? BaseUsageEntry.TYPE_USAGE : -1;
          }
          return includeClass ? BaseUsageEntry.TYPE_USAGE : -1;
        }
      case 49:
      case 57:
        {
          SourceExpression expression = (SourceExpression) element;
          JavaHasType resolved = expression.getResolvedObject();
          if (resolved == null)
          {
            return -1;
          }
          // A resolved object of element kind 3 is treated as a type, so only includeClass matters
          // and the member check below is not reached.
          if (resolved.getElementKind() == 3)
          {
            // The class used as a qualifier, e.g. C.staticMethod().
            return includeClass && isClass((JavaType) resolved, fqClassName)
                   ? BaseUsageEntry.TYPE_USAGE : -1;
          }
          // Member uses come only from kind 49 expressions; a kind 57 expression counts only when
          // it resolves to the class itself.
          if (includeMembers && element.getSymbolKind() == 49 && resolved instanceof JavaMember)
          {
            return isClass(((JavaMember) resolved).getOwningClass(), fqClassName)
                   ? BaseUsageEntry.TYPE_USAGE : -1;
          }
          return -1;
        }
      case 53:
        {
          if (!includeMembers)
          {
            return -1;
          }
          JavaMethod method = ((SourceInvokeExpression) element).getResolvedMethod();
          // Constructor calls are skipped here, since creations are reported through their type
          // reference under includeAllocation; an unresolved call gives no usage.
          return method != null && !method.isConstructor() &&
                 isClass(method.getOwningClass(), fqClassName)
                 ? BaseUsageEntry.TYPE_USAGE : -1;
        }
      case 55:
        // The type reference of the creation is reported (kind 27 above).
        return -1;
      case 66:
        {
          if (!includeComments)
          {
            return -1;
          }
          SourceDocReference docReference = (SourceDocReference) element;
          JavaHasType resolved = docReference.getResolvedObject();
          // A javadoc reference to the class itself needs only includeComments.
          if (resolved instanceof JavaType && isClass((JavaType) resolved, fqClassName))
          {
            return BaseUsageEntry.TYPE_USAGE;
          }
          JavaMember member = docReference.getResolvedMember();
          // A javadoc reference to a member of the class needs both includeComments and
          // includeMembers.
          if (includeMembers && member != null && isClass(member.getOwningClass(), fqClassName))
          {
            return BaseUsageEntry.TYPE_USAGE;
          }
          return -1;
        }
      default:
        return -1;
    }
  }

  /**
   * The element the entry points at: the name of a declaration or reference where it
   * has one, so the usage is highlighted on the name.
   */
  private static SourceElement getMarkedElement(SourceElement element)
  {
    SourceElement nameElement = null;
    if (element instanceof SourceClass)
    {
      nameElement = ((SourceClass) element).getNameElement();
    }
    else if (element instanceof SourceImport)
    {
      nameElement = ((SourceImport) element).getNameElement();
    }
    else if (element instanceof SourceTypeReference)
    {
      nameElement = ((SourceTypeReference) element).getNameElement();
    }
    // Falls back to the element itself when it has no name element or is of another kind, such as
    // an invocation.
    return nameElement != null ? nameElement : element;
  }

  private static boolean isClass(JavaType type, String fqClassName)
  {
    if (type == null)
    {
      return false;
    }
    // Arrays are compared by their base component type, so C[][] matches C; a null base type never
    // matches.
    if (type.isArray())
    {
      type = type.getBaseComponentType();
      if (type == null)
      {
        return false;
      }
    }
    // The erasure drops type arguments, so List<String> matches java.util.List; without an
    // erasure, the type's own qualified name is used.
    JavaClass erasure = type.getTypeErasure();
    String name = erasure != null ? erasure.getQualifiedName() : type.getQualifiedName();
    // Both the given name and its dotted form are accepted, so "a.b.Outer$Inner" also matches a
    // model name of "a.b.Outer.Inner".
    return name != null && (name.equals(fqClassName) ||
                            name.equals(fqClassName.replace('$', '.')));
  }

  /**
   * "a.b.Outer$Inner" gives "Inner"; "a.b.C" gives "C".
   */
  static String getSimpleName(String fqClassName)
  {
    // The later of the last '.' and the last '$' is the split point; with neither, the index is -1
    // and the whole name is returned, so "C" gives "C".
    int index = Math.max(fqClassName.lastIndexOf('.'), fqClassName.lastIndexOf('$'));
    return fqClassName.substring(index + 1);
  }
}
