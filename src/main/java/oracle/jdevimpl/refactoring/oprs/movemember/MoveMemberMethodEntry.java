/*
 * Row for a method in the move-member table, labelled with its signature and return type. On top
 * of the dependency rules of its base class, a method is also included when any interface entry it
 * implements is included, with that interface list supplied through setItfaces before any query. A
 * method that is abstract, either declared so or marked in the table, never pulls in dependencies.
 * The enabled state and tooltips of the abstract and dependencies columns follow from whether the
 * method is abstract or static.
 */
package oracle.jdevimpl.refactoring.oprs.movemember;

import java.text.MessageFormat;
import java.util.List;

import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * An <code>MoveMemberEntry</code> for methods.
 */
public class MoveMemberMethodEntry extends MoveMemberMemberEntry
{
  private SourceMethod _method;
  
  /** List of <code>MoveMemberInterfaceEntry</code>s representing interfaces
   *  from which I am implemented */
  private List _itfaces;

  MoveMemberMethodEntry(SourceMethod method)
  {
    super();
    _method = method;
    SourceTypeReference sourceReturnType = method.getSourceReturnType();
    JavaType returnType = sourceReturnType.getResolvedType();
    String returnTypeName;
    // An unresolved return type falls back to the name written in source, so the label still shows
    // a type.
    if (returnType != null)
    {
      returnTypeName = getShortTypeName(returnType);
    }
    else
    {
      returnTypeName = sourceReturnType.getName();
    }
    // example: foo(String):int
    String name = Util.getFullMethodName(method, false, false, false) + ":" +
        returnTypeName;
    setText(name);
  }

  public SourceMethod getMethod()
  {
    return _method;
  }

  boolean isIncluded()
  {
    // Also true when an implemented interface row is ticked, so the method goes with that
    // interface.
    return super.isIncluded() || isIncludedThroughInterface();
  }

  boolean isIncludeDependencies()
  {
    // Returning false for abstract methods means the members this method uses never count it as a
    // reason to be included through dependencies.
    if (isAbstract())
      return false;
    return super.isIncludeDependencies();
  }

  /**
   * Return true if I am included because I implement a method
   * in an interface that I am not, but am pulled up to.
   * @return true if I am included through an interface
   */
  private boolean isIncludedThroughInterface()
  {
    return getIncludedThroughInterface() != null;
  }

  private MoveMemberInterfaceEntry getIncludedThroughInterface()
  {
    // The first included interface decides; an empty list yields null, and the list must be set
    // first or the loop fails.
    for (int i = 0; i < _itfaces.size(); i++)
    {
      MoveMemberEntry moveMemberEntry =
        (MoveMemberEntry)_itfaces.get(i);
      if (moveMemberEntry.isIncluded())
      {
        return (MoveMemberInterfaceEntry)moveMemberEntry;
      }
    }
    return null;
  }

  public boolean isAbstract()
  {
    return super.isAbstract() || _method.isAbstract();
  }

  boolean isEnabled(int column)
  {
    switch (column)
    {
    case MoveMemberTableModel.COLUMN_INCLUDED:
      if (isIncludedThroughInterface())
        return false;
      break;
    case MoveMemberTableModel.COLUMN_ABSTRACT:
      // A method that is already abstract, or is static, offers no abstract choice.
      if (_method.isAbstract() || _method.isStatic())
        return false;
      break;
    case MoveMemberTableModel.COLUMN_DEPENDENCIES:
      if (isAbstract())
        return false;
      break;
    }
    return super.isEnabled(column);
  }

  String getTooltipAt(int column)
  {
    switch (column)
    {
    case MoveMemberTableModel.COLUMN_INCLUDED:
      MoveMemberMemberEntry includedThroughDependencies =
        getIncludedThroughDependencies();
      // Dependencies are checked before interfaces, so when both apply the tooltip names the
      // dependent member; both cases use message key 127 with a single name argument.
      if (includedThroughDependencies != null)
        return MessageFormat.format(
          RefactoringArb.getString(127),
          includedThroughDependencies.getText());
      
      MoveMemberInterfaceEntry includedThroughInterface =
        getIncludedThroughInterface();
      if (includedThroughInterface != null)
        return MessageFormat.format(
          RefactoringArb.getString(127),
          includedThroughInterface.getInterfaceClass().getName());
        
      break;
    case MoveMemberTableModel.COLUMN_ABSTRACT:
      if (_method.isAbstract())
        return RefactoringArb.getString(128);
      break;
    case MoveMemberTableModel.COLUMN_DEPENDENCIES:
      if (isAbstract())
        return RefactoringArb.getString(129);
      break;
    }
    return super.getTooltipAt(column);
  }

  void setItfaces(List itfaces)
  {
    _itfaces = itfaces;
  }

  SourceMember getSourceMember()
  {
    return getMethod();
  }
}
