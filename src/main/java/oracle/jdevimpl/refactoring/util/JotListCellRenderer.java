package oracle.jdevimpl.refactoring.util;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

import oracle.javatools.icons.OracleIcons;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.util.Pair;
import oracle.jdeveloper.refactoring.util.Util;

/**
 * Renders fields, methods and classes from the source model with a label and an icon. Any other
 * value falls back to the default text with no icon.
 */
public class JotListCellRenderer extends DefaultListCellRenderer
{
  /*
   * return a JList cell renderer component
   */
  public Component getListCellRendererComponent(JList list,
                                                Object value,
                                                int index,
                                                boolean isSelected,
                                                boolean cellHasFocus)
  {
    // here we have a special case where the list model is returning a jot pair.
    // In this case the JotListCellRenderer does a quick re-call to continue.
    if (value instanceof Pair)
    {
      // render the first element of the pair
      Pair pair = (Pair)value;
      
      // Only pair.first is shown; the second value of the pair never affects the cell.
      return getListCellRendererComponent(list, pair.first, index, isSelected, cellHasFocus);
    }

    // Stays null for any value other than symbol kinds 9, 19 and 3, which leaves the cell without
    // an icon.
    Icon icon = null;
    
    // Note: a list of JavaElements would be a bit neater than a list of sourceElements
    if (value instanceof SourceElement)
    {
      SourceElement sourceElement = (SourceElement)value;
      int nodeID = sourceElement.getSymbolKind();
      
      switch (nodeID)
      {
        case 9 :
        {
          SourceFieldVariable sourceFieldVariable = (SourceFieldVariable)sourceElement;

          SourceTypeReference sourceType = sourceFieldVariable.getSourceType();
          String typeName = sourceType.getName();

          // The value is replaced before the super call, so the default renderer draws this label.
          // For example, a field count of type int shows as "count:int".
          value = sourceFieldVariable.getName() + ":" + typeName;
          icon = OracleIcons.getIcon("field.png");
          
          break;
        }
        case 19 :
        {
          SourceMethod sourceMethod = (SourceMethod)sourceElement;
          

          value = Util.getFullMethodName(sourceMethod, false, false, false);
          
          icon = OracleIcons.getIcon("method.png");
          break;
        }
        case 3 :
        {
          SourceClass sourceClass = (SourceClass)sourceElement;

          value = sourceClass.getName();
          
          // Classes and interfaces share kind 3 and are told apart only by isInterface.
          if (sourceClass.isInterface())
            icon = OracleIcons.getIcon("interface.png");
          else
            icon = OracleIcons.getIcon("class.png");
            
          break;
        }
      }
        
    }

    // now get the superClass to determine the text and/or icons
    Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

    // always replace whatever icon the super call set with the one chosen above
    setIcon(icon);
    
    return component;

  }  
}
