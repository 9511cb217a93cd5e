/* Stand-in for the host IDE's Java source model: declarations, names, type references and clauses. */
package oracle.javatools.parser.java.v2.internal.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers;
import com.github.javaparser.ast.type.ArrayType;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;

import oracle.javatools.parser.java.v2.CallerContext;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaElement;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaFile;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.JavaVariable;
import oracle.javatools.parser.java.v2.model.SourceAnnotation;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceClassInitializer;
import oracle.javatools.parser.java.v2.model.SourceEnumConstant;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceHasModifiers;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceInterfacesClause;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceLocalVariableDeclaration;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceSuperclassClause;
import oracle.javatools.parser.java.v2.model.SourceThrowsClause;
import oracle.javatools.parser.java.v2.model.SourceTypeParameter;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.SourceVariableDeclaration;
import oracle.javatools.parser.java.v2.model.doc.SourceDocComment;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;

/**
 * The element classes of declarations and their parts. Structure comes from the element tree,
 * names and modifiers from the JavaParser nodes; resolution is Resolver's, changes are Writer's.
 */
public final class Decls
{
  private Decls()
  {
  }

  /** The java.lang.reflect.Modifier bits of a node's modifier keywords (0 without any). */
  static int modifierBits(Node node)
  {
    int bits = 0;
    if (node instanceof NodeWithModifiers)
    {
      for (Modifier modifier : ((NodeWithModifiers<?>)node).getModifiers())
        bits |= bit(modifier.getKeyword());
    }
    return bits;
  }

  private static int bit(Modifier.Keyword keyword)
  {
    switch (keyword)
    {
      case PUBLIC: return java.lang.reflect.Modifier.PUBLIC;
      case PRIVATE: return java.lang.reflect.Modifier.PRIVATE;
      case PROTECTED: return java.lang.reflect.Modifier.PROTECTED;
      case STATIC: return java.lang.reflect.Modifier.STATIC;
      case FINAL: return java.lang.reflect.Modifier.FINAL;
      case SYNCHRONIZED: return java.lang.reflect.Modifier.SYNCHRONIZED;
      case VOLATILE: return java.lang.reflect.Modifier.VOLATILE;
      case TRANSIENT: return java.lang.reflect.Modifier.TRANSIENT;
      case NATIVE: return java.lang.reflect.Modifier.NATIVE;
      case ABSTRACT: return java.lang.reflect.Modifier.ABSTRACT;
      case STRICTFP: return java.lang.reflect.Modifier.STRICT;
      default: return 0;
    }
  }

  /** The nearest ancestor of the class, or null. */
  static <T> T ancestor(ElementImpl element, Class<T> type)
  {
    for (ElementImpl e = element.getParentImpl(); e != null; e = e.getParentImpl())
    {
      if (type.isInstance(e))
        return type.cast(e);
    }
    return null;
  }

  /** The class whose body holds the member (through the body element), or null. */
  static ClassImpl enclosingClass(ElementImpl member)
  {
    ElementImpl parent = member.getParentImpl();
    if (parent instanceof ClassBodyImpl)
      parent = parent.getParentImpl();
    return parent instanceof ClassImpl ? (ClassImpl)parent : null;
  }

  static boolean isInInterface(ElementImpl member)
  {
    ClassImpl owner = enclosingClass(member);
    return owner != null && (owner.isInterface() || owner.isAnnotation());
  }

  // ----------------------------------------------------------------------------------------
  // Bases.

  /** An element with modifiers; by default those of its own node. */
  public abstract static class Modified extends ElementImpl implements SourceHasModifiers
  {
    protected Modified(int kind, Node node)
    {
      super(kind, node);
    }

    /** The node whose modifier keywords are this element's. */
    Node modifierNode()
    {
      return getNode();
    }

    /** Modifiers the language gives without keywords (interface members and the like). */
    int implicitModifiers()
    {
      return 0;
    }

    /** The modifiers written in the source. */
    public int getModifiers()
    {
      return modifierBits(modifierNode());
    }

    boolean has(int bit)
    {
      return ((getModifiers() | implicitModifiers()) & bit) != 0;
    }

    public boolean isPublic()
    {
      return has(java.lang.reflect.Modifier.PUBLIC);
    }

    public boolean isProtected()
    {
      return has(java.lang.reflect.Modifier.PROTECTED);
    }

    public boolean isPrivate()
    {
      return has(java.lang.reflect.Modifier.PRIVATE);
    }

    public boolean isPackagePrivate()
    {
      return !isPublic() && !isProtected() && !isPrivate();
    }

    public boolean isStatic()
    {
      return has(java.lang.reflect.Modifier.STATIC);
    }

    public boolean isFinal()
    {
      return has(java.lang.reflect.Modifier.FINAL);
    }

    public boolean isAbstract()
    {
      return has(java.lang.reflect.Modifier.ABSTRACT);
    }

    public void setModifiers(int modifiers)
    {
      Writer.setModifiers(this, modifiers);
    }

    public void addModifiers(int modifiers)
    {
      Writer.addModifiers(this, modifiers);
    }

    public void removeModifiers(int modifiers)
    {
      Writer.removeModifiers(this, modifiers);
    }

    /** The name child, or null. */
    public SourceName getNameElement()
    {
      return child(NameImpl.class);
    }

    public String getName()
    {
      SourceName name = getNameElement();
      return name == null ? "" : name.getName();
    }

    public void setName(String name)
    {
      Writer.setName(this, name);
    }

    /** Whether an annotation of that simple or qualified name is on the node. */
    boolean isAnnotatedWith(String simpleName)
    {
      Node node = modifierNode();
      if (node instanceof NodeWithAnnotations)
      {
        for (com.github.javaparser.ast.expr.AnnotationExpr a : ((NodeWithAnnotations<?>)node).getAnnotations())
        {
          String name = a.getNameAsString();
          if (name.equals(simpleName) || name.endsWith("." + simpleName))
            return true;
        }
      }
      return false;
    }
  }

  // ----------------------------------------------------------------------------------------
  // Names and types.

  /** An identifier or dotted name (kind 20). */
  public static class NameImpl extends ElementImpl implements SourceName
  {
    public NameImpl(Node node)
    {
      super(Kinds.NAME, node);
    }

    /** The name: the text without blanks, comments and type arguments. */
    public String getName()
    {
      return stripName(getText());
    }

    public void setText(String text)
    {
      Writer.setText(this, text);
    }

    public void setValue(String value)
    {
      Writer.setValue(this, value);
    }

    /** A name as written, without blanks, comments and type arguments. */
    static String stripName(String text)
    {
      StringBuilder name = new StringBuilder();
      int depth = 0;
      for (int i = 0; i < text.length(); i++)
      {
        char c = text.charAt(i);
        if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*')
        {
          int end = text.indexOf("*/", i + 2);
          i = end < 0 ? text.length() : end + 1;
        }
        else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '/')
        {
          int end = text.indexOf('\n', i);
          i = end < 0 ? text.length() : end;
        }
        else if (c == '<')
          depth++;
        else if (c == '>')
          depth--;
        else if (depth == 0 && !Character.isWhitespace(c))
          name.append(c);
      }
      return name.toString();
    }
  }

  /** A type as written (kind 27): its name element, then the type references of its arguments. */
  public static class TypeRefImpl extends ElementImpl implements SourceTypeReference
  {
    private CallerContext _context;

    public TypeRefImpl(Node node)
    {
      super(Kinds.TYPE_REFERENCE, node);
    }

    public String getName()
    {
      SourceName name = getNameElement();
      if (name != null)
        return name.getName();
      Type type = getNode() instanceof Type ? (Type)getNode() : null;
      while (type instanceof ArrayType)
        type = ((ArrayType)type).getComponentType();
      if (type instanceof ClassOrInterfaceType)
        return ((ClassOrInterfaceType)type).getNameWithScope();
      return type == null ? NameImpl.stripName(getText()) : type.asString();
    }

    public SourceName getNameElement()
    {
      return child(NameImpl.class);
    }

    public void setName(String name)
    {
      Writer.setName(this, name);
    }

    /** The number of array dimensions, a varargs parameter's "..." included. */
    public int getArrayDimension()
    {
      int dimension = getNode() instanceof Type ? ((Type)getNode()).getArrayLevel() : 0;
      if (getParentImpl() instanceof ParameterImpl && getParentImpl().getNode() instanceof Parameter &&
          ((Parameter)getParentImpl().getNode()).isVarArgs())
        dimension++;
      return dimension;
    }

    /** The place the type's name is resolved from, when the factory made it; else null. */
    public CallerContext getContext()
    {
      return _context;
    }

    public void setContext(CallerContext context)
    {
      _context = context;
    }

    public int getElementKind()
    {
      return 0;
    }

    public JavaType getResolvedType()
    {
      return Resolver.getResolvedType(this);
    }
  }

  /** A type parameter of a class or method (kind 26). */
  public static class TypeParameterImpl extends ElementImpl implements SourceTypeParameter
  {
    public TypeParameterImpl(Node node)
    {
      super(Kinds.TYPE_PARAMETER, node);
    }

    public String getName()
    {
      NameImpl name = child(NameImpl.class);
      return name == null ? "" : name.getName();
    }

    public String getQualifiedName()
    {
      return getName();
    }

    public String getRawName()
    {
      return getName();
    }

    public String getSimplifiedName()
    {
      return getName();
    }

    public String getPackageName()
    {
      return "";
    }

    public JavaFile getFile()
    {
      return getOwningSourceFile();
    }

    /** The class or method declaring the parameter. */
    public JavaElement getOwner()
    {
      ElementImpl parent = getParentImpl();
      return parent instanceof JavaElement ? (JavaElement)parent : null;
    }

    public int getElementKind()
    {
      return Resolver.getElementKind(this);
    }

    public JavaType getResolvedType()
    {
      return this;
    }

    public String getVMName()
    {
      return Resolver.getVMName(this);
    }

    public String getDescriptor()
    {
      return Resolver.getDescriptor(this);
    }

    public String getTypeSignature()
    {
      return Resolver.getTypeSignature(this);
    }

    public String getUniqueIdentifier()
    {
      return Resolver.getUniqueIdentifier(this);
    }

    public boolean isPrimitive()
    {
      return false;
    }

    public boolean isArray()
    {
      return false;
    }

    public boolean isInterface()
    {
      return false;
    }

    public boolean isEnum()
    {
      return false;
    }

    public boolean isAnnotation()
    {
      return false;
    }

    public boolean isDeprecated()
    {
      return false;
    }

    public boolean isExported()
    {
      return true;
    }

    public boolean isHidden()
    {
      return false;
    }

    public boolean isPublic()
    {
      return false;
    }

    public boolean isProtected()
    {
      return false;
    }

    public boolean isPrivate()
    {
      return false;
    }

    public boolean isPackagePrivate()
    {
      return false;
    }

    public boolean hasTypeParameters()
    {
      return false;
    }

    public boolean hasActualTypeArguments()
    {
      return false;
    }

    public JavaType getComponentType()
    {
      return null;
    }

    public JavaType getBaseComponentType()
    {
      return this;
    }

    public JavaClass getTypeErasure()
    {
      return Resolver.getTypeErasure(this);
    }

    public JavaType getSuperclass()
    {
      return Resolver.getSuperclass(this);
    }

    public Collection<JavaType> getInterfaces()
    {
      return Resolver.getInterfaces(this);
    }

    public Collection<JavaType> getHierarchy()
    {
      return Resolver.getHierarchy(this);
    }

    public boolean isAssignableFrom(JavaType type)
    {
      return Resolver.isAssignableFrom(this, type);
    }

    public Collection<JavaField> getFields()
    {
      return Resolver.getFields(this);
    }

    public Collection<JavaField> getDeclaredFields()
    {
      return new ArrayList<JavaField>();
    }

    public Collection<JavaMethod> getMethods()
    {
      return Resolver.getMethods(this);
    }

    public Collection<JavaMethod> getMethods(String name)
    {
      return Resolver.getMethods(this, name);
    }

    public JavaMethod getMethod(String name, JavaType[] parameterTypes)
    {
      return Resolver.getMethod(this, name, parameterTypes);
    }

    public Collection<JavaMethod> getDeclaredMethods()
    {
      return new ArrayList<JavaMethod>();
    }

    public JavaMethod getDeclaredMethod(String name, JavaType[] parameterTypes)
    {
      return null;
    }

    public String toString()
    {
      return getName();
    }
  }

  /** An annotation (kind 1): its name, then its argument list (kind 51) when it has one. */
  public static class AnnotationImpl extends ElementImpl implements SourceAnnotation
  {
    public AnnotationImpl(Node node)
    {
      super(Kinds.ANNOTATION, node);
    }

    public String getName()
    {
      SourceName name = getNameElement();
      return name == null ? "" : name.getName();
    }

    public SourceName getNameElement()
    {
      return child(NameImpl.class);
    }

    public void setName(String name)
    {
      Writer.setName(this, name);
    }

    public SourceListExpression getArgumentList()
    {
      return child(SourceListExpression.class);
    }

    public JavaType getResolvedType()
    {
      return Resolver.getResolvedType(this);
    }
  }

  // ----------------------------------------------------------------------------------------
  // File parts.

  /** The package declaration (kind 21): its annotations and name. */
  public static class PackageImpl extends ElementImpl
  {
    public PackageImpl(Node node)
    {
      super(Kinds.PACKAGE, node);
    }

    public SourceName getNameElement()
    {
      return child(NameImpl.class);
    }
  }

  /** An import (kind 14); its name element holds "a.b.C" or "a.b.*". */
  public static class ImportImpl extends ElementImpl implements SourceImport
  {
    public ImportImpl(Node node)
    {
      super(Kinds.IMPORT, node);
    }

    /** The imported name; "a.b.*" for an import on demand. */
    public String getName()
    {
      SourceName name = getNameElement();
      return name == null ? "" : name.getName();
    }

    public SourceName getNameElement()
    {
      return child(NameImpl.class);
    }

    public void setName(String name)
    {
      Writer.setName(this, name);
    }

    public boolean isStatic()
    {
      return getNode() instanceof com.github.javaparser.ast.ImportDeclaration &&
             ((com.github.javaparser.ast.ImportDeclaration)getNode()).isStatic();
    }

    public Collection<JavaElement> getImportedElements()
    {
      return Resolver.getImportedElements(this);
    }
  }

  // ----------------------------------------------------------------------------------------
  // Classes.

  /**
   * A class, interface, enum, annotation type or record (kind 3), anonymous ones too. Children:
   * doc comment, annotations, name, type parameters, superclass clause (22), interfaces clause
   * (15), body (4).
   */
  public static class ClassImpl extends Modified implements SourceClass
  {
    public ClassImpl(Node node)
    {
      super(Kinds.CLASS, node);
    }

    int implicitModifiers()
    {
      int bits = 0;
      ClassImpl owner = enclosingClass(this);
      if (owner != null && (owner.isInterface() || owner.isAnnotation()))
        bits |= java.lang.reflect.Modifier.PUBLIC | java.lang.reflect.Modifier.STATIC;
      if (owner != null && !(getNode() instanceof ClassOrInterfaceDeclaration &&
                             !((ClassOrInterfaceDeclaration)getNode()).isInterface()) && !isAnonymous())
        bits |= java.lang.reflect.Modifier.STATIC;
      if (isInterface() || isAnnotation())
        bits |= java.lang.reflect.Modifier.ABSTRACT;
      return bits;
    }

    /** The class's node, or null for an anonymous class (whose node is its new expression). */
    TypeDeclaration<?> declaration()
    {
      return getNode() instanceof TypeDeclaration ? (TypeDeclaration<?>)getNode() : null;
    }

    Node modifierNode()
    {
      return declaration();
    }

    public int getModifiers()
    {
      return isAnonymous() ? 0 : super.getModifiers();
    }

    public boolean isAnonymous()
    {
      return declaration() == null;
    }

    /** A class declared in a class body (not a local or anonymous class). */
    public boolean isMemberClass()
    {
      return getParentImpl() instanceof ClassBodyImpl;
    }

    public boolean isInterface()
    {
      return (declaration() instanceof ClassOrInterfaceDeclaration &&
              ((ClassOrInterfaceDeclaration)declaration()).isInterface()) ||
             declaration() instanceof AnnotationDeclaration;
    }

    public boolean isEnum()
    {
      return declaration() instanceof EnumDeclaration;
    }

    public boolean isAnnotation()
    {
      return declaration() instanceof AnnotationDeclaration;
    }

    public boolean isDeprecated()
    {
      return isAnnotatedWith("Deprecated");
    }

    public String getName()
    {
      return isAnonymous() ? "" : super.getName();
    }

    public URL getURL()
    {
      SourceFileImpl file = getFileImpl();
      return file == null ? null : file.getURL();
    }

    public JavaFile getFile()
    {
      return getOwningSourceFile();
    }

    public String getPackageName()
    {
      oracle.javatools.parser.java.v2.model.SourceFile file = getOwningSourceFile();
      return file == null ? "" : file.getPackageName();
    }

    /**
     * The qualified name: package, enclosing classes and name, dot-separated. An anonymous class
     * gives its enclosing class's name followed by "."; a local class the enclosing class's name,
     * a dot and its own.
     */
    public String getQualifiedName()
    {
      ClassImpl outer = ancestor(this, ClassImpl.class);
      String prefix;
      if (outer != null)
        prefix = outer.getQualifiedName() + ".";
      else
      {
        String packageName = getPackageName();
        prefix = packageName.isEmpty() ? "" : packageName + ".";
      }
      return isAnonymous() ? prefix : prefix + getName();
    }

    public String getRawName()
    {
      return getQualifiedName();
    }

    public String getSimplifiedName()
    {
      return getName();
    }

    /** The class or method the class is declared in, or null for a top-level class. */
    public JavaElement getOwner()
    {
      for (ElementImpl e = getParentImpl(); e != null; e = e.getParentImpl())
      {
        if (e instanceof ClassImpl || e instanceof MethodImpl)
          return (JavaElement)e;
      }
      return null;
    }

    public JavaClass getOwningClass()
    {
      return ancestor(this, ClassImpl.class);
    }

    public SourceClass getEnclosingClass()
    {
      return ancestor(this, ClassImpl.class);
    }

    public int getElementKind()
    {
      return 3;
    }

    public JavaType getResolvedType()
    {
      return this;
    }

    public boolean isPrimitive()
    {
      return false;
    }

    public boolean isArray()
    {
      return false;
    }

    public boolean isExported()
    {
      return true;
    }

    public boolean isHidden()
    {
      return false;
    }

    public boolean hasTypeParameters()
    {
      return child(TypeParameterImpl.class) != null;
    }

    public boolean hasActualTypeArguments()
    {
      return false;
    }

    public JavaType getComponentType()
    {
      return null;
    }

    public JavaType getBaseComponentType()
    {
      return this;
    }

    public SourceClassBody getSourceBody()
    {
      return child(ClassBodyImpl.class);
    }

    /** The members in the body, in order. */
    <T> List<T> members(Class<T> type)
    {
      ClassBodyImpl body = child(ClassBodyImpl.class);
      return body == null ? new ArrayList<T>() : body.children(type);
    }

    /** The methods and constructors, in order. */
    public List<SourceMethod> getSourceMethods()
    {
      return members(SourceMethod.class);
    }

    public List<SourceFieldVariable> getSourceFieldVariables()
    {
      List<SourceFieldVariable> variables = new ArrayList<SourceFieldVariable>();
      for (FieldDeclImpl declaration : members(FieldDeclImpl.class))
        variables.addAll(declaration.children(SourceFieldVariable.class));
      return variables;
    }

    public Collection<JavaClass> getDeclaredClasses()
    {
      return new ArrayList<JavaClass>(members(ClassImpl.class));
    }

    /** The constructors declared here; the default one when there is none. */
    public Collection<JavaMethod> getDeclaredConstructors()
    {
      return Resolver.getDeclaredConstructors(this);
    }

    /** The methods declared here, constructors left out. */
    public Collection<JavaMethod> getDeclaredMethods()
    {
      List<JavaMethod> methods = new ArrayList<JavaMethod>();
      for (MethodImpl method : members(MethodImpl.class))
      {
        if (!method.isConstructor())
          methods.add(method);
      }
      return methods;
    }

    public Collection<JavaMethod> getDeclaredMethods(String name)
    {
      List<JavaMethod> methods = new ArrayList<JavaMethod>();
      for (JavaMethod method : getDeclaredMethods())
      {
        if (method.getName().equals(name))
          methods.add(method);
      }
      return methods;
    }

    /** The fields declared here: enum constants, then field variables. */
    public Collection<JavaField> getDeclaredFields()
    {
      List<JavaField> fields = new ArrayList<JavaField>();
      fields.addAll(members(EnumConstantImpl.class));
      fields.addAll(getSourceFieldVariables());
      return fields;
    }

    public JavaField getDeclaredField(String name)
    {
      for (JavaField field : getDeclaredFields())
      {
        if (field.getName().equals(name))
          return field;
      }
      return null;
    }

    public SourceSuperclassClause getSuperclassClause()
    {
      return child(SuperclassClauseImpl.class);
    }

    public SourceInterfacesClause getInterfacesClause()
    {
      return child(InterfacesClauseImpl.class);
    }

    public SourceTypeReference getSourceSuperclass()
    {
      SourceSuperclassClause clause = getSuperclassClause();
      return clause == null ? null : clause.getSourceSuperclass();
    }

    public void setSourceSuperclass(SourceTypeReference superclass)
    {
      Writer.setSourceSuperclass(this, superclass);
    }

    /**
     * The live list of the interfaces clause's type references; adding to it when there is no
     * clause yet makes one (Writer.addSourceInterface).
     */
    public List<SourceTypeReference> getSourceInterfaces()
    {
      final ClassImpl self = this;
      return new java.util.AbstractList<SourceTypeReference>()
      {
        private List<SourceTypeReference> list()
        {
          InterfacesClauseImpl clause = self.child(InterfacesClauseImpl.class);
          return clause == null ? new ArrayList<SourceTypeReference>() : clause.getSourceInterfaces();
        }

        public SourceTypeReference get(int index)
        {
          return list().get(index);
        }

        public int size()
        {
          InterfacesClauseImpl clause = self.child(InterfacesClauseImpl.class);
          return clause == null ? 0 : clause.children(SourceTypeReference.class).size();
        }

        public void add(int index, SourceTypeReference type)
        {
          InterfacesClauseImpl clause = self.child(InterfacesClauseImpl.class);
          if (clause == null)
            Writer.addSourceInterface(self, type);
          else
            clause.getSourceInterfaces().add(index, type);
        }

        public SourceTypeReference remove(int index)
        {
          return list().remove(index);
        }

        public SourceTypeReference set(int index, SourceTypeReference type)
        {
          return list().set(index, type);
        }
      };
    }

    public JavaPackage getPackage()
    {
      return Resolver.getPackage(this);
    }

    public JavaField getField(String name)
    {
      return Resolver.getField(this, name);
    }

    public boolean isSubtypeOf(JavaClass javaClass)
    {
      return Resolver.isSubtypeOf(this, javaClass);
    }

    public String getVMName()
    {
      return Resolver.getVMName(this);
    }

    public String getDescriptor()
    {
      return Resolver.getDescriptor(this);
    }

    public String getTypeSignature()
    {
      return Resolver.getTypeSignature(this);
    }

    public String getUniqueIdentifier()
    {
      return Resolver.getUniqueIdentifier(this);
    }

    public JavaClass getTypeErasure()
    {
      return Resolver.getTypeErasure(this);
    }

    public JavaType getSuperclass()
    {
      return Resolver.getSuperclass(this);
    }

    public Collection<JavaType> getInterfaces()
    {
      return Resolver.getInterfaces(this);
    }

    public Collection<JavaType> getHierarchy()
    {
      return Resolver.getHierarchy(this);
    }

    public boolean isAssignableFrom(JavaType type)
    {
      return Resolver.isAssignableFrom(this, type);
    }

    public Collection<JavaField> getFields()
    {
      return Resolver.getFields(this);
    }

    public Collection<JavaMethod> getMethods()
    {
      return Resolver.getMethods(this);
    }

    public Collection<JavaMethod> getMethods(String name)
    {
      return Resolver.getMethods(this, name);
    }

    public JavaMethod getMethod(String name, JavaType[] parameterTypes)
    {
      return Resolver.getMethod(this, name, parameterTypes);
    }

    public JavaMethod getDeclaredMethod(String name, JavaType[] parameterTypes)
    {
      return Resolver.getDeclaredMethod(this, name, parameterTypes);
    }

    public String toString()
    {
      return getQualifiedName();
    }
  }

  /** A class body, braces included (kind 4); holds the members. */
  public static class ClassBodyImpl extends ElementImpl implements SourceClassBody
  {
    public ClassBodyImpl(Node node)
    {
      super(Kinds.CLASS_BODY, node);
    }
  }

  /** "extends T" of a class (kind 22). */
  public static class SuperclassClauseImpl extends ElementImpl implements SourceSuperclassClause
  {
    public SuperclassClauseImpl(Node node)
    {
      super(Kinds.SUPERCLASS_CLAUSE, node);
    }

    public SourceTypeReference getSourceSuperclass()
    {
      return child(SourceTypeReference.class);
    }
  }

  /** "implements A, B" of a class, "extends A, B" of an interface (kind 15). */
  public static class InterfacesClauseImpl extends ElementImpl implements SourceInterfacesClause
  {
    public InterfacesClauseImpl(Node node)
    {
      super(Kinds.INTERFACES_CLAUSE, node);
    }

    public List<SourceTypeReference> getSourceInterfaces()
    {
      return new LiveList<SourceTypeReference>(this, SourceTypeReference.class);
    }
  }

  /** "throws A, B" (kind 24). */
  public static class ThrowsClauseImpl extends ElementImpl implements SourceThrowsClause
  {
    public ThrowsClauseImpl(Node node)
    {
      super(Kinds.THROWS_CLAUSE, node);
    }

    public List<SourceTypeReference> getSourceExceptions()
    {
      return new LiveList<SourceTypeReference>(this, SourceTypeReference.class);
    }
  }

  // ----------------------------------------------------------------------------------------
  // Members.

  /**
   * A method (19) or constructor (6). Children: doc comment, annotations, type parameters,
   * return type, name, parameter list (12), throws clause (24), block (2).
   */
  public static class MethodImpl extends Modified implements SourceMethod
  {
    public MethodImpl(int kind, Node node)
    {
      super(kind, node);
    }

    int implicitModifiers()
    {
      ClassImpl owner = enclosingClass(this);
      if (owner != null && owner.isInterface() && !isPrivate())
      {
        int bits = java.lang.reflect.Modifier.PUBLIC;
        if (getNode() instanceof MethodDeclaration && !((MethodDeclaration)getNode()).getBody().isPresent())
          bits |= java.lang.reflect.Modifier.ABSTRACT;
        return bits;
      }
      return 0;
    }

    public boolean isConstructor()
    {
      return getSymbolKind() == Kinds.CONSTRUCTOR;
    }

    public boolean isSynthetic()
    {
      return false;
    }

    public boolean isVarargs()
    {
      List<SourceVariable> parameters = getSourceParameters();
      if (parameters.isEmpty())
        return false;
      Node last = ((ElementImpl)parameters.get(parameters.size() - 1)).getNode();
      return last instanceof Parameter && ((Parameter)last).isVarArgs();
    }

    public boolean isDeprecated()
    {
      return isAnnotatedWith("Deprecated");
    }

    public SourceBlock getBlock()
    {
      return child(BlockImpl.class);
    }

    public SourceFormalParameterList getFormalParameterList()
    {
      return child(ParameterListImpl.class);
    }

    public List<SourceVariable> getSourceParameters()
    {
      ParameterListImpl list = child(ParameterListImpl.class);
      return list == null ? new ArrayList<SourceVariable>() : list.getSourceParameters();
    }

    public Collection<JavaVariable> getParameters()
    {
      return new ArrayList<JavaVariable>(getSourceParameters());
    }

    /** The return type as written; null for a constructor. */
    public SourceTypeReference getSourceReturnType()
    {
      return child(TypeRefImpl.class);
    }

    public void setSourceReturnType(SourceTypeReference returnType)
    {
      Writer.setSourceReturnType(this, returnType);
    }

    public SourceThrowsClause getThrowsClause()
    {
      return child(ThrowsClauseImpl.class);
    }

    public SourceClass getEnclosingClass()
    {
      return enclosingClass(this);
    }

    public JavaClass getOwningClass()
    {
      return enclosingClass(this);
    }

    public int getElementKind()
    {
      return 8;
    }

    public boolean hasSubsignatureOf(JavaMethod method)
    {
      return Resolver.hasSubsignatureOf(this, method);
    }

    public JavaType getResolvedType()
    {
      return Resolver.getResolvedType(this);
    }

    public JavaType getReturnType()
    {
      return Resolver.getReturnType(this);
    }

    public JavaType[] getParameterTypes()
    {
      return Resolver.getParameterTypes(this);
    }

    public Collection<JavaType> getExceptions()
    {
      return Resolver.getExceptions(this);
    }

    public Collection<JavaMethod> getOverriddenMethods()
    {
      return Resolver.getOverriddenMethods(this);
    }

    public JavaMethod getMethodErasure()
    {
      return Resolver.getMethodErasure(this);
    }

    public String getSignature()
    {
      return Resolver.getSignature(this);
    }

    public String getUniqueIdentifier()
    {
      return Resolver.getUniqueIdentifier(this);
    }

    public String toString()
    {
      ClassImpl owner = enclosingClass(this);
      return (owner == null ? "" : owner.getQualifiedName() + ".") + getName() + "()";
    }
  }

  /** A static or instance initializer (kind 5): its block. */
  public static class InitializerImpl extends Modified implements SourceClassInitializer
  {
    public InitializerImpl(Node node)
    {
      super(Kinds.CLASS_INITIALIZER, node);
    }

    public int getModifiers()
    {
      return getNode() instanceof com.github.javaparser.ast.body.InitializerDeclaration &&
             ((com.github.javaparser.ast.body.InitializerDeclaration)getNode()).isStatic() ?
             java.lang.reflect.Modifier.STATIC : 0;
    }

    public SourceClass getEnclosingClass()
    {
      return enclosingClass(this);
    }
  }

  /** A field declaration (kind 9): doc comment, annotations, type, then its variables (10). */
  public static class FieldDeclImpl extends Modified implements SourceFieldDeclaration
  {
    public FieldDeclImpl(Node node)
    {
      super(Kinds.FIELD_DECLARATION, node);
    }

    int implicitModifiers()
    {
      return isInInterface(this) ? java.lang.reflect.Modifier.PUBLIC | java.lang.reflect.Modifier.STATIC |
                                   java.lang.reflect.Modifier.FINAL : 0;
    }

    public List<SourceVariable> getVariables()
    {
      return new LiveList<SourceVariable>(this, SourceVariable.class);
    }

    public SourceClass getEnclosingClass()
    {
      return enclosingClass(this);
    }

    public SourceTypeReference getSourceType()
    {
      return child(TypeRefImpl.class);
    }

    public void setDocComment(SourceDocComment docComment)
    {
      Writer.setDocComment(this, docComment);
    }

    /** As a member, the declaration stands for its first variable. */
    private FieldVarImpl first()
    {
      return child(FieldVarImpl.class);
    }

    public String getName()
    {
      return first() == null ? null : first().getName();
    }

    public SourceName getNameElement()
    {
      return first() == null ? null : first().getNameElement();
    }

    public void setName(String name)
    {
      first().setName(name);
    }

    public JavaClass getOwningClass()
    {
      return getEnclosingClass();
    }

    public String getUniqueIdentifier()
    {
      return first() == null ? null : first().getUniqueIdentifier();
    }

    public JavaType getResolvedType()
    {
      return first() == null ? null : first().getResolvedType();
    }

    public int getElementKind()
    {
      return 5;
    }

    public oracle.javatools.parser.java.v2.model.SourceElement getSourceElement()
    {
      return this;
    }
  }

  /** A local variable declaration (kind 18): annotations, type, then its variables (17). */
  public static class LocalVarDeclImpl extends Modified implements SourceLocalVariableDeclaration
  {
    public LocalVarDeclImpl(Node node)
    {
      super(Kinds.LOCAL_VARIABLE_DECLARATION, node);
    }

    /** The VariableDeclarationExpr (the node may be its expression statement). */
    Node modifierNode()
    {
      Node node = getNode();
      if (node instanceof com.github.javaparser.ast.stmt.ExpressionStmt)
        return ((com.github.javaparser.ast.stmt.ExpressionStmt)node).getExpression();
      return node;
    }

    public List<SourceVariable> getVariables()
    {
      return new LiveList<SourceVariable>(this, SourceVariable.class);
    }

    public SourceTypeReference getSourceType()
    {
      return child(TypeRefImpl.class);
    }
  }

  /** A variable of a declaration: name, then initializer. Type and modifiers are the declaration's. */
  public abstract static class VariableImpl extends Modified implements SourceVariable
  {
    protected VariableImpl(int kind, Node node)
    {
      super(kind, node);
    }

    Node modifierNode()
    {
      ElementImpl declaration = getParentImpl();
      return declaration instanceof Modified ? ((Modified)declaration).modifierNode() : null;
    }

    int implicitModifiers()
    {
      ElementImpl declaration = getParentImpl();
      return declaration instanceof Modified ? ((Modified)declaration).implicitModifiers() : 0;
    }

    public SourceTypeReference getSourceType()
    {
      ElementImpl declaration = getParentImpl();
      return declaration == null ? null : declaration.child(TypeRefImpl.class);
    }

    public void setSourceType(SourceTypeReference sourceType)
    {
      Writer.setSourceType(this, sourceType);
    }

    public SourceExpression getInitializer()
    {
      return child(SourceExpression.class);
    }

    public SourceVariableDeclaration getOwningDeclaration()
    {
      ElementImpl declaration = getParentImpl();
      return declaration instanceof SourceVariableDeclaration ? (SourceVariableDeclaration)declaration : null;
    }

    public JavaType getResolvedType()
    {
      return Resolver.getResolvedType(this);
    }

    public JavaType getUnresolvedType()
    {
      return Resolver.getUnresolvedType(this);
    }
  }

  /** A field variable (kind 10). */
  public static class FieldVarImpl extends VariableImpl implements SourceFieldVariable
  {
    public FieldVarImpl(Node node)
    {
      super(Kinds.FIELD_VARIABLE, node);
    }

    /** The doc comment of the declaration, or null. */
    public SourceDocComment getDocComment()
    {
      ElementImpl declaration = getParentImpl();
      return declaration == null ? null : declaration.child(SourceDocComment.class);
    }

    public SourceClass getEnclosingClass()
    {
      ElementImpl declaration = getParentImpl();
      return declaration == null ? null : enclosingClass(declaration);
    }

    public JavaClass getOwningClass()
    {
      return getEnclosingClass();
    }

    public boolean isEnumConstant()
    {
      return false;
    }

    public boolean isDeprecated()
    {
      return isAnnotatedWith("Deprecated");
    }

    public int getElementKind()
    {
      return 5;
    }

    public String getUniqueIdentifier()
    {
      return Resolver.getUniqueIdentifier(this);
    }

    public String toString()
    {
      SourceClass owner = getEnclosingClass();
      return (owner == null ? "" : owner.getQualifiedName() + ".") + getName();
    }
  }

  /** A local variable (kind 17), of a declaration statement, a for loop or a resource. */
  public static class LocalVarImpl extends VariableImpl implements SourceLocalVariable
  {
    public LocalVarImpl(Node node)
    {
      super(Kinds.LOCAL_VARIABLE, node);
    }

    /** The innermost block holding the declaration. */
    public SourceBlock getOwningBlock()
    {
      return ancestor(this, BlockImpl.class);
    }

    public int getElementKind()
    {
      return 7;
    }
  }

  /**
   * A formal parameter (kind 13) of a method, constructor, lambda or catch clause: annotations,
   * type, name. Its modifiers are its own.
   */
  public static class ParameterImpl extends VariableImpl implements SourceFormalParameter
  {
    public ParameterImpl(Node node)
    {
      super(Kinds.FORMAL_PARAMETER, node);
    }

    Node modifierNode()
    {
      return getNode();
    }

    int implicitModifiers()
    {
      return 0;
    }

    public SourceTypeReference getSourceType()
    {
      return child(TypeRefImpl.class);
    }

    public SourceExpression getInitializer()
    {
      return null;
    }

    public SourceVariableDeclaration getOwningDeclaration()
    {
      return null;
    }

    public int getElementKind()
    {
      return 7;
    }
  }

  /** The parameters of a method or constructor, parentheses included (kind 12). */
  public static class ParameterListImpl extends ElementImpl implements SourceFormalParameterList
  {
    public ParameterListImpl(Node node)
    {
      super(Kinds.FORMAL_PARAMETER_LIST, node);
    }

    public List<SourceVariable> getSourceParameters()
    {
      return new LiveList<SourceVariable>(this, SourceVariable.class);
    }
  }

  /**
   * An enum constant (kind 7): doc comment, annotations, name, arguments (51), class body of its
   * own (an anonymous class, kind 3).
   */
  public static class EnumConstantImpl extends Modified implements SourceEnumConstant
  {
    public EnumConstantImpl(Node node)
    {
      super(Kinds.ENUM_CONSTANT, node);
    }

    Node modifierNode()
    {
      return null;
    }

    int implicitModifiers()
    {
      return java.lang.reflect.Modifier.PUBLIC | java.lang.reflect.Modifier.STATIC |
             java.lang.reflect.Modifier.FINAL;
    }

    public SourceTypeReference getSourceType()
    {
      return null;
    }

    public void setSourceType(SourceTypeReference sourceType)
    {
      Writer.setSourceType(this, sourceType);
    }

    public SourceExpression getInitializer()
    {
      return null;
    }

    public SourceVariableDeclaration getOwningDeclaration()
    {
      return null;
    }

    public SourceClass getEnclosingClass()
    {
      return enclosingClass(this);
    }

    public JavaClass getOwningClass()
    {
      return enclosingClass(this);
    }

    public boolean isEnumConstant()
    {
      return true;
    }

    public int getElementKind()
    {
      return 5;
    }

    /** The enum. */
    public JavaType getResolvedType()
    {
      return enclosingClass(this);
    }

    public JavaType getUnresolvedType()
    {
      return enclosingClass(this);
    }

    public String getUniqueIdentifier()
    {
      return Resolver.getUniqueIdentifier(this);
    }

    public String toString()
    {
      SourceClass owner = getEnclosingClass();
      return (owner == null ? "" : owner.getQualifiedName() + ".") + getName();
    }
  }

  /** A block, braces included (kind 2): a body, or the block of a block statement. */
  public static class BlockImpl extends ElementImpl implements SourceBlock
  {
    public BlockImpl(Node node)
    {
      super(Kinds.BLOCK, node);
    }
  }

  /** Kept so the class members list stays typed in one place. */
  static List<SourceMember> members(ClassImpl sourceClass)
  {
    return sourceClass.members(SourceMember.class);
  }
}
