/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.bali.ewt.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import oracle.bali.share.nls.StringUtils;

/**
 * A modal dialog with a content component above a row of buttons. The button mask picks the
 * standard buttons: 1 OK, 2 Cancel, 4 Help (this host has no help viewer, so no Help button is
 * shown). runDialog shows the dialog and returns true when it was closed with OK.
 * <p>
 * OK first sends the vetoable change "closed" (false to true) to the listeners; a veto keeps the
 * dialog open. Cancel and closing the window end the dialog with false.
 */
public class JEWTDialog extends JDialog {
  private static final int BUTTON_OK = 1;
  private static final int BUTTON_CANCEL = 2;
  private static final int BUTTON_HELP = 4;

  private final VetoableChangeSupport _vetoes = new VetoableChangeSupport(this);
  private final JButton _okButton = new JButton("OK");
  private final JButton _cancelButton = new JButton("Cancel");
  private final JPanel _buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  private Component _content;
  private Component _initialFocus;
  private int _customButtons;
  private boolean _result;

  public JEWTDialog(Window owner) {
    this(owner, null, BUTTON_OK | BUTTON_CANCEL);
  }

  public JEWTDialog(Window owner, String title, int buttonMask) {
    super(owner, title, ModalityType.APPLICATION_MODAL);
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        dismissDialog(false);
      }

      public void windowOpened(WindowEvent e) {
        if (_initialFocus != null) {
          _initialFocus.requestFocusInWindow();
        }
      }
    });
    _okButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dismissDialog(true);
      }
    });
    _cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dismissDialog(false);
      }
    });
    _buttons.add(_okButton);
    _buttons.add(_cancelButton);
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(_buttons, BorderLayout.SOUTH);
    setButtonMask(buttonMask);
  }

  public void setButtonMask(int buttonMask) {
    _okButton.setVisible((buttonMask & BUTTON_OK) != 0);
    _cancelButton.setVisible((buttonMask & BUTTON_CANCEL) != 0);
    getRootPane().setDefaultButton((buttonMask & BUTTON_OK) != 0 ? _okButton : null);
  }

  public void setContent(Component content) {
    if (_content != null) {
      getContentPane().remove(_content);
    }
    _content = content;
    if (content != null) {
      getContentPane().add(content, BorderLayout.CENTER);
    }
  }

  public Component getContent() {
    return _content;
  }

  /** The component that gets the focus when the dialog opens. */
  public void setInitialFocus(Component component) {
    _initialFocus = component;
  }

  /** The OK button's label; an '&' marks the mnemonic. */
  public void setOKButtonText(String text) {
    _okButton.setText(StringUtils.stripMnemonic(text));
    _okButton.setMnemonic(StringUtils.getMnemonicKeyCode(text));
  }

  public boolean isOKButtonEnabled() {
    return _okButton.isEnabled();
  }

  public void setOKButtonEnabled(boolean enabled) {
    _okButton.setEnabled(enabled);
  }

  /** Adds a button left of the standard ones. */
  public void addCustomButton(JButton button) {
    _buttons.add(button, _customButtons++);
  }

  public void setPreferredSize(int width, int height) {
    setPreferredSize(new Dimension(width, height));
  }

  public void addVetoableChangeListener(VetoableChangeListener listener) {
    _vetoes.addVetoableChangeListener(listener);
  }

  /** Shows the dialog until it is dismissed; true when it was closed with OK. */
  public boolean runDialog() {
    _result = false;
    pack();
    setLocationRelativeTo(getOwner());
    setVisible(true);
    return _result;
  }

  /**
   * Closes the dialog; runDialog then returns ok. Closing with OK can be vetoed by a vetoable
   * change listener, and then the dialog stays open.
   */
  public void dismissDialog(boolean ok) {
    if (ok) {
      try {
        _vetoes.fireVetoableChange("closed", Boolean.FALSE, Boolean.TRUE);
      } catch (PropertyVetoException e) {
        return;
      }
    }
    _result = ok;
    setVisible(false);
    dispose();
  }
}
