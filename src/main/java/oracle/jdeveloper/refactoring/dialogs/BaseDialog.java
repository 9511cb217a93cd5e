/*
 * Base for refactoring dialogs, each built as a GridBagLayout panel. Subclasses supply the title,
 * help topic, focus target, default preference bits, OK-button logic, and how to store their
 * choices. runDialog registers help, wraps the panel in a JEWTDialog and attaches it through
 * setDlg, then shows it. Only when the dialog is accepted does it write choices into the
 * CopyableInteger kept in IDE settings under the preference key. Controls passed to the
 * updateOnChanges methods share one listener, which calls updateOKButton on every change.
 * setMessage reports problems on a label given through setMessageLabel.
 */
package oracle.jdeveloper.refactoring.dialogs;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.config.ClientSetting;
import oracle.ide.config.IdeSettings;
import oracle.ide.controls.tree.CustomJTree;
import oracle.ide.controls.tree.TreeCellCheckedEvent;
import oracle.ide.controls.tree.TreeCellCheckedListener;
import oracle.ide.dialogs.WizardLauncher;
import oracle.ide.help.HelpSystem;
import oracle.javatools.resource.CommonIconsUtils;

/**
 * Abstract base class for all refactoring dialogs
 */
public abstract class BaseDialog extends JPanel
{
  protected abstract String getTitle();


  protected abstract int getDefaultPreferences();

  /**
   * Updates OK button state and message
   */
  protected abstract void updateOKButton();

  /**
   * Receives the shared settings object to change in place. It is called only after the dialog is
   * accepted.
   */
  protected abstract void updateSettings(CopyableInteger settings);

  /**
   * Indicates which component should receive focus by default
   */
  protected abstract JComponent getDefaultFocusedComponent();

  /**
   * Help topic registered for the dialog
   */
  protected abstract String getHelpTopicID();


  /**
   * Creates dialog for specified context
   */
  protected BaseDialog(String preferenceKey, Context context)
  {
    super(new GridBagLayout());
    _preferenceKey = preferenceKey;
    _context = context;
  }


  /**
   * One time configurations for dialog displaying
   */
  public void setDlg(JEWTDialog dlg)
  {
    _dlg = dlg;
    JComponent defaultFocusedComponent = getDefaultFocusedComponent();
    // Focus is chosen before showing. updateOKButton runs after _dlg is set, so setOKButtonEnabled
    // can reach the dialog, and isInitialized turns true from here on.
    _dlg.setInitialFocus(defaultFocusedComponent);
    updateOKButton();
  }

  /**
   * Returning Context common to all refactoring panels for given dialog
   */
  protected Context getContext()
  {
    return _context;
  }

  /**
   * Returning main dialog
   */
  private JEWTDialog getDlg()
  {
    return _dlg;
  }

  /**
   * Whether the dialog has been attached.
   */
  protected boolean isInitialized()
  {
    return getDlg() != null;
  }


  /**
   * Gets/creates common refactoring settings
   */
  protected CopyableInteger getSettings()
  {
    IdeSettings settings = Ide.getSettings();

    CopyableInteger data =
      (CopyableInteger)settings.getData(_preferenceKey);
    // On first use, a new value holding the subclass defaults is stored under the
    // "oracle.jdeveloper" client setting. Later calls then find this same object, and bits changed
    // in updateSettings are kept in it.
    if (data == null)
    {
      data = new CopyableInteger();
      data.setValue(getDefaultPreferences());

      ClientSetting.findOrCreate("oracle.jdeveloper").putData(_preferenceKey,
                                                              data);
    }

    return data;
  }

  /**
   * Initializes dialog.
   *
   * @return if dialog was 'ok'ed then returns <code>true</code> otherwise
   *         <code>false</code>.
   */
  public boolean runDialog()
  {
    IdeMainWindow mainWindow = Ide.getMainWindow();

    String helpTopicID = getHelpTopicID();
    HelpSystem.getHelpSystem().registerTopic(this, helpTopicID);

    String title = getTitle();
    JEWTDialog dlg = new JEWTDialog(mainWindow, title, 7);
    setDlg(dlg);
    dlg.setContent(this);
    dlg.setResizable(true);

    // Choices are written only when the dialog is accepted. Cancelling leaves the stored
    // preferences as they were.
    boolean accepted = WizardLauncher.runDialog(dlg);

    if (accepted)
    {
      updateSettings();
    }

    return accepted;
  }

  private void updateSettings()
  {
    CopyableInteger settings = getSettings();

    updateSettings(settings);

  }

  /**
   * Sets state of OK button for main refactoring dialog.
   *
   * @param enabled if true, then OK button is enabled, but if false - disabled
   */
  protected void setOKButtonEnabled(boolean enabled)
  {
    // The cached flag keeps repeated calls with the same value from queueing work. The queued task
    // reads _okButtonEnabled when it runs, so the latest value wins. It does nothing while no
    // dialog is attached.
    if (_okButtonEnabled != enabled)
    {
      _okButtonEnabled = enabled;
      SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            JEWTDialog dlg = getDlg();
            if (dlg != null && dlg.isOKButtonEnabled() != _okButtonEnabled)
            {
              dlg.setOKButtonEnabled(_okButtonEnabled);
            }
          }
        });
    }
  }

  /**
   * Starts true, matching an OK button that has not been disabled yet.
   */
  private boolean _okButtonEnabled = true;

  public static boolean isPreferNewTabChecked()
  {
    return _preferNewTabChecked;
  }

  /**
   * Static, so the value is shared by every dialog rather than kept per instance.
   */
  public static void setPreferNewTabChecked(boolean preferNewTabChecked)
  {
    _preferNewTabChecked = preferNewTabChecked;
  }


  protected void setMessage(String message, boolean isWarning)
  {

    // Null is treated as an empty message, and an empty message clears the icon. Otherwise the
    // warning flag picks the warning icon and false picks the error icon. setMessageLabel must
    // have been called first.
    if (message == null)
    {
      message = "";
    }
    _messageLabel.setText(message);
    Icon icon;
    if (message.length() == 0)
    {
      icon = null;
    }
    else
    {
      icon =
        isWarning ? CommonIconsUtils.getWarningIcon() : CommonIconsUtils.getErrorIcon();
    }
    _messageLabel.setIcon(icon);
    // The tooltip repeats the text so that a message too long for the label can still be read.
    _messageLabel.setToolTipText(message);
  }

  protected void setMessageLabel(JLabel label)
  {
    _messageLabel = label;
    _messageLabel.setFocusable(true);
  }


  private JLabel _messageLabel;

  private JEWTDialog _dlg;
  /**
   * Setting name to register settings
   */
  private String _preferenceKey;
  protected static boolean _preferNewTabChecked;

  private Context _context;
  private BaseDialog.UpdateOnChanges _updateOnChangesListener;


  protected final void updateOnChanges(JTextComponent textComponent)
  {
    Document document = textComponent.getDocument();
    BaseDialog.UpdateOnChanges updateOnChangesListener = getUpdateOnChangesListener();
    document.addDocumentListener(updateOnChangesListener);
  }


  protected final void updateOnChanges(JComboBox comboBox)
  {
    BaseDialog.UpdateOnChanges updateOnChangesListener = getUpdateOnChangesListener();
    comboBox.addItemListener(updateOnChangesListener);
  }

  public void updateOnChanges(JCheckBox checkBox)
  {
    // The listener is added to the button model, whose change events fire on any model state
    // change, not just selection. Each such event reruns updateOKButton.
    checkBox.getModel().addChangeListener(getUpdateOnChangesListener());
  }

  public void updateOnChanges(JTable table)
  {
    // The listener watches the table model, so data changes trigger updates but selection changes
    // do not.
    table.getModel().addTableModelListener(getUpdateOnChangesListener());
  }

  protected final void updateOnTreeCellChecked(CustomJTree customJTree)
  {
    BaseDialog.UpdateOnChanges updateOnChangesListener = getUpdateOnChangesListener();
    customJTree.addTreeCellCheckedListener(updateOnChangesListener);
  }


  public void updateOnSelectionChange(JList list)
  {
    ListSelectionModel selectionModel = list.getSelectionModel();
    BaseDialog.UpdateOnChanges updateOnChangesListener = getUpdateOnChangesListener();
    selectionModel.addListSelectionListener(updateOnChangesListener);
  }


  public void updateOnSelectionChange(JTree tree)
  {
    BaseDialog.UpdateOnChanges updateOnChangesListener = getUpdateOnChangesListener();
    tree.addTreeSelectionListener(updateOnChangesListener);
  }

  private BaseDialog.UpdateOnChanges getUpdateOnChangesListener()
  {
    // The listener is made lazily and shared by every registered control, so no control ever gets
    // a listener of its own.
    if (_updateOnChangesListener == null)
    {
      _updateOnChangesListener = new BaseDialog.UpdateOnChanges();
    }
    return _updateOnChangesListener;
  }

  /**
   * Each callback ignores its event and calls updateOKButton. Subclasses therefore must work out
   * the button state from the current state of all controls, not from the change itself.
   */
  private class UpdateOnChanges
    implements DocumentListener, ListSelectionListener, TreeSelectionListener,
               TreeCellCheckedListener, ChangeListener, TableModelListener,
               ItemListener
  {


    public void changedUpdate(DocumentEvent e)
    {
      updateOKButton();
    }

    public void insertUpdate(DocumentEvent e)
    {
      updateOKButton();
    }

    public void removeUpdate(DocumentEvent e)
    {
      updateOKButton();
    }

    public void valueChanged(ListSelectionEvent e)
    {
      updateOKButton();
    }

    public void valueChanged(TreeSelectionEvent e)
    {
      updateOKButton();
    }

    public void cellChecked(TreeCellCheckedEvent e)
    {
      updateOKButton();
    }

    public void cellUnchecked(TreeCellCheckedEvent e)
    {
      updateOKButton();
    }


    public void stateChanged(ChangeEvent e)
    {
      updateOKButton();
    }

    public void tableChanged(TableModelEvent e)
    {
      updateOKButton();
    }

    public void itemStateChanged(ItemEvent e)
    {
      updateOKButton();
    }
  }

}
