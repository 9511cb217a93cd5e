/*
 * Searches for the uses of a field and then makes the field static. doSearch finds the field's
 * defining project and its dependent projects, and collects field accesses in each with
 * FindMemberUsages. It wraps each access in a UsageEntry and files it in the static-context or the
 * non-static model. doRefactoring depends on that earlier search. It adds the modifier to the
 * field and rewrites the included static-context accesses that are plain dot expressions into the
 * class-qualified name. Then it commits, or aborts on any exception.
 */
package oracle.jdevimpl.refactoring.oprs.makestatic;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.refactoring.model.UsageEntry;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.preview.UsageSource;
import oracle.jdevimpl.refactoring.util.FindMemberUsages;

/**
 * NonStaticFieldUsageSource
 *
 * Finds all usages of the field, and sorts them into usages in a static
 * context and usages in a non-static context.
 *
 */
class NonStaticFieldUsageSource
  implements UsageSource
{

  private Context _context;
  private SourceFieldVariable _sourceFieldVariable;
  /**
   * Accesses outside static contexts; this is the model the UsageSource interface returns from
   * getUsageModel.
   */
  private UsageModel _nonStaticUsageModel;
  /**
   * Accesses in static contexts, the only ones doRefactoring rewrites; it stays null until
   * doSearch runs.
   */
  private UsageModel _staticUsageModel;

  public NonStaticFieldUsageSource( Context context,
                                    SourceFieldVariable sourceFieldVariable)
  {
    _context = context;
    _sourceFieldVariable = sourceFieldVariable;
  }

  @Override
  public boolean canSearch()
  {
    return true;
  }

  @Override
  public boolean doRefactoring()
  {
    // Stays false unless every step up to the commit succeeds.
    boolean ret  = false;
    JavaClass c = _sourceFieldVariable.getOwningClass();
    String fqClassName = c.getQualifiedName();
    String fieldName = _sourceFieldVariable.getName();
    RefactoringCommandSupport refCmdSupport = new RefactoringCommandSupport();
    try
    {
      // Opened on the field before any change; the commit at the end or the abort in the catch
      // closes it.
      refCmdSupport.beginTransaction( _sourceFieldVariable);
      //
      // Make the field static.
      //
      _sourceFieldVariable.addModifiers( 8);
      //
      //  Qualify the usages
      //
      UsageModel usageModel = _staticUsageModel;
      ArrayList usages = usageModel.getUsageEntries();
      for( int i = 0; i < usages.size(); i++)
      {
        UsageEntry entry = (UsageEntry)usages.get( i);
        // Entries the user unchecked are skipped.
        if( entry.isIncluded())
        {
          SourceExpression expr = (SourceExpression)entry.getUserObject();
          //
          //  Only plain dotted field accesses are replaced by the
          //  qualified field name.
          //
          if( expr.getSymbolKind() == 49)
          {
            SourceDotExpression sde = (SourceDotExpression)expr;
            // The expression qualifies only if no node anywhere in its subtree has the excluded
            // kind, searched by contains.
            boolean isExpressionJustFieldname =
              !contains( sde, (byte) 53);
            if( isExpressionJustFieldname)
            {
              //
              //  The owning SourceFile is modified too.
              //
              SourceFile sf = sde.getOwningSourceFile();
              refCmdSupport.beginTransaction( sf);
              SourceFactory factory = sf.getFactory();
              // Example: field count in class p.Counter gives the text "p.Counter.count", which
              // replaces the whole dot expression.
              SourceExpression replacement =
                factory.createExpression( fqClassName + "." + fieldName);
              sde.replaceSelf( replacement);
            }
          }
        }
      }
      // Commits under the same label as getShortTitle.
      refCmdSupport.commit( _context, RefactoringArb.getString(286));
      ret = true;
    }
    catch (Exception e)
    {
      // Any failure lands here, including a call made before doSearch, where the null static model
      // throws. The stack trace is printed, the transaction aborted, and false returned.
      e.printStackTrace();
      refCmdSupport.abort();
    }
    return ret;
  }

  @Override
  public boolean doSearch()
  {
    //
    // Get the project defining the field
    //
    SourceFile file = _sourceFieldVariable.getOwningSourceFile();
    URL url = file.getURL();
    // The defining project is the root from which dependent projects are gathered.
    Project definingProject = Util.getDefiningProject( _context, url);
    //
    //  Find all usages in project and dependent projects.
    //
    HashSet projects = Util.getDependentProjects( _context.getWorkspace(),
                                                  definingProject);
    // One finder, built for this field, is reused for every project.
    FindMemberUsages finder = new FindMemberUsages( _sourceFieldVariable);

    UsageModel nonStaticUsageModel = new UsageModel();
    UsageModel staticUsageModel = new UsageModel();

    //
    //  Find usages in each project
    //
    for( Iterator prjs = projects.iterator(); prjs.hasNext();)
    {
      Project project = (Project)prjs.next();
      ArrayList fieldAccessList = new ArrayList();
      // Nulls go to the first two listener lists, so only field accesses are collected into
      // fieldAccessList.
      finder.findMemberUsages( project,
                               new FindMemberUsages.FillListsUsageListener(null,
                                                                           null,
                                                                           fieldAccessList));

      //
      //  Add to model
      //
      int fieldAccessListSize = fieldAccessList.size();
      for (int idx = 0; idx < fieldAccessListSize; idx++ )
      {
        SourceExpression se = (SourceExpression)fieldAccessList.get( idx);
        // The expression is also set as the user object so doRefactoring can cast it back.
        UsageEntry entry =
          new UsageEntry( project, // belongs to the project
                          se, // source elem
                          0, // index
                          UsageEntry.VALIDITY_BUFFER);
        entry.setUserObject( se);

        //
        //  Add to appropriate model
        //
        UsageModel modelToUse = Util.isStaticContext( se) ? staticUsageModel : nonStaticUsageModel;
        modelToUse.addUsageEntry( entry);
      }
    }

    // Both models are new on each search, so earlier results are dropped.
    setUsageModel( nonStaticUsageModel);
    setStaticUsageModel( staticUsageModel);

    // Returns true whenever the loop completes.
    return true;
  }

  private void setUsageModel( UsageModel model)
  {
    _nonStaticUsageModel = model;
  }

  @Override
  public UsageModel getUsageModel()
  {
    return _nonStaticUsageModel;
  }

  @Override
  public Context getContext()
  {
    return _context;
  }

  @Override
  public String getShortTitle()
  {
    return RefactoringArb.getString(286);
  }

  @Override
  public String getLongTitle()
  {
    // The long title is formatted with the field's qualified name, for example "p.Counter.count".
    return  MessageFormat.format( RefactoringArb.getString(287),
                                  _sourceFieldVariable.getOwningClass().getQualifiedName()+
                                  "."+_sourceFieldVariable.getName());
  }

  /*
  ** For static usage model
  */

  private void setStaticUsageModel( UsageModel model)
  {
    _staticUsageModel = model;
  }

  public UsageModel getStaticUsageModel()
  {
    return _staticUsageModel;
  }

  /*
  **  ----------------------------------------------------------------------
  **
  **  Helper Methods
  **
  **  ----------------------------------------------------------------------
  */

  private boolean contains( SourceElement se,
                            byte symbolKind)
  {
    // Tests the node itself, then recurses depth-first through its children and returns on the
    // first match.
    if( se.getSymbolKind() == symbolKind)
    {
      return true;
    }
    List children = se.getChildren();
    for( int i = 0; i < children.size(); i++)
    {
      SourceElement child = (SourceElement)children.get( i);
      if( contains( child,
                    symbolKind))
      {
        return true;
      }
    }
    return false;
  }

}
