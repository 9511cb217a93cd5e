/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.dialogs;

import oracle.bali.ewt.dialog.JEWTDialog;

/**
 * Runs the host's modal dialogs.
 */
public class WizardLauncher {
  /** Shows the dialog; true when the user closed it with OK. */
  public static boolean runDialog(JEWTDialog dialog) {
    return dialog.runDialog();
  }
}
