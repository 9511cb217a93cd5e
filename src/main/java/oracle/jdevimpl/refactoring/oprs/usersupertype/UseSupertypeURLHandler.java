/*
 * Implements the use-supertype refactoring: it finds places where a class is named and the named
 * type could become a given supertype, then rewrites them. chooseURLs narrows a project's Java
 * files to those whose text contains the class's short name. findUsages runs a class-usage query
 * over those files and walks each hit file with Visitor subclasses, and doChanges replaces every
 * collected element with the supertype name. Whether a declaration may change is decided by
 * canReplace and recCanReplace, which trace each use of a variable up the syntax tree and recurse
 * into the variables it flows into. A HashSet shared by one search holds the variables under
 * check, so cyclic flows between variables end instead of recursing forever.
 */
package oracle.jdevimpl.refactoring.oprs.usersupertype;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import oracle.ide.model.Project;
import oracle.ide.util.MultiMap;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.JavaVariable;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.SourceVariableDeclaration;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInfixExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceTypeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceTypecastExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceReturnStatement;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.criteria.UseSupertypeCriteria;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.SourceElementEntry;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdeveloper.usage.UsageManager;
import oracle.jdeveloper.usage.UsageQueryTask;
import oracle.jdeveloper.usage.event.ClassUsageEvent;
import oracle.jdeveloper.usage.event.ClassUsageListener;
import oracle.jdeveloper.usage.event.UsageEvent;
import oracle.jdevimpl.refactoring.handlers.JavaURLHelper;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * The three query steps act only when the criteria's search type is TYPE_USE_SUPERTYPE and return
 * null otherwise; doChanges casts the criteria to UseSupertypeCriteria without that check.
 */
public class UseSupertypeURLHandler extends URLRefactoringHandler
{
  @Override
  public Project[] getIncludedProjects (SearchOperation searchOperation,
                                        ProgressIndicator progressIndicator) {
    Project[] ret = null;
    SearchCriteria searchCriteria = searchOperation.getCriteria();
    int searchType = searchCriteria.getSearchType();
    // search type of the use-supertype refactoring
    if (searchType == SearchCriteria.TYPE_USE_SUPERTYPE)
    {
      UseSupertypeCriteria criteria = (UseSupertypeCriteria) searchCriteria;
      String fqClassName = criteria.getFqTypeName();
      // Delegates to the inherited overload, passing the fully qualified name of the class being
      // replaced.
      ret = getIncludedProjects(searchOperation, fqClassName);
    }
    return ret;
  }

  @Override
  public HashSet chooseURLs (SearchOperation searchOperation,
                             Project project,
                             ProgressIndicator progressIndicator) {
    HashSet urls = null;
    SearchCriteria searchCriteria = searchOperation.getCriteria();
    int searchType = searchCriteria.getSearchType();
    if (searchType == SearchCriteria.TYPE_USE_SUPERTYPE)
    {
      UseSupertypeCriteria useSupertypeCriteria =
        (UseSupertypeCriteria) searchCriteria;
      String oldClassName = useSupertypeCriteria.getFqTypeName();
      // Only the simple name is searched, because source text can refer to the class without its
      // package or outer class.
      String shortName = getShortName(oldClassName);

      // This is a textual prefilter: only files containing the short name go on to the usage query
      // in findUsages.
      urls =
        JavaURLHelper.getJavaURLsContaining(
          searchOperation, project,
          shortName,
          false, false, progressIndicator);
    }
    return urls;
  }

  /**
   * Reduces a qualified binary name to its last simple name. Example: a.b.Outer$Inner gives
   * Outer$Inner after the dot and Inner after the dollar. A name with no dot keeps its whole text,
   * since lastIndexOf returns -1 and substring(0) is the full string.
   */
  private static String getShortName (String fqClassName) {
    // strip package
    int lastDot = fqClassName.lastIndexOf('.');
    fqClassName = fqClassName.substring(lastDot + 1);
    // strip outer class
    int lastDollar = fqClassName.lastIndexOf('$');
    if (lastDollar != -1) {
      fqClassName = fqClassName.substring(lastDollar + 1);
    }
    return fqClassName;
  }

  @Override
  public UsageModel findUsages (SearchOperation searchOperation,
                                Project project,
                                java.net.URL[] urls,
                                ProgressIndicator progressIndicator) {
    UsageModel usageModel = null;
    SearchCriteria searchCriteria = searchOperation.getCriteria();
    int searchType = searchCriteria.getSearchType();
    if (searchType == SearchCriteria.TYPE_USE_SUPERTYPE)
    {
      usageModel =
        searchReplacableTypes(searchOperation, project, urls, progressIndicator);
    }
    return usageModel;
  }

  @Override
  public boolean doChanges (SearchOperation searchOperation,
                            UsageModel usageModel,
                            Project project) {
    // Stays false unless the commit succeeds; an exception from any entry skips the commit and
    // aborts the command support instead.
    boolean ret = false;
    RefactoringCommandSupport refactoringCommandSupport =
      new RefactoringCommandSupport();
    try {
      UseSupertypeCriteria criteria =
        (UseSupertypeCriteria) searchOperation.getCriteria();
      String fqSupertypeName = criteria.getFqSupertypeName();

      ArrayList usageEntries = usageModel.getUsageEntries();
      for (Iterator iterator = usageEntries.iterator(); iterator.hasNext();) {
        SourceElementEntry entry = (SourceElementEntry) iterator.next();
        // Throws if the entry's element cannot be obtained; the catch below then aborts every
        // change made so far.
        SourceElement sourceElement = entry.getSourceElementOrThrow();

        SourceFile sourceFile = sourceElement.getOwningSourceFile();
        SourceFactory factory = sourceFile.getFactory();
        // A transaction is begun for the file of each entry before it is edited, and all of them
        // are committed together after the loop.
        refactoringCommandSupport.beginTransaction(sourceFile);
        switch (sourceElement.getSymbolKind())  {
          // type reference
          case 27: {
            SourceTypeReference oldTypeReference =
              (SourceTypeReference) sourceElement;
            // Keeps array dimensions: a reference to Foo[][] becomes Super[][] because createType
            // receives dimension 2.
            int arrayDimension = oldTypeReference.getArrayDimension();
            SourceTypeReference newTypeReference =
              factory.createType(fqSupertypeName, arrayDimension);
            oldTypeReference.replaceSelf(newTypeReference);
          }
          break;
          // dot expression or simple name expression
          case 49:
          case 57: {
            SourceExpression oldExpression = (SourceExpression) sourceElement;
            // The matched name, such as the Foo in Foo.CONST, is replaced by the supertype's fully
            // qualified name parsed as an expression, so the rest of the parent expression is
            // kept.
            SourceExpression newExpression =
              factory.createExpressionFromText(fqSupertypeName);
            oldExpression.replaceSelf(newExpression);
          }
          break;
        default:
          System.out.println("UseSupertypeURLHandler.doChanges(): missed a change");
        }
      }
      // One commit covers every file touched in the loop and is labeled with a resource string.
      ret =
        refactoringCommandSupport.commit(searchOperation.getContext(),
                                         RefactoringArb.getString(99));
    } catch (Exception e) {
      e.printStackTrace();
      refactoringCommandSupport.abort();
    }
    return ret;
  }

  private UsageModel searchReplacableTypes (SearchOperation searchOperation,
                                            final Project project,
                                            java.net.URL[] urls,
                                            ProgressIndicator progressIndicator) {
    // Entries accumulate here from the visitors below; the model is returned empty if either class
    // fails to resolve.
    final UsageModel ret = new UsageModel();

    UseSupertypeCriteria criteria =
      (UseSupertypeCriteria) searchOperation.getCriteria();

    // Maps each file URL to the usage events found in it; only its key set is used later, to
    // choose which files to visit.
    final MultiMap hits = new MultiMap();
    ClassUsageListener classUsageListener =
      new ClassUsageListener() {
        public void notifyClassUsage (ClassUsageEvent event) {
          // Only five usage codes are recorded; every other usage event is ignored.
          int usageCode = event.getUsageCode();
          switch (usageCode) {
          case 106:
          case 108:
          case 109:
          case 110:
          case 111: {
            URL url = event.getURL();
            hits.add(url, event);
          } break;
          default:
            break;
          }
        }
        public void notifyFinished (UsageEvent event) {
        }
        public void notifySkipped (UsageEvent event) {
        }
    };

    UsageManager usageManager = new UsageManager(project);
    UsageQueryTask usageQueryTask =
      usageManager.findClassUsages(criteria.getFqTypeName(),
                                   classUsageListener,
                                   urls);
    //Wait on usage query to finish or user to cancel
    Util.waitUntilFinished(usageQueryTask, progressIndicator);

    JavaManager javaManager = JavaManager.getJavaManager(project);
    String fqSupertypeName = criteria.getFqSupertypeName();
    // The supertype as a source class is passed to the expression and field checks, while
    // superJavaClass is passed to the variable-declaration and parameter checks.
    final SourceClass superType = javaManager.getSourceClass(fqSupertypeName);
    // Holds the variables currently under check in canReplace; it is shared by every file of this
    // search so that cycles between variables terminate.
    final HashSet stack = new HashSet();
    // The hits are read only after waitUntilFinished has returned.
    Set set = hits.keySet();
    String fqTypeName = criteria.getFqTypeName();
    JavaClass javaClass = javaManager.getClass(fqTypeName);
    JavaClass superJavaClass = javaManager.getClass(criteria.getFqSupertypeName());

    // Without both classes resolved no type comparison can be made.
    if (javaClass == null || superJavaClass == null)
      return ret;

    // The resolved class's simple name is compared as text with name elements before any of them
    // is resolved.
    final String shortName = javaClass.getName();
    for (Iterator iterator = set.iterator(); iterator.hasNext();) {
      URL url = (URL) iterator.next();
      SourceFile sourceFile = javaManager.getSourceFile(url);
      // Each visitor method first compares names as text and resolves only the candidates that
      // match.
      new Visitor() {
        protected void whenEnterDotExpression (SourceDotExpression sourceDotExpression) {
          SourceName sourceName = sourceDotExpression.getNameElement();
          if (shortName.equals(sourceName.getName())) {
            JavaHasType resolvedObject = sourceDotExpression.getResolvedObject();
            // Matches only names that resolve to the class itself, such as the Foo qualifying a
            // static field or method.
            if (javaClass.equals(resolvedObject)) {
              // Returns an entry only when the accessed member belongs to a class the supertype is
              // or inherits from, so the qualifier can name the supertype instead.
              SourceElementEntry usageEntry =
                getStaticTypeUsageEntry(project, sourceDotExpression, superType);
              if (usageEntry != null)
                ret.addUsageEntry(usageEntry);
              // Skipping children stops the walk from matching names inside an expression that has
              // already been handled.
              super.skipChildren();
            }
          }
        }
        protected void whenEnterSimpleNameExpression (SourceSimpleNameExpression sourceSimpleNameExpression) {
          String name = sourceSimpleNameExpression.getName();
          if (shortName.equals(name)) {
            JavaHasType resolvedObject = sourceSimpleNameExpression.getResolvedObject();
            if (javaClass.equals(resolvedObject)) {
              SourceElementEntry usageEntry =
                getStaticTypeUsageEntry(project, sourceSimpleNameExpression, superType);
              if (usageEntry != null)
                ret.addUsageEntry(usageEntry);
              super.skipChildren();
            }
          }
        }
        protected void whenEnterTypeRef (SourceTypeReference sourceTypeReference) {
          SourceName nameElement = sourceTypeReference.getNameElement();
          String typeName = nameElement.getName();
          // Accepts both Foo and pkg.Foo as written; the resolved type then decides whether the
          // reference really names the class.
          if (typeName.equals(shortName) || typeName.equals(fqTypeName)) {
            JavaType resolvedType = sourceTypeReference.getResolvedType();
            if (resolvedType != null) {
              // For an array the component type is taken, and the type is erased, so Foo[] and
              // Foo<T> both compare equal to javaClass.
              JavaClass foundClass =
                (resolvedType.isArray() ?
                resolvedType.getComponentType() : resolvedType).getTypeErasure();
              if (javaClass.equals(foundClass)) {
                boolean canReplace;
                SourceElement parent = sourceTypeReference.getParent();
                // The kind of the reference's parent decides which check applies; a reference
                // under any other parent kind is not replaced.
                switch (parent.getSymbolKind()) {
                // variable declaration
                case 18:
                {
                  SourceVariableDeclaration sourceVariableDeclaration =
                    (SourceVariableDeclaration) parent;
                  // Every variable declared in the statement must accept the supertype, because
                  // one type reference serves all of them.
                  canReplace =
                    canReplace(sourceVariableDeclaration, superJavaClass, stack);
                }
                break;
                // field declaration
                case 9:
                {
                  SourceFieldDeclaration sourceFieldDeclaration =
                    (SourceFieldDeclaration) parent;
                  // Only private fields are considered, because their uses are confined to the
                  // source of the outermost class scanned below; any other field gives false.
                  if (sourceFieldDeclaration.isPrivate()) {
                    final List variables = sourceFieldDeclaration.getVariables();
                    SourceClass enclosingClass =
                      sourceFieldDeclaration.getEnclosingClass();
                    // Climbs to the outermost class, so that uses of the private field inside
                    // nested classes are also checked.
                    while (enclosingClass.getOwningClass() != null)
                      enclosingClass = enclosingClass.getEnclosingClass();
                    Visitor visitor =
                      new Visitor() {
                        // Each block in the class is searched for uses of every declared field
                        // variable; the first failing use stores Boolean.FALSE and cancels the
                        // rest of the walk.
                        protected void whenEnterBlock (SourceBlock sourceBlock) {
                          for (Iterator iterator = variables.iterator(); iterator.hasNext();) {
                            SourceFieldVariable sourceFieldVariable =
                              (SourceFieldVariable) iterator.next();
                            if (!recCanReplace(sourceFieldVariable, sourceBlock, superType, stack)) {
                              setUserData(Boolean.FALSE);
                              cancel();
                            }
                          }
                        }
                      };
                    visitor.visit(enclosingClass);
                    // Any user data other than Boolean.FALSE, including none at all, means that no
                    // use failed.
                    canReplace = visitor.getUserData() != Boolean.FALSE;
                  } else {
                    canReplace = false;
                  }
                }
                break;
                // type expression, replaceable only inside a typecast
                case 58:
                {
                  canReplace = false;
                  SourceTypeExpression sourceTypeExpression =
                    (SourceTypeExpression) parent;
                  SourceElement parent2 = sourceTypeExpression.getParent();
                  // Only a type expression sitting directly inside kind 59, which is cast to a
                  // typecast here, can change; e.g. (Foo) obj becomes (Super) obj when the cast's
                  // result is used only in ways the supertype allows.
                  if (parent2.getSymbolKind() == 59) {
                    SourceTypecastExpression sourceTypecastExpression =
                      (SourceTypecastExpression) parent2;
                    canReplace = canReplace(sourceTypecastExpression, superType, stack);
                  }
                }
                break;
                // formal parameter
                case 13:
                {
                  SourceFormalParameter sourceFormalParameter =
                    (SourceFormalParameter) parent;
                  // A parameter changes only if every use inside its owning block accepts the
                  // supertype.
                  canReplace =
                    canReplace(sourceFormalParameter, superJavaClass, stack);
                }
                break;
                default:
                  canReplace = false;
                  break;
                }
                if (canReplace) {
                  SourceElementEntry entry =
                    new SourceElementEntry(project, sourceTypeReference, 1);
                  ret.addUsageEntry(entry);
                }
              }
            }
          }
        }
      }.visit(sourceFile);
    }
    return ret;
  }

  /**
   * Decides whether an expression whose type would become the supertype still fits where it is
   * used. It walks up the ancestors: most handled cases return a verdict at once, while unhandled
   * parents, dot expressions not resolving to a field, and calls with no resolved method let the
   * walk continue upward. Reaching the root, or any exception, yields false.
   */
  private boolean canReplace (final SourceExpression expression,
                              final JavaClass superType,
                              final HashSet stack) {
    try {
      // Walk up the ancestors of the expression.
      SourceElement sourceElement = expression;
      SourceElement parent = sourceElement.getParent();
      while (parent != null) {
        int nodeID = parent.getSymbolKind();
        switch (nodeID) {
        case 2:
          return false;
        // local variable
        case 17: {
          SourceLocalVariable sourceLocalVariable = (SourceLocalVariable) parent;
          SourceExpression rhsExpression = sourceLocalVariable.getInitializer();
          // When the expression is part of the initializer, the result is true if the declared
          // type already accepts the supertype; otherwise the local itself must be retypable,
          // which is checked recursively.
          if (Patch.contains(rhsExpression, sourceElement)) {
            JavaType lhsTypeInfo = sourceLocalVariable.getResolvedType();
            if (lhsTypeInfo != null) {
              if (lhsTypeInfo.isAssignableFrom(superType)) {
                return true;
              } else {
                return canReplace(sourceLocalVariable, superType, stack);
              }
            } else {
              return false;
            }
          } else {
            // When the expression is elsewhere in the declaration, the initializer's type must be
            // assignable to the supertype, as for Foo x = new Foo() when Foo extends it.
            JavaType rhsTypeInfo = rhsExpression.getResolvedType();
            if ((rhsTypeInfo != null) &&
                superType.isAssignableFrom(rhsTypeInfo)) {
              return true;
            } else {
              return false;
            }
          }
        }
        // return statement
        case 40: {
          SourceReturnStatement sourceReturnStatement =
            (SourceReturnStatement) parent;
          // A return from a lambda has no declared type here, so it keeps the type.
          SourceMethod sourceMethod = Patch.getReturnedMethod(sourceReturnStatement);
          // The enclosing method's declared return type must accept the supertype; a missing
          // method or an unresolved type gives false.
          if (sourceMethod != null) {
            JavaType resolvedType = sourceMethod.getResolvedType();
            if ((resolvedType != null) && (resolvedType.isAssignableFrom(superType))) {
              return true;
            }
          }
          return false;
        }
        // assignment
        case 48: {
          SourceAssignmentExpression sourceAssignmentExpression =
            (SourceAssignmentExpression) parent;
          SourceExpression rhsExpression = sourceAssignmentExpression.getSecondOperand();
          // On the right-hand side, the left side's type must accept the supertype. Failing that,
          // when the left side is a plain name of a parameter or local (kinds 13 and 17), that
          // variable must itself be retypable.
          if (Patch.contains(rhsExpression, sourceElement)) {
            SourceExpression lhsExpression = sourceAssignmentExpression.getFirstOperand();
            JavaType lhsTypeInfo = lhsExpression.getResolvedType();
            if (lhsTypeInfo != null) {
              if (lhsTypeInfo.isAssignableFrom(superType)) {
                return true;
              } else {
                SourceElement lhsElement = lhsExpression.getSourceElement();
                if (lhsElement instanceof SourceSimpleNameExpression) {
                  SourceSimpleNameExpression sourceSimpleNameExpression =
                    (SourceSimpleNameExpression) lhsElement;
                  JavaHasType resolvedObject = sourceSimpleNameExpression.getResolvedObject();
                  if (resolvedObject != null) {
                    SourceElement lhsSourceElement = resolvedObject.getSourceElement();
                    if (lhsSourceElement != null) {
                      switch (lhsSourceElement.getSymbolKind()) {
                      case 13:
                      case 17: {
                        SourceVariable sourceVariable =
                          (SourceVariable) lhsSourceElement;
                        return canReplace(sourceVariable, superType, stack);
                      }
                      default:
                        break;
                      }
                    }
                  }
                  return false;
                }
              }
            }
            return false;
          } else {
            // The expression is on the left, so the assigned value's type must be assignable to
            // the supertype.
            JavaType rhsTypeInfo = rhsExpression.getResolvedType();
            if ((rhsTypeInfo != null) &&
                superType.isAssignableFrom(rhsTypeInfo)) {
              return true;
            } else {
              return false;
            }
          }
        }
        // infix expression
        case 50: {
          SourceInfixExpression sourceInfixExpression =
            (SourceInfixExpression) parent;
          // Only operator code 23 is accepted, and only when its second operand, cast to a type
          // expression, accepts the supertype; every other infix operator keeps the original type.
          int operatorCode = sourceInfixExpression.getOperatorCode();
          switch (operatorCode) {
          case 23:
            SourceTypeExpression sourceTypeExpression =
              (SourceTypeExpression) sourceInfixExpression.getSecondOperand();
            JavaType instanceType = sourceTypeExpression.getResolvedType();
            if ((instanceType != null) &&
                instanceType.isAssignableFrom(superType)) {
              return true;
            } else {
              return false;
            }
          default:
            return false;
          }
        }
        // dot expression
        case 49:
          SourceDotExpression sourceDotExpression =
            (SourceDotExpression) parent;
          JavaHasType resolvedObject = sourceDotExpression.getResolvedObject();
          // A resolution of element kind 5 is cast to a field, and accessing it is allowed only if
          // the field's owning class is the supertype or one of its ancestors; other resolutions
          // let the walk continue upward.
          if ((resolvedObject != null) &&
              (resolvedObject.getElementKind() == 5)) {
            JavaField javaField = (JavaField) resolvedObject;
            JavaClass owningClass = javaField.getOwningClass();
            return owningClass.isAssignableFrom(superType);
          }
          break;
        // method call
        case 53: {
          SourceMethodCallExpression sourceMethodCallExpression =
            (SourceMethodCallExpression) parent;
          JavaMethod resolvedMethod = sourceMethodCallExpression.getResolvedMethod();
          if (resolvedMethod != null) {
            SourceExpression lhExpression = sourceMethodCallExpression.getLhsOperand();
            // When the walked element is on the receiver side of the call, the supertype must
            // declare a method with the same name and parameter types.
            if ((lhExpression != null) && Patch.contains(sourceElement, lhExpression)) {
              String methodName = resolvedMethod.getName();
              JavaType[] parameterTypes = Patch.getParameterTypes(resolvedMethod);
              JavaMethod superMethod =
                Patch.getJavaMethod(superType, methodName, parameterTypes);
              return superMethod != null;
            } else {
              // Check whether call can be replaced
              int argPos = findArgumentPos(sourceMethodCallExpression, expression);
              // Otherwise the expression must be a direct argument. Its position selects the
              // parameter, which is checked by type when it has no source and recursively as a
              // variable when it does.
              if (argPos != -1) {
                Collection parameters = resolvedMethod.getParameters();
                // The parameter collection is copied into a list so that it can be indexed by
                // argPos.
                JavaVariable parameter =
                  (JavaVariable) ((List) (new ArrayList(parameters))).get(argPos);
                SourceVariable sourceParameter =
                  (SourceVariable) parameter.getSourceElement();
                if (sourceParameter == null) {
                  JavaType paramType = parameter.getResolvedType();
                  return (paramType != null) &&
                    paramType.isAssignableFrom(superType);
                } else {
                  return canReplace(sourceParameter, superType, stack);
                }
              } else {
                return false;
              }
            }
          }
        }
        }
        // Moves one level up while keeping the child, so the cases above can tell which operand
        // the walk came from.
        sourceElement = parent;
        parent = parent.getParent();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Returns the zero-based index of expression among the call's direct arguments by equals, or -1.
   * For f(a, b) and b it returns 1; the b inside f(a, b.c) is not a direct argument and gives -1.
   */
  private int findArgumentPos (SourceMethodCallExpression sourceMethodCallExpression,
                               SourceExpression expression) {
    SourceListExpression argumentList =
      sourceMethodCallExpression.getArgumentList();
    List children = argumentList.getChildren();
    int i = 0;
    for (Iterator iterator = children.iterator(); iterator.hasNext(); i++) {
      SourceExpression sourceExpression = (SourceExpression) iterator.next();
      if (sourceExpression.equals(expression))
        return i;
    }
    return -1;
  }

  /**
   * Finds the nearest field access (a dot expression resolving to element kind 5) or resolved
   * method call, starting at elementAt itself and going up. If that member's owning class is the
   * supertype or one of its ancestors, an entry is returned so the name can be requalified.
   * Otherwise, or when no such ancestor exists, null is returned.
   */
  private SourceElementEntry getStaticTypeUsageEntry (Project project,
                                                      SourceElement elementAt,
                                                      SourceClass superType) {
    SourceElement sourceElement = elementAt;
    while (sourceElement != null) {
      JavaClass owningClass = null;
      int nodeID = sourceElement.getSymbolKind();
      switch (nodeID) {
      // dot expression
      case 49: {
        SourceDotExpression sourceDotExpression =
          (SourceDotExpression) sourceElement;
        JavaHasType resolvedObject = sourceDotExpression.getResolvedObject();
        if (resolvedObject != null) {
          int resolveToNodeID = resolvedObject.getElementKind();
          if (resolveToNodeID == 5) {
            JavaField javaField = (JavaField) resolvedObject;
            owningClass = javaField.getOwningClass();
          }
        }
      }
      break;
      // method call
      case 53: {
        SourceMethodCallExpression sourceMethodCallExpression =
          (SourceMethodCallExpression) sourceElement;
        JavaMethod resolvedMethod = sourceMethodCallExpression.getResolvedMethod();
        if (resolvedMethod != null)
          owningClass = resolvedMethod.getOwningClass();
      }
      }
      if (owningClass != null) {
        if (owningClass.isAssignableFrom(superType)) {
          return new SourceElementEntry(project, elementAt, 0);
        } else {
          return null;
        }
      }
      sourceElement = sourceElement.getParent();
    }
    return null;
  }

  /**
   * One failing variable vetoes the whole declaration, e.g. Foo a, b where only b calls a method
   * that the supertype lacks.
   */
  private boolean canReplace (SourceVariableDeclaration sourceVariableDeclaration,
                              JavaClass superType,
                              HashSet stack) {
    List variables = sourceVariableDeclaration.getVariables();
    for (Iterator iterator = variables.iterator(); iterator.hasNext();) {
      SourceVariable sourceVariable = (SourceVariable) iterator.next();
      if (!canReplace(sourceVariable, superType, stack))
        return false;
    }
    return true;
  }

  /**
   * A variable already in the set is being checked further up this recursion, so it answers true
   * to end the cycle. With a = b and b = a, checking a reaches b, which reaches a again and stops
   * there.
   */
  private boolean canReplace (SourceVariable sourceVariable,
                              JavaClass superType,
                              HashSet stack) {
    if (!stack.contains(sourceVariable)) {
      SourceElement owningBlockStatement =
        Patch.getOwningBlockStatement(sourceVariable);
      boolean canReplace = false;
      // A variable with no owning block statement cannot be scanned and is never replaceable.
      if (owningBlockStatement != null) {
        // The variable is added before the scan and removed after it, so the set holds only the
        // variables on the current recursion path.
        stack.add(sourceVariable);
        canReplace = recCanReplace(sourceVariable, owningBlockStatement, superType, stack);
        stack.remove(sourceVariable);
      }
      return canReplace;
    } else {
      return true;
    }
  }

  private boolean recCanReplace (SourceVariable sourceVariable,
                                 SourceElement root,
                                 JavaClass superType,
                                 HashSet stack) {
    // Depth-first search for uses of the variable. Every use must accept the supertype, and the
    // search stops at the first use that does not.
    SourceElement[] containedElements = root.getContainedElements();
    for (int i = 0; i < containedElements.length; i++) {
      SourceElement containedElement = containedElements[i];
      // Only simple names that resolve to this variable count as uses; every other element is just
      // descended into.
      int nodeID = containedElement.getSymbolKind();
      switch (nodeID) {
      // simple name expression
      case 57:
        SourceSimpleNameExpression sourceSimpleNameExpression =
          (SourceSimpleNameExpression) containedElement;
        JavaHasType resolveTo = sourceSimpleNameExpression.getResolvedObject();
        if (resolveTo != null) {
          SourceElement resolveToSource = resolveTo.getSourceElement();
          if (sourceVariable.equals(resolveToSource) &&
              !canReplace(sourceSimpleNameExpression, superType, stack)) {
            return false;
          }
        }
        break;
      default:
        break;
      }
      // Recurses into every child, including a matched name, so that uses nested anywhere under
      // root are found.
      if (!recCanReplace(sourceVariable, containedElement, superType, stack))
        return false;
    }
    return true;
  }
}
