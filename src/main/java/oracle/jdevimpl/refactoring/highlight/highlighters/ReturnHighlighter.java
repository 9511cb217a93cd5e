package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.statement.SourceReturnStatement;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;

/**
 * This visitor is responsible for highlighting all the return statements in a method and
 * also the return type in the method declaration.
 */
final public class ReturnHighlighter extends DefaultHighlighter {
  private String _fullMethodName;

  public ReturnHighlighter(HighlightPlugin highlightPlugin, SourceMethod sourceMethod) {
    super(highlightPlugin);
    _fullMethodName = Util.getFullMethodName(sourceMethod, false, false, false);
  }

  /**
     Visitor method that applies specifically to return statements.
     Highlight a return statement.
     @param sourceReturnStatement the return statement object.
  */
  protected void whenEnterReturnStatement(SourceReturnStatement sourceReturnStatement){
    //highlight returnstatement.
    String tooltip = MessageFormat.format(RefactoringArb.getString(365), new Object[] {_fullMethodName});
    this.highlight(sourceReturnStatement, tooltip);
  }

  /**
     Visitor method that applies specifically to method declarations.
     Highlight the return type of the method.
     @param sourceMethod the "SourceElement" to visit.
  */
  @Override
  protected void whenEnterMethodDeclaration(SourceMethod sourceMethod) {
    //highlight return type.
    String tooltip = MessageFormat.format(RefactoringArb.getString(365), new Object[] {_fullMethodName});
    // Likewise, every method declaration the walk reaches gets its return type highlighted.
    this.highlight(sourceMethod.getSourceReturnType(), tooltip);
  }

}
