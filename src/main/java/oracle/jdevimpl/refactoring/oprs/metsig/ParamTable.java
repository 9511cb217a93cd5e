package oracle.jdevimpl.refactoring.oprs.metsig;

import java.awt.Color;
import java.awt.Component;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import oracle.javatools.controls.nicetable.NiceTable;
import oracle.javatools.parser.java.v2.CallerContext;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * The parameter list table.
 */
class ParamTable
  extends NiceTable
{
  /**
   * Column #0 document listener.
   */
  private TypeDocumentListener _typeDocumentListener;

  /**
   * Column #1 document listener.
   */
  private NameDocumentListener _nameDocumentListener;

  /**
   * The reference java provider.
   */
  private JavaProvider _javaProvider;

  /**
   * The reference caller context.
   */
  private CallerContext _callerContext;

  /**
   * The reference source file.
   */
  private SourceFile _owningSourceFile;

  /**
   * Constructor
   */
  public ParamTable (
    SourceMethod sourceMethod,
    TableModel tableModel)
  {
    super (tableModel);
    // This Swing client property makes an edit in progress commit when the table loses focus.
    putClientProperty ("terminateEditOnFocusLost", Boolean.TRUE);
    _typeDocumentListener = new TypeDocumentListener (sourceMethod);
    _nameDocumentListener = new NameDocumentListener (sourceMethod);
    _owningSourceFile = sourceMethod.getOwningSourceFile ( );
    SourceFile owningFile = _owningSourceFile;
    _javaProvider = owningFile.getProvider ( );
    // Types typed into the table are resolved as they would be inside the method being changed.
    _callerContext = CallerContext.createContext (sourceMethod);
  }

  /**
   * Wraps the parent method adding data validation listener sttachement.
   * @param row the row index.
   * @param column the column index.
   * @return the resulting cell editor.
   * @see NiceTable#getCellEditor(int,int)
   */
  public TableCellEditor getCellEditor (
    int row,
    int column)
  {
    TableCellEditor cellEditor = super.getCellEditor (row, column);
    // Both listeners are first detached from whatever editor comes back, so one attached for an
    // earlier column doesn't keep validating this one. Column 0 holds the type and column 1 the
    // name.
    _typeDocumentListener.detachFromEditor (cellEditor);
    _nameDocumentListener.detachFromEditor (cellEditor);
    switch (column)
    {
      case MetSigTableModel.COL_TYPE:
        _typeDocumentListener.attachToEditor (cellEditor);
        break;
      case MetSigTableModel.COL_NAME:
        _nameDocumentListener.attachToEditor (cellEditor);
        break;
      default:
        break;
    }
    return cellEditor;
  }

  /**
   * Wraps the parent method adding data validation checks to the returned component.
   * @param renderer the component renderer.
   * @param row the row index.
   * @param column the column index.
   * @return the resulting component.
   * @see NiceTable#prepareRenderer(TableCellRenderer,int,int)
   */
  public Component prepareRenderer (
    TableCellRenderer renderer,
    int row,
    int column)
  {
    Component component = super.prepareRenderer (
      renderer,
      row,
      column);

    switch (column)
    {
      case MetSigTableModel.COL_TYPE:
        {
          // Columns 0 and 1 assume the renderer component is a JLabel.
          JLabel label = (JLabel) component;
          String typeName = label.getText ( );
          boolean isValid = false;
          String tooltip;
          // There are three outcomes here. Bad type syntax shows red with an error tooltip. A
          // well-formed type that doesn't resolve shows red with its raw text. A resolved type
          // shows normally with its qualified name.
          if (MetSigDialog.isValidTypeName (typeName, _owningSourceFile))
          {
            JavaType javaType = MetSigDialog.resolveType (
              _javaProvider,
              _callerContext,
              typeName);
            if (javaType != null)
            {
              isValid = true;
              tooltip = javaType.getQualifiedName ( );
            }
            else
            {
              tooltip = typeName;
            }
          }
          else
          {
            tooltip = MessageFormat.format (
              "Invalid type name: {0}", // NO_I18N
              typeName);
          }
          setAppearance (
            label,
            row,
            column,
            isValid,
            tooltip);
        }
        break;
      case MetSigTableModel.COL_NAME:
        {
          JLabel label = (JLabel) component;
          String paramName = label.getText ( );
          boolean isValid = false;
          String tooltip;
          if (NamingUtil.isJavaIdentifier (paramName))
          {
            tooltip = paramName;
            isValid = true;
          }
          else
          {
            tooltip = RefactoringArb.getString (74);
          }
          setAppearance (
            label,
            row,
            column,
            isValid,
            tooltip);
        }
        break;
      default:
        // Other columns clear the tooltip, since a shared renderer component may still carry one
        // from a type or name cell.
        if (component instanceof JComponent)
        {
          JComponent jComponent = (JComponent) component;
          jComponent.setToolTipText (null);
        }
        break;
    }

    return component;
  }

  /**
   * Sets the visual representation for the provided label.
   * @param label the reference component.
   * @param valid <code>true</code> if the input is valid.
   * @param tooltip the tooltip to show.
   * @param row the row index..
   * @param column the column index..
   */
  private void setAppearance (
    JLabel label,
    int row,
    int column,
    boolean valid,
    String tooltip)
  {
    Color cellForeground;
    // Valid cells use the look-and-feel table colors for the selected or unselected state. Invalid
    // cells stay red even when selected.
    if (valid)
    {
      boolean isSelected = isCellSelected (row, column);
      if (isSelected)
      {
        cellForeground = UIManager.getColor ("Table.selectionForeground");
      }
      else
      {
        cellForeground = UIManager.getColor ("Table.foreground");
      }
    }
    else
    {
      cellForeground = Color.RED;
    }

    label.setToolTipText (tooltip);
    label.setForeground (cellForeground);
  }
}
