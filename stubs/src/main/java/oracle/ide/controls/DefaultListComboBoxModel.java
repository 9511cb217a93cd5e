/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.controls;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model over a list of elements.
 */
public class DefaultListComboBoxModel extends DefaultComboBoxModel<Object> {
}
