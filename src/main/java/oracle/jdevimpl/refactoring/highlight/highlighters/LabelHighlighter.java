package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;
import java.util.List;

import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.statement.SourceBreakStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceContinueStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceStatementLabel;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;

/**
 * Highlights a label and each break or continue that names it. Only statements under the label's
 * parent are considered, so a label of the same name elsewhere is ignored.
 */
public final class LabelHighlighter extends DefaultHighlighter {

  // The name of the label.
  private String _name;
  // The source statement label.
  private SourceStatementLabel _sourceStatementLabel;

  public LabelHighlighter(HighlightPlugin highlightPlugin, String name, SourceStatementLabel sourceStatementLabel) {
    super(highlightPlugin);
    _name = name;
    _sourceStatementLabel = sourceStatementLabel;
  }

  /**
   * Method that applies specifically to Java Label Statements.
   * @param sourceStatementLabel
   */
  protected void whenEnterStatementLabel(SourceStatementLabel sourceStatementLabel) {
    // Scope check first. A label outside the searched label's parent is a different label, even if
    // it has the same name.
    if (!isDescendent(sourceStatementLabel)) {
      return;
    }
    if (_sourceStatementLabel.equals(sourceStatementLabel)) {
      String message = MessageFormat.format(RefactoringArb.getString(362), new Object[] { sourceStatementLabel.getName() }) ;
      this.highlight(sourceStatementLabel, message);
    }
  }

  protected void whenEnterBreakStatement(SourceBreakStatement sourceBreakStatement) {

    // Only a labelled break has a SourceName as its first child. A plain "break;" returns here.
    List children = sourceBreakStatement.getChildren();
    // If the first child of the SourceBreakStatement is a SourceName
    // then get that child and check if its name matches the name of
    // the label being refactored.
    if (children == null || children.isEmpty() || !(children.get(0) instanceof SourceName)) {
        return;
    }
    // A break naming the same label outside the label's parent refers to another label, so it is
    // skipped.
    if (!isDescendent(sourceBreakStatement)) {
        return;
    }
    SourceName sourceName = (SourceName)children.get(0);
    if (sourceName.getName().equals(_name)) {
      String message =  MessageFormat.format(RefactoringArb.getString(362), new Object[] { sourceName.getName()});
      this.highlight(sourceName, message);
    }
  }

  protected void whenEnterContinueStatement(SourceContinueStatement sourceContinueStatement) {

    // Only a labelled continue has a SourceName as its first child. A plain "continue;" returns
    // here.
    List children = sourceContinueStatement.getChildren();
    // If the first child of the SourceContinueStatement is a SourceName
    // then get that child and check if its name matches the name of
    // the label being refactored.
    if (children == null || children.isEmpty() || !(children.get(0) instanceof SourceName)) {
        return;
    }
    if (!isDescendent(sourceContinueStatement)) {
        return;
    }
    SourceName sourceName = (SourceName)children.get(0);
    if (sourceName.getName().equals(_name)) {
      String message =  MessageFormat.format(RefactoringArb.getString(362), new Object[] { sourceName.getName()});
      this.highlight(sourceName, message);
    }
  }

  /**
   * See if the element lies within the parent of the searched for source statement label.
   * @param sourceElement - The element to test.
   * @return True if the element is a descendent of the parent of the statement label being searched for otherwise false.
   */
  private boolean isDescendent(SourceElement sourceElement) {
    // The walk starts at the element itself and compares by identity. If the searched label has no
    // parent, nothing ever matches, because the loop stops before it reaches null.
    for (SourceElement parent = sourceElement; parent != null; parent = parent.getParent()) {
      if (parent == _sourceStatementLabel.getParent()) {
        return true;
      }
    }
    return false;
  }
}
