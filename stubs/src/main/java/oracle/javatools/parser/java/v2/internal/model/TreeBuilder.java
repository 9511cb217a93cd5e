/* Stand-in for the host IDE's Java source model: builds the element tree from a JavaParser tree. */
package oracle.javatools.parser.java.v2.internal.model;

import java.util.ArrayList;
import java.util.List;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParseStart;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.Position;
import com.github.javaparser.Providers;
import com.github.javaparser.Range;
import java.util.Optional;

import com.github.javaparser.ast.ArrayCreationLevel;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.PackageDeclaration;
import com.github.javaparser.ast.body.*;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.ast.comments.JavadocComment;
import com.github.javaparser.ast.expr.*;
import com.github.javaparser.ast.nodeTypes.NodeWithAnnotations;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.nodeTypes.NodeWithTypeParameters;
import com.github.javaparser.ast.stmt.*;
import com.github.javaparser.ast.type.*;

/**
 * Turns JavaParser trees into element trees: one element for each declaration, statement,
 * expression, name and clause the model knows, with offsets into the parsed text.
 */
public final class TreeBuilder
{
  /** What a snippet of text given to buildDetached holds. */
  public enum Snippet
  {
    COMPILATION_UNIT(ParseStart.COMPILATION_UNIT),
    /** A member of a class body: field, method, constructor, initializer or class. */
    CLASS_MEMBER(ParseStart.CLASS_BODY),
    STATEMENT(ParseStart.STATEMENT),
    BLOCK(ParseStart.BLOCK),
    EXPRESSION(ParseStart.EXPRESSION),
    /** A type, such as "java.util.List<String>[]" or "int". */
    TYPE(ParseStart.TYPE),
    /** An import declaration, such as "import static a.B.c;". */
    IMPORT(ParseStart.IMPORT_DECLARATION),
    /** A formal parameter, such as "final int count". */
    PARAMETER(ParseStart.PARAMETER),
    /** A local variable declaration expression, such as "int count = 0" (no semicolon). */
    VARIABLE_DECLARATION(ParseStart.VARIABLE_DECLARATION_EXPR);

    final ParseStart<? extends Node> _start;

    Snippet(ParseStart<? extends Node> start)
    {
      _start = start;
    }
  }

  private TreeBuilder()
  {
  }

  /** A parser for Java 17 source, tabs counting one column. */
  public static JavaParser newParser()
  {
    ParserConfiguration configuration = new ParserConfiguration();
    configuration.setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17);
    configuration.setTabSize(1);
    return new JavaParser(configuration);
  }

  /**
   * Parses the text of a file and adds the elements under the file. Returns the JavaParser tree,
   * or null when the text could not be parsed at all.
   */
  static CompilationUnit buildFile(SourceFileImpl file, String text)
  {
    ParseResult<CompilationUnit> result = newParser().parse(text);
    if (!result.getResult().isPresent())
      return null;
    CompilationUnit unit = result.getResult().get();
    file.setNode(unit);
    new TreeBuilder.Run(text).children(file, unit);
    Run.sortChildren(file);
    return unit;
  }

  /**
   * Parses a snippet and builds a detached element tree for it (no file, offsets relative to the
   * text, getText() from the text). Null when the text does not parse as that snippet.
   */
  public static ElementImpl buildDetached(String text, Snippet what)
  {
    if (what == Snippet.CLASS_MEMBER)
      return buildMember(text);
    ParseResult<? extends Node> result = newParser().parse(what._start, Providers.provider(text));
    if (!result.isSuccessful() || !result.getResult().isPresent())
      return null;
    Node node = result.getResult().get();
    Run run = new Run(text);
    ElementImpl element;
    if (node instanceof CompilationUnit)
    {
      element = new DetachedUnit(node);
      element.setOffsets(0, text.length());
      run.children(element, node);
      Run.sortChildren(element);
    }
    else
      element = run.element(node);
    if (element != null)
      element.setOwnText(text);
    return element;
  }

  /**
   * A class member, parsed inside a class so that its doc comment is attached; the member's node
   * is then still a child of that class's node.
   */
  private static ElementImpl buildMember(String text)
  {
    String prefix = "class __Snippet__ {\n";
    ParseResult<CompilationUnit> result = newParser().parse(prefix + text + "\n}");
    if (!result.isSuccessful() || !result.getResult().isPresent() ||
        result.getResult().get().getTypes().isEmpty() ||
        result.getResult().get().getType(0).getMembers().size() != 1)
      return null;
    Node member = result.getResult().get().getType(0).getMember(0);
    ElementImpl element = new Run(prefix + text + "\n}").element(member);
    if (element == null)
      return null;
    shift(element, -prefix.length());
    element.setOwnText(text);
    return element;
  }

  private static void shift(ElementImpl element, int delta)
  {
    element.setOffsets(element.getStartOffset() + delta, element.getEndOffset() + delta);
    for (ElementImpl child : element.getChildImpls())
      shift(child, delta);
  }

  /** The root of a detached compilation unit (kind 11): its package, imports and classes. */
  public static class DetachedUnit extends ElementImpl
  {
    DetachedUnit(Node node)
    {
      super(Kinds.FILE, node);
    }
  }

  /** The expression kinds whose children are simply their operands. */
  enum ExprKind
  {
    ARRAY_ACCESS, ASSIGNMENT, INFIX, LITERAL, QUESTION, UNARY, WRAPPER, ARRAY_INITIALIZER, OTHER;

    static ExprKind of(Expression expression)
    {
      if (expression instanceof ArrayAccessExpr)
        return ARRAY_ACCESS;
      if (expression instanceof AssignExpr)
        return ASSIGNMENT;
      if (expression instanceof BinaryExpr)
        return INFIX;
      if (expression instanceof LiteralExpr)
        return LITERAL;
      if (expression instanceof ConditionalExpr)
        return QUESTION;
      if (expression instanceof UnaryExpr)
        return UNARY;
      if (expression instanceof EnclosedExpr)
        return WRAPPER;
      if (expression instanceof ArrayInitializerExpr)
        return ARRAY_INITIALIZER;
      return OTHER;
    }
  }

  /** Builds elements for the nodes of one text. */
  static final class Run
  {
    private final String _text;
    private final int[] _lineStarts;

    Run(String text)
    {
      _text = text;
      _lineStarts = lineStarts(text);
    }

    /** The offset of a JavaParser position (1-based line and column). */
    int offset(Position position)
    {
      int line = Math.min(Math.max(position.line, 1), _lineStarts.length);
      return Math.min(_lineStarts[line - 1] + position.column - 1, _text.length());
    }

    void setOffsets(ElementImpl element, Node node)
    {
      if (node.getRange().isPresent())
      {
        Range range = node.getRange().get();
        element.setOffsets(offset(range.begin), offset(range.end) + 1);
      }
    }

    /** The element for the node, with its subtree; null for nodes the model leaves out. */
    ElementImpl element(Node node)
    {
      ElementImpl element = build(node);
      if (element != null)
      {
        sortChildren(element);
        cover(element);
      }
      return element;
    }

    /** Adds the elements of the node's children under the parent. */
    void children(ElementImpl parent, Node node)
    {
      for (Node child : node.getChildNodes())
        add(parent, child);
    }

    /** Adds the node's element under the parent, or its children's when it has none. */
    void add(ElementImpl parent, Node node)
    {
      if (node == null || node instanceof Comment || node instanceof Modifier)
        return;
      ElementImpl element = element(node);
      if (element != null)
        parent.addChildImpl(element);
      else
        children(parent, node);
    }

    void addAll(ElementImpl parent, List<? extends Node> nodes)
    {
      for (Node node : nodes)
        add(parent, node);
    }

    /** The element with the node's offsets. */
    <E extends ElementImpl> E at(E element, Node node)
    {
      setOffsets(element, node);
      return element;
    }

    int begin(Node node)
    {
      return node.getRange().isPresent() ? offset(node.getRange().get().begin) : 0;
    }

    int end(Node node)
    {
      return node.getRange().isPresent() ? offset(node.getRange().get().end) + 1 : 0;
    }

    // Scanning the text.

    /** The offset of the first character at or after the offset that is no blank or comment. */
    int skip(int from)
    {
      int p = from;
      while (p < _text.length())
      {
        char c = _text.charAt(p);
        if (Character.isWhitespace(c))
          p++;
        else if (_text.startsWith("//", p))
        {
          int end = _text.indexOf('\n', p);
          p = end < 0 ? _text.length() : end + 1;
        }
        else if (_text.startsWith("/*", p))
        {
          int end = _text.indexOf("*/", p + 2);
          p = end < 0 ? _text.length() : end + 2;
        }
        else
          break;
      }
      return p;
    }

    /** The offset of the first c at or after the offset outside comments, or -1. */
    int find(int from, char c)
    {
      int p = skip(from);
      while (p < _text.length())
      {
        if (_text.charAt(p) == c)
          return p;
        p = skip(p + 1);
      }
      return -1;
    }

    /** The start of the word ending just before the offset (blanks skipped), if it is that word. */
    int wordBefore(int before, String word)
    {
      int p = before;
      while (p > 0 && Character.isWhitespace(_text.charAt(p - 1)))
        p--;
      int start = p - word.length();
      if (start >= 0 && _text.startsWith(word, start))
        return start;
      return -1;
    }

    /** An else or finally clause: its keyword and the statement after it. */
    ElementImpl keywordClause(ElementImpl clause, String keyword, Statement body)
    {
      int start = wordBefore(begin(body), keyword);
      clause.setOffsets(start < 0 ? begin(body) : start, end(body));
      add(clause, body);
      return clause;
    }

    // Parts.

    Decls.NameImpl name(Node name)
    {
      Decls.NameImpl element = at(new Decls.NameImpl(name), name);
      if (name instanceof SimpleName)
      {
        // Only the identifier (a declarator's name range may take in its brackets).
        int start = element.getStartOffset();
        element.setOffsets(start, start + ((SimpleName)name).getIdentifier().length());
      }
      return element;
    }

    /** A name element without a node, over [start, end). */
    Decls.NameImpl name(int start, int end)
    {
      Decls.NameImpl name = new Decls.NameImpl(null);
      name.setOffsets(start, end);
      return name;
    }

    /** Adds the javadoc of a declaration first and extends the element to cover it. */
    void doc(ElementImpl element, Node declaration)
    {
      if (declaration.getComment().isPresent() && declaration.getComment().get() instanceof JavadocComment)
      {
        Comment comment = declaration.getComment().get();
        int start = begin(comment);
        element.addChildImpl(Docs.build(comment, _text, start, end(comment)));
        if (start < element.getStartOffset())
          element.setOffsets(start, element.getEndOffset());
      }
    }

    void annotations(ElementImpl element, Node node)
    {
      if (node instanceof NodeWithAnnotations)
        addAll(element, ((NodeWithAnnotations<?>)node).getAnnotations());
    }

    /** A type reference: its name, then the references of its type arguments. */
    Decls.TypeRefImpl typeRef(Type type)
    {
      Decls.TypeRefImpl ref = at(new Decls.TypeRefImpl(type), type);
      typeParts(ref, type);
      sortChildren(ref);
      return ref;
    }

    private void typeParts(Decls.TypeRefImpl ref, Type type)
    {
      annotations(ref, type);
      if (type instanceof ArrayType)
        typeParts(ref, ((ArrayType)type).getComponentType());
      else if (type instanceof ClassOrInterfaceType)
      {
        ClassOrInterfaceType classType = (ClassOrInterfaceType)type;
        ClassOrInterfaceType outermost = classType;
        while (outermost.getScope().isPresent())
          outermost = outermost.getScope().get();
        Decls.NameImpl name = name(begin(outermost.getName()), end(classType.getName()));
        name.setNode(classType.getName());
        ref.addChildImpl(name);
        for (ClassOrInterfaceType t = classType; t != null; t = t.getScope().orElse(null))
        {
          if (t.getTypeArguments().isPresent())
          {
            for (Type argument : t.getTypeArguments().get())
              ref.addChildImpl(typeRef(argument));
          }
        }
      }
      else if (type instanceof PrimitiveType || type instanceof VoidType || type instanceof VarType)
        ref.addChildImpl(name(begin(type), begin(type) + type.asString().length()));
      else if (type instanceof WildcardType)
      {
        WildcardType wildcard = (WildcardType)type;
        if (wildcard.getExtendedType().isPresent())
          ref.addChildImpl(typeRef(wildcard.getExtendedType().get()));
        if (wildcard.getSuperType().isPresent())
          ref.addChildImpl(typeRef(wildcard.getSuperType().get()));
      }
      else if (type instanceof UnionType)
      {
        for (Type element : ((UnionType)type).getElements())
          ref.addChildImpl(typeRef(element));
      }
      else if (type instanceof IntersectionType)
      {
        for (Type element : ((IntersectionType)type).getElements())
          ref.addChildImpl(typeRef(element));
      }
    }

    /** The type as written before the names of a declaration (int[] a: "int[]"; int a[]: "int"). */
    Type declaredType(Type type)
    {
      while (type instanceof ArrayType && ((ArrayType)type).getOrigin() == ArrayType.Origin.NAME)
        type = ((ArrayType)type).getComponentType();
      return type;
    }

    /** A type reference for a qualifier name used as a type (X.this): its name only. */
    Decls.TypeRefImpl typeRef(Name name)
    {
      Decls.TypeRefImpl ref = at(new Decls.TypeRefImpl(null), name);
      ref.addChildImpl(name(name));
      return ref;
    }

    /** A type expression (58) over a type reference. */
    Expressions.TypeExprImpl typeExpr(Node node, Decls.TypeRefImpl ref)
    {
      Expressions.TypeExprImpl expression = new Expressions.TypeExprImpl(node);
      expression.setOffsets(ref.getStartOffset(), ref.getEndOffset());
      expression.addChildImpl(ref);
      return expression;
    }

    /** The parenthesized control expression of a statement (61). */
    Expressions.WrapperImpl wrapper(Expression expression)
    {
      Expressions.WrapperImpl wrapper = new Expressions.WrapperImpl(null);
      int start = begin(expression);
      int end = end(expression);
      int p = start;
      while (p > 0 && Character.isWhitespace(_text.charAt(p - 1)))
        p--;
      int open = p > 0 && _text.charAt(p - 1) == '(' ? p - 1 : start;
      int close = find(end, ')');
      wrapper.setOffsets(open, close < 0 ? end : close + 1);
      add(wrapper, expression);
      return wrapper;
    }

    /** An argument list (51) with its parentheses; the '(' is looked for from the offset. */
    Expressions.ListImpl arguments(List<? extends Node> arguments, int from)
    {
      Expressions.ListImpl list = new Expressions.ListImpl(null);
      int open = find(from, '(');
      int last = arguments.isEmpty() ? open + 1 : end(arguments.get(arguments.size() - 1));
      int close = find(last, ')');
      list.setOffsets(open < 0 ? from : open, close < 0 ? last : close + 1);
      addAll(list, arguments);
      return list;
    }

    /** A list (51) spanning its expressions, for a for loop. */
    Expressions.ListImpl span(List<? extends Node> expressions, boolean init)
    {
      Expressions.ListImpl list = new Expressions.ListImpl(null);
      list.isInit = init;
      list.setOffsets(begin(expressions.get(0)), end(expressions.get(expressions.size() - 1)));
      addAll(list, expressions);
      return list;
    }

    /** A block (2) for a body. */
    Decls.BlockImpl block(BlockStmt body, boolean ownNode)
    {
      Decls.BlockImpl block = at(new Decls.BlockImpl(ownNode ? body : null), body);
      addAll(block, body.getStatements());
      return block;
    }

    /** A class body (4) from the '{' found after the offset to the end of the node. */
    Decls.ClassBodyImpl classBody(Node owner, int from, List<? extends Node> members)
    {
      Decls.ClassBodyImpl body = new Decls.ClassBodyImpl(null);
      int open = find(from, '{');
      body.setOffsets(open < 0 ? end(owner) : open, end(owner));
      addAll(body, members);
      return body;
    }

    /** The end of the last element child, or the element's start. */
    int lastChildEnd(ElementImpl element)
    {
      int end = element.getStartOffset();
      for (ElementImpl child : element.getChildImpls())
        end = Math.max(end, child.getEndOffset());
      return end;
    }

    /** A clause from the keyword before the first type to the last type. */
    <E extends ElementImpl> E clause(E clause, String keyword, List<? extends Type> types)
    {
      int first = begin(types.get(0));
      int start = wordBefore(first, keyword);
      clause.setOffsets(start < 0 ? first : start, end(types.get(types.size() - 1)));
      for (Type type : types)
        clause.addChildImpl(typeRef(type));
      return clause;
    }

    // Declarations.

    ElementImpl build(Node node)
    {
      if (node instanceof TypeDeclaration)
        return classDeclaration((TypeDeclaration<?>)node);
      if (node instanceof CallableDeclaration || node instanceof AnnotationMemberDeclaration)
        return method((BodyDeclaration<?>)node);
      if (node instanceof FieldDeclaration)
      {
        FieldDeclaration field = (FieldDeclaration)node;
        Decls.FieldDeclImpl declaration = at(new Decls.FieldDeclImpl(field), field);
        doc(declaration, field);
        annotations(declaration, field);
        variables(declaration, field.getVariables(), true);
        return declaration;
      }
      if (node instanceof InitializerDeclaration)
      {
        InitializerDeclaration initializer = (InitializerDeclaration)node;
        Decls.InitializerImpl element = at(new Decls.InitializerImpl(initializer), initializer);
        doc(element, initializer);
        element.addChildImpl(block(initializer.getBody(), true));
        return element;
      }
      if (node instanceof EnumConstantDeclaration)
      {
        EnumConstantDeclaration constant = (EnumConstantDeclaration)node;
        Decls.EnumConstantImpl element = at(new Decls.EnumConstantImpl(constant), constant);
        doc(element, constant);
        annotations(element, constant);
        element.addChildImpl(name(constant.getName()));
        int afterName = end(constant.getName());
        int p = skip(afterName);
        if (p < _text.length() && _text.charAt(p) == '(')
          element.addChildImpl(arguments(constant.getArguments(), afterName));
        if (!constant.getClassBody().isEmpty() || find(lastChildEnd(element), '{') >= 0 &&
            find(lastChildEnd(element), '{') < end(constant))
        {
          Decls.ClassImpl anonymous = new Decls.ClassImpl(constant);
          Decls.ClassBodyImpl body = classBody(constant, lastChildEnd(element), constant.getClassBody());
          anonymous.setOffsets(body.getStartOffset(), body.getEndOffset());
          anonymous.addChildImpl(body);
          element.addChildImpl(anonymous);
        }
        return element;
      }
      if (node instanceof Parameter)
      {
        Parameter parameter = (Parameter)node;
        Decls.ParameterImpl element = at(new Decls.ParameterImpl(parameter), parameter);
        annotations(element, parameter);
        if (!(parameter.getType() instanceof UnknownType))
          element.addChildImpl(typeRef(declaredType(parameter.getType())));
        element.addChildImpl(name(parameter.getName()));
        return element;
      }
      if (node instanceof ReceiverParameter)
        return null;
      if (node instanceof ImportDeclaration)
      {
        ImportDeclaration declaration = (ImportDeclaration)node;
        Decls.ImportImpl element = at(new Decls.ImportImpl(declaration), declaration);
        int start = begin(declaration.getName());
        int end = end(declaration.getName());
        if (declaration.isAsterisk())
        {
          int star = find(end, '*');
          end = star < 0 ? end : star + 1;
        }
        Decls.NameImpl name = name(start, end);
        name.setNode(declaration.getName());
        element.addChildImpl(name);
        return element;
      }
      if (node instanceof PackageDeclaration)
      {
        PackageDeclaration declaration = (PackageDeclaration)node;
        Decls.PackageImpl element = at(new Decls.PackageImpl(declaration), declaration);
        annotations(element, declaration);
        element.addChildImpl(name(declaration.getName()));
        return element;
      }
      if (node instanceof AnnotationExpr)
        return annotation((AnnotationExpr)node);
      if (node instanceof TypeParameter)
      {
        TypeParameter parameter = (TypeParameter)node;
        Decls.TypeParameterImpl element = at(new Decls.TypeParameterImpl(parameter), parameter);
        annotations(element, parameter);
        element.addChildImpl(name(parameter.getName()));
        for (Type bound : parameter.getTypeBound())
          element.addChildImpl(typeRef(bound));
        return element;
      }
      if (node instanceof Type)
        return typeRef((Type)node);
      if (node instanceof Statement)
        return statementElement((Statement)node);
      if (node instanceof Expression)
        return expressionElement((Expression)node);
      if (node instanceof SwitchEntry || node instanceof CatchClause)
        return null;
      return null;
    }

    /** The variables of a declaration after its common type. */
    void variables(ElementImpl declaration, List<VariableDeclarator> variables, boolean fields)
    {
      if (variables.isEmpty())
        return;
      declaration.addChildImpl(typeRef(declaredType(variables.get(0).getType())));
      for (VariableDeclarator declarator : variables)
      {
        Decls.VariableImpl variable = fields ? new Decls.FieldVarImpl(declarator) : new Decls.LocalVarImpl(declarator);
        at(variable, declarator);
        variable.addChildImpl(name(declarator.getName()));
        if (declarator.getInitializer().isPresent())
          add(variable, declarator.getInitializer().get());
        declaration.addChildImpl(variable);
      }
    }

    /** A local variable declaration (18) over a declaration expression; node is its owner. */
    Decls.LocalVarDeclImpl localDeclaration(Node node, VariableDeclarationExpr expression)
    {
      Decls.LocalVarDeclImpl declaration = at(new Decls.LocalVarDeclImpl(node), node);
      if (node != expression)
        declaration.setNode(expression);
      annotations(declaration, expression);
      variables(declaration, expression.getVariables(), false);
      return declaration;
    }

    ElementImpl annotation(AnnotationExpr annotation)
    {
      Decls.AnnotationImpl element = at(new Decls.AnnotationImpl(annotation), annotation);
      element.addChildImpl(name(annotation.getName()));
      if (annotation instanceof SingleMemberAnnotationExpr)
        element.addChildImpl(arguments(java.util.Collections.singletonList(
          ((SingleMemberAnnotationExpr)annotation).getMemberValue()), end(annotation.getName())));
      else if (annotation instanceof NormalAnnotationExpr)
      {
        Expressions.ListImpl list = arguments(new ArrayList<Node>(), end(annotation.getName()));
        list.setOffsets(list.getStartOffset(), end(annotation));
        for (MemberValuePair pair : ((NormalAnnotationExpr)annotation).getPairs())
        {
          Expressions.AssignmentImpl assignment = at(new Expressions.AssignmentImpl(pair), pair);
          assignment.setOperatorCode(Expressions.OP_ASSIGN);
          Expressions.SimpleNameImpl target = at(new Expressions.SimpleNameImpl(null), pair.getName());
          target.addChildImpl(name(pair.getName()));
          assignment.addChildImpl(target);
          add(assignment, pair.getValue());
          list.addChildImpl(assignment);
        }
        element.addChildImpl(list);
      }
      return element;
    }

    ElementImpl classDeclaration(TypeDeclaration<?> type)
    {
      Decls.ClassImpl element = at(new Decls.ClassImpl(type), type);
      doc(element, type);
      annotations(element, type);
      element.addChildImpl(name(type.getName()));
      if (type instanceof NodeWithTypeParameters)
        addAll(element, ((NodeWithTypeParameters<?>)type).getTypeParameters());
      if (type instanceof ClassOrInterfaceDeclaration)
      {
        ClassOrInterfaceDeclaration declaration = (ClassOrInterfaceDeclaration)type;
        if (declaration.isInterface())
        {
          if (!declaration.getExtendedTypes().isEmpty())
            element.addChildImpl(clause(new Decls.InterfacesClauseImpl(null), "extends", declaration.getExtendedTypes()));
        }
        else if (!declaration.getExtendedTypes().isEmpty())
          element.addChildImpl(clause(new Decls.SuperclassClauseImpl(null), "extends", declaration.getExtendedTypes()));
        if (!declaration.getImplementedTypes().isEmpty())
          element.addChildImpl(clause(new Decls.InterfacesClauseImpl(null), "implements", declaration.getImplementedTypes()));
        addAll(element, declaration.getPermittedTypes());
      }
      if (type instanceof RecordDeclaration)
      {
        RecordDeclaration record = (RecordDeclaration)type;
        Decls.ParameterListImpl parameters = new Decls.ParameterListImpl(null);
        int open = find(end(record.getName()), '(');
        int close = find(record.getParameters().isEmpty() ? open + 1 : end(record.getParameters().getLast().get()), ')');
        parameters.setOffsets(open, close + 1);
        addAll(parameters, record.getParameters());
        element.addChildImpl(parameters);
        if (!record.getImplementedTypes().isEmpty())
          element.addChildImpl(clause(new Decls.InterfacesClauseImpl(null), "implements", record.getImplementedTypes()));
      }
      if (type instanceof EnumDeclaration)
      {
        EnumDeclaration declaration = (EnumDeclaration)type;
        if (!declaration.getImplementedTypes().isEmpty())
          element.addChildImpl(clause(new Decls.InterfacesClauseImpl(null), "implements", declaration.getImplementedTypes()));
        List<Node> members = new ArrayList<Node>(declaration.getEntries());
        members.addAll(declaration.getMembers());
        element.addChildImpl(classBody(type, lastChildEnd(element), members));
      }
      else
        element.addChildImpl(classBody(type, lastChildEnd(element), type.getMembers()));
      return element;
    }

    ElementImpl method(BodyDeclaration<?> declaration)
    {
      boolean constructor = declaration instanceof ConstructorDeclaration ||
                            declaration instanceof CompactConstructorDeclaration;
      Decls.MethodImpl method = at(new Decls.MethodImpl(constructor ? Kinds.CONSTRUCTOR : Kinds.METHOD, declaration),
                                   declaration);
      doc(method, declaration);
      annotations(method, declaration);
      if (declaration instanceof NodeWithTypeParameters)
        addAll(method, ((NodeWithTypeParameters<?>)declaration).getTypeParameters());
      if (declaration instanceof MethodDeclaration)
        method.addChildImpl(typeRef(((MethodDeclaration)declaration).getType()));
      if (declaration instanceof AnnotationMemberDeclaration)
      {
        AnnotationMemberDeclaration member = (AnnotationMemberDeclaration)declaration;
        method.addChildImpl(typeRef(member.getType()));
        method.addChildImpl(name(member.getName()));
        if (member.getDefaultValue().isPresent())
          add(method, member.getDefaultValue().get());
        return method;
      }
      SimpleName simpleName = ((NodeWithSimpleName<?>)declaration).getName();
      method.addChildImpl(name(simpleName));
      if (declaration instanceof CallableDeclaration)
      {
        CallableDeclaration<?> callable = (CallableDeclaration<?>)declaration;
        Decls.ParameterListImpl parameters = new Decls.ParameterListImpl(null);
        int open = find(end(simpleName), '(');
        int last = open + 1;
        if (callable.getReceiverParameter().isPresent())
          last = end(callable.getReceiverParameter().get());
        if (!callable.getParameters().isEmpty())
          last = end(callable.getParameters().getLast().get());
        int close = find(last, ')');
        parameters.setOffsets(open, close + 1);
        addAll(parameters, callable.getParameters());
        method.addChildImpl(parameters);
        if (!callable.getThrownExceptions().isEmpty())
          method.addChildImpl(clause(new Decls.ThrowsClauseImpl(null), "throws", callable.getThrownExceptions()));
      }
      BlockStmt body = null;
      if (declaration instanceof MethodDeclaration)
        body = ((MethodDeclaration)declaration).getBody().orElse(null);
      else if (declaration instanceof ConstructorDeclaration)
        body = ((ConstructorDeclaration)declaration).getBody();
      else if (declaration instanceof CompactConstructorDeclaration)
        body = ((CompactConstructorDeclaration)declaration).getBody();
      if (body != null)
        method.addChildImpl(block(body, true));
      return method;
    }

    // Statements.

    ElementImpl statementElement(Statement statement)
    {
      if (statement instanceof BlockStmt)
      {
        Statements.BlockStatementImpl element = at(new Statements.BlockStatementImpl(statement), statement);
        element.addChildImpl(block((BlockStmt)statement, false));
        return element;
      }
      if (statement instanceof ExpressionStmt)
      {
        Expression expression = ((ExpressionStmt)statement).getExpression();
        if (expression instanceof VariableDeclarationExpr)
          return localDeclaration(statement, (VariableDeclarationExpr)expression);
        Statements.ExpressionStatementImpl element = at(new Statements.ExpressionStatementImpl(statement), statement);
        add(element, expression);
        return element;
      }
      if (statement instanceof ExplicitConstructorInvocationStmt)
      {
        ExplicitConstructorInvocationStmt call = (ExplicitConstructorInvocationStmt)statement;
        Statements.ExpressionStatementImpl element = at(new Statements.ExpressionStatementImpl(statement), statement);
        Expressions.MethodCallImpl invocation = new Expressions.MethodCallImpl(statement);
        String keyword = call.isThis() ? "this" : "super";
        int from = begin(call);
        if (call.getExpression().isPresent())
        {
          add(invocation, call.getExpression().get());
          from = end(call.getExpression().get());
        }
        if (call.getTypeArguments().isPresent())
        {
          for (Type argument : call.getTypeArguments().get())
          {
            invocation.addChildImpl(typeRef(argument));
            from = Math.max(from, end(argument));
          }
        }
        int start = _text.indexOf(keyword, from);
        if (start < 0)
          start = from;
        invocation.addChildImpl(name(start, start + keyword.length()));
        Expressions.ListImpl arguments = arguments(call.getArguments(), start + keyword.length());
        invocation.addChildImpl(arguments);
        invocation.setOffsets(begin(call), arguments.getEndOffset());
        element.addChildImpl(invocation);
        return element;
      }
      if (statement instanceof IfStmt)
      {
        IfStmt ifStmt = (IfStmt)statement;
        Statements.IfImpl element = at(new Statements.IfImpl(statement), statement);
        element.addChildImpl(wrapper(ifStmt.getCondition()));
        add(element, ifStmt.getThenStmt());
        if (ifStmt.getElseStmt().isPresent())
        {
          element.addChildImpl(keywordClause(new Statements.ElseImpl(null), "else", ifStmt.getElseStmt().get()));
        }
        return element;
      }
      if (statement instanceof WhileStmt)
      {
        WhileStmt whileStmt = (WhileStmt)statement;
        Statements.WhileImpl element = at(new Statements.WhileImpl(statement), statement);
        element.addChildImpl(wrapper(whileStmt.getCondition()));
        add(element, whileStmt.getBody());
        return element;
      }
      if (statement instanceof DoStmt)
      {
        DoStmt doStmt = (DoStmt)statement;
        Statements.DoImpl element = at(new Statements.DoImpl(statement), statement);
        add(element, doStmt.getBody());
        element.addChildImpl(wrapper(doStmt.getCondition()));
        return element;
      }
      if (statement instanceof ForStmt)
      {
        ForStmt forStmt = (ForStmt)statement;
        Statements.ForImpl element = at(new Statements.ForImpl(statement), statement);
        List<Expression> init = forStmt.getInitialization();
        if (init.size() == 1 && init.get(0) instanceof VariableDeclarationExpr)
          element.addChildImpl(localDeclaration(init.get(0), (VariableDeclarationExpr)init.get(0)));
        else if (!init.isEmpty())
          element.addChildImpl(span(init, true));
        if (forStmt.getCompare().isPresent())
          add(element, forStmt.getCompare().get());
        if (!forStmt.getUpdate().isEmpty())
          element.addChildImpl(span(forStmt.getUpdate(), false));
        add(element, forStmt.getBody());
        return element;
      }
      if (statement instanceof ForEachStmt)
      {
        ForEachStmt forEach = (ForEachStmt)statement;
        Statements.ForImpl element = at(new Statements.ForImpl(statement), statement);
        element.addChildImpl(localDeclaration(forEach.getVariable(), forEach.getVariable()));
        add(element, forEach.getIterable());
        add(element, forEach.getBody());
        return element;
      }
      if (statement instanceof SwitchStmt)
      {
        SwitchStmt switchStmt = (SwitchStmt)statement;
        Statements.SwitchImpl element = at(new Statements.SwitchImpl(statement), statement);
        switchParts(element, switchStmt.getSelector(), switchStmt.getEntries(), statement);
        return element;
      }
      if (statement instanceof ReturnStmt)
      {
        Statements.ReturnImpl element = at(new Statements.ReturnImpl(statement), statement);
        children(element, statement);
        return element;
      }
      if (statement instanceof ThrowStmt)
      {
        Statements.ThrowImpl element = at(new Statements.ThrowImpl(statement), statement);
        children(element, statement);
        return element;
      }
      if (statement instanceof BreakStmt)
      {
        BreakStmt breakStmt = (BreakStmt)statement;
        Statements.BreakImpl element = at(new Statements.BreakImpl(statement), statement);
        if (breakStmt.getLabel().isPresent())
          element.addChildImpl(name(breakStmt.getLabel().get()));
        return element;
      }
      if (statement instanceof ContinueStmt)
      {
        ContinueStmt continueStmt = (ContinueStmt)statement;
        Statements.ContinueImpl element = at(new Statements.ContinueImpl(statement), statement);
        if (continueStmt.getLabel().isPresent())
          element.addChildImpl(name(continueStmt.getLabel().get()));
        return element;
      }
      if (statement instanceof TryStmt)
      {
        TryStmt tryStmt = (TryStmt)statement;
        Statements.TryImpl element = at(new Statements.TryImpl(statement), statement);
        for (Expression resource : tryStmt.getResources())
        {
          if (resource instanceof VariableDeclarationExpr)
            element.addChildImpl(localDeclaration(resource, (VariableDeclarationExpr)resource));
          else
            add(element, resource);
        }
        add(element, tryStmt.getTryBlock());
        for (CatchClause catchClause : tryStmt.getCatchClauses())
        {
          Statements.CatchImpl clause = at(new Statements.CatchImpl(catchClause), catchClause);
          add(clause, catchClause.getParameter());
          add(clause, catchClause.getBody());
          element.addChildImpl(clause);
        }
        if (tryStmt.getFinallyBlock().isPresent())
        {
          element.addChildImpl(keywordClause(new Statements.FinallyImpl(null), "finally",
                                             tryStmt.getFinallyBlock().get()));
        }
        return element;
      }
      if (statement instanceof SynchronizedStmt)
      {
        SynchronizedStmt synchronizedStmt = (SynchronizedStmt)statement;
        Statements.SynchronizedImpl element = at(new Statements.SynchronizedImpl(statement), statement);
        element.addChildImpl(wrapper(synchronizedStmt.getExpression()));
        add(element, synchronizedStmt.getBody());
        return element;
      }
      if (statement instanceof LabeledStmt)
      {
        LabeledStmt labeled = (LabeledStmt)statement;
        Statements.LabelImpl element = at(new Statements.LabelImpl(statement), statement);
        element.addChildImpl(name(labeled.getLabel()));
        add(element, labeled.getStatement());
        return element;
      }
      if (statement instanceof LocalClassDeclarationStmt)
        return element(((LocalClassDeclarationStmt)statement).getClassDeclaration());
      if (statement instanceof LocalRecordDeclarationStmt)
        return element(((LocalRecordDeclarationStmt)statement).getRecordDeclaration());
      int kind = statement instanceof AssertStmt ? Kinds.ASSERT_STATEMENT :
                 statement instanceof EmptyStmt ? Kinds.EMPTY_STATEMENT : Kinds.OTHER_STATEMENT;
      Statements.OtherImpl element = at(new Statements.OtherImpl(kind, statement), statement);
      children(element, statement);
      return element;
    }

    /**
     * The control expression (61) and a block statement (29) whose block (2) holds each entry's
     * label (23) followed by the entry's statements.
     */
    void switchParts(ElementImpl element, Expression selector, List<SwitchEntry> entries, Node owner)
    {
      element.addChildImpl(wrapper(selector));
      int open = find(end(selector), '{');
      if (open < 0)
        return;
      Statements.BlockStatementImpl body = new Statements.BlockStatementImpl(null);
      body.setOffsets(open, end(owner));
      Decls.BlockImpl block = new Decls.BlockImpl(null);
      block.setOffsets(open, end(owner));
      for (SwitchEntry entry : entries)
      {
        Statements.SwitchLabelImpl label = new Statements.SwitchLabelImpl(entry);
        int start = begin(entry);
        int from = start;
        for (Expression expression : entry.getLabels())
          from = Math.max(from, end(expression));
        if (entry.getGuard().isPresent())
          from = Math.max(from, end(entry.getGuard().get()));
        int p = skip(entry.getLabels().isEmpty() ? start + (_text.startsWith("default", start) ? 7 : 0) : from);
        int labelEnd = from;
        if (_text.startsWith("->", p))
          labelEnd = p + 2;
        else if (p < _text.length() && _text.charAt(p) == ':')
          labelEnd = p + 1;
        label.setOffsets(start, labelEnd);
        addAll(label, entry.getLabels());
        if (entry.getGuard().isPresent())
          add(label, entry.getGuard().get());
        block.addChildImpl(label);
        addAll(block, entry.getStatements());
      }
      body.addChildImpl(block);
      element.addChildImpl(body);
    }

    // Expressions.

    ElementImpl expressionElement(Expression expression)
    {
      if (expression instanceof NameExpr)
      {
        Expressions.SimpleNameImpl element = at(new Expressions.SimpleNameImpl(expression), expression);
        element.addChildImpl(name(((NameExpr)expression).getName()));
        return element;
      }
      if (expression instanceof ThisExpr || expression instanceof SuperExpr)
      {
        Optional<Name> qualifier = expression instanceof ThisExpr ? ((ThisExpr)expression).getTypeName() :
                                   ((SuperExpr)expression).getTypeName();
        if (!qualifier.isPresent())
        {
          Expressions.SimpleNameImpl element = at(new Expressions.SimpleNameImpl(expression), expression);
          element.addChildImpl(name(begin(expression), end(expression)));
          return element;
        }
        Expressions.UnaryImpl element = at(new Expressions.UnaryImpl(expression), expression);
        element.addChildImpl(typeExpr(null, typeRef(qualifier.get())));
        return element;
      }
      if (expression instanceof FieldAccessExpr)
      {
        FieldAccessExpr access = (FieldAccessExpr)expression;
        Expressions.DotImpl element = at(new Expressions.DotImpl(expression), expression);
        add(element, access.getScope());
        if (access.getTypeArguments().isPresent())
          addAll(element, access.getTypeArguments().get());
        element.addChildImpl(name(access.getName()));
        return element;
      }
      if (expression instanceof MethodCallExpr)
      {
        MethodCallExpr call = (MethodCallExpr)expression;
        Expressions.MethodCallImpl element = at(new Expressions.MethodCallImpl(expression), expression);
        if (call.getScope().isPresent())
          add(element, call.getScope().get());
        if (call.getTypeArguments().isPresent())
          addAll(element, call.getTypeArguments().get());
        element.addChildImpl(name(call.getName()));
        element.addChildImpl(arguments(call.getArguments(), end(call.getName())));
        return element;
      }
      if (expression instanceof ObjectCreationExpr)
      {
        ObjectCreationExpr creation = (ObjectCreationExpr)expression;
        Expressions.NewClassImpl element = at(new Expressions.NewClassImpl(expression), expression);
        if (creation.getScope().isPresent())
          add(element, creation.getScope().get());
        if (creation.getTypeArguments().isPresent())
          addAll(element, creation.getTypeArguments().get());
        element.addChildImpl(typeRef(creation.getType()));
        Expressions.ListImpl arguments = arguments(creation.getArguments(), end(creation.getType()));
        element.addChildImpl(arguments);
        if (creation.getAnonymousClassBody().isPresent())
        {
          Decls.ClassImpl anonymous = new Decls.ClassImpl(expression);
          Decls.ClassBodyImpl body = classBody(creation, arguments.getEndOffset(), creation.getAnonymousClassBody().get());
          anonymous.setOffsets(body.getStartOffset(), body.getEndOffset());
          anonymous.addChildImpl(body);
          element.addChildImpl(anonymous);
        }
        return element;
      }
      if (expression instanceof ArrayCreationExpr)
      {
        ArrayCreationExpr creation = (ArrayCreationExpr)expression;
        Expressions.NewArrayImpl element = at(new Expressions.NewArrayImpl(expression), expression);
        element.addChildImpl(typeRef(creation.getElementType()));
        for (ArrayCreationLevel level : creation.getLevels())
        {
          annotations(element, level);
          if (level.getDimension().isPresent())
            add(element, level.getDimension().get());
        }
        if (creation.getInitializer().isPresent())
          add(element, creation.getInitializer().get());
        return element;
      }
      if (expression instanceof ClassExpr)
      {
        ClassExpr classExpr = (ClassExpr)expression;
        Expressions.DotImpl element = at(new Expressions.DotImpl(expression), expression);
        element.addChildImpl(typeExpr(null, typeRef(classExpr.getType())));
        int end = end(expression);
        element.addChildImpl(name(end - "class".length(), end));
        return element;
      }
      if (expression instanceof TypeExpr)
        return typeExpr(expression, typeRef(((TypeExpr)expression).getType()));
      if (expression instanceof InstanceOfExpr)
      {
        InstanceOfExpr instanceOf = (InstanceOfExpr)expression;
        Expressions.InfixImpl element = at(new Expressions.InfixImpl(expression), expression);
        add(element, instanceOf.getExpression());
        element.addChildImpl(typeExpr(null, typeRef(instanceOf.getType())));
        return element;
      }
      if (expression instanceof CastExpr)
      {
        CastExpr cast = (CastExpr)expression;
        Expressions.TypecastImpl element = at(new Expressions.TypecastImpl(expression), expression);
        element.addChildImpl(typeRef(cast.getType()));
        add(element, cast.getExpression());
        return element;
      }
      if (expression instanceof VariableDeclarationExpr)
        return localDeclaration(expression, (VariableDeclarationExpr)expression);
      if (expression instanceof AnnotationExpr)
        return annotation((AnnotationExpr)expression);
      if (expression instanceof SwitchExpr)
      {
        SwitchExpr switchExpr = (SwitchExpr)expression;
        Expressions.OtherImpl element = at(new Expressions.OtherImpl(expression), expression);
        switchParts(element, switchExpr.getSelector(), switchExpr.getEntries(), expression);
        return element;
      }
      if (expression instanceof LambdaExpr)
      {
        LambdaExpr lambda = (LambdaExpr)expression;
        Expressions.OtherImpl element = at(new Expressions.OtherImpl(expression), expression);
        addAll(element, lambda.getParameters());
        if (lambda.getBody() instanceof BlockStmt)
          element.addChildImpl(block((BlockStmt)lambda.getBody(), true));
        else if (lambda.getBody() instanceof ExpressionStmt)
          add(element, ((ExpressionStmt)lambda.getBody()).getExpression());
        return element;
      }
      ExprKind kind = ExprKind.of(expression);
      Expressions.ExprImpl element;
      switch (kind)
      {
        case ARRAY_ACCESS: element = new Expressions.ArrayAccessImpl(expression); break;
        case ASSIGNMENT: element = new Expressions.AssignmentImpl(expression); break;
        case INFIX: element = new Expressions.InfixImpl(expression); break;
        case LITERAL: element = new Expressions.LiteralImpl(expression); break;
        case QUESTION: element = new Expressions.QuestionImpl(expression); break;
        case UNARY: element = new Expressions.UnaryImpl(expression); break;
        case WRAPPER: element = new Expressions.WrapperImpl(expression); break;
        case ARRAY_INITIALIZER: element = new Expressions.ArrayInitializerImpl(expression); break;
        default: element = new Expressions.OtherImpl(expression); break;
      }
      at(element, expression);
      children(element, expression);
      return element;
    }

    /** Widens the element to cover its children. */
    static void cover(ElementImpl element)
    {
      int start = element.getStartOffset();
      int end = element.getEndOffset();
      for (ElementImpl child : element.getChildImpls())
      {
        start = Math.min(start, child.getStartOffset());
        end = Math.max(end, child.getEndOffset());
      }
      element.setOffsets(start, end);
    }

    static void sortChildren(ElementImpl element)
    {
      List<ElementImpl> children = element.getChildImpls();
      boolean sorted = true;
      for (int i = 1; i < children.size() && sorted; i++)
        sorted = children.get(i - 1).getStartOffset() <= children.get(i).getStartOffset();
      if (!sorted)
      {
        List<ElementImpl> copy = new ArrayList<ElementImpl>(children);
        copy.sort(java.util.Comparator.comparingInt(ElementImpl::getStartOffset));
        children.clear();
        children.addAll(copy);
      }
    }

    private static int[] lineStarts(String text)
    {
      List<Integer> starts = new ArrayList<Integer>();
      starts.add(0);
      for (int i = 0; i < text.length(); i++)
      {
        char c = text.charAt(i);
        if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n')
          continue;
        if (c == '\n' || c == '\r')
          starts.add(i + 1);
      }
      int[] array = new int[starts.size()];
      for (int i = 0; i < array.length; i++)
        array[i] = starts.get(i);
      return array;
    }
  }
}
