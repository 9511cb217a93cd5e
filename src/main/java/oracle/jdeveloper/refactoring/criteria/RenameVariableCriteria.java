/*
 * Describes a rename of a variable. The variable, its source file and the comment flag go to
 * SearchVariableCriteria, and this class adds the new name for the long title and
 * getNewVariableName.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

public class  RenameVariableCriteria extends SearchVariableCriteria

{


  private String _newVariableName;



  public RenameVariableCriteria( SourceVariable sourceVariable, SourceFile sourceFile, String newVariableName,

                                 boolean searchInComments)

  {

    super(sourceVariable,sourceFile,searchInComments);

    _newVariableName = newVariableName;

  }



  public int getSearchType()
  {
    return SearchCriteria.TYPE_RENAME_VARIABLE;
  }



  public String getShortTitle()

  {

    // Only the variable name goes into the short title; no class prefix is added, unlike the
    // member renames.
    String key = getVariableName();

    return MessageFormat.format( RefactoringArb.getString( 55 ) , key );

  }



  public String getLongTitle()

  {

    // The old name comes first and the new name second, the same argument order as the field and
    // method rename long titles.
    return MessageFormat.format( RefactoringArb.getString( 56 ) , getVariableName(), _newVariableName);

  }



  public String getNewVariableName()

  {

    return _newVariableName;

  }

}
