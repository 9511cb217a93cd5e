/*
 * Base DocumentListener that recolors a table cell editor's text field as its text changes: red
 * when the subclass's isValid rejects the text, and the look-and-feel's text-field foreground
 * otherwise. The constructor captures the method's source file, its provider and a caller context
 * for subclasses to use when validating. attachToEditor must run before edits arrive, because
 * every document event goes through whenChanged, which reads _textField.
 */
package oracle.jdevimpl.refactoring.oprs.metsig;

import java.awt.Color;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.Document;

import oracle.javatools.parser.java.v2.CallerContext;
import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMethod;

/**
 * Abstract Document Listener that notes text in a cell and
 * analyzes it.
 */
public abstract class CellDocumentListener
  implements DocumentListener
{
  private JavaProvider _provider;
  private CallerContext _callerContext;
  private Color _defaultColor;
  private JTextField _textField;
  private SourceFile _owningFile;

  public CellDocumentListener( SourceMethod md)
  {
    _owningFile = md.getOwningSourceFile();
    _provider = _owningFile.getProvider();
    // Exposed through getCallerContext for use in subclass validation.
    _callerContext = CallerContext.createContext( md);
    // Restored whenever the text becomes valid again.
    _defaultColor =
      UIManager.getLookAndFeelDefaults().getColor( "TextField.foreground");
  }

  public JavaProvider getProvider()
  {
    return _provider;
  }

  public CallerContext getCallerContext()
  {
    return _callerContext;
  }

  public SourceFile getOwningFile()
  {
    return _owningFile;
  }


  public void attachToEditor( TableCellEditor tce)
  {
    // Assumes a DefaultCellEditor whose component is a JTextField; any other editor throws
    // ClassCastException here.
    DefaultCellEditor dce = (DefaultCellEditor)tce;
    _textField = (JTextField)dce.getComponent();
    Document document = _textField.getDocument();
    //
    //  Clean up prior
    //  One per model expected, this is to avoid any multiple attachment
    //  bug on removal.
    //
    document.removeDocumentListener( this);
    document.addDocumentListener( this);
  }

  public void detachFromEditor( TableCellEditor tce)
  {
    DefaultCellEditor dce = (DefaultCellEditor)tce;
    // Also rebinds _textField to this editor's field.
    _textField = (JTextField)dce.getComponent();
    Document document = _textField.getDocument();
    document.removeDocumentListener( this);
  }

  @Override
  public void changedUpdate( DocumentEvent e)
  {
    whenChanged();
  }

  @Override
  public void insertUpdate( DocumentEvent e)
  {
    whenChanged();
  }

  @Override
  public void removeUpdate( DocumentEvent e)
  {
    whenChanged();
  }

  /**
   * Re-validates the whole text on every insert, remove or attribute change.
   */
  private void whenChanged()
  {
    String value = _textField.getText();
    boolean valid = isValid( value);
    if( valid)
    {
      _textField.setForeground( _defaultColor);
    }
    else
    {
      _textField.setForeground( Color.RED);
    }
  }

  /**
   * Decides the color; called with the full field text after each change.
   */
  protected abstract boolean isValid( String value);
}
