package oracle.jdevimpl.refactoring.highlight.highlighters;

import java.text.MessageFormat;

import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasName;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.SourceEnumConstant;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.highlight.HighlightPlugin;

/**
 * Highlighter which highlights all occurrences of references to a certain
 * java variable (whether as direct simple expression or expression on the
 * field of an accessor).
 */
public class VariableHighlighter extends DefaultHighlighter {
  public VariableHighlighter (final HighlightPlugin plugin, final JavaHasName ti) {
    super(plugin);
    _searchedName = ti.getName();
    _searchedElement = ti;
    if (ti instanceof JavaMember) {
      JavaMember javaMember = (JavaMember)ti;
      // Members are compared by unique identifier with generic arguments removed, so a use through
      // a parameterized owner still matches the declaration. Locals and parameters leave the
      // identifier null and are compared by equals.
      _searchedUniqueIdentifier = stripGenerics(javaMember.getUniqueIdentifier());
    }
    _tooltip = MessageFormat.format(RefactoringArb.getString(362),
                                    new Object[] {_searchedName});
  }
  /**
   * When a variable is found, checks if it matches the required searched
   * identifier. If it matches, highlights it.
   * @param sourceVariable SourceVariable
   */
  private void whenVariableFound (final SourceVariable sourceVariable) {
    String name = sourceVariable.getName();
    if (_searchedName.equals(name)) { // cheap compare before expensive stuff 
      if (shouldHighlight(sourceVariable)) {
        SourceName nameElement = sourceVariable.getNameElement();
        highlight(nameElement, _tooltip);
      }  
    }
  }  
  /** When a simple name expression is found. */
  protected void whenEnterSimpleNameExpression (final SourceSimpleNameExpression sourceSimpleNameExpression) {
    String name = sourceSimpleNameExpression.getName();
    if (_searchedName.equals(name)) {
      // now get the resolved object to know whether it should be highlighted
      JavaHasType resolvedObject = sourceSimpleNameExpression.getResolvedObject();
      if (shouldHighlight(resolvedObject)) {
        SourceName nameElement = sourceSimpleNameExpression.getNameElement();
        highlight(nameElement, _tooltip);
      }
    }
  }
  /**
   * When a local variable is seen, highlights its name if it is the
   * searched element.
   * @param sourceLocalVariable SourceLocalVariable
   */
  protected void whenEnterLocalVariable (final SourceLocalVariable sourceLocalVariable) {
    whenVariableFound(sourceLocalVariable);
  }
  /**
   * When a formal parameter is seen, highlights its name if it is the
   * searched element.
   * @param sourceVariable SourceVariable
   */
  protected void whenEnterFormalParameter (final SourceVariable sourceVariable) {
    whenVariableFound(sourceVariable);
  }
  /**
   * When a field variable is seen, highlights its name if it is the
   * searched element.
   * @param sourceFieldVariable SourceFieldVariable
   */
  protected void whenEnterFieldVariable(SourceFieldVariable sourceFieldVariable) {
    whenVariableFound(sourceFieldVariable);
  }
  /**
   * If a dot expression is found whose name is the same as the
   * target field's name and which resolves to it, highlight it.
   * @param sourceDotExpression SourceDotExpression
   */
  protected void whenEnterDotExpression (final SourceDotExpression sourceDotExpression) {
    SourceName nameElement = sourceDotExpression.getNameElement();
    if (nameElement != null) {
      String dotName = nameElement.getName();
      if (_searchedName.equals(dotName)) {
        // now check if this is a field of the target type
        JavaHasType resolvedObject = sourceDotExpression.getResolvedObject();
        // Only field accesses count; a dot expression with the same name that resolves to anything
        // else is ignored.
        if (resolvedObject instanceof JavaField) {
          if (shouldHighlight(resolvedObject)) {
            highlight(nameElement, _tooltip);
          }
        }
      }
    }
  }
  protected void whenEnterEnumConstantDeclaration(SourceEnumConstant sourceEnumConstant) {
    // Enum constants are compared with the searched element itself, not by unique identifier.
    if (_searchedElement.equals(sourceEnumConstant)) {
      highlight(sourceEnumConstant, _tooltip);
    }
  }
  
  /**
   * If the given resolved object is the same as the searched HasName element
   * return <code>true</code> to indicate the element should be highlighted.
   * @param resolvedObject Object
   * @return boolean
   */
  private boolean shouldHighlight(final Object resolvedObject) {
    // When the searched element is not a member, the stored identifier is null, so no member ever
    // matches.
    if (resolvedObject instanceof JavaMember) {
      String uniqueId = stripGenerics(((JavaMember)resolvedObject).getUniqueIdentifier());
      return uniqueId.equals(_searchedUniqueIdentifier); 
    } else {
      return _searchedElement.equals(resolvedObject);
    }  
  }
  
  /**
   * Removes every angle-bracket section, including nested ones. For example,
   * Foo<T>.bar(Map<String,List<X>>) becomes Foo.bar(Map). A character is kept only while the
   * bracket depth is zero or below.
   */
  private String stripGenerics(final String uniqueId) {
    StringBuilder buf = new StringBuilder();
    int i = 0;
    int genericsDepth = 0;
    while (i < uniqueId.length()) {
      char c = uniqueId.charAt(i++);
      switch (c) {
        case '<':
          ++genericsDepth;
          break;
        case '>':
          --genericsDepth;
          break;
        default:
          if (genericsDepth <= 0) {
            buf.append(c);
          }  
      }
    }
    return buf.toString();
  }
  
  /** Name of the field for which the search is being conducted. */
  private final String _searchedName;
  /** The searched element. */  
  private final JavaHasName _searchedElement;
  /** Tooltip so that it does not get recreated for every variable. */
  private String _tooltip;
  /**
   * Null unless the searched element is a JavaMember.
   */
  private String _searchedUniqueIdentifier;
}
