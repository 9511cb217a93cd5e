/* Stand-in for the host IDE's Java source model: builds new elements by printing and parsing Java text. */
package oracle.javatools.parser.java.v2.internal.model;

import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.internal.model.TreeBuilder.Snippet;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceInterfacesClause;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceLocalVariableDeclaration;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceSuperclassClause;
import oracle.javatools.parser.java.v2.model.SourceThrowsClause;
import oracle.javatools.parser.java.v2.model.SourceTypeParameter;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.javatools.parser.java.v2.model.doc.SourceDocTextFragment;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceTypeExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceExpressionStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceReturnStatement;

/**
 * Makes detached elements for one file: each method prints the Java text of the new element from
 * its arguments (names, modifier bits, the text of the given elements) and parses it. Text is
 * printed without indentation before its first line; adding the element indents it.
 */
public class SourceFactoryImpl implements SourceFactory
{
  /** The primitive type codes of createType(byte): 1 boolean ... 9 void, in alphabetical order. */
  private static final String[] PRIMITIVES = {
    null, "boolean", "byte", "char", "double", "float", "int", "long", "short", "void"
  };

  private final SourceFileImpl _file;

  public SourceFactoryImpl(SourceFileImpl file)
  {
    _file = file;
  }

  // ---------------------------------------------------------------- parsing

  /**
   * Parses prefix + text + suffix and returns the first element of the kind (a kind below 0: any
   * kind) that starts where the text starts, taken out of the elements around it: it becomes the
   * root of a detached tree over the whole parsed text.
   */
  static ElementImpl parse(String text, Snippet snippet, String prefix, String suffix, int kind)
  {
    String all = prefix + text + suffix;
    ElementImpl root = TreeBuilder.buildDetached(all, snippet);
    if (root == null)
      throw new IllegalArgumentException("not Java source (" + snippet + "): " + all);
    ElementImpl found = find(root, kind, prefix.length(), prefix.length() + text.length());
    if (found == null)
      found = find(root, kind, prefix.length(), -1);
    if (found == null && kind >= 0)
      found = find(root, kind, -1, -1);
    if (found == null)
      throw new IllegalArgumentException("no element of kind " + kind + " in: " + all);
    if (found != root)
    {
      found.getParentImpl().removeChildImpl(found);
      found.setOwnText(all);
    }
    return found;
  }

  /**
   * Parses a variable in a declaration of its own; the variable is returned, still inside that
   * (detached) declaration, which is what goes into the source when the variable is added.
   */
  static ElementImpl parseVariable(String declaration, Snippet snippet, String prefix,
                                   String suffix, int declarationKind, int variableKind)
  {
    ElementImpl decl = parse(declaration, snippet, prefix, suffix, declarationKind);
    ElementImpl variable = find(decl, variableKind, -1, -1);
    if (variable == null)
      throw new IllegalArgumentException("no variable in: " + declaration);
    return variable;
  }

  /** The first element of the kind in the subtree (depth first) at the offsets (-1: any). */
  static ElementImpl find(ElementImpl element, int kind, int start, int end)
  {
    if ((kind < 0 || element.getSymbolKind() == kind) &&
        (start < 0 || element.getStartOffset() == start) &&
        (end < 0 || element.getEndOffset() == end))
      return element;
    for (ElementImpl child : element.getChildImpls())
    {
      ElementImpl found = find(child, kind, start, end);
      if (found != null)
        return found;
    }
    return null;
  }

  /** A detached copy of the element, parsed from its text (cloneSelf). */
  static ElementImpl copy(ElementImpl element)
  {
    String text = Writer.plainText(element);
    int kind = element.getSymbolKind();
    switch (kind)
    {
      case Kinds.CLASS:
      case Kinds.METHOD:
      case Kinds.CONSTRUCTOR:
      case Kinds.FIELD_DECLARATION:
      case Kinds.CLASS_INITIALIZER:
        return parse(text, Snippet.CLASS_MEMBER, "", "", kind);
      case Kinds.ENUM_CONSTANT:
        return parse(text, Snippet.CLASS_MEMBER, "enum E {\n", "\n}", kind);
      case Kinds.FIELD_VARIABLE:
        return parseVariable(declarationText(element) + ";", Snippet.CLASS_MEMBER, "", "",
                             Kinds.FIELD_DECLARATION, kind);
      case Kinds.LOCAL_VARIABLE:
        return parseVariable(declarationText(element), Snippet.VARIABLE_DECLARATION, "", "",
                             Kinds.LOCAL_VARIABLE_DECLARATION, kind);
      case Kinds.LOCAL_VARIABLE_DECLARATION:
        return text.trim().endsWith(";") ? parse(text, Snippet.STATEMENT, "", "", kind)
                                         : parse(text, Snippet.VARIABLE_DECLARATION, "", "", kind);
      case Kinds.FORMAL_PARAMETER:
        return parse(text, Snippet.PARAMETER, "", "", kind);
      case Kinds.FORMAL_PARAMETER_LIST:
        return text.startsWith("(") ? parse(text, Snippet.CLASS_MEMBER, "void m", " {}", kind)
                                    : parse(text, Snippet.CLASS_MEMBER, "void m(", ") {}", kind);
      case Kinds.THROWS_CLAUSE:
        return text.startsWith("throws") ?
               parse(text, Snippet.CLASS_MEMBER, "void m() ", " {}", kind) :
               parse(text, Snippet.CLASS_MEMBER, "void m() throws ", " {}", kind);
      case Kinds.TYPE_PARAMETER:
        return parse(text, Snippet.CLASS_MEMBER, "<", "> void m() {}", kind);
      case Kinds.SUPERCLASS_CLAUSE:
      case Kinds.INTERFACES_CLAUSE:
        return parse(text, Snippet.CLASS_MEMBER, "class C ", " {}", kind);
      case Kinds.CLASS_BODY:
        return parse(text, Snippet.CLASS_MEMBER, "class C ", "", kind);
      case Kinds.ANNOTATION:
        return parse(text, Snippet.CLASS_MEMBER, "", " class C {}", kind);
      case Kinds.DOC_COMMENT:
        return parse(text, Snippet.CLASS_MEMBER, "", "\nclass C {}", kind);
      case Kinds.DOC_REFERENCE:
      case Kinds.DOC_TEXT_FRAGMENT:
      case Kinds.DOC_BLOCK_TAG:
        return docPart(text, kind);
      case Kinds.IMPORT:
        return parse(text, Snippet.IMPORT, "", "", kind);
      case Kinds.PACKAGE:
        return parse(text, Snippet.COMPILATION_UNIT, "", "", kind);
      case Kinds.BLOCK:
        return parse(text, Snippet.BLOCK, "", "", kind);
      case Kinds.TYPE_REFERENCE:
        return parse(text, Snippet.TYPE, "", "", kind);
      case Kinds.NAME:
        return parse(text, Snippet.EXPRESSION, "", "", kind);
      case Kinds.LIST:
        return text.startsWith("(") ? parse(text, Snippet.EXPRESSION, "m", "", kind)
                                    : parse(text, Snippet.EXPRESSION, "m(", ")", kind);
      case Kinds.TYPE_EXPRESSION:
        return parse(text, Snippet.EXPRESSION, "", "::m", kind);
      case Kinds.CATCH_CLAUSE:
      case Kinds.FINALLY_CLAUSE:
        return parse(text, Snippet.STATEMENT, "try {} ", "", kind);
      case Kinds.ELSE_CLAUSE:
        return parse(text, Snippet.STATEMENT, "if (true) {} ", "", kind);
      case Kinds.SWITCH_LABEL:
        return parse(text, Snippet.STATEMENT, "switch (0) {\n", "\n}", kind);
      default:
        if (Kinds.isExpression(kind))
          return parse(text, Snippet.EXPRESSION, "", "", kind);
        return parse(text, Snippet.STATEMENT, "", "", kind);
    }
  }

  /** A doc comment part (reference, text, tag), parsed inside a doc comment before a class. */
  private static ElementImpl docPart(String text, int kind)
  {
    String prefix = kind == Kinds.DOC_REFERENCE ? "/** {@link " : "/** ";
    String suffix = kind == Kinds.DOC_REFERENCE ? "} */\nclass C {}" : " */\nclass C {}";
    return parse(text, Snippet.CLASS_MEMBER, prefix, suffix, kind);
  }

  /** The text of a declaration of the variable alone: modifiers, type and the variable. */
  private static String declarationText(ElementImpl variable)
  {
    String text = Writer.plainText(variable);
    ElementImpl parent = variable.getParentImpl();
    if (parent != null && (parent.getSymbolKind() == Kinds.FIELD_DECLARATION ||
                           parent.getSymbolKind() == Kinds.LOCAL_VARIABLE_DECLARATION))
    {
      // Doc comment, annotations, modifiers and type as written, then the variable alone.
      ElementImpl type = parent.childOfKind(Kinds.TYPE_REFERENCE);
      if (type == null)
        return Writer.modifierText(Writer.currentModifiers(variable)) + "Object " + text;
      String tree = Writer.treeText(parent);
      String head = tree.substring(parent.getStartOffset(), type.getEndOffset());
      return Writer.unindent(head, Writer.indentAt(tree, parent.getStartOffset())) + " " + text;
    }
    // A variable that stands alone (a parameter, say) holds its type itself.
    return text;
  }

  /** The text of an element given as an argument, or the default when it is null or empty. */
  private static String text(SourceElement element, String byDefault)
  {
    if (element == null)
      return byDefault;
    String text = Writer.plainText((ElementImpl)element);
    return text.trim().isEmpty() ? byDefault : text;
  }

  /** The text of a clause, given with or without its keyword; empty for none. */
  private static String clause(SourceElement clause, String keyword)
  {
    String text = text(clause, "").trim();
    if (text.isEmpty())
      return "";
    return " " + (text.startsWith(keyword) ? text : keyword + " " + text);
  }

  /** The text of a parenthesized list, given with or without its parentheses. */
  private static String parenthesized(SourceElement list)
  {
    String text = text(list, "").trim();
    return text.startsWith("(") ? text : "(" + text + ")";
  }

  /** Lines after the first get one more indentation step. */
  private static String indented(String text)
  {
    return Writer.INDENT + text.replace("\n", "\n" + Writer.INDENT).replace(Writer.INDENT + "\n", "\n");
  }

  /** The text of a parameter made from a variable: its declaration when it has one. */
  private static String parameterText(SourceElement variable)
  {
    ElementImpl element = (ElementImpl)variable;
    if (element.getSymbolKind() == Kinds.LOCAL_VARIABLE ||
        element.getSymbolKind() == Kinds.FIELD_VARIABLE)
    {
      String text = declarationText(element);
      int equals = text.indexOf('=');
      return (equals < 0 ? text : text.substring(0, equals)).trim();
    }
    return text(variable, "");
  }

  @SuppressWarnings("unchecked")
  private static <T> T as(ElementImpl element)
  {
    return (T)element;
  }

  /**
   * The new element takes in the given elements that stand detached (a caller may have removed
   * them from the source for this): each takes the place of its parsed copy, so that the caller's
   * references to them and to their insides stay valid once the new element is added.
   */
  private static ElementImpl adopt(ElementImpl built, SourceElement... parts)
  {
    int from = built.getStartOffset();
    for (SourceElement part : parts)
    {
      if (!(part instanceof ElementImpl) || part instanceof SourceFileImpl)
        continue;
      ElementImpl original = (ElementImpl)part;
      if (original.getParentImpl() != null)
        continue;
      ElementImpl copy = copyOf(built, original, from);
      if (copy == null || copy == built)
        continue;
      ElementImpl parent = copy.getParentImpl();
      int index = parent.getChildImpls().indexOf(copy);
      shiftAll(original, copy.getStartOffset() - original.getStartOffset());
      original.setOwnText(null);
      parent.removeChildImpl(copy);
      parent.addChildImpl(index, original);
      if (copy.getNode() != null && original.getNode() != null)
      {
        try
        {
          copy.getNode().replace(original.getNode());
        }
        catch (RuntimeException e)
        {
          // The JavaParser tree catches up when the file reparses.
        }
      }
      from = original.getEndOffset();
    }
    return built;
  }

  /** The first element at or after the offset with the kind and text of the original. */
  private static ElementImpl copyOf(ElementImpl element, ElementImpl original, int from)
  {
    if (element.getStartOffset() >= from && element.getSymbolKind() == original.getSymbolKind() &&
        element.getText().equals(original.getText()))
      return element;
    for (ElementImpl child : element.getChildImpls())
    {
      ElementImpl found = copyOf(child, original, from);
      if (found != null)
        return found;
    }
    return null;
  }

  private static void shiftAll(ElementImpl element, int delta)
  {
    element.setOffsets(element.getStartOffset() + delta, element.getEndOffset() + delta);
    for (ElementImpl child : element.getChildImpls())
      shiftAll(child, delta);
  }

  // ---------------------------------------------------------------- declarations

  public SourceClass createClass(int modifiers, String name, SourceTypeParameter[] typeParameters,
                                 SourceSuperclassClause superclass,
                                 SourceInterfacesClause interfaces, SourceClassBody body)
  {
    boolean isInterface = (modifiers & java.lang.reflect.Modifier.INTERFACE) != 0;
    StringBuilder text = new StringBuilder(Writer.modifierText(modifiers));
    text.append(isInterface ? "interface " : "class ").append(name);
    if (typeParameters != null && typeParameters.length > 0)
    {
      text.append('<');
      for (int i = 0; i < typeParameters.length; i++)
        text.append(i == 0 ? "" : ", ").append(text(typeParameters[i], "T"));
      text.append('>');
    }
    text.append(clause(superclass, "extends"));
    text.append(clause(interfaces, isInterface ? "extends" : "implements"));
    text.append(' ').append(text(body, "{\n}"));
    return Writer.carryOrigin(body, as(parse(text.toString(), Snippet.CLASS_MEMBER, "", "", Kinds.CLASS)));
  }

  public SourceImport createImportDeclaration(int modifiers, String name)
  {
    boolean isStatic = (modifiers & java.lang.reflect.Modifier.STATIC) != 0;
    return as(parse("import " + (isStatic ? "static " : "") + name + ";", Snippet.IMPORT, "", "",
                    Kinds.IMPORT));
  }

  public SourceClassBody createClassBody(SourceMember[] members)
  {
    StringBuilder text = new StringBuilder("{\n");
    boolean first = true;
    if (members != null)
    {
      for (SourceMember member : members)
      {
        if (member == null)
          continue;
        int kind = member.getSymbolKind();
        if (!first && (kind == Kinds.METHOD || kind == Kinds.CONSTRUCTOR || kind == Kinds.CLASS ||
                       kind == Kinds.CLASS_INITIALIZER))
          text.append('\n');
        text.append(indented(text(member, ""))).append('\n');
        first = false;
      }
    }
    text.append('}');
    SourceClassBody body =
      as(parse(text.toString(), Snippet.CLASS_MEMBER, "class C ", "", Kinds.CLASS_BODY));
    if (members != null)
    {
      for (SourceMember member : members)
        Writer.carryOrigin(member, body);
    }
    return body;
  }

  public SourceMethod createMethod(SourceTypeReference returnType, String name,
                                   SourceFormalParameterList parameters,
                                   SourceThrowsClause throwsClause, SourceBlock block)
  {
    String text = text(returnType, "void") + " " + name + parenthesized(parameters) +
                  clause(throwsClause, "throws") + (block == null ? ";" : " " + text(block, "{\n}"));
    return as(parse(text, Snippet.CLASS_MEMBER, "", "", Kinds.METHOD));
  }

  /**
   * The constructor is named after the file's primary class for now; adding it to a class body
   * names it after that class.
   */
  public SourceMethod createConstructor(SourceFormalParameterList parameters,
                                        SourceThrowsClause throwsClause, SourceBlock block)
  {
    SourceClass primary = _file == null ? null : _file.getSourcePrimaryClass();
    String name = primary == null ? "C" : primary.getName();
    String text = name + parenthesized(parameters) + clause(throwsClause, "throws") + " " +
                  text(block, "{\n}");
    return as(parse(text, Snippet.CLASS_MEMBER, "", "", Kinds.CONSTRUCTOR));
  }

  /** A declaration of the variable alone (its own detached declaration when it has one). */
  public SourceFieldDeclaration createFieldDeclaration(SourceFieldVariable variable)
  {
    ElementImpl element = (ElementImpl)variable;
    ElementImpl parent = element.getParentImpl();
    if (parent != null && parent.getParentImpl() == null && parent.getFileImpl() == null &&
        parent.getSymbolKind() == Kinds.FIELD_DECLARATION &&
        parent.children(SourceFieldVariable.class).size() == 1)
      return as(parent);
    String text = declarationText(element) + ";";
    return as(parse(text, Snippet.CLASS_MEMBER, "", "", Kinds.FIELD_DECLARATION));
  }

  public SourceFieldDeclaration createFieldDeclaration(int modifiers, SourceTypeReference type,
                                                       String name)
  {
    String text = Writer.modifierText(modifiers) + text(type, "Object") + " " + name + ";";
    return as(parse(text, Snippet.CLASS_MEMBER, "", "", Kinds.FIELD_DECLARATION));
  }

  public SourceFieldDeclaration createFieldDeclaration(int modifiers, SourceTypeReference type,
                                                       String name, SourceExpression initializer)
  {
    String text = Writer.modifierText(modifiers) + text(type, "Object") + " " + name +
                  (initializer == null ? "" : " = " + text(initializer, "null")) + ";";
    return as(parse(text, Snippet.CLASS_MEMBER, "", "", Kinds.FIELD_DECLARATION));
  }

  public SourceFormalParameterList createFormalParameterList(SourceLocalVariable... parameters)
  {
    StringBuilder text = new StringBuilder("(");
    if (parameters != null)
    {
      for (int i = 0; i < parameters.length; i++)
        text.append(i == 0 ? "" : ", ").append(parameterText(parameters[i]));
    }
    text.append(')');
    return as(parse(text.toString(), Snippet.CLASS_MEMBER, "void m", " {}",
                    Kinds.FORMAL_PARAMETER_LIST));
  }

  public SourceFormalParameter createFormalParameter(SourceLocalVariable variable)
  {
    return as(parse(parameterText(variable), Snippet.PARAMETER, "", "", Kinds.FORMAL_PARAMETER));
  }

  public SourceLocalVariable createLocalVariable(SourceTypeReference type, String name)
  {
    return createLocalVariable(0, type, name);
  }

  public SourceLocalVariable createLocalVariable(int modifiers, SourceTypeReference type,
                                                 String name)
  {
    String text = Writer.modifierText(modifiers) + text(type, "Object") + " " + name;
    return as(parseVariable(text, Snippet.VARIABLE_DECLARATION, "", "",
                            Kinds.LOCAL_VARIABLE_DECLARATION, Kinds.LOCAL_VARIABLE));
  }

  public SourceLocalVariableDeclaration createLocalVariableDeclaration(int modifiers,
                                                                     SourceTypeReference type,
                                                                     String name,
                                                                     SourceExpression initializer)
  {
    String text = Writer.modifierText(modifiers) + text(type, "Object") + " " + name +
                  (initializer == null ? "" : " = " + text(initializer, "null")) + ";";
    return as(parse(text, Snippet.STATEMENT, "", "", Kinds.LOCAL_VARIABLE_DECLARATION));
  }

  // ---------------------------------------------------------------- statements

  public SourceBlock createBlock(SourceElement... elements)
  {
    StringBuilder text = new StringBuilder("{\n");
    if (elements != null)
    {
      for (SourceElement element : elements)
      {
        if (element != null)
          text.append(indented(text(element, ""))).append('\n');
      }
    }
    text.append('}');
    return as(parse(text.toString(), Snippet.BLOCK, "", "", Kinds.BLOCK));
  }

  public SourceExpressionStatement createExpressionStatement(SourceExpression expression)
  {
    return as(adopt(parse(text(expression, "") + ";", Snippet.STATEMENT, "", "",
                          Kinds.EXPRESSION_STATEMENT), expression));
  }

  public SourceReturnStatement createReturnStatement(SourceExpression expression)
  {
    String text = expression == null ? "return;" : "return " + text(expression, "") + ";";
    return as(adopt(parse(text, Snippet.STATEMENT, "", "", Kinds.RETURN_STATEMENT), expression));
  }

  // ---------------------------------------------------------------- types

  public SourceTypeReference createType(String typeName)
  {
    return createTypeFromText(shortName(typeName));
  }

  public SourceTypeReference createType(String typeName, int arrayDimension)
  {
    StringBuilder text = new StringBuilder(shortName(typeName));
    for (int i = 0; i < arrayDimension; i++)
      text.append("[]");
    return createTypeFromText(text.toString());
  }

  /** Codes 1..9: boolean, byte, char, double, float, int, long, short, void. */
  public SourceTypeReference createType(byte primitiveCode)
  {
    if (primitiveCode < 1 || primitiveCode >= PRIMITIVES.length)
      throw new IllegalArgumentException("no primitive type " + primitiveCode);
    return createTypeFromText(PRIMITIVES[primitiveCode]);
  }

  /**
   * The shortest name that, written in this file, names the same class as the qualified name:
   * "Shape" for p.Shape in a file of p, "String" for java.lang.String, "A.Inner" for p.A.Inner
   * unless p.A.Inner is imported; the name as given when no shorter one names that class here.
   */
  private String shortName(String name)
  {
    String text = name == null ? "" : name.trim();
    if (_file == null || text.indexOf('.') < 0 || !text.matches("[\\p{javaJavaIdentifierPart}.]+"))
      return name;
    if (_file.getNode() == null)
      _file.ensureParsed();
    JavaType named = Resolver.resolveTypeName(_file, text);
    if (named == null || named.getQualifiedName() == null)
      return name;
    for (int dot = text.lastIndexOf('.'); dot > 0; dot = text.lastIndexOf('.', dot - 1))
    {
      String candidate = text.substring(dot + 1);
      JavaType type = Resolver.resolveTypeName(_file, candidate);
      if (type != null && named.getQualifiedName().equals(type.getQualifiedName()))
        return candidate;
    }
    return name;
  }

  /** Null when the text is not a type. */
  public SourceTypeReference createTypeFromText(String text)
  {
    try
    {
      ElementImpl type = parse(text.trim(), Snippet.TYPE, "", "", Kinds.TYPE_REFERENCE);
      // It resolves as the file's code would see it (see Resolver.getResolvedType).
      type.setOwnerFile(_file);
      return as(type);
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }

  // ---------------------------------------------------------------- expressions

  /** A type used as an expression: parsed as the qualifier of a method reference. */
  public SourceTypeExpression createTypeExpression(String typeName)
  {
    return as(parse(typeName, Snippet.EXPRESSION, "", "::m", Kinds.TYPE_EXPRESSION));
  }

  /** A (dotted) name; a class it starts with is written as shortly as createType writes it. */
  public SourceExpression createExpression(String name)
  {
    String text = name == null ? "" : name.trim();
    if (_file != null && text.matches("[\\p{javaJavaIdentifierPart}.]+"))
    {
      for (int end = text.length(); end > 0; end = text.lastIndexOf('.', end - 1))
      {
        String prefix = text.substring(0, end);
        String shortPrefix = shortName(prefix);
        if (!shortPrefix.equals(prefix))
        {
          text = shortPrefix + text.substring(end);
          break;
        }
      }
    }
    return createExpressionFromText(text);
  }

  /** Null when the text is not an expression. */
  public SourceExpression createExpressionFromText(String text)
  {
    try
    {
      return as(parse(text.trim(), Snippet.EXPRESSION, "", "", -1));
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }

  public SourceSimpleNameExpression createSimpleNameExpression(String name)
  {
    return as(parse(name, Snippet.EXPRESSION, "", "", Kinds.SIMPLE_NAME));
  }

  public SourceDotExpression createDotReference(SourceExpression lhs, String name)
  {
    String text = (lhs == null ? "" : text(lhs, "") + ".") + name;
    return as(adopt(parse(text, Snippet.EXPRESSION, "", "", lhs == null ? -1 : Kinds.DOT), lhs));
  }

  public SourceMethodCallExpression createMethodCall(SourceExpression lhs, String name,
                                                     SourceListExpression arguments)
  {
    String text = (lhs == null ? "" : text(lhs, "") + ".") + name + parenthesized(arguments);
    return as(adopt(parse(text, Snippet.EXPRESSION, "", "", Kinds.METHOD_CALL), lhs, arguments));
  }

  public SourceListExpression createArgumentList(SourceExpression... arguments)
  {
    StringBuilder text = new StringBuilder("(");
    if (arguments != null)
    {
      for (int i = 0; i < arguments.length; i++)
        text.append(i == 0 ? "" : ", ").append(text(arguments[i], "null"));
    }
    text.append(')');
    return as(adopt(parse(text.toString(), Snippet.EXPRESSION, "m", "", Kinds.LIST), arguments));
  }

  public SourceAssignmentExpression createAssignment(int operatorCode, SourceExpression lhs,
                                                     SourceExpression rhs)
  {
    String text = text(lhs, "") + " " + assignmentOperator(operatorCode) + " " + text(rhs, "");
    return as(adopt(parse(text, Snippet.EXPRESSION, "", "", Kinds.ASSIGNMENT), lhs, rhs));
  }

  /**
   * The assignment operator of a code (NUMBERS.md section 4): 6 is "="; the compound ones follow
   * the operators' names in alphabetical order (2 "+=", 57 "-=").
   */
  public static String assignmentOperator(int code)
  {
    switch (code)
    {
      case 2: return "+=";
      case 6: return "=";
      case 8: return "&=";
      case 11: return "|=";
      case 13: return "^=";
      case 18: return "/=";
      case 29: return "<<=";
      case 32: return "%=";
      case 34: return "*=";
      case 36: return ">>=";
      case 52: return ">>>=";
      case 57: return "-=";
      default: throw new IllegalArgumentException("no assignment operator " + code);
    }
  }

  // ---------------------------------------------------------------- doc comments

  public SourceDocReference createDocReference(String className, String memberName,
                                               String[] parameterTypes)
  {
    StringBuilder text = new StringBuilder(className == null ? "" : className);
    if (memberName != null)
    {
      text.append('#').append(memberName);
      if (parameterTypes != null)
      {
        text.append('(');
        for (int i = 0; i < parameterTypes.length; i++)
          text.append(i == 0 ? "" : ", ").append(parameterTypes[i]);
        text.append(')');
      }
    }
    return as(docPart(text.toString(), Kinds.DOC_REFERENCE));
  }

  public SourceDocReference createDocMemberReference(String className, String memberName)
  {
    return createDocReference(className, memberName, null);
  }

  public SourceDocTextFragment createDocTextFragment(String text)
  {
    return as(docPart(text, Kinds.DOC_TEXT_FRAGMENT));
  }
}
