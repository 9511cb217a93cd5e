/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.controls.classpick;

import javax.swing.text.JTextComponent;

import oracle.ide.Context;

/**
 * Attaches class and package name completion to text fields. Completion is not part of this
 * host: the field is left a plain text field.
 */
public class ClassPickerFactory {
  private ClassPickerFactory() {
  }

  /** flags choose what is completed (classes, packages); they have no effect here. */
  public static void attach(JTextComponent field, Context context, int flags) {
  }
}
