/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controls;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * A text field that turns what is typed or set into upper case.
 */
public class UpperCaseTextField extends JTextField {
  public UpperCaseTextField() {
    ((AbstractDocument)getDocument()).setDocumentFilter(new DocumentFilter() {
      public void insertString(FilterBypass fb, int offset, String text, AttributeSet attrs)
        throws BadLocationException {
        super.insertString(fb, offset, text == null ? null : text.toUpperCase(), attrs);
      }

      public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
        throws BadLocationException {
        super.replace(fb, offset, length, text == null ? null : text.toUpperCase(), attrs);
      }
    });
  }
}
