/*
 * Renders tree nodes whose user object is a Java method, field, class, package or local variable,
 * replacing the node with a display string and a matching icon before handing off to the default
 * tree renderer. The three flags shape the names: whether fields and methods get an owning-class
 * prefix, whether class names are qualified, and a flag passed on to Util.getFullMethodName for
 * method text. Any other node is passed through unchanged.
 */
package oracle.jdevimpl.refactoring.util;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import oracle.javatools.icons.OracleIcons;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaLocalVariable;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.jdeveloper.refactoring.util.Util;

/**
 * Cell rendered for displaying Jot hierarchies. This cell renderer displays not only the text of
 * the java object in the tree node, but also an icon associated to the given object type.
 */
public class JotTreeCellRenderer extends DefaultTreeCellRenderer
{
  /**
   * Defaults are no class prefix, qualified class names, and false for the last argument to
   * Util.getFullMethodName.
   */
  private boolean _includeClassName;
  private boolean _fqClassName = true;
  private boolean _fqParamNames;
  
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                boolean leaf, int row, boolean hasFocus)
  {
    Icon icon = null;
    // Non-DefaultMutableTreeNode values, or user objects matching no branch, keep their original
    // value and leave icon null.
    if (value instanceof DefaultMutableTreeNode)
    {
      Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
      if (userObject instanceof JavaMethod)
      {
        JavaMethod javaMethod = (JavaMethod)userObject;

        // With the default flags this call is getFullMethodName(javaMethod, false, true, false).
        value = Util.getFullMethodName(javaMethod, _includeClassName, _fqClassName, _fqParamNames);

        if (javaMethod.isConstructor())
          icon = OracleIcons.getIcon("constructor.png");
        else
          icon = OracleIcons.getIcon("method.png");
      }
      else if (userObject instanceof JavaField)
      {
        JavaField javaField = (JavaField)userObject;
        // With both flags true, field x in class p.A shows as "p.A.x"; with _fqClassName false it
        // shows as "A.x".
        if ( _includeClassName ) {
          JavaClass owningClass = javaField.getOwningClass();
          String owningClassName;
          if ( _fqClassName )
            owningClassName = owningClass.getQualifiedName();
          else
            owningClassName = owningClass.getName();
          value = owningClassName + '.' + javaField.getName();
        }
        else
          value = javaField.getName();
        icon = OracleIcons.getIcon("field.png");
      }
      else if (userObject instanceof JavaClass)
      {
        JavaClass javaClass = (JavaClass)userObject;
        if ( _fqClassName )
          value = javaClass.getQualifiedName();
        else
          value = javaClass.getName();
        if (javaClass.isInterface())
          icon = OracleIcons.getIcon("interface.png");
        else
          icon = OracleIcons.getIcon("class.png");

      }
      else if (userObject instanceof JavaPackage)
      {
        JavaPackage javaPackage = (JavaPackage)userObject;
        value = javaPackage.getName();
        icon = OracleIcons.getIcon("package.png");
      }
      else if (userObject instanceof JavaLocalVariable) 
      {
        JavaLocalVariable javaLocalVariable = (JavaLocalVariable)userObject;
        value = javaLocalVariable.getName();
        // Local variables reuse the field icon.
        icon = OracleIcons.getIcon("field.png");
      }
    }
    
    // The super call sets the default text and leaf/open/closed icon, so the custom icon must be
    // applied after it.
    Component rendererComponent = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

    // A null icon keeps the superclass's default icon rather than clearing it.
    if (icon != null)
      setIcon(icon);

    return rendererComponent;

  }
}
