/* Stand-in for the host IDE's Java source model: name resolution and the class hierarchy. */
package oracle.javatools.parser.java.v2.internal.model;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.AnnotationDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.EnumConstantDeclaration;
import com.github.javaparser.ast.body.EnumDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.RecordDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.AnnotationExpr;
import com.github.javaparser.ast.expr.ClassExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.ObjectCreationExpr;
import com.github.javaparser.ast.expr.SuperExpr;
import com.github.javaparser.ast.expr.ThisExpr;
import com.github.javaparser.ast.expr.TypeExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.ExplicitConstructorInvocationStmt;
import com.github.javaparser.ast.stmt.ForEachStmt;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.ast.type.TypeParameter;
import com.github.javaparser.resolution.Context;
import com.github.javaparser.resolution.declarations.ResolvedConstructorDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedMethodLikeDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedTypeDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedTypeParameterDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedValueDeclaration;
import com.github.javaparser.resolution.model.SymbolReference;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFacade;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFactory;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.DefaultConstructorDeclaration;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserFieldDeclaration;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserVariableDeclaration;

import oracle.javatools.parser.java.v2.common.CommonUtilities;
import oracle.javatools.parser.java.v2.common.PrimitiveType;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaElement;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.JavaTypeVariable;
import oracle.javatools.parser.java.v2.model.JavaVariable;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.doc.SourceDocBlockTag;
import oracle.javatools.parser.java.v2.model.expression.SourceTypeExpression;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.jdeveloper.java.JavaManager;

/**
 * Resolution for the element classes, which delegate to the static method of the same name, and
 * the class hierarchy for every type (source, JDK, array, primitive). Names resolve through
 * JavaParser's symbol solver over the project's source files (TypeSolverImpl); what it finds is
 * mapped back to the project's own elements (ElementImpl.forNode) or to reflection types. A name
 * that does not resolve gives null.
 */
public final class Resolver
{
  /** JavaElement.getElementKind() numbers. */
  public static final int KIND_CLASS = 3;
  public static final int KIND_FIELD = 5;
  public static final int KIND_VARIABLE = 7;
  public static final int KIND_METHOD = 8;

  private Resolver()
  {
  }

  // ---------------------------------------------------------------- JavaProvider (JavaManager)

  public static JavaClass getClass(JavaManager self, String qualifiedName)
  {
    if (qualifiedName == null)
      return null;
    SourceClass sourceClass = getSourceClass(self, qualifiedName);
    return sourceClass != null ? sourceClass : ReflectClass.forName(qualifiedName);
  }

  public static SourceClass getSourceClass(JavaManager self, String qualifiedName)
  {
    if (qualifiedName == null)
      return null;
    TypeSolverImpl solver = TypeSolverImpl.forManager(self);
    solver.refresh();
    TypeDeclaration<?> type = solver.findSourceType(qualifiedName);
    ElementImpl element = ElementImpl.forNode(type);
    return element instanceof SourceClass ? (SourceClass)element : null;
  }

  public static JavaPackage getPackage(JavaManager self, String name)
  {
    return ReflectPackage.find(self, name);
  }

  public static JavaType getArrayType(JavaManager self, JavaType componentType, int dimension)
  {
    return componentType == null ? null : ReflectArray.of(componentType, dimension);
  }

  /**
   * The JavaElement kind of an element: 3 class, 5 field or enum constant, 7 local variable or
   * parameter, 8 method or constructor; 0 for anything else (a type variable, say).
   */
  public static int getElementKind(JavaElement self)
  {
    if (self instanceof JavaClass)
      return KIND_CLASS;
    if (self instanceof JavaField)
      return KIND_FIELD;
    if (self instanceof JavaMethod)
      return KIND_METHOD;
    if (self instanceof JavaVariable)
      return KIND_VARIABLE;
    return 0;
  }

  // ---------------------------------------------------------------- solving

  /** The solver for the element's project, brought up to date. */
  static TypeSolverImpl solverFor(SourceElement element)
  {
    SourceFileImpl file = element instanceof ElementImpl ? ((ElementImpl)element).getFileImpl() : null;
    TypeSolverImpl solver = TypeSolverImpl.forFile(file);
    solver.refresh();
    Node node = nodeOf(element);
    if (node != null)
      node.findCompilationUnit().ifPresent(solver::attach);
    return solver;
  }

  static JavaParserFacade facadeFor(SourceElement element)
  {
    return solverFor(element).getFacade();
  }

  static Node nodeOf(SourceElement element)
  {
    return element instanceof ElementImpl ? ((ElementImpl)element).getNode() : null;
  }

  /** The node of the element, or of its nearest ancestor that has one. */
  private static Node scopeNodeOf(SourceElement element)
  {
    for (SourceElement e = element; e != null; e = e.getParent())
    {
      Node node = nodeOf(e);
      if (node != null && !(node instanceof Comment))
        return node;
    }
    return null;
  }

  /** A type named as code written at the node would see it, or null. */
  public static JavaType resolveTypeName(SourceElement scope, String name)
  {
    if (name == null)
      return null;
    String text = name.trim();
    int dimension = 0;
    while (text.endsWith("[]"))
    {
      dimension++;
      text = text.substring(0, text.length() - 2).trim();
    }
    if (text.endsWith("..."))
    {
      dimension++;
      text = text.substring(0, text.length() - 3).trim();
    }
    int angle = text.indexOf('<');
    if (angle >= 0)
      text = text.substring(0, angle).trim();
    JavaType type = PrimitiveType.lookupPrimitive(text);
    if (type == null)
    {
      Node node = scopeNodeOf(scope);
      if (node == null)
        return null;
      try
      {
        TypeSolverImpl solver = solverFor(scope);
        SymbolReference<ResolvedTypeDeclaration> ref = JavaParserFactory.getContext(node, solver).solveType(text);
        if (ref.isSolved())
          type = toType(ref.getCorrespondingDeclaration());
        if (type == null)
        {
          TypeDeclaration<?> sourceType = solver.findSourceType(text);
          type = sourceType != null ? classOf(sourceType) : ReflectClass.forName(text);
        }
      }
      catch (RuntimeException | StackOverflowError e)
      {
        return null;
      }
    }
    return type == null ? null : ReflectArray.of(type, dimension);
  }

  // ---------------------------------------------------------------- mapping back to the model

  /** The model type of a JavaParser type: elements for source types, reflection for the JDK. */
  static JavaType toType(ResolvedType type)
  {
    if (type == null || type.isNull())
      return null;
    if (type.isVoid())
      return PrimitiveType.lookupPrimitive("void");
    if (type.isPrimitive())
      return PrimitiveType.lookupPrimitive(type.asPrimitive().describe());
    if (type.isArray())
    {
      JavaType component = toType(type.asArrayType().getComponentType());
      return component == null ? null : ReflectArray.of(component);
    }
    if (type.isReferenceType())
      return toClass(type.asReferenceType().getTypeDeclaration().orElse(null));
    if (type.isTypeVariable())
      return toType(type.asTypeParameter());
    if (type.isWildcard())
      return type.asWildcard().isExtends() ? toType(type.asWildcard().getBoundedType()) : objectClass();
    if (type.isConstraint())
      return toType(type.asConstraintType().getBound());
    if (type.isUnionType())
    {
      Optional<? extends ResolvedType> common = type.asUnionType().getCommonAncestor();
      return common.isPresent() ? toType(common.get()) : toType(type.asUnionType().getElements().get(0));
    }
    return null;
  }

  private static JavaType toType(ResolvedTypeDeclaration declaration)
  {
    if (declaration == null)
      return null;
    if (declaration.isTypeParameter())
    {
      ResolvedTypeParameterDeclaration parameter = declaration.asTypeParameter();
      ElementImpl element = ElementImpl.forNode(parameter.toAst().orElse(null));
      if (element instanceof JavaType)
        return (JavaType)element;
      for (ResolvedTypeParameterDeclaration.Bound bound : parameter.getBounds())
        if (bound.isExtends())
          return toType(bound.getType());
      return objectClass();
    }
    return declaration.isReferenceType() ? toClass(declaration.asReferenceType()) : null;
  }

  /** The class of a JavaParser type declaration: its element, or its JDK class. */
  static JavaClass toClass(ResolvedReferenceTypeDeclaration declaration)
  {
    if (declaration == null)
      return null;
    Optional<Node> node = declaration.toAst();
    if (node.isPresent())
      return classOf(node.get());
    return ReflectClass.forName(declaration.getQualifiedName());
  }

  /** The class element of a type declaration node, or of an anonymous class's creation. */
  static JavaClass classOf(Node node)
  {
    ElementImpl element = ElementImpl.forNode(node);
    if (element instanceof JavaClass)
      return (JavaClass)element;
    if (element != null && node instanceof ObjectCreationExpr)
      for (ElementImpl child : element.getChildImpls())
        if (child instanceof JavaClass)
          return (JavaClass)child;
    return null;
  }

  /** The method or constructor of a JavaParser declaration. */
  static JavaMethod toMethod(ResolvedMethodLikeDeclaration declaration)
  {
    if (declaration == null)
      return null;
    if (declaration instanceof DefaultConstructorDeclaration)
    {
      JavaClass owner = toClass(declaration.declaringType());
      return owner instanceof SourceClass ? DefaultConstructor.of((SourceClass)owner) : null;
    }
    Optional<Node> node = declaration.toAst();
    if (node.isPresent())
    {
      ElementImpl element = ElementImpl.forNode(node.get());
      return element instanceof JavaMethod ? (JavaMethod)element : null;
    }
    JavaClass owner = toClass(declaration.declaringType());
    if (!(owner instanceof ReflectClass))
      return null;
    Class<?> cls = ((ReflectClass)owner).getReflectedClass();
    boolean constructor = declaration instanceof ResolvedConstructorDeclaration;
    List<Executable> candidates = new ArrayList<Executable>();
    try
    {
      if (constructor)
        Collections.addAll(candidates, cls.getDeclaredConstructors());
      else
        for (Method method : cls.getDeclaredMethods())
          if (method.getName().equals(declaration.getName()) && !method.isBridge())
            candidates.add(method);
    }
    catch (LinkageError e)
    {
      return null;
    }
    Executable single = null;
    int count = 0;
    for (Executable executable : candidates)
    {
      if (executable.getParameterCount() != declaration.getNumberOfParams())
        continue;
      single = executable;
      count++;
      if (sameParameters(executable, declaration))
        return ReflectMethod.of(executable);
    }
    return count == 1 ? ReflectMethod.of(single) : null;
  }

  private static boolean sameParameters(Executable executable, ResolvedMethodLikeDeclaration declaration)
  {
    Class<?>[] types = executable.getParameterTypes();
    try
    {
      for (int i = 0; i < types.length; i++)
      {
        JavaType type = toType(declaration.getParam(i).getType().erasure());
        if (type == null || !type.getDescriptor().equals(ReflectClass.typeOf(types[i]).getDescriptor()))
          return false;
      }
      return true;
    }
    catch (RuntimeException e)
    {
      return false;
    }
  }

  /** The variable, field or enum constant of a JavaParser value declaration. */
  static JavaHasType toValue(ResolvedValueDeclaration declaration)
  {
    if (declaration == null)
      return null;
    Node node = null;
    if (declaration instanceof JavaParserFieldDeclaration)
      node = ((JavaParserFieldDeclaration)declaration).getVariableDeclarator();
    else if (declaration instanceof JavaParserVariableDeclaration)
      node = ((JavaParserVariableDeclaration)declaration).getVariableDeclarator();
    else
      node = declaration.toAst().orElse(null);
    // A field inherited or declared with others gives its whole declaration: take the variable.
    if (node instanceof FieldDeclaration || node instanceof VariableDeclarationExpr)
    {
      NodeList<VariableDeclarator> variables = node instanceof FieldDeclaration
        ? ((FieldDeclaration)node).getVariables() : ((VariableDeclarationExpr)node).getVariables();
      for (VariableDeclarator variable : variables)
        if (variable.getNameAsString().equals(declaration.getName()))
          node = variable;
    }
    if (node != null)
    {
      ElementImpl element = ElementImpl.forNode(node);
      return element instanceof JavaHasType ? (JavaHasType)element : null;
    }
    if (declaration.isField() || declaration.isEnumConstant())
    {
      ResolvedTypeDeclaration owner = declaration.isField() ? declaration.asField().declaringType()
        : declaration.asEnumConstant().getType().asReferenceType().getTypeDeclaration().orElse(null);
      JavaClass ownerClass = owner == null || !owner.isReferenceType() ? null : toClass(owner.asReferenceType());
      if (ownerClass instanceof ReflectClass)
      {
        try
        {
          Field field = ((ReflectClass)ownerClass).getReflectedClass().getDeclaredField(declaration.getName());
          return ReflectField.of(field);
        }
        catch (NoSuchFieldException | LinkageError e)
        {
          return ownerClass.getDeclaredField(declaration.getName());
        }
      }
    }
    return null;
  }

  /** What a JavaParser declaration stands for in the model. */
  static JavaHasType toObject(ResolvedDeclaration declaration)
  {
    if (declaration == null)
      return null;
    if (declaration instanceof ResolvedMethodLikeDeclaration)
      return toMethod((ResolvedMethodLikeDeclaration)declaration);
    if (declaration instanceof ResolvedValueDeclaration)
      return toValue((ResolvedValueDeclaration)declaration);
    if (declaration instanceof ResolvedTypeDeclaration)
      return toType((ResolvedTypeDeclaration)declaration);
    return null;
  }

  static ReflectClass objectClass()
  {
    return ReflectClass.of(Object.class);
  }

  // ---------------------------------------------------------------- elements: types and objects

  /**
   * The type of an element: a class or type parameter is its own type; a type reference the type
   * it names; an expression its type; a variable its declared type; a method its return type; an
   * annotation its annotation type.
   */
  public static JavaType getResolvedType(SourceElement self)
  {
    if (self instanceof JavaType)
      return (JavaType)self;
    if (self instanceof JavaMethod)
      return getReturnType(self);
    if (self instanceof SourceTypeExpression)
    {
      SourceTypeReference reference = ((SourceTypeExpression)self).getSourceType();
      return reference == null ? null : reference.getResolvedType();
    }
    Node node = nodeOf(self);
    if (node == null && self instanceof SourceTypeReference)
      return resolveTypeName(self, ((SourceTypeReference)self).getName());
    if (self instanceof SourceTypeReference && ((ElementImpl)self).getFileImpl() == null)
    {
      // A detached type (made by a file's factory): named as in the file it was made for.
      SourceFile owner = self.getOwningSourceFile();
      return resolveTypeName(owner != null ? owner : self, ((ElementImpl)self).getText());
    }
    if (node == null)
      return null;
    try
    {
      JavaParserFacade facade = facadeFor(self);
      if (node instanceof Type)
        return typeOf((Type)node, facade);
      if (node instanceof Name)
        return typeNamed(((Name)node).asString(), node, facade);
      if (node instanceof AnnotationExpr)
      {
        SymbolReference<?> ref = facade.solve((AnnotationExpr)node);
        return ref.isSolved() ? toType((ResolvedTypeDeclaration)ref.getCorrespondingDeclaration()) : null;
      }
      if (node instanceof VariableDeclarator || node instanceof Parameter)
        return variableType(node, facade);
      if (node instanceof EnumConstantDeclaration)
        return classOf(node.getParentNode().orElse(null));
      if (node instanceof FieldDeclaration)
        return variableType(((FieldDeclaration)node).getVariable(0), facade);
      if (node instanceof VariableDeclarationExpr)
        return variableType(((VariableDeclarationExpr)node).getVariable(0), facade);
      if (node instanceof ExplicitConstructorInvocationStmt)
        return PrimitiveType.lookupPrimitive("void");
      if (node instanceof Expression)
      {
        if (node instanceof TypeExpr)
          return typeOf(((TypeExpr)node).getType(), facade);
        try
        {
          return toType(facade.getType(node));
        }
        catch (RuntimeException e)
        {
          // A name that stands for a class has the class as its type.
          return (JavaType)typeNamed((Expression)node, self, facade);
        }
      }
    }
    catch (RuntimeException | StackOverflowError e)
    {
      return null;
    }
    return null;
  }

  private static JavaType typeOf(Type type, JavaParserFacade facade)
  {
    if (type.isVarType())
    {
      Node parent = type.getParentNode().orElse(null);
      if (parent instanceof VariableDeclarator || parent instanceof Parameter)
        return variableType(parent, facade);
      return null;
    }
    return toType(facade.convertToUsage(type));
  }

  /** The declared (or, for var, inferred) type of a variable or parameter node. */
  private static JavaType variableType(Node node, JavaParserFacade facade)
  {
    if (node instanceof Parameter)
    {
      Parameter parameter = (Parameter)node;
      JavaType type;
      if (parameter.getType().isUnknownType() || parameter.getType().isVarType())
        type = toType(facade.getTypeSolver() == null ? null : parameter.resolve().getType());
      else
        type = toType(facade.convertToUsage(parameter.getType()));
      return parameter.isVarArgs() && type != null ? ReflectArray.of(type) : type;
    }
    VariableDeclarator declarator = (VariableDeclarator)node;
    if (!declarator.getType().isVarType())
      return toType(facade.convertToUsage(declarator.getType()));
    Node declaration = declarator.getParentNode().orElse(null);
    Node owner = declaration == null ? null : declaration.getParentNode().orElse(null);
    if (owner instanceof ForEachStmt)
    {
      ResolvedType iterable = facade.getType(((ForEachStmt)owner).getIterable());
      if (iterable.isArray())
        return toType(iterable.asArrayType().getComponentType());
      return toType(declarator.resolve().getType());
    }
    if (declarator.getInitializer().isPresent())
      return toType(facade.getType(declarator.getInitializer().get()));
    return null;
  }

  /**
   * What a name, field access, call, creation or doc reference stands for: a class, field, local
   * variable or parameter, or method; this and super give their class.
   */
  public static JavaHasType getResolvedObject(SourceElement self)
  {
    if (self instanceof SourceDocReference)
      return getDocObject((SourceDocReference)self);
    if (self instanceof SourceTypeExpression)
      return getResolvedType(self);
    Node node = nodeOf(self);
    if (node == null)
      return null;
    try
    {
      JavaParserFacade facade = facadeFor(self);
      if (node instanceof MethodCallExpr || node instanceof ObjectCreationExpr
          || node instanceof ExplicitConstructorInvocationStmt)
        return getResolvedMethod(self);
      if (node instanceof ThisExpr || node instanceof SuperExpr)
      {
        JavaType type = toType(facade.getType((Expression)node));
        return type == null ? null : new InstanceObject(type);
      }
      if (node instanceof NameExpr || node instanceof FieldAccessExpr)
      {
        JavaHasType value = null;
        try
        {
          SymbolReference<? extends ResolvedValueDeclaration> ref = node instanceof NameExpr
            ? facade.solve((NameExpr)node) : facade.solve((FieldAccessExpr)node);
          if (ref.isSolved())
            value = toValue(ref.getCorrespondingDeclaration());
        }
        catch (RuntimeException e)
        {
          value = null;
        }
        if (value == null && node instanceof FieldAccessExpr
            && ((FieldAccessExpr)node).getNameAsString().equals("length"))
          return null;
        return value != null ? value : typeNamed((Expression)node, self, facade);
      }
      if (node instanceof TypeExpr || node instanceof Type)
        return getResolvedType(self);
    }
    catch (RuntimeException | StackOverflowError e)
    {
      return null;
    }
    return null;
  }

  /** The class a name or dotted name stands for where it is written, or null. */
  private static JavaHasType typeNamed(Expression expression, SourceElement self, JavaParserFacade facade)
  {
    if (expression instanceof TypeExpr)
      return typeOf(((TypeExpr)expression).getType(), facade);
    if (expression instanceof ClassExpr)
      return null;
    if (!(expression instanceof NameExpr) && !(expression instanceof FieldAccessExpr))
      return null;
    if (expression instanceof NameExpr)
    {
      // A variable of that name hides the class.
      try
      {
        if (facade.solve((NameExpr)expression).isSolved())
          return null;
      }
      catch (RuntimeException e)
      {
        // Not a variable.
      }
    }
    else if (!isDottedName(expression))
      return null;
    return typeNamed(expression.toString(), expression, facade);
  }

  /** The class a (possibly qualified) name stands for at the node, or null. */
  private static JavaType typeNamed(String name, Node node, JavaParserFacade facade)
  {
    try
    {
      Context context = JavaParserFactory.getContext(node, facade.getTypeSolver());
      SymbolReference<ResolvedTypeDeclaration> ref = context.solveType(name);
      if (ref.isSolved())
        return toType(ref.getCorrespondingDeclaration());
    }
    catch (RuntimeException e)
    {
      // Try the qualified name below.
    }
    TypeSolverImpl solver = (TypeSolverImpl)facade.getTypeSolver();
    TypeDeclaration<?> sourceType = solver.findSourceType(name);
    if (sourceType != null)
      return classOf(sourceType);
    return name.indexOf('.') > 0 ? ReflectClass.forName(name) : null;
  }

  private static boolean isDottedName(Expression expression)
  {
    while (expression instanceof FieldAccessExpr)
      expression = ((FieldAccessExpr)expression).getScope();
    return expression instanceof NameExpr;
  }

  /** The method or constructor a call, creation or this(..)/super(..) binds to. */
  public static JavaMethod getResolvedMethod(SourceElement self)
  {
    Node node = nodeOf(self);
    if (node == null)
      return null;
    try
    {
      JavaParserFacade facade = facadeFor(self);
      SymbolReference<? extends ResolvedMethodLikeDeclaration> ref;
      if (node instanceof MethodCallExpr)
        ref = facade.solve((MethodCallExpr)node);
      else if (node instanceof ObjectCreationExpr && ((ObjectCreationExpr)node).getAnonymousClassBody().isPresent())
        return superConstructor((ObjectCreationExpr)node, facade);
      else if (node instanceof ObjectCreationExpr)
        ref = facade.solve((ObjectCreationExpr)node);
      else if (node instanceof ExplicitConstructorInvocationStmt)
        ref = facade.solve((ExplicitConstructorInvocationStmt)node);
      else
        return null;
      return ref.isSolved() ? toMethod(ref.getCorrespondingDeclaration()) : null;
    }
    catch (RuntimeException | StackOverflowError e)
    {
      return null;
    }
  }

  /** The constructor of the class an anonymous class extends that its creation calls (none for an interface). */
  private static JavaMethod superConstructor(ObjectCreationExpr creation, JavaParserFacade facade)
  {
    JavaType base = toType(facade.convertToUsage(creation.getType()));
    if (!(base instanceof JavaClass) || base.isInterface())
      return null;
    NodeList<Expression> arguments = creation.getArguments();
    JavaType[] argumentTypes = new JavaType[arguments.size()];
    for (int i = 0; i < argumentTypes.length; i++)
    {
      try
      {
        argumentTypes[i] = toType(facade.getType(arguments.get(i)));
      }
      catch (RuntimeException e)
      {
        argumentTypes[i] = null;
      }
    }
    Collection<JavaMethod> constructors = ((JavaClass)base).getDeclaredConstructors();
    if (constructors.isEmpty() && base instanceof SourceClass)
      return DefaultConstructor.of((SourceClass)base);
    return mostSpecific(constructors, argumentTypes);
  }

  /** What the qualifier of a call resolves to, or null when it has none. */
  public static JavaHasType getResolvedLhs(SourceElement self)
  {
    Node node = nodeOf(self);
    Expression scope = node instanceof MethodCallExpr ? ((MethodCallExpr)node).getScope().orElse(null)
      : node instanceof ObjectCreationExpr ? ((ObjectCreationExpr)node).getScope().orElse(null) : null;
    if (scope == null)
      return null;
    ElementImpl element = ElementImpl.forNode(scope);
    if (element != null)
      return getResolvedObject(element);
    return null;
  }

  /** What an import names: its class, or for a static import the members of that name. */
  public static Collection<JavaElement> getImportedElements(SourceElement self)
  {
    Node node = nodeOf(self);
    List<JavaElement> elements = new ArrayList<JavaElement>();
    if (!(node instanceof com.github.javaparser.ast.ImportDeclaration))
      return elements;
    com.github.javaparser.ast.ImportDeclaration importDeclaration = (com.github.javaparser.ast.ImportDeclaration)node;
    String name = importDeclaration.getNameAsString();
    TypeSolverImpl solver = solverFor(self);
    if (importDeclaration.isAsterisk())
    {
      JavaClass cls = findClass(solver, name);
      if (cls != null)
      {
        if (importDeclaration.isStatic())
        {
          elements.addAll(cls.getFields());
          elements.addAll(cls.getMethods());
        }
        else
          elements.addAll(cls.getDeclaredClasses());
      }
      else
      {
        JavaPackage javaPackage = ReflectPackage.find(solver.getManager(), name);
        if (javaPackage != null)
          elements.add(javaPackage);
      }
      return elements;
    }
    if (!importDeclaration.isStatic())
    {
      JavaClass cls = findClass(solver, name);
      if (cls != null)
        elements.add(cls);
      return elements;
    }
    int dot = name.lastIndexOf('.');
    JavaClass cls = dot < 0 ? null : findClass(solver, name.substring(0, dot));
    if (cls != null)
    {
      String member = name.substring(dot + 1);
      for (JavaField field : cls.getFields())
        if (field.getName().equals(member))
          elements.add(field);
      elements.addAll(cls.getMethods(member));
      for (JavaClass inner : cls.getDeclaredClasses())
        if (inner.getName().equals(member))
          elements.add(inner);
    }
    return elements;
  }

  private static JavaClass findClass(TypeSolverImpl solver, String qualifiedName)
  {
    TypeDeclaration<?> type = solver.findSourceType(qualifiedName);
    return type != null ? classOf(type) : ReflectClass.forName(qualifiedName);
  }

  // ---------------------------------------------------------------- doc comment references

  /**
   * What a doc reference names: "C", "p.C", "C#m(int)", "#f", or, under @param, a parameter of
   * the documented method.
   */
  static JavaHasType getDocObject(SourceDocReference self)
  {
    SourceVariable parameter = getResolvedParameter(self);
    if (parameter != null)
      return parameter;
    String text = docReferenceText(self);
    if (text.isEmpty())
      return null;
    int hash = text.indexOf('#');
    String typePart = hash < 0 ? text : text.substring(0, hash);
    JavaType type = typePart.isEmpty() ? documentedClass(self) : resolveTypeName(self, typePart);
    if (hash < 0 || !(type instanceof JavaClass))
      return hash < 0 ? type : null;
    JavaClass cls = (JavaClass)type;
    String member = text.substring(hash + 1);
    int paren = member.indexOf('(');
    String name = (paren < 0 ? member : member.substring(0, paren)).trim();
    boolean constructor = name.equals(cls.getName());
    if (paren < 0)
    {
      JavaField field = getField(cls, name);
      if (field != null)
        return field;
      Collection<JavaMethod> methods = constructor ? cls.getDeclaredConstructors() : cls.getMethods(name);
      return methods.isEmpty() ? null : methods.iterator().next();
    }
    int close = member.lastIndexOf(')');
    String arguments = member.substring(paren + 1, close < paren ? member.length() : close).trim();
    List<JavaType> types = new ArrayList<JavaType>();
    if (!arguments.isEmpty())
      for (String argument : arguments.split(","))
      {
        String typeName = argument.trim();
        int space = typeName.indexOf(' ');
        if (space > 0)
          typeName = typeName.substring(0, space);
        types.add(resolveTypeName(self, typeName));
      }
    JavaType[] parameterTypes = types.toArray(new JavaType[types.size()]);
    Collection<JavaMethod> methods = constructor ? cls.getDeclaredConstructors() : cls.getMethods(name);
    for (JavaMethod method : methods)
      if (CommonUtilities.matchMethod(method, parameterTypes))
        return method;
    return null;
  }

  /** The member (or class) a doc reference names. */
  public static JavaMember getResolvedMember(SourceElement self)
  {
    JavaHasType object = self instanceof SourceDocReference ? getDocObject((SourceDocReference)self) : null;
    return object instanceof JavaMember ? (JavaMember)object : null;
  }

  /** For a reference under @param, the parameter of the documented method it names. */
  public static SourceVariable getResolvedParameter(SourceElement self)
  {
    SourceElement parent = self.getParent();
    if (!(parent instanceof SourceDocBlockTag) || !"@param".equals(((SourceDocBlockTag)parent).getName()))
      return null;
    String name = docReferenceText(self);
    for (SourceElement e = parent; e != null; e = e.getParent())
      if (e instanceof SourceMethod)
      {
        for (SourceVariable variable : ((SourceMethod)e).getSourceParameters())
          if (variable.getName().equals(name))
            return variable;
        return null;
      }
    return null;
  }

  private static String docReferenceText(SourceElement self)
  {
    String text = self instanceof SourceDocReference ? ((SourceDocReference)self).getDocText() : null;
    if (text == null)
      text = self.getText();
    text = text == null ? "" : text.trim();
    int depth = 0;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '(')
        depth++;
      else if (c == ')')
        depth--;
      else if (Character.isWhitespace(c) && depth == 0)
        return text.substring(0, i);
    }
    return text;
  }

  /** The class a doc comment documents (or whose member it documents). */
  private static JavaType documentedClass(SourceElement self)
  {
    for (SourceElement e = self.getParent(); e != null; e = e.getParent())
      if (e instanceof JavaClass)
        return (JavaClass)e;
    return null;
  }

  // ---------------------------------------------------------------- CallerContext

  /** The variable, field or class a simple name refers to at the scope. */
  public static JavaHasType resolveExpressionName(SourceElement scope, String name)
  {
    Node node = scopeNodeOf(scope);
    if (node == null || name == null)
      return null;
    try
    {
      TypeSolverImpl solver = solverFor(scope);
      Context context = JavaParserFactory.getContext(node, solver);
      SymbolReference<? extends ResolvedValueDeclaration> ref = context.solveSymbol(name);
      if (ref.isSolved())
        return toValue(ref.getCorrespondingDeclaration());
    }
    catch (RuntimeException | StackOverflowError e)
    {
      // Try a class below.
    }
    JavaType type = resolveTypeName(scope, name);
    return type instanceof JavaClass ? type : null;
  }

  /**
   * The method a call made at the scope would bind to: with a receiver, among its methods; else
   * among those of the enclosing classes, innermost first.
   */
  public static JavaMethod resolveMethod(SourceElement scope, JavaType receiver, String name, JavaType[] argumentTypes)
  {
    if (receiver != null)
      return mostSpecific(receiver.getMethods(name), argumentTypes);
    for (SourceElement e = scope; e != null; e = e.getParent())
    {
      if (e instanceof JavaClass)
      {
        JavaMethod method = mostSpecific(((JavaClass)e).getMethods(name), argumentTypes);
        if (method != null)
          return method;
      }
    }
    return null;
  }

  private static JavaMethod mostSpecific(Collection<JavaMethod> methods, JavaType[] argumentTypes)
  {
    JavaMethod best = null;
    for (JavaMethod method : methods)
    {
      if (argumentTypes == null || !applicable(method, argumentTypes))
        continue;
      if (best == null || applicable(best, method.getParameterTypes()))
        best = method;
    }
    return best;
  }

  private static boolean applicable(JavaMethod method, JavaType[] argumentTypes)
  {
    JavaType[] parameterTypes = method.getParameterTypes();
    if (parameterTypes.length != argumentTypes.length)
      return false;
    for (int i = 0; i < parameterTypes.length; i++)
      if (argumentTypes[i] != null && !isAssignableFrom(parameterTypes[i], argumentTypes[i]))
        return false;
    return true;
  }

  // ---------------------------------------------------------------- source classes

  public static JavaType getSuperclass(JavaType self)
  {
    if (self instanceof JavaTypeVariable)
      return typeVariableSuperclass((JavaTypeVariable)self);
    if (!(self instanceof SourceElement) || self.isInterface())
      return null;
    Node node = nodeOf((SourceElement)self);
    if (node instanceof EnumDeclaration)
      return ReflectClass.of(Enum.class);
    if (node instanceof RecordDeclaration)
      return ReflectClass.of(Record.class);
    if (node instanceof ClassOrInterfaceDeclaration)
    {
      NodeList<ClassOrInterfaceType> extended = ((ClassOrInterfaceDeclaration)node).getExtendedTypes();
      if (!extended.isEmpty())
      {
        JavaType type = resolveSupertype(self, extended.get(0));
        if (type != null)
          return type;
      }
      return isJavaLangObject(self) ? null : objectClass();
    }
    JavaClass anonymousBase = anonymousBase((SourceElement)self);
    if (anonymousBase != null)
      return anonymousBase.isInterface() ? objectClass() : anonymousBase;
    return objectClass();
  }

  public static Collection<JavaType> getInterfaces(JavaType self)
  {
    List<JavaType> interfaces = new ArrayList<JavaType>();
    if (!(self instanceof SourceElement))
      return interfaces;
    if (self instanceof JavaTypeVariable)
      return typeVariableInterfaces((JavaTypeVariable)self);
    Node node = nodeOf((SourceElement)self);
    NodeList<ClassOrInterfaceType> types = null;
    if (node instanceof ClassOrInterfaceDeclaration)
    {
      ClassOrInterfaceDeclaration declaration = (ClassOrInterfaceDeclaration)node;
      types = declaration.isInterface() ? declaration.getExtendedTypes() : declaration.getImplementedTypes();
    }
    else if (node instanceof EnumDeclaration)
      types = ((EnumDeclaration)node).getImplementedTypes();
    else if (node instanceof RecordDeclaration)
      types = ((RecordDeclaration)node).getImplementedTypes();
    else if (node instanceof AnnotationDeclaration)
      interfaces.add(ReflectClass.of(java.lang.annotation.Annotation.class));
    else
    {
      JavaClass anonymousBase = anonymousBase((SourceElement)self);
      if (anonymousBase != null && anonymousBase.isInterface())
        interfaces.add(anonymousBase);
    }
    if (types != null)
      for (ClassOrInterfaceType type : types)
      {
        JavaType resolved = resolveSupertype(self, type);
        if (resolved != null)
          interfaces.add(resolved);
      }
    return interfaces;
  }

  private static JavaType resolveSupertype(JavaType self, ClassOrInterfaceType type)
  {
    try
    {
      JavaType resolved = toType(facadeFor((SourceElement)self).convertToUsage(type));
      return resolved == self ? null : resolved;
    }
    catch (RuntimeException | StackOverflowError e)
    {
      return null;
    }
  }

  private static boolean isJavaLangObject(JavaType type)
  {
    return "java.lang.Object".equals(type.getQualifiedName());
  }

  /** The class or interface an anonymous class's creation names, or null. */
  private static JavaClass anonymousBase(SourceElement self)
  {
    for (SourceElement e = self.getParent(); e != null; e = e.getParent())
    {
      Node node = nodeOf(e);
      if (node instanceof ObjectCreationExpr)
      {
        try
        {
          JavaType type = toType(facadeFor(e).convertToUsage(((ObjectCreationExpr)node).getType()));
          return type instanceof JavaClass ? (JavaClass)type : null;
        }
        catch (RuntimeException | StackOverflowError ex)
        {
          return null;
        }
      }
      if (node != null)
        return null;
    }
    return null;
  }

  private static JavaType typeVariableSuperclass(JavaTypeVariable self)
  {
    JavaType bound = firstBound(self);
    if (bound == null || bound.isInterface())
      return objectClass();
    return bound;
  }

  private static Collection<JavaType> typeVariableInterfaces(JavaTypeVariable self)
  {
    List<JavaType> interfaces = new ArrayList<JavaType>();
    for (JavaType bound : bounds(self))
      if (bound.isInterface())
        interfaces.add(bound);
    return interfaces;
  }

  private static List<JavaType> bounds(JavaType self)
  {
    List<JavaType> bounds = new ArrayList<JavaType>();
    Node node = self instanceof SourceElement ? nodeOf((SourceElement)self) : null;
    if (node instanceof TypeParameter)
      for (ClassOrInterfaceType bound : ((TypeParameter)node).getTypeBound())
      {
        try
        {
          JavaType type = toType(facadeFor((SourceElement)self).convertToUsage(bound));
          if (type != null && type != self)
            bounds.add(type);
        }
        catch (RuntimeException | StackOverflowError e)
        {
          // Unresolved bounds are left out.
        }
      }
    return bounds;
  }

  private static JavaType firstBound(JavaType self)
  {
    List<JavaType> bounds = bounds(self);
    return bounds.isEmpty() ? null : bounds.get(0);
  }

  /** A class or its erasure: the class itself; a type variable the erasure of its first bound. */
  public static JavaClass getTypeErasure(JavaType self)
  {
    if (self instanceof JavaClass)
      return (JavaClass)self;
    if (self instanceof JavaTypeVariable)
    {
      JavaType bound = firstBound(self);
      return bound == null ? objectClass() : bound.getTypeErasure();
    }
    return null;
  }

  /** Every supertype, direct and indirect, superclasses first; java.lang.Object last for interfaces. */
  public static Collection<JavaType> getHierarchy(JavaType self)
  {
    Set<JavaType> hierarchy = new LinkedHashSet<JavaType>();
    addSupertypes(self, hierarchy);
    hierarchy.remove(self);
    if (!self.isPrimitive() && !isJavaLangObject(self) && (self.isInterface() || self.isArray() || self instanceof JavaTypeVariable))
    {
      hierarchy.remove(objectClass());
      hierarchy.add(objectClass());
    }
    return hierarchy;
  }

  private static void addSupertypes(JavaType type, Set<JavaType> hierarchy)
  {
    List<JavaType> direct = new ArrayList<JavaType>();
    JavaType superclass = type.getSuperclass();
    if (superclass != null)
      direct.add(superclass);
    direct.addAll(type.getInterfaces());
    for (JavaType supertype : direct)
      if (supertype != null && hierarchy.add(supertype))
        addSupertypes(supertype, hierarchy);
  }

  /** Whether a value of the type can be assigned to one of this type (widening, no boxing). */
  public static boolean isAssignableFrom(JavaType self, JavaType type)
  {
    if (self == null || type == null)
      return false;
    if (self.equals(type))
      return true;
    if (self.isPrimitive() || type.isPrimitive())
      return self.isPrimitive() && type.isPrimitive() && self.isAssignableFrom(type);
    if (isJavaLangObject(self))
      return true;
    if (self.isArray())
    {
      if (!type.isArray())
        return false;
      JavaType component = self.getComponentType();
      JavaType otherComponent = type.getComponentType();
      if (component.isPrimitive() || otherComponent.isPrimitive())
        return component.equals(otherComponent);
      return isAssignableFrom(component, otherComponent);
    }
    if (self instanceof JavaTypeVariable)
    {
      // Seen through its erasure, as a parameter type a call may match.
      JavaClass erasure = self.getTypeErasure();
      return erasure != null && isAssignableFrom(erasure, type);
    }
    return type.getHierarchy().contains(self);
  }

  /** Whether the class is this one or one of its supertypes. */
  public static boolean isSubtypeOf(JavaType self, JavaClass javaClass)
  {
    return javaClass != null && isAssignableFrom(javaClass, self);
  }

  // ---------------------------------------------------------------- members

  /** The fields declared in a source class: its field variables and enum constants. */
  public static Collection<JavaField> getDeclaredFields(JavaType self)
  {
    List<JavaField> fields = new ArrayList<JavaField>();
    if (self instanceof ElementImpl)
      collectMembers((ElementImpl)self, JavaField.class, fields);
    return fields;
  }

  /** The methods (not constructors) declared in a source class. */
  public static Collection<JavaMethod> getDeclaredMethods(JavaType self)
  {
    List<JavaMethod> methods = new ArrayList<JavaMethod>();
    if (self instanceof ElementImpl)
      collectMembers((ElementImpl)self, JavaMethod.class, methods);
    for (java.util.Iterator<JavaMethod> it = methods.iterator(); it.hasNext(); )
      if (it.next().isConstructor())
        it.remove();
    return methods;
  }

  public static Collection<JavaMethod> getDeclaredMethods(JavaType self, String name)
  {
    List<JavaMethod> methods = new ArrayList<JavaMethod>();
    for (JavaMethod method : self.getDeclaredMethods())
      if (method.getName().equals(name))
        methods.add(method);
    return methods;
  }

  /**
   * The constructors a source class declares; none when it relies on the implicit one (which
   * only a creation expression resolves to).
   */
  public static Collection<JavaMethod> getDeclaredConstructors(JavaType self)
  {
    List<JavaMethod> methods = new ArrayList<JavaMethod>();
    if (self instanceof ElementImpl)
      collectMembers((ElementImpl)self, JavaMethod.class, methods);
    for (java.util.Iterator<JavaMethod> it = methods.iterator(); it.hasNext(); )
      if (!it.next().isConstructor())
        it.remove();
    return methods;
  }

  /** The classes declared as members of a source class. */
  public static Collection<JavaClass> getDeclaredClasses(JavaType self)
  {
    List<JavaClass> classes = new ArrayList<JavaClass>();
    if (self instanceof ElementImpl)
      collectMembers((ElementImpl)self, JavaClass.class, classes);
    return classes;
  }

  /** The members of a class element of that sort, in source order, not looking into bodies. */
  private static <T> void collectMembers(ElementImpl element, Class<T> sort, List<T> members)
  {
    for (ElementImpl child : element.getChildImpls())
    {
      if (sort.isInstance(child))
        members.add(sort.cast(child));
      if (child instanceof JavaClass || child instanceof JavaMethod || child instanceof JavaTypeVariable)
        continue;
      int kind = child.getSymbolKind();
      if (kind == Kinds.CLASS_BODY || kind == Kinds.FIELD_DECLARATION)
        collectMembers(child, sort, members);
    }
  }

  public static JavaField getDeclaredField(JavaType self, String name)
  {
    for (JavaField field : self.getDeclaredFields())
      if (field.getName().equals(name))
        return field;
    return null;
  }

  /** The field of that name, declared or inherited (the nearest one), or null. */
  public static JavaField getField(JavaType self, String name)
  {
    for (JavaField field : self.getFields())
      if (field.getName().equals(name))
        return field;
    return null;
  }

  /** The fields declared and inherited (not private ones of supertypes, nor hidden ones). */
  public static Collection<JavaField> getFields(JavaType self)
  {
    List<JavaField> fields = new ArrayList<JavaField>(self.getDeclaredFields());
    Set<String> names = new java.util.HashSet<String>();
    for (JavaField field : fields)
      names.add(field.getName());
    for (JavaType supertype : self.getHierarchy())
      for (JavaField field : supertype.getDeclaredFields())
        if (!field.isPrivate() && !names.contains(field.getName()))
          fields.add(field);
    for (JavaType supertype : self.getHierarchy())
      for (JavaField field : supertype.getDeclaredFields())
        names.add(field.getName());
    return fields;
  }

  /**
   * The methods declared and inherited: the class's own, then those of its supertypes that are
   * neither private, constructors, static interface methods, nor overridden by one already in.
   */
  public static Collection<JavaMethod> getMethods(JavaType self)
  {
    List<JavaMethod> methods = new ArrayList<JavaMethod>(self.getDeclaredMethods());
    for (JavaType supertype : self.getHierarchy())
    {
      for (JavaMethod method : supertype.getDeclaredMethods())
      {
        if (method.isPrivate() || method.isConstructor() || (method.isStatic() && supertype.isInterface()))
          continue;
        boolean overridden = false;
        for (JavaMethod present : methods)
          if (present.getName().equals(method.getName())
              && CommonUtilities.matchMethod(present, method.getParameterTypes()))
          {
            overridden = true;
            break;
          }
        if (!overridden)
          methods.add(method);
      }
    }
    return methods;
  }

  public static Collection<JavaMethod> getMethods(JavaType self, String name)
  {
    List<JavaMethod> methods = new ArrayList<JavaMethod>();
    for (JavaMethod method : self.getMethods())
      if (method.getName().equals(name))
        methods.add(method);
    return methods;
  }

  /** The method of that name whose parameter types are those (by erasure), declared or inherited. */
  public static JavaMethod getMethod(JavaType self, String name, JavaType[] parameterTypes)
  {
    for (JavaMethod method : getMethods(self, name))
      if (parameterTypes == null || CommonUtilities.matchMethod(method, parameterTypes))
        return method;
    return null;
  }

  public static JavaMethod getDeclaredMethod(JavaType self, String name, JavaType[] parameterTypes)
  {
    for (JavaMethod method : self.getDeclaredMethods())
      if (method.getName().equals(name)
          && (parameterTypes == null || CommonUtilities.matchMethod(method, parameterTypes)))
        return method;
    return null;
  }

  /**
   * The methods of all supertypes of the method's class that this method overrides: same name,
   * same parameter erasures, not private, static or constructors, and (package-private ones) in
   * the same package.
   */
  public static Collection<JavaMethod> getOverriddenMethods(JavaMethod self)
  {
    List<JavaMethod> overridden = new ArrayList<JavaMethod>();
    JavaClass owner = self.getOwningClass();
    if (owner == null || self.isConstructor() || self.isStatic() || self.isPrivate())
      return overridden;
    JavaType[] parameterTypes = self.getParameterTypes();
    for (JavaType supertype : owner.getHierarchy())
    {
      for (JavaMethod method : supertype.getDeclaredMethods())
      {
        if (!method.getName().equals(self.getName()) || method.isPrivate() || method.isStatic()
            || method.isConstructor() || !CommonUtilities.matchMethod(method, parameterTypes))
          continue;
        if (method.isPackagePrivate() && !supertype.getPackageName().equals(owner.getPackageName()))
          continue;
        overridden.add(method);
      }
    }
    return overridden;
  }

  /** Whether the method has this one's name and parameter erasures. */
  public static boolean hasSubsignatureOf(JavaMethod self, JavaMethod method)
  {
    return method != null && self.getName().equals(method.getName())
      && CommonUtilities.matchMethod(self, method.getParameterTypes());
  }

  // ---------------------------------------------------------------- source methods

  /** The return type of a method; void for a constructor. */
  public static JavaType getReturnType(SourceElement self)
  {
    Node node = nodeOf(self);
    if (!(node instanceof MethodDeclaration))
      return PrimitiveType.lookupPrimitive("void");
    try
    {
      return typeOf(((MethodDeclaration)node).getType(), facadeFor(self));
    }
    catch (RuntimeException | StackOverflowError e)
    {
      return null;
    }
  }

  /** The parameter types (a varargs parameter as an array); an unresolved one is null. */
  public static JavaType[] getParameterTypes(SourceElement self)
  {
    Node node = nodeOf(self);
    if (!(node instanceof CallableDeclaration))
      return new JavaType[0];
    NodeList<Parameter> parameters = ((CallableDeclaration<?>)node).getParameters();
    JavaType[] types = new JavaType[parameters.size()];
    JavaParserFacade facade = facadeFor(self);
    for (int i = 0; i < types.length; i++)
    {
      try
      {
        types[i] = variableType(parameters.get(i), facade);
      }
      catch (RuntimeException | StackOverflowError e)
      {
        types[i] = null;
      }
    }
    return types;
  }

  public static Collection<JavaType> getExceptions(SourceElement self)
  {
    List<JavaType> exceptions = new ArrayList<JavaType>();
    Node node = nodeOf(self);
    if (!(node instanceof CallableDeclaration))
      return exceptions;
    JavaParserFacade facade = facadeFor(self);
    for (Type type : ((CallableDeclaration<?>)node).getThrownExceptions())
    {
      try
      {
        JavaType resolved = toType(facade.convertToUsage(type));
        if (resolved != null)
          exceptions.add(resolved);
      }
      catch (RuntimeException | StackOverflowError e)
      {
        // An unresolved exception type is left out.
      }
    }
    return exceptions;
  }

  /** Source methods are seen through erased types already. */
  public static JavaMethod getMethodErasure(JavaMethod self)
  {
    return self;
  }

  /** The name with the parameters' descriptors, e.g. "valueOf(I)" or "put(Ljava/lang/Object;)". */
  public static String getSignature(JavaMethod self)
  {
    StringBuilder signature = new StringBuilder(self.getName()).append('(');
    for (JavaType type : self.getParameterTypes())
      signature.append(type == null ? "?" : type.getDescriptor());
    return signature.append(')').toString();
  }

  // ---------------------------------------------------------------- names of types and members

  /**
   * A class's qualified name; a method's owner, name and parameter types, e.g.
   * "java.lang.String.valueOf(int)"; a field's owner and name. Null for local variables.
   */
  public static String getUniqueIdentifier(JavaElement self)
  {
    if (self instanceof JavaMethod)
    {
      JavaMethod method = (JavaMethod)self;
      StringBuilder id = new StringBuilder();
      JavaClass owner = method.getOwningClass();
      if (owner != null)
        id.append(owner.getQualifiedName()).append('.');
      id.append(method.getName()).append('(');
      JavaType[] types = method.getParameterTypes();
      for (int i = 0; i < types.length; i++)
      {
        if (i > 0)
          id.append(',');
        id.append(types[i] == null ? "?" : types[i].getQualifiedName());
      }
      return id.append(')').toString();
    }
    if (self instanceof JavaField)
    {
      JavaClass owner = ((JavaField)self).getOwningClass();
      return (owner == null ? "" : owner.getQualifiedName() + ".") + ((JavaField)self).getName();
    }
    if (self instanceof JavaType)
    {
      JavaType type = (JavaType)self;
      return type instanceof JavaTypeVariable ? type.getName() : type.getQualifiedName();
    }
    return null;
  }

  /** The binary name: "p.Outer$Inner"; a type variable's is its erasure's. */
  public static String getVMName(JavaType self)
  {
    if (self instanceof JavaTypeVariable)
    {
      JavaClass erasure = self.getTypeErasure();
      return erasure == null ? "java.lang.Object" : erasure.getVMName();
    }
    SourceElement enclosing = self instanceof SourceElement ? enclosingClassElement((SourceElement)self) : null;
    if (enclosing instanceof JavaType)
    {
      String name = self.getName();
      return ((JavaType)enclosing).getVMName() + "$" + (name == null || name.isEmpty() ? "1" : name);
    }
    return self.getQualifiedName();
  }

  private static SourceElement enclosingClassElement(SourceElement self)
  {
    for (SourceElement e = self.getParent(); e != null; e = e.getParent())
      if (e instanceof JavaClass)
        return e;
    return null;
  }

  public static String getDescriptor(JavaType self)
  {
    return "L" + getVMName(self).replace('.', '/') + ";";
  }

  public static String getTypeSignature(JavaType self)
  {
    if (self instanceof JavaTypeVariable)
      return "T" + self.getName() + ";";
    return getDescriptor(self);
  }

  public static String getSimplifiedName(JavaType self)
  {
    return self.getName();
  }

  public static String getRawName(JavaType self)
  {
    return self instanceof JavaTypeVariable ? self.getName() : self.getQualifiedName();
  }

  /** A class's enclosing class; a type parameter's class or method. */
  public static JavaElement getOwner(JavaType self)
  {
    if (!(self instanceof SourceElement))
      return null;
    for (SourceElement e = ((SourceElement)self).getParent(); e != null; e = e.getParent())
      if (e instanceof JavaClass || e instanceof JavaMethod)
        return (JavaElement)e;
    return null;
  }

  /** The package a source class is in. */
  public static JavaPackage getPackage(SourceElement self)
  {
    SourceFile file = self.getOwningSourceFile();
    if (file == null)
      return null;
    JavaManager manager = file instanceof SourceFileImpl ? ((SourceFileImpl)file).getJavaManager() : null;
    String name = file.getPackageName();
    return ReflectPackage.of(manager, name == null ? "" : name);
  }

  /** A variable's declared type: its resolved type. */
  public static JavaType getUnresolvedType(SourceElement self)
  {
    return getResolvedType(self);
  }

  // ---------------------------------------------------------------- this and super

  /**
   * What this or super (plain or qualified) stands for: the current instance, of element kind
   * 14, typed by the class (or superclass). Equal for the same type.
   */
  static final class InstanceObject implements JavaHasType
  {
    static final int KIND_INSTANCE = 14;

    private final JavaType _type;

    InstanceObject(JavaType type)
    {
      _type = type;
    }

    public int getElementKind()
    {
      return KIND_INSTANCE;
    }

    public SourceElement getSourceElement()
    {
      return null;
    }

    public JavaType getResolvedType()
    {
      return _type;
    }

    public boolean equals(Object other)
    {
      return other instanceof InstanceObject && ((InstanceObject)other)._type.equals(_type);
    }

    public int hashCode()
    {
      return _type.hashCode() + 14;
    }

    public String toString()
    {
      return "this:" + _type;
    }
  }

  // ---------------------------------------------------------------- implicit constructors

  /** The constructor a source class without one has. Equal for the same class. */
  static final class DefaultConstructor implements JavaMethod
  {
    private final SourceClass _owner;

    private DefaultConstructor(SourceClass owner)
    {
      _owner = owner;
    }

    static DefaultConstructor of(SourceClass owner)
    {
      return new DefaultConstructor(owner);
    }

    public int getElementKind()
    {
      return KIND_METHOD;
    }

    public SourceElement getSourceElement()
    {
      return null;
    }

    public String getName()
    {
      return _owner.getName();
    }

    public JavaType getResolvedType()
    {
      return getReturnType();
    }

    public JavaClass getOwningClass()
    {
      return _owner;
    }

    /** The class's access (an enum's is private). */
    public int getModifiers()
    {
      if (_owner.isEnum())
        return Modifier.PRIVATE;
      return _owner.getModifiers() & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE);
    }

    public String getUniqueIdentifier()
    {
      return Resolver.getUniqueIdentifier(this);
    }

    public boolean isPublic()
    {
      return Modifier.isPublic(getModifiers());
    }

    public boolean isProtected()
    {
      return Modifier.isProtected(getModifiers());
    }

    public boolean isPrivate()
    {
      return Modifier.isPrivate(getModifiers());
    }

    public boolean isPackagePrivate()
    {
      return !isPublic() && !isProtected() && !isPrivate();
    }

    public boolean isStatic()
    {
      return false;
    }

    public boolean isFinal()
    {
      return false;
    }

    public JavaType getReturnType()
    {
      return PrimitiveType.lookupPrimitive("void");
    }

    public Collection<JavaVariable> getParameters()
    {
      return new ArrayList<JavaVariable>();
    }

    public JavaType[] getParameterTypes()
    {
      return new JavaType[0];
    }

    public Collection<JavaType> getExceptions()
    {
      return new ArrayList<JavaType>();
    }

    public Collection<JavaMethod> getOverriddenMethods()
    {
      return new ArrayList<JavaMethod>();
    }

    public JavaMethod getMethodErasure()
    {
      return this;
    }

    public String getSignature()
    {
      return Resolver.getSignature(this);
    }

    public boolean isConstructor()
    {
      return true;
    }

    public boolean isAbstract()
    {
      return false;
    }

    public boolean isSynthetic()
    {
      return true;
    }

    public boolean isVarargs()
    {
      return false;
    }

    public boolean equals(Object other)
    {
      return other instanceof DefaultConstructor && ((DefaultConstructor)other)._owner.equals(_owner);
    }

    public int hashCode()
    {
      return _owner.hashCode() * 31 + 7;
    }

    public String toString()
    {
      return getUniqueIdentifier();
    }
  }
}
