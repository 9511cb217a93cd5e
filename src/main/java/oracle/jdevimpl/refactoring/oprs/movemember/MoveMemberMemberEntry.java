/*
 * Base row for a source member in the move-member table, whose inclusion and appearance come from
 * the list of entries that use this member. A member counts as included when ticked directly, or
 * when a user that is included has its include-dependencies flag set; in that case its include
 * checkbox is disabled. A member that is not ticked but is used by an included, non-abstract entry
 * is drawn red, or dark green when both are static, and its tooltip names the including member.
 * setUsedBy must be called before any of these queries, since each one walks the used-by list.
 */
package oracle.jdevimpl.refactoring.oprs.movemember;

import java.awt.Color;
import java.text.MessageFormat;
import java.util.List;

import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.jdeveloper.resource.RefactoringArb;

public abstract class MoveMemberMemberEntry
  extends MoveMemberEntry
{
  /** Members that I am used by */
  private List _usedBy;

  /** Prevent some recursion problems. */
  private boolean _includedRecursion;
  
  /**
   * Dark green.
   */
  private static final Color STATIC_MEMBER_COLOR =
    new Color(0,128,0);
  
  public MoveMemberMemberEntry()
  {
    super();
  }

  boolean isIncluded()
  {
    // Inclusion spreads along used-by links: if A uses B, and A is included with its dependencies
    // flag set, B reports included too, even when its own box is not ticked.
    return super.isIncluded() || isIncludedThroughDependencies();
  }
  
  boolean isEnabled(int column)
  {
    // Disabling the box keeps the user from unticking a member that a dependent pulls in anyway.
    if (column == MoveMemberTableModel.COLUMN_INCLUDED &&
        isIncludedThroughDependencies())
      return false;
    return super.isEnabled(column);
  }
  
  String getTooltipAt(int column)
  {
    MoveMemberMemberEntry memberEntry = shouldBeIncludedBecauseOf();
    if (memberEntry != null)
    {
      // Static and instance members use different message keys; the message's single argument is
      // the including member's text.
      int key;
      if (getSourceMember().isStatic())
        key = 126;
      else
        key = 125;
      String memberName = memberEntry.getText();
      return MessageFormat.format(RefactoringArb.getString(key), memberName);
    }

    return super.getTooltipAt(column);
  }
  
  Color getCellForeground(int column)
  {
    if (!isIncluded())
    {
      // Only the first included, non-abstract user decides the colour; if there is none, the base
      // class colour applies.
      for (int i = 0; i < _usedBy.size(); i++)
      {
        MoveMemberEntry entry =
          (MoveMemberEntry)_usedBy.get(i);
        if (entry.isIncluded() && !entry.isAbstract())
        {
            boolean areBothStatic = false;
            if (entry instanceof MoveMemberMemberEntry)
            {
              MoveMemberMemberEntry moveMemberMemberEntry =
                (MoveMemberMemberEntry)entry;
              SourceMember thatSourceMember =
                moveMemberMemberEntry.getSourceMember();
              if (thatSourceMember.isStatic())
              {
                SourceMember thisSourceMember = this.getSourceMember();
                if (thisSourceMember.isStatic())
                {
                  areBothStatic = true;
                }
              }
            }
          
            if (areBothStatic)
              return STATIC_MEMBER_COLOR;
            else
              return java.awt.Color.RED;
        }
      }
    }
    return super.getCellForeground(column);
  }
  
  int getStartOffset()
  {
    return getSourceMember().getStartOffset();
  }
  
  /**
   * Return true if I should be included, but am not, because I am used
   * by a member that is already included.
   * @return true if I should be included because of an included member
   */
  protected boolean shouldBeIncluded()
  {
    return shouldBeIncludedBecauseOf() != null;
  }

  /**
   * Return the member I am used by that makes me a candidate for inclusion
   * @return a <code>MoveMemberMemberEntry</code> for a member I am used by
   *   that is already included.
   */
  private MoveMemberMemberEntry shouldBeIncludedBecauseOf()
  {
    if (!isIncluded())
    {
      for (int i = 0; i < _usedBy.size(); i++)
      {
        // Each used-by element is cast to a member entry here, so the list must hold only member
        // entries.
        MoveMemberMemberEntry memberEntry =
          (MoveMemberMemberEntry)_usedBy.get(i);
        if (memberEntry.isIncluded())
          return memberEntry;
      }
    }
    return null;
  }

  protected boolean isIncludedThroughDependencies()
  {
    return getIncludedThroughDependencies() != null;
  }

  protected MoveMemberMemberEntry getIncludedThroughDependencies()
  {
    if (!_includedRecursion)
    {
      // The flag is set before walking the users, so a cycle such as A uses B and B uses A
      // re-enters this entry, gets null and does not recurse without end; the finally block clears
      // it even after an early return.
      _includedRecursion = true;
      int i = 0;
      try
      {
        for (; i < _usedBy.size(); i++)
        {
          MoveMemberEntry moveMemberEntry =
            (MoveMemberEntry)_usedBy.get(i);
          if (moveMemberEntry.isIncludeDependencies() &&
              moveMemberEntry.isIncluded())
            return (MoveMemberMemberEntry)moveMemberEntry;
        }
      }
      finally
      {
        _includedRecursion = false;
      }
    }
    return null;
  }


  void setUsedBy(List usedBy)
  {
    _usedBy = usedBy;
  }
  
  abstract SourceMember getSourceMember();
  
  public boolean equals(Object obj)
  {
    // Equal to this entry itself or to the exact source member instance it wraps; any other entry,
    // even one for the same member, is unequal.
    return ( obj == this ||
             obj == this.getSourceMember() );
  }
  
}
