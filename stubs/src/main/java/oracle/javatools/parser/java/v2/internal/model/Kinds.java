/* Stand-in for the host IDE's Java source model: the table of symbol kind numbers. */
package oracle.javatools.parser.java.v2.internal.model;

/**
 * The symbol kinds (getSymbolKind()) the code compares. Every expression kind lies in 46..62.
 */
public final class Kinds
{
  // Declarations and their parts.
  public static final int ANNOTATION = 1;
  public static final int BLOCK = 2;
  public static final int CLASS = 3;
  public static final int CLASS_BODY = 4;
  public static final int CLASS_INITIALIZER = 5;
  public static final int CONSTRUCTOR = 6;
  public static final int ENUM_CONSTANT = 7;
  public static final int FIELD_DECLARATION = 9;
  public static final int FIELD_VARIABLE = 10;
  public static final int FILE = 11;
  public static final int FORMAL_PARAMETER_LIST = 12;
  public static final int FORMAL_PARAMETER = 13;
  public static final int IMPORT = 14;
  public static final int INTERFACES_CLAUSE = 15;
  public static final int LOCAL_VARIABLE = 17;
  public static final int LOCAL_VARIABLE_DECLARATION = 18;
  public static final int METHOD = 19;
  public static final int NAME = 20;
  public static final int PACKAGE = 21;
  public static final int SUPERCLASS_CLAUSE = 22;
  public static final int SWITCH_LABEL = 23;
  public static final int THROWS_CLAUSE = 24;
  public static final int TYPE_PARAMETER = 25;
  public static final int TYPE_REFERENCE = 27;

  // Statements.
  public static final int ASSERT_STATEMENT = 28;
  public static final int BLOCK_STATEMENT = 29;
  public static final int BREAK_STATEMENT = 30;
  public static final int CATCH_CLAUSE = 31;
  public static final int CONTINUE_STATEMENT = 32;
  public static final int DO_STATEMENT = 33;
  public static final int ELSE_CLAUSE = 34;
  public static final int EMPTY_STATEMENT = 35;
  public static final int EXPRESSION_STATEMENT = 36;
  public static final int FINALLY_CLAUSE = 37;
  public static final int FOR_STATEMENT = 38;
  public static final int IF_STATEMENT = 39;
  public static final int RETURN_STATEMENT = 40;
  public static final int SWITCH_STATEMENT = 41;
  public static final int SYNCHRONIZED_STATEMENT = 42;
  public static final int THROW_STATEMENT = 43;
  public static final int TRY_STATEMENT = 44;
  public static final int WHILE_STATEMENT = 45;
  public static final int LABELED_STATEMENT = 16;
  /** Local class declarations, yield and other statements the code never tests. */
  public static final int OTHER_STATEMENT = 26;

  // Expressions: 46..62.
  public static final int FIRST_EXPRESSION = 46;
  /** Lambdas, method references, switch expressions, array initializers and the like. */
  public static final int OTHER_EXPRESSION = 46;
  public static final int ARRAY_ACCESS = 47;
  public static final int ASSIGNMENT = 48;
  public static final int DOT = 49;
  public static final int INFIX = 50;
  public static final int LIST = 51;
  public static final int LITERAL = 52;
  public static final int METHOD_CALL = 53;
  public static final int NEW_ARRAY = 54;
  public static final int NEW_CLASS = 55;
  public static final int QUESTION = 56;
  public static final int SIMPLE_NAME = 57;
  public static final int TYPE_EXPRESSION = 58;
  public static final int TYPECAST = 59;
  public static final int UNARY = 60;
  public static final int WRAPPER = 61;
  /** Array initializers ({ a, b }). */
  public static final int ARRAY_INITIALIZER = 62;
  public static final int LAST_EXPRESSION = 62;

  // Doc comments.
  public static final int DOC_COMMENT = 64;
  public static final int DOC_BLOCK_TAG = 65;
  public static final int DOC_REFERENCE = 66;
  public static final int DOC_TEXT_FRAGMENT = 68;

  private Kinds()
  {
  }

  public static boolean isExpression(int kind)
  {
    return kind >= FIRST_EXPRESSION && kind <= LAST_EXPRESSION;
  }
}
