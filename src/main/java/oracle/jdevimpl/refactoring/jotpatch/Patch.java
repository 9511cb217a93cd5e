/*
 * Static helpers over the jot source model for three jobs: resolving types and methods by name and
 * signature, locating source elements by offset or nesting, and reading or classifying source
 * text. Offset checks are the common base, because contains(element, position) is what
 * contains(parent, child), getArgumentPos and getElementAt build on. getJavaMethod layers a
 * hierarchy walk over getDeclaredJavaMethod. getSubClasses runs a class search, then walks each
 * matching file with a visitor to collect classes whose supertype references resolve to the given
 * class.
 */
package oracle.jdevimpl.refactoring.jotpatch;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.BitField;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.common.CommonUtilities;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceHasModifiers;
import oracle.javatools.parser.java.v2.model.SourceHasName;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceInterfacesClause;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceSuperclassClause;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.criteria.SearchClassCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.SearchResults;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * Helper methods for working with the jot source model.
 */
public class Patch {
  /**
   * Each element is converted to its resolved type in the collection's iteration order, so the
   * i-th element maps to index i of an array sized to the collection. If getResolvedType returns
   * null, that null is stored in the slot.
   */
  public static JavaType[] javaHasTypes2JavaTypes(Collection javaHasTypes) {
    JavaType[] ret = new JavaType[javaHasTypes.size()];
    Iterator iterator = javaHasTypes.iterator();
    int i = 0;
    while (iterator.hasNext()) {
        JavaHasType javaHasType = (JavaHasType)iterator.next();
        ret[i] = javaHasType.getResolvedType();
        i++;
    }
    return ret;
  }
  /**
   * Positions are preserved, so typeNames[i] maps to result[i]. Each slot holds whatever the
   * provider's getClass returns for that name.
   */
  public static JavaType[] typeNames2JavaTypes(JavaProvider javaProvider, String[] typeNames) {
    JavaType[] paramTypes = new JavaType[typeNames.length];
    for (int i = 0; i < typeNames.length; i++) {
        String paramTypeName = typeNames[i];
        paramTypes[i] = javaProvider.getClass(paramTypeName);
    }
    return paramTypes;
  }
  /**
   * Gives parameter types in the order getParameters yields them, in the form getJavaMethod and
   * getDeclaredJavaMethod take as their javaTypes argument.
   */
  public static JavaType[] getParameterTypes(JavaMethod method) {
    Collection parameters = method.getParameters();
    return javaHasTypes2JavaTypes(parameters);
  }

    /**
     * Search for a method with the given signature. This method searches in
     * all the classes within the class hierarchy of the current class.
     * @param javaType Look for a method inside this type
     * @param javaTypes Parameter types.
     * @param name Method name
     * @return The method, Return null if not found.
     */
    public static JavaMethod getJavaMethod(JavaType javaType, String name, JavaType []javaTypes) {
      // The type's own declared methods are checked first, so a method declared here wins over a
      // same-signature one found in the hierarchy.
      JavaMethod declaredJavaMethod = getDeclaredJavaMethod(javaType, name, javaTypes);
      if (declaredJavaMethod != null) {
        return declaredJavaMethod;
      }
      // The hierarchy is scanned in iterator order and the first matching declaration is returned.
      Collection hierarchy = javaType.getHierarchy();
      Iterator iterator = hierarchy.iterator();
      while (iterator.hasNext()) {
        JavaType type = (JavaType)iterator.next();
        JavaMethod hierarchyJavaMethod = getDeclaredJavaMethod(type, name, javaTypes);
        if (hierarchyJavaMethod != null) {
          return hierarchyJavaMethod;
        }
      }
      return null;
    }
    /**
     * Search for a method with the given signature. This method does not
     * search in the base classes.
      * @param javaType Look for a method inside this type
     * @param name Method name
     * @param javaTypes Parameter types.
     * @return The method, Return null if not found.
     */
    public static JavaMethod getDeclaredJavaMethod(JavaType javaType,
                                                   String name,
                                                   JavaType[ ] javaTypes) {
        Collection javaMethods = javaType.getDeclaredMethods();
        Iterator itMethods = javaMethods.iterator();
        while (itMethods.hasNext()) {
            JavaMethod javaMethod = (JavaMethod)itMethods.next();
            String thisName = javaMethod.getName();
            // The exact, case-sensitive name test comes first, so CommonUtilities.matchMethod only
            // compares parameter types for same-named methods. The first match in iteration order
            // is returned.
            if (name.equals(thisName)) {
                if (CommonUtilities.matchMethod(javaMethod, javaTypes)) {
                    return javaMethod;
                }
            }
        }
        return null;
    }

  /**
   * Both ends are inclusive: an element spanning offsets 10 to 20 contains positions 10 and 20 but
   * not 21. A null element contains nothing.
   */
  public static boolean contains(SourceElement sourceElement, int position) {
    boolean ret = false;
    if (sourceElement != null) {
      if (sourceElement.getStartOffset() <= position && position <= sourceElement.getEndOffset()) {
        ret = true;
      }
    }
    return ret;
  }
  
  /** The number of ancestors of the element: an element nested in another has a greater depth. */
  public static int getDepth(SourceElement sourceElement) {
    // A parentless element has depth 0, its child 1 and its grandchild 2.
    int depth = 0;
    for (SourceElement parent = sourceElement.getParent(); parent != null; parent = parent.getParent()) {
      depth++;
    }
    return depth;
  }

  /**
   * The method that a return statement returns from, or null when it returns from a lambda (kind
   * 46) or lies in no method.
   */
  public static SourceMethod getReturnedMethod(SourceElement returnStatement) {
    SourceElement owner = returnStatement.getParent();
    // The walk starts at the parent and stops at a method, a kind-46 element or the root. Stopping
    // at the first kind-46 ancestor keeps a return nested inside it from being attributed to the
    // method around it.
    while (owner != null && !(owner instanceof SourceMethod) && owner.getSymbolKind() != 46) {
      owner = owner.getParent();
    }
    return owner instanceof SourceMethod ? (SourceMethod) owner : null;
  }

  /**
   * Containment is decided by offsets, and only when both elements belong to the same source file.
   * Only the child's start offset must fall in the parent's inclusive range; its end is not
   * checked. A null child, or a parent with no owning file, gives false.
   */
  public static boolean contains(SourceElement parentSourceElement, 
                                 SourceElement childSourceElement) {
    boolean ret = false;
    if (childSourceElement != null) {
      SourceFile parentFile = parentSourceElement.getOwningSourceFile();
      if (parentFile != null) {
        SourceFile childFile = childSourceElement.getOwningSourceFile();
        // Comparing files first keeps offsets from two different files, which can overlap
        // numerically, from being taken for nesting.
        if (parentFile.equals(childFile)) {
          if (contains(parentSourceElement, childSourceElement.getStartOffset())) {
              ret = true;
          }
        }
      }
    }
    return ret;
  }
  /**
   * Returns the first class in the file's class collection whose name equals className exactly, or
   * null if none does.
   */
  public static SourceClass getSourceClass(SourceFile sourceFile, String className) {
    return (SourceClass)getNamedObject(sourceFile.getSourceClasses(), className);
  }
  /**
   * A linear search that returns the first element whose name equals searchedName, so later
   * duplicates are never returned. searchedName must be non-null because equals is called on it.
   * Elements with a null name simply fail to match.
   */
  public static SourceHasName getNamedObject(Collection hasNameCollection, String searchedName) {
    Iterator iterator = hasNameCollection.iterator();
    while (iterator.hasNext()) {
        SourceHasName sourceHasName = (SourceHasName)iterator.next();
        String name = sourceHasName.getName();
        if (searchedName.equals(name)) {
            return sourceHasName;
        }
    }
    return null;
  }
  
    /**
     * Return the shortest reference to the given type that works without
     * adding an import statement. If the source file is in the same package
     * as the type, or already imports the type or its package, this method
     * returns only the class name.
     *
     * @param sourceFile Code source
     * @param type Fully qualified type
     * @return String
     */
    public static String getMinimumReferenceName(SourceFile sourceFile,
                                                 String type) {
      JavaProvider provider = sourceFile.getProvider();
      JavaType javaType = provider.getClass(type);
      // Primitive or unresolved types skip every check and come back unchanged. For example,
      // "java.util.List" in a file importing "java.util.*" yields the short name. With no matching
      // package or import, the full "java.util.List" is returned.
      if (javaType != null && !javaType.isPrimitive()) {
      String typePackageName = javaType.getPackageName();
      if (typePackageName.equals(sourceFile.getPackageName())) {
          return javaType.getName(); // The class and the source file are located in the same package
      }
        Collection imports = sourceFile.getSourceImports();
        Iterator iterator = imports.iterator();
        while (iterator.hasNext()) {
            SourceImport sourceImport = (SourceImport)iterator.next();
            // Static imports are skipped, so only type and package imports can shorten the
            // reference.
            if (!sourceImport.isStatic()) {
                String name = sourceImport.getName();
                if (name.endsWith(".*")) {
                    // Dropping the two-character ".*" suffix turns "java.util.*" into "java.util"
                    // for comparison with the type's package.
                    String importedPackage = name.substring(0, name.length() - 2);
                    if (typePackageName.equals(importedPackage)) {
                        return javaType.getName();
                    }
                } else if (type.equals(name)) {
                    return javaType.getName();
                }
            }
        }
      }
      return type;
    }

  /**
   * The text is read through the text node found for the owning file's URL. The finally block
   * releases the buffer even when getString throws, so each acquire is paired with a release. The
   * length is end minus start: offsets 10 and 25 give 15 characters starting at 10.
   */
  public static String getText(SourceElement sourceElement) {
    SourceFile sourceFile = sourceElement.getOwningSourceFile();
    URL url = sourceFile.getURL();
    TextNode textNode = (TextNode)NodeFactory.find(url);
    TextBuffer textBuffer = textNode.acquireTextBuffer();
    try {
    int startOffset = sourceElement.getStartOffset();
    return textBuffer.getString(startOffset, sourceElement.getEndOffset() - startOffset);
    } finally {
      textNode.releaseTextBuffer();
    }
  }

    /**
     * Determines whether the operator represents an assignment.
     * @param operatorCode Operator code.
     * @return true when the operator is an assignment operator,
     * false otherwise.
     */
    public static boolean isAssignment(int operatorCode) {
        // Only the listed codes give true; any other code, including one not known to the parser,
        // falls through to false.
        switch (operatorCode) {
            case 2:
            case 6:
            case 8:
            case 11:
            case 13:
            case 18:
            case 29:
            case 32:
            case 34:
            case 36:
            case 52:
            case 57:
                return true;
        }
        return false;
    }
    /**
     * Array types recurse on their component type and append "[]" per level. A two-dimensional
     * array whose element type's getName is "String" gives "String[][]". Primitives use
     * getQualifiedName, other types getName.
     */
    public static String getShortName(JavaType javaType) {
      String paramType;
      if (!javaType.isArray()) {
        if (!javaType.isPrimitive()) {
          paramType = javaType.getName();
        } else {
          paramType = javaType.getQualifiedName();
        }
      } else {
        JavaType componentTypeInfo = javaType.getComponentType();
        paramType = getShortName(componentTypeInfo) + "[]";
      }
      return paramType;
    }

    /**
     * Appends "[]" once per array dimension: a reference named int with dimension 2 gives
     * "int[][]", and dimension 0 leaves the name unchanged.
     */
    public static String getTypeName(SourceTypeReference sourceType) {
      String name = sourceType.getName();
      int arrayDimension = sourceType.getArrayDimension();
      for (int i = 0; i < arrayDimension; i++) {
        name = name + "[]";
      }
      return name;
    }

  /**
   * Picks the first class whose name equals the base name URLFileSystem.getName returns for the
   * file's URL. A null file or no match gives null.
   */
  public static SourceClass getMainClass(SourceFile sourceFile) {
    if (sourceFile == null) {
      return null;
    }
    Collection classes = sourceFile.getSourceClasses();
    URL sourceURL = sourceFile.getURL();
    String baseName = URLFileSystem.getName(sourceURL);
    Iterator iterator = classes.iterator();
    while (iterator.hasNext()) {
        SourceClass sourceClass = (SourceClass)iterator.next();
        String name = sourceClass.getName();
        if (baseName.equals(name)) {
          return sourceClass;
        }
    }
    return null;
  }
  
    /**
     * Returns the subclasses of the given element.
     */
    public static SourceClass[] getSubClasses(Context context, SourceClass sourceClass) {
      // One result list is shared by the per-file visitors below, so it accumulates matches from
      // every file the search touched.
      final ArrayList implementingClasses = new ArrayList();
      SearchClassCriteria searchClassCriteria = new SearchClassCriteria(ClassDescription.createClassDescription(sourceClass), false, false);
      searchClassCriteria.setInclude(false, false, false, false, false, true);
      Project project = context.getProject();
      SearchOperationImpl searchOperation = new SearchOperationImpl(context, searchClassCriteria);
      SearchResults searchResults = searchOperation.search();
      UsageModel usageModel= searchResults.getUsageModel();
      ArrayList usageEntries = usageModel.getUsageEntries();
      // URLs are gathered in a set so a file with several usage entries is looked up and visited
      // only once. Otherwise each of its classes would be added again per entry.
      HashSet urls = new HashSet();
      for (int i = 0; i < usageEntries.size(); i++) {
        BaseUsageEntry usageEntry = (BaseUsageEntry)usageEntries.get(i);
        urls.add(usageEntry.getURL());
      }
      JavaManager javaManager = JavaManager.getJavaManager(project);
      Iterator iterator = urls.iterator();
      while (iterator.hasNext()) {
        URL url = (URL)iterator.next();
        SourceFile sourceFile= javaManager.getSourceFile(url);
        // A fresh visitor is built per file, so the enclosing-class field starts empty for every
        // file.
        Visitor visitor = new Visitor() {
        private SourceClass _sourceClass;
        public void visit(SourceElement sourceElement) {
            int nodeID = sourceElement.getSymbolKind();
            // 3: class declaration; remember it as the enclosing class
            if (nodeID == 3) {
                // The enclosing class is saved and restored around its children. Inside a nested
                // class the field points at the nested one, and after it the outer one again, so a
                // supertype reference is credited to the class whose declaration holds it.
                SourceClass lastSourceClass = _sourceClass;
                _sourceClass = (SourceClass)sourceElement;
                visitChildren(sourceElement);
                _sourceClass = lastSourceClass;
            } else {
                super.visit(sourceElement);
            }
        }
        protected void whenEnterTypeRef(SourceTypeReference sourceType) {
            SourceElement parent = sourceType.getParent();
            int parentSymbolKind = parent.getSymbolKind();
            // Only type references whose parent has one of these two kinds go on to the supertype
            // check; all others are ignored.
            if (parentSymbolKind == 22 ||
                parentSymbolKind == 15) {
              whenEnterSuperType(sourceType);
            }
        }
        private void whenEnterSuperType(SourceTypeReference sourceType) {
            // Unresolved references are skipped. A match is decided by equals between the searched
            // source class and the resolved type.
            JavaType resolvedType = sourceType.getResolvedType();
            if (resolvedType != null) {
              if (sourceClass.equals(resolvedType)) {
                  implementingClasses.add(_sourceClass);
              }
            }
        }
      };
      visitor.visit(sourceFile);
      }
      // The list is not deduplicated, so a class whose declaration has two references resolving to
      // the searched type appears twice.
      return (SourceClass[])implementingClasses.toArray(new SourceClass[implementingClasses.size()]);
    }

    /**
     * For a parameter, the block is the body of its nearest enclosing method. For a local variable
     * it is the variable's owning block. Any other kind yields null.
     */
    public static SourceElement getOwningBlockStatement(SourceVariable sourceVariable){
      SourceBlock ret = null;
      switch (sourceVariable.getSymbolKind()) {
      case 13: // method parameter
              SourceMethod sourceMethod = (SourceMethod)Util.getAncestorOfClass(SourceMethod.class, sourceVariable);
        ret = sourceMethod.getBlock();
        break;
      case 17: // local variable
        SourceLocalVariable sourceLocalVariable = (SourceLocalVariable)sourceVariable;
        ret = sourceLocalVariable.getOwningBlock();
        break;
      default:
      }
      return ret;
    }

    public static boolean isPrivate(SourceHasModifiers sourceHasModifiers) {
      return BitField.isSet(sourceHasModifiers.getModifiers(), 2);
    }

  /**
   * Returns the zero-based index of the first argument whose range contains sourceElement's start,
   * so an element nested deep inside an argument still maps to it. In f(a, g(b)), the b inside g
   * gives 1. The result is -1 when no argument matches, including when there are no arguments.
   */
  public static int getArgumentPos(SourceInvokeExpression sourceInvokeExpression, SourceElement sourceElement) {
    int argumentCount = sourceInvokeExpression.getArgumentCount();
    for (int i = 0; i < argumentCount; i++) {
      SourceExpression argumentAt = sourceInvokeExpression.getArgumentAt(i);
      if (contains(argumentAt, sourceElement)) {
        return i;    
      }
    }
    return -1;
  }

  public static SourceSuperclassClause getSuperclassClause(SourceClass sourceClass) {
    SourceSuperclassClause ret = sourceClass.getSuperclassClause();
    // A clause whose start or end offset is -1 is treated as not written in the source and
    // reported as null, so callers only need a null check.
    if (ret.getStartOffset() != -1 && ret.getEndOffset() != -1) {
      return ret;
    } else {
      return null;
    }
  }

  public static SourceInterfacesClause getInterfacesClause(SourceClass sourceClass) {
    SourceInterfacesClause ret = sourceClass.getInterfacesClause();
    // The interfaces clause gets the same -1 offset test as the superclass clause.
    if (ret.getStartOffset() != -1 && ret.getEndOffset() != -1) {
      return ret;
    } else {
      return null;
    }
  }

  public static void add(SourceElement parent, SourceElement child) {
    // The child is appended as the last entry of the list getChildren returns.
    parent.getChildren().add(child);
  }

  /**
   * A depth-first descent returns the innermost element containing the position. If a child
   * contains it, recursion continues there; otherwise the element itself is returned. Children are
   * tried in list order, so when siblings share a boundary offset under the inclusive test, the
   * earlier one wins. A null element or an outside position gives null.
   */
  public static SourceElement getElementAt(SourceElement sourceElement, int position) {
    SourceElement ret = null;
    if (contains(sourceElement, position)) {
      List children = sourceElement.getChildren();
      for (int i = 0; i < children.size(); i++) {
        SourceElement childElement = (SourceElement)children.get(i);
        ret = getElementAt(childElement, position);
        if (ret != null) {
          return ret;
        }
      }
      return sourceElement;
    }
    return ret;
  }
}
