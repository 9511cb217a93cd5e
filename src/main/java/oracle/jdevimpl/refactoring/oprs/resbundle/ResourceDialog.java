/*
 * Builds the panel that asks where and under which key to store a string literal, prefilled from
 * that literal, and reports the user's answers as a URL, a key and a value. The constructor lays
 * out the fields once through init, and runDialog can then show the same panel again as often as
 * needed, so edits survive a re-prompt. Two static fields are shared by every instance: a map from
 * each source file to the properties file last chosen for it, and the path of the last choice from
 * any file. Together they preselect the file the next time the dialog opens.
 */
package oracle.jdevimpl.refactoring.oprs.resbundle;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controls.DefaultListComboBoxModel;
import oracle.ide.controls.UpperCaseTextField;
import oracle.ide.dialogs.DialogUtil;
import oracle.ide.net.URLChooser;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.expression.SourceLiteralExpression;

/**
 * Dialog that prompt the user to enter the resource name, value and
 * location to store in.
 */
class ResourceDialog extends JPanel {
    /**
     * Keyed by the source file URL. Each accepted choice replaces the earlier entry for that file.
     * Its values become the entries of the file combo in every later dialog.
     */
    private static final HashMap<URL, URL> _registry = new HashMap<URL, URL>();
    private Context _context;
    private SourceLiteralExpression _sourceLiteralExpression;
    
    private JComboBox _resCombo;
    private JTextField _nameField;
    private JTextField _strField;
    
    /**
     * Path of the most recent accepted file, whichever source file it was chosen for; used only
     * when the current source file has no entry in the registry.
     */
    private static String _lastPlatformName;
    
    public ResourceDialog(Context context,
                          SourceLiteralExpression sle) {
        super(new GridBagLayout());       
        _context = context;
        _sourceLiteralExpression = sle;
        init();
    }
    
    /**
     * Returns true whenever the user confirms, even with an empty file field. The choice is
     * recorded only when a URL can be read, and it is keyed by the file that owns the sle
     * argument, not by the field.
     */
    public boolean runDialog(Context context, SourceLiteralExpression sle) {
        boolean ret = false;
        
        JEWTDialog dialog = new JEWTDialog(Ide.getMainWindow(), "Resource String", 3);
        dialog.setContent(this);
        dialog.setInitialFocus(_nameField);
        if (dialog.runDialog()) {
            // Record user's choice of url so that default location
            // may be different.
            URL resUrl = getResUrl();
            if (resUrl != null) {
                SourceFile sf = sle.getOwningSourceFile();
                URL sfUrl = sf.getURL();
                _registry.put(sfUrl, resUrl);
                _lastPlatformName = URLFileSystem.getPlatformPathName(resUrl);
            }
            ret = true;
        }
        return ret;
    }
    
    private void init() {
        // Remove the string literal quotes
        String str = _sourceLiteralExpression.getText();
        // Strips the first and last characters, so the text must be at least two characters long;
        // the controller only offers this for text that starts and ends with a quote, so "ab"
        // gives ab.
        str = str.substring(1, str.length() - 1);
        
        // Find the URL to the *.properties
        SourceFile sf = _sourceLiteralExpression.getOwningSourceFile();
        URL sfUrl = sf.getURL();
        // Null until a file has been confirmed for this source file during the current session.
        URL resUrl = _registry.get(sfUrl);
        
        JLabel label;
        
        label = new JLabel();
        DefaultListComboBoxModel comboModel = new DefaultListComboBoxModel();
        Collection val = _registry.values();
        Iterator iter = val.iterator();
        while (iter.hasNext()) {
            URL url = (URL)iter.next();
            String platformPathName = URLFileSystem.getPlatformPathName(url);
            comboModel.addElement(platformPathName);
        }
        _resCombo = new JComboBox(comboModel);
        _resCombo.setEditable(true);
        ResourceUtils.resLabel(label, _resCombo, "&File");
        // The preselection order is the registry entry for this source file, then the last path
        // chosen anywhere, else whatever the combo shows by default.
        if (resUrl != null) {
            String platformPathName = URLFileSystem.getPlatformPathName(resUrl);
            _resCombo.setSelectedItem(platformPathName);
        }
        else {
            if (_lastPlatformName != null) {
                _resCombo.setSelectedItem(_lastPlatformName);
            }
        }
        
        JButton browse = new JButton("...");
        browse.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent e) {
                whenBrowse();
            }
        });
        
        JLabel nameLabel = new JLabel();
        _nameField = new UpperCaseTextField();
        ResourceUtils.resLabel(nameLabel, _nameField, "&Name");
        // Example: Save & Exit! loses the ampersand to give Save  Exit!, each run of non-word
        // characters becomes one underscore to give Save_Exit_, trailing underscores go to give
        // Save_Exit, and upper-casing gives SAVE_EXIT. Leading underscores are kept, and an empty
        // literal yields an empty name.
        String nm = str.replaceAll("&", "")
                       .replaceAll("\\W+", "_")
                       .replaceAll("_*$", "")
                       .toUpperCase();
        _nameField.setText(nm);
        
        JLabel stringLabel = new JLabel();
        _strField = new JTextField(50);
        ResourceUtils.resLabel(stringLabel, _strField, "&String");
        // Only the escape \" is undone, so Say \"hi\" becomes Say "hi". Other escapes such as \n
        // stay as written here; the controller turns them into their characters.
        _strField.setText(str.replaceAll("\\\\\"", "\"")); // remove escape of "
        
        // layout using GridBagLayout
        Insets insets = new Insets(2, 2, 2, 2);
        // Three rows of label, field and, on the first row, a browse button. Only the middle
        // column has horizontal weight, so it takes extra width; the string field also has
        // vertical weight, so it takes extra height.
        add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 
                          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
        add(_resCombo, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, 
                          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        add(browse, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 
                          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        add(nameLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
                          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
        add(_nameField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, 
                          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
        add(stringLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
                          GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0));
        add(_strField, new GridBagConstraints(1, 2, 1, 1, 1.0, 1.0, 
                          GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    }
    
    private void whenBrowse() {
        URLChooser chooser = DialogUtil.newURLChooser(_context);
        // need a filter??
        int aw = chooser.showOpenDialog(Ide.getMainWindow(), "Resource Bundle");
        // Cancelling or choosing nothing leaves the combo unchanged. Because the combo is
        // editable, it accepts a path that is not yet in its list.
        if (aw == JFileChooser.APPROVE_OPTION) {
            URL url = chooser.getSelectedURL();
            if (url != null) {
                String platformPathName = URLFileSystem.getPlatformPathName(url);
                _resCombo.setSelectedItem(platformPathName);
            }
        }
    }
    
    public URL getResUrl() {
        URL ret = null;
        Object o = _resCombo.getSelectedItem();
        if (o != null) {
            String platformPathName = o.toString();
            // Whatever the combo holds, picked from the list or typed, is treated as a platform
            // file path.
            ret = URLFactory.newFileURL(platformPathName);
        }
        return ret;
    }
    
    public String getResName() {
        return _nameField.getText();
    }
    
    public String getResString() {
        return _strField.getText();
    }
}
