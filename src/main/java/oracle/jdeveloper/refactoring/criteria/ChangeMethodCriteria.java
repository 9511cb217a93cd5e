/*
 * Holds the settings of a change-method-signature refactoring for one source method and checks
 * whether the usages found by a search allow the change. The setters for name, return type and
 * accessibility store null when the new value matches the current method, so a null getter result
 * means "unchanged". The parameter list is an array of MetParam whose old positions are compared
 * with the method's current parameters to detect reordering. verifySearchResults either rejects
 * any method usage of type 1, or, when parameters to check were set, also searches the matching
 * parameters of each enclosing method, which needs setContext to have been called first.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.awt.event.ActionListener;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceFormalParameter;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchResults;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;

final public class ChangeMethodCriteria extends AbstractSearchCriteria
{
  private SourceMethod _sourceMethod;

  private String _newMethodName;
  private String _newReturnType;

  /**
   * New parameter list in its new order; each entry records the index it had in the current
   * method.
   */
  private MetParam[] _params;
  /**
   * Parameters checked by verifySearchResults; while null, the simpler invocation check is used
   * instead.
   */
  private SourceFormalParameter[] _paramsToBeChecked;
  private Integer _newModifiers;
  private boolean _useTasks;
  /**
   * Cache for isParamOrderChanged; null until the first call computes it.
   */
  private Boolean _paramOrderChanged;

  private boolean _useExistingMethod;
  private boolean _preview;
  private Context _context;

  private boolean _safeRefactoring;

  public ChangeMethodCriteria(SourceMethod sourceMethod, MetParam[] params)
  {
    super();
    _sourceMethod = sourceMethod;
    _params = params;
  }

  public int getSearchType()
  {
    return SearchCriteria.TYPE_CHANGE_METHOD;
  }

  public String getShortTitle()
  {
    return RefactoringArb.getString(162);
  }

  public String getLongTitle()
  {
    String fullName = Util.getFullMethodName(getSourceMethod(), true, true, false);
    return MessageFormat.format(RefactoringArb.getString(163), fullName);
  }

  public String getNewMethodName()
  {
    return _newMethodName;
  }

  public String getNewReturnType()
  {
    return _newReturnType;
  }

  public Integer getNewModifiers()
  {
    return _newModifiers;
  }

  public SourceMethod getSourceMethod()
  {
    return _sourceMethod;
  }

  public MetParam[] getParams()
  {
    return _params;
  }


  public void setNewMethodName(String newMethodName)
  {
    String oldMethodName = getSourceMethod().getName();
    // A name equal to the current one, or a null name, leaves the field null, meaning no rename.
    if (oldMethodName.equals(newMethodName))
      _newMethodName = null;
    else
      _newMethodName = newMethodName;
  }

  public void setNewReturnType(String newReturnType)
  {
    SourceTypeReference sourceReturnType = getSourceMethod().getSourceReturnType();
    // For example, a method returning String given "java.lang.String" counts as the same type, so
    // nothing is stored.
    boolean isSameType = isSameType(sourceReturnType, newReturnType);
    if (isSameType)
      _newReturnType = null;
    else
      _newReturnType = newReturnType;
  }



  public void setAccessibility(int accessibilityModifier)
  {
    _newModifiers = null;
    // note that old accessibility may differ from the current one if 2 refactoring operations are
    // done one after another
    int modifiers = getSourceMethod().getModifiers() & 7;
    // The field is cleared first, so a call with the current access level undoes an earlier
    // change; only the low three modifier bits are compared.
    if (modifiers != accessibilityModifier)
      _newModifiers = new Integer(accessibilityModifier);
  }

  public void setUseTaks(boolean useTasks)
  {
    _useTasks = useTasks;
  }

  public boolean isUseTasks()
  {
    return _useTasks;
  }

  public void setUseExistingMethod(boolean useExistingMethod)
  {
    _useExistingMethod = useExistingMethod;
  }

  public boolean isUseExistingMethod()
  {
    return _useExistingMethod;
  }

  /**
   * Treats the new name as equal when it matches the reference as written or its resolved
   * qualified name; an unresolved reference can only match by its text.
   */
  static public boolean isSameType(SourceTypeReference sourceType, String newReturnType)
  {
    boolean isSameType = false;
    String oldTypeName = sourceType.getText();
    if (newReturnType.equals(oldTypeName))
      isSameType = true;
    else
    {
      JavaType resolvedType = sourceType.getResolvedType();
      if (resolvedType != null)
      {
        String oldFqTypeName = resolvedType.getQualifiedName();
        if (newReturnType.equals(oldFqTypeName))
          isSameType = true;
      }
    }
    return isSameType;
  }

  public boolean isParamOrderChanged()
  {
    // Computed on the first call and reused afterwards.
    if (_paramOrderChanged == null)
    {
      Collection oldParams = getSourceMethod().getParameters();
      // A different count, as when a parameter is added or removed, counts as a change of order.
      if (oldParams.size()!= getParams().length)
        _paramOrderChanged = Boolean.TRUE;
      else
      {
        _paramOrderChanged = Boolean.FALSE;
        for (int i = 0; _paramOrderChanged==Boolean.FALSE && i < getParams().length; ++i)
        {
          MetParam param = getParams()[i];
          // For example, swapping two parameters gives old positions 1 and 0, so index 0 already
          // differs and the loop stops.
          if (param.getOldPosition() != i)
            _paramOrderChanged= Boolean.TRUE;
        }
      }
    }
    return _paramOrderChanged;
  }

  /**
   * True for a reorder, or when any parameter has a new name or type even if the order is kept.
   */
  public boolean areParamsChanged()
  {
    if (isParamOrderChanged())
      return true;
    for (int i = 0; i < getParams().length; ++i)
    {
      MetParam param = getParams()[i];
      if (param.isNameChanged() || param.isTypeChanged())
      {
        return true;
      }
    }
    return false;
  }

  public void setPreview(boolean preview)
  {
    _preview = preview;
  }

  public boolean isPreview()
  {
    return _preview;
  }

  public void setSafeRefactoring(final boolean safeRefactoring)
  {
    _safeRefactoring = safeRefactoring;
  }

  public boolean isSafeRefactoring()
  {
    return _safeRefactoring;
  }


  /**
   * Verify whether this change is possible with current usages as found by searcher.
   * Returns <code>true</code> if change method signature can be performed.
   */
  public boolean verifySearchResults(SearchResults methodUsages)
  {
    // Without parameters to check, a single usage of type 1 rejects the change.
    if(_paramsToBeChecked != null)
    {
      return checkParameterUsages(methodUsages);
    }
    else
    {
      return !hasInvocationUsages(methodUsages);
    }
  }

  public void setContext(Context context)
  {
    _context = context;
  }

  public void setParametersToBeChecked(SourceFormalParameter[] parameters)
  {
    _paramsToBeChecked = parameters;
  }


  /**
   * Verifies whether this change is possible with current usages as found by searcher
   * 1 - call issued by the method
   * 2 - passed parameter as argument in the calling method
   */
  private boolean checkParameterUsages(SearchResults methodUsages)
  {
    SourceMethod sourceMethod = null;
    SourceVariable sourceVariable = null;
    SourceElement sourceElement = null;

    ArrayList<BaseUsageEntry> methodUsageEntries = methodUsages.getUsageModel().getUsageEntries();
    for (BaseUsageEntry methodEntry : methodUsageEntries)
    {
      // A usage of type 1 on the method itself rejects the change at once, before any parameter is
      // examined.
      if(methodEntry.getUsageType() == 1)
      {
        return false;
      }

      // Finds the deepest element at the usage offset and takes its parent; only when that parent
      // is a method are its parameters examined. Uses the project from the context set by
      // setContext.
      sourceElement = findSourceElementInURLByOffset(methodEntry.getOffset(), methodEntry.getURL(), _context.getProject()).getParent();
      if(sourceElement instanceof SourceMethod) // Sanity check
      {
        sourceMethod = (SourceMethod)sourceElement;

        if(_sourceMethod.equals(sourceMethod))
        {
          // If method recursion take it as fine
          continue;
        }
        for (int i = 0; i < _paramsToBeChecked.length; i++)
        {
          SourceFormalParameter _param = _paramsToBeChecked[i];

          // This is the position of the checked parameter in this method's own list. The same
          // index is read from the enclosing method; an enclosing method with fewer parameters
          // is skipped.
          int index = _sourceMethod.getFormalParameterList().getSourceParameters().indexOf(_param);
          if (index >= sourceMethod.getFormalParameterList().getSourceParameters().size())
          {
            continue;
          }

          // Parameter of the using method at the same position as the checked parameter
          sourceVariable =
                           (SourceVariable) sourceMethod.getFormalParameterList().getSourceParameters().get(index);

          // Runs a full search for the usages of that parameter; a usage of type 1 there rejects
          // the change.
          SearchResults variableUsages = getVariableUsages(_context, sourceVariable);
          ArrayList<BaseUsageEntry> variableUsageEntries = variableUsages.getUsageModel().getUsageEntries();
          for (BaseUsageEntry variableEntry : variableUsageEntries)
          {
            if(variableEntry.getUsageType() == 1)
            {
              return false;
            }
          }
        }
      }
    }
    // Reached only when no usage, of the method or of a matching parameter, was rejected.
    return true;
  }


  private boolean hasInvocationUsages(SearchResults methodUsages)
  {
    ArrayList<BaseUsageEntry> methodUsageEntries = methodUsages.getUsageModel().getUsageEntries();
    for (BaseUsageEntry usageEntry : methodUsageEntries)
    {
      if(usageEntry.getUsageType() == 1)
      {
        return true;
      }
    }
    return false;
  }

  private SearchResults getVariableUsages(Context context, SourceVariable variable)
  {
    // Runs the search synchronously over the context's workspace and project with a progress
    // indicator that never cancels; the criteria are released before the results are read.
    SearchVariableCriteria criteria = new SearchVariableCriteria(variable, variable.getOwningSourceFile(), false);
    SearchOperationImpl searchOperation = new SearchOperationImpl(new Context(context.getWorkspace(), context.getProject()), criteria);
    searchOperation.doSearch(new NullSearchProgress());
    criteria.release();
    return searchOperation.getSearchResults();
  }

  // Progress indicator that ignores all updates and is never cancelled
  private class NullSearchProgress implements ProgressIndicator
  {
    public void setProgressStepText(String s)
    {
    }

    public void setProgressText(String s)
    {
    }

    public void addActionListener(ActionListener listener)
    { }

    public void removeActionListener(ActionListener listener)
    {
    }

    public boolean isUserCancelled()
    {
      return false;
    }
  }

  private SourceElement findSourceElementInURLByOffset(int offset, URL url, Project project)
  {
    SourceElement sel = null;
    // Gets the source file for the usage URL from the project's JavaManager, then descends from
    // its root.
    JavaManager manager = JavaManager.getJavaManager(project);
    SourceFile file = manager.getSourceFile(url);
    sel = getSourceElement(offset, file);
    return sel;
  }

  /**
   * Recursive descent into the first child whose half-open range holds the offset; offset 20 lies
   * outside a child spanning 5 to 20. Returns the element itself when no child contains the
   * offset.
   */
  private SourceElement getSourceElement(int offset, SourceElement element)
  {
    List<SourceElement> children = element.getChildren();
    for (SourceElement child : children)
    {
      if (offset >= child.getStartOffset() && offset < child.getEndOffset())
      {
        return getSourceElement(offset, child);
      }
    }
    return element;
  }
}
