/*
 * Builds the dialog for extracting an interface from a source class: the user enters a package and
 * an interface name, then checks interfaces, methods and fields of the class in a flat tree. The
 * constructor records the class's non-static, non-anonymous inner classes before init builds the
 * text fields, the member tree filled by createRoot, and the two option checkboxes. updateOKButton
 * checks the names and refuses selected fields, or method declarations, whose type references
 * resolve to one of those recorded inner classes. Checking an interface row checks and locks the
 * matching class methods through selectInterfaceMethods. The public getters then return the chosen
 * names, members and options to the caller.
 */
package oracle.jdevimpl.refactoring.oprs.extractinterface;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import oracle.ide.Context;
import oracle.ide.controls.tree.CustomJTree;
import oracle.ide.controls.tree.JMutableTreeNode;
import oracle.ide.controls.tree.JTreeCellData;
import oracle.ide.controls.tree.TreeCellCheckedEvent;
import oracle.ide.controls.tree.TreeCellCheckedListener;
import oracle.ide.model.Project;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.icons.OracleIcons;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.controls.classpick.ClassPickerFactory;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdeveloper.refactoring.dialogs.CopyableInteger;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Acts as its own action listener for the replace-usages checkbox and as the tree's check
 * listener, so clicks in both places come back to this instance.
 */
public class ExtractInterfaceDialog
  extends BaseDialog
  implements ActionListener, TreeCellCheckedListener
{
  public static final String SETTINGS_KEY =
    "PREF_EXTRACT_INTERFACE";

  /**
   * Bit masks within the saved settings integer: updateSettings writes both bits and init reads
   * them back to restore the two checkboxes; because getDefaultPreferences returns 0, both start
   * unchecked when nothing has been saved.
   */
  private static final int PREF_REPLACE_USAGES = 0x01;
  private static final int PREF_PREVIEW = 0x02;

  /**
   * Hidden root of the member tree; each child is a JMutableTreeNode whose model is a MyCellData,
   * which getSelectedElements and selectInterfaceMethods rely on when they cast.
   */
  private JMutableTreeNode _root;
  private JCheckBox _previewCheckbox;
  private JCheckBox _replaceUsagesCheckbox;
  private final SourceClass _sourceClass;
  private JTextField _extractToPkg;
  private JTextField _extractToItfc;
  private CustomJTree _customJTree;
  /**
   * Holds the inner classes of the source class that are neither static nor anonymous;
   * searchReference reports a selected member whose type references resolve to one of these.
   */
  private HashSet _declaredClasses;

  public ExtractInterfaceDialog(Context context, SourceClass sourceClass)
  {
    super(SETTINGS_KEY, context);

    _sourceClass = sourceClass;

    // collect non-static, non-anonymous inner classes
    _declaredClasses = new HashSet();
    SourceClassBody sourceClassBody = sourceClass.getSourceBody();
    List list = SourceElementAsList.asList(sourceClassBody,
                                           new int[]{3});
    for (int i = 0; i < list.size(); i++)
    {
      SourceClass subClass = (SourceClass)list.get(i);
      if (!subClass.isStatic() && !subClass.isAnonymous())
      {
        _declaredClasses.add(subClass);
      }
    }

    // init runs last because it reads _sourceClass for the default package and for the tree
    // contents.
    init();
  }

  @Override
  protected String getTitle()
  {
    return RefactoringArb.getString(86);
  }

  @Override
  protected String getHelpTopicID()
  {
    return "f1_jrf_dextractinterface_html";
  }

  @Override
  protected void updateSettings(CopyableInteger settings)
  {
    settings.setBit(PREF_REPLACE_USAGES, hasReplaceUsages());
    settings.setBit(PREF_PREVIEW, hasPreview());
  }

  @Override
  protected int getDefaultPreferences()
  {
    return 0;
  }

  private void init()
  {
    // Saved option bits, read below to restore both checkboxes.
    CopyableInteger settings = getSettings();

    // init  Extract to package label
    JLabel extractToPkgLabel = new JLabel();
    {
      String pkgName = _sourceClass.getPackageName();
      // The package field starts with the source class's own package, while the interface field
      // below starts empty.
      _extractToPkg = new JTextField(pkgName);
      updateOnChanges(_extractToPkg);

      ResourceUtils.resLabel(extractToPkgLabel, _extractToPkg,
                             RefactoringArb.getString(87));
      ClassPickerFactory.attach(_extractToPkg, getContext(),
                                26);
    }

    // init extract to interface label
    JLabel extractToItfcLabel = new JLabel();
    {
      _extractToItfc = new JTextField();
      updateOnChanges(_extractToItfc);
      ResourceUtils.resLabel(extractToItfcLabel, _extractToItfc,
                             RefactoringArb.getString(88));
    }

    // members tree root
    _root = createRoot();


    JLabel methodsLabel = new JLabel();
    {
      _customJTree = new CustomJTree(_root);
      // The root is only a placeholder, so hiding it and its handles shows the entries as one flat
      // checkable list.
      _customJTree.setRootVisible(false);
      _customJTree.setShowsRootHandles(false);
      _customJTree.setBorder(BorderFactory.createEmptyBorder(0, 2, 0,0 ));
      _customJTree.enableToolTips(true);

      _customJTree.addTreeCellCheckedListener(this);
      updateOnTreeCellChecked(_customJTree);
      ResourceUtils.resLabel(methodsLabel, _customJTree,
        RefactoringArb.getString(89));
    }
    // scroll pane for method list
    JScrollPane scrollPane = new JScrollPane(_customJTree);

    // replace usages checkbox
    _replaceUsagesCheckbox = new JCheckBox();
    _replaceUsagesCheckbox.addActionListener(this);
    ResourceUtils.resButton(_replaceUsagesCheckbox,
       RefactoringArb.getString(90));
    _replaceUsagesCheckbox.setSelected(settings.isBitSet(PREF_REPLACE_USAGES));

    // preview checkbox
    _previewCheckbox = new JCheckBox();
    ResourceUtils.resButton(_previewCheckbox,
                            RefactoringArb.getString(91));
    _previewCheckbox.setSelected(settings.isBitSet(PREF_PREVIEW));

    // message label
    JLabel message = new JLabel();
    // Borrows the label's preferred size so the message row keeps a fixed height even while it
    // shows no text.
    message.setPreferredSize(extractToItfcLabel.getPreferredSize());
    setMessageLabel(message);


    // Layout grid: labels in column 0 and text fields in column 1 for rows 1 and 2, then
    // full-width rows for the tree label, the tree, the two checkboxes and the message; the tree
    // cell is the only one with vertical weight, so it takes any extra height.
    Insets insets = new Insets(2, 2, 2, 2);
    // layout - extract to package label
    this.add(extractToPkgLabel,
             new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                    insets, 0, 0));

    // layout - extract to package textfield
    this.add(_extractToPkg,
             new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                    insets, 0, 0));

    // layout - extract to interface label
    this.add(extractToItfcLabel,
             new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                    GridBagConstraints.WEST, GridBagConstraints.NONE,
                                    insets, 0, 0));

    // layout - extract to interface textfield
    this.add(_extractToItfc,
             new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                                    insets, 0, 0));

    // layout - methods label
    this.add(methodsLabel,
             new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
                                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                    insets, 0, 0));

    // layout - methods scroll pane
    this.add(scrollPane,
             new GridBagConstraints(0, 4, 2, 1, 1.0, 1.0,
                                    GridBagConstraints.SOUTHWEST, GridBagConstraints.BOTH,
                                    insets, 0, 0));

    // layout - replace usagecheckbox panel
    this.add(_replaceUsagesCheckbox,
             new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0,
                                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                    insets, 0, 0));
    // layout - preview mode
    this.add(_previewCheckbox,
             new GridBagConstraints(0, 6, 2, 1, 1.0, 0.0,
                                    GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
                                    insets, 0, 0));

    // layout - message
    this.add(message,
             new GridBagConstraints(0, 10, 2, 1, 1.0, 0.0, GridBagConstraints.SOUTHWEST,
                                    GridBagConstraints.HORIZONTAL, insets, 0, 0));


    this.setPreferredSize(new Dimension(300, 350));

    // Matches the preview checkbox's enabled state to the restored replace-usages value, because
    // setSelected above fires no action event.
    whenReplaceUsagesChanges();

  }

  /**
   * Builds the tree in three groups, in this order: implemented interfaces, extractable methods,
   * extractable fields, each group sorted by name and each row unchecked, with its model object
   * stored as the row's user object.
   */
  private JMutableTreeNode createRoot()
  {
    JMutableTreeNode root = new JMutableTreeNode("root");

    //set up icons
    Icon interfaceIcon = OracleIcons.getIcon("interface.png");
    Icon methodIcon = OracleIcons.getIcon("method.png");
    Icon fieldIcon = OracleIcons.getIcon("field.png");

    // interfaces
    Collection sourceInterfaces = _sourceClass.getSourceInterfaces();

    ArrayList resolvedTypes = new ArrayList();

    for (Iterator iterator = sourceInterfaces.iterator(); iterator.hasNext(); ) {
      SourceTypeReference sourceType = (SourceTypeReference)iterator.next();
      JavaType resolvedType = sourceType.getResolvedType();
      // An interface reference that does not resolve gets no row, so it can never be selected.
      if(resolvedType != null) {
          resolvedTypes.add(resolvedType);
      }
    }

    // sort interfaces list
    Collections.sort(resolvedTypes, new Comparator()
    {
      @Override
      public int compare(Object o1, Object o2)
      {
        JavaType jotTypeInfo1 = (JavaType)o1;
        JavaType jotTypeInfo2 = (JavaType)o2;
        // String.compareTo is case-sensitive, so for example a name starting with 'Z' sorts before
        // one starting with 'a'; the same holds for methods and fields below.
        return jotTypeInfo1.getName().compareTo(jotTypeInfo2.getName());
      }
    });


    for (Iterator iterator = resolvedTypes.iterator(); iterator.hasNext(); ) {
      JavaType javaType = (JavaType)iterator.next();
      String interfaceShortName = javaType.getName();
      JTreeCellData treeCellData = new MyCellData(javaType, interfaceIcon, interfaceShortName, true);
      treeCellData.setCheckBoxState(false);
      JMutableTreeNode mutableTreeNode = new JMutableTreeNode(treeCellData);
      root.add(mutableTreeNode);
    }


    // methods
    List methods = new ArrayList(_sourceClass.getSourceMethods());

    // sort methods list
    Collections.sort(methods, new Comparator()
    {
      @Override
      public int compare(Object o1, Object o2)
      {
        SourceMethod sourceMethod1 = (SourceMethod)o1;
        SourceMethod sourceMethod2 = (SourceMethod)o2;
        return sourceMethod1.getName().compareTo(sourceMethod2.getName());
      }
    });

    for (Iterator iterator = methods.iterator(); iterator.hasNext(); ) {
      SourceMethod sourceMethod = (SourceMethod)iterator.next();
      // The controller decides which methods are offered, so getSelectedMethods can only return
      // methods it accepted.
      if (ExtractInterfaceController.isExtractableMethod(sourceMethod))
      {
        String fullMethodName =
          Util.getFullMethodName(sourceMethod, false, false, false);
        JTreeCellData treeCellData = new MyCellData(sourceMethod, methodIcon,
                                                    fullMethodName, true);
        treeCellData.setCheckBoxState(false);
        JMutableTreeNode mutableTreeNode = new JMutableTreeNode(treeCellData);
        root.add(mutableTreeNode);
      }
    }

    // fields
    Collection declaredFields = _sourceClass.getDeclaredFields();
    List<SourceFieldVariable> fields =
      new ArrayList<SourceFieldVariable>(declaredFields.size());
    for (Iterator iterator = declaredFields.iterator(); iterator.hasNext(); )
    {
      // keep only the entries that are SourceFieldVariable
      Object o = iterator.next();
      if (o instanceof SourceFieldVariable)
      {
        fields.add((SourceFieldVariable)o);
      }
    }

    // sort field list
    Collections.sort(fields, new Comparator<SourceFieldVariable>()
    {
      @Override
      public int compare(SourceFieldVariable o1, SourceFieldVariable o2)
      {
        String name1 = o1.getName();
        String name2 = o2.getName();
        return name1.compareTo(name2);
      }
    });

    for (Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      SourceFieldVariable sourceField
        = (SourceFieldVariable)iterator.next();
      // Fields the controller does not accept get no row, so getSelectedFields never returns them.
      if (ExtractInterfaceController.isExtractableField(sourceField))
      {
        String name = sourceField.getName();
        JTreeCellData treeCellData = new MyCellData(sourceField, fieldIcon, name, true);
        treeCellData.setCheckBoxState(false);
        JMutableTreeNode mutableTreeNode = new JMutableTreeNode(treeCellData);
        root.add(mutableTreeNode);
      }
    }

    return root;
  }

  /* Validates the input.
     Enables/disables ok button as appropriate. */
  @Override
  protected void updateOKButton()
  {
    if (isInitialized())
    {
      // Checks run in order and stop at the first failure: an empty interface name or a trailing
      // dot in either name disables OK with no message, then come the package and identifier
      // rules, an existing class of that name, and inner-class references. The last two checks, an
      // upper-case letter in the package and a lower-case first letter in the interface name, only
      // set a message and leave OK enabled.
      String message = null;
      boolean isValid = true;
      String interfaceName = getTypeName();
      String pkgName = getPackage();
      // Built before the checks, but an empty package is rejected before isClassAlreadyPresent
      // runs, so that lookup never receives a name such as ".Api".
      String fqInterfaceName = getFQInterfaceName();

      if (interfaceName.length() == 0)
      {
        isValid = false;
      }
      else if (interfaceName.endsWith("."))
      {
        isValid = false;
      }
      else if (pkgName.endsWith("."))
      {
        isValid = false;
      }
      else if (pkgName.length() == 0)
      {
        // package name is required
        message = RefactoringArb.getString(92);
        isValid = false;
      }
      else if (!NamingUtil.isPackageIdentifier(pkgName))
      {
        message = RefactoringArb.getString(92);
        isValid = false;
      }
      else if (!NamingUtil.isJavaIdentifier(interfaceName))
      {
        message = RefactoringArb.getString(109);
        isValid = false;
      }
      else if (interfaceName.lastIndexOf('$') >= 0)
      {
        message = RefactoringArb.getString(109);
        isValid = false;
      }
      else if (NamingUtil.isJavaReservedWord(interfaceName))
      {
        message = RefactoringArb.getString(109);
        isValid = false;
      }
      else if (isClassAlreadyPresent(fqInterfaceName))
      {
        message = MessageFormat.format(RefactoringArb.getString(94), interfaceName);
        isValid = false;
      }
      else
      {
        // check whether any selected elements refer to an inner class of the source class
        SourceFieldVariable[] fields = getSelectedFields();
        // The loop stops once a message is set, so only the first offending field is reported, and
        // the method loop below is then skipped as well.
        for (int i = 0; message == null && i < fields.length; i++)
        {
          SourceFieldVariable field = fields[i];
          SourceTypeReference fieldSourceType = field.getSourceType();
          // search through field type
          List typeElements = SourceElementAsList.asList(fieldSourceType,
                                                         new int[]{27});
          String referredName = searchReference(typeElements);
          // The initializer is searched only when the declared type refers to no recorded inner
          // class.
          if (referredName == null)
          {
            // search through field initializer
            SourceExpression initializer = field.getInitializer();
            List initializerElements = SourceElementAsList.asList(initializer,
                                                                  new int[]{27});
            referredName = searchReference(initializerElements);
          }

          if (referredName != null) // found a reference to an inner class
          {
            message =
                MessageFormat.format(RefactoringArb.getString(332), field.getName(), referredName);
          }
        }

        // search selected methods
        SourceMethod[] methods = getSelectedMethods();
        for(int i = 0; message == null && i < methods.length; i++)
        {
          SourceMethod method = methods[i];
          List methodElements =
            SourceElementAsList.asList(method,
            new int[]{27});
          // remove references in the method body
          SourceBlock methodBody = method.getBlock();
          if (methodBody != null)
          {
            List blockElements =
              SourceElementAsList.asList(methodBody);
            // Removing the body's elements leaves only references in the method's declaration, so
            // use of an inner class inside the body does not block extraction.
            methodElements.removeAll(blockElements);
          }
          String refName = searchReference(methodElements);
          if (refName != null) // found a reference to an inner class
          {
            message = MessageFormat.format(RefactoringArb.getString(
              333), 
              Util.getFullMethodName(method, false, false, false), refName);
          }
        }

        if (message != null)
        {
          isValid = false;
        }
        else if (Util.hasUpperCase(pkgName))
        {
          message = RefactoringArb.getString(95);
        }
        else if (!Character.isUpperCase(interfaceName.charAt(0)))
        {
          message = RefactoringArb.getString(96);
        }
      }

      setMessage(message, isValid);
      setOKButtonEnabled(isValid);
    }
  }

  /**
   * Returns the qualified name of the first element whose resolved type is one of the recorded
   * inner classes, or null when none is; each element is cast to SourceTypeReference, and elements
   * whose type does not resolve are skipped.
   */
  private String searchReference(List elements)
  {
    for (int j = 0; j < elements.size(); j++)
    {
      SourceTypeReference el = (SourceTypeReference)elements.get(j);
      JavaType jotTypeInfo = el.getResolvedType();
      if (jotTypeInfo != null)
      {
        if (_declaredClasses.contains(jotTypeInfo))
        {
          return jotTypeInfo.getQualifiedName();
        }
      }
    }
    return null;
  }

  /**
   * Returns the type name (not including its package)
   */
  public String getTypeName()
  {
    return _extractToItfc.getText();
  }

  /**
   * Returns the containing package of the interface path
   */
  public String getPackage()
  {
    return _extractToPkg.getText();
  }

  public String getFQInterfaceName()
  {
    // Joins the two fields with a dot and checks neither, e.g. "com.acme" and "Api" give
    // "com.acme.Api".
    return getPackage() + "." + getTypeName();
  }


  public SourceMethod[] getSelectedMethods()
  {
    // getSelectedElements returns only SourceMethod instances for this class, so storing them into
    // the typed array succeeds.
    ArrayList methods = getSelectedElements(SourceMethod.class);
    return (SourceMethod[])methods.toArray(new SourceMethod[methods.size()]);
  }

  public SourceFieldVariable[] getSelectedFields()
  {
    ArrayList methods = getSelectedElements(SourceFieldVariable.class);
    return (SourceFieldVariable[])
      methods.toArray(new SourceFieldVariable[methods.size()]);
  }

  public JavaType[] getSelectedInterfaces()
  {
    ArrayList itfaces = getSelectedElements(JavaType.class);
    return (JavaType[])itfaces.toArray(new JavaType[itfaces.size()]);
  }

  // collects the checked tree entries whose user object is of the given class
  private ArrayList getSelectedElements(Class cls)
  {
    ArrayList ret = new ArrayList();
    // Only direct children are read, which covers every row because createRoot adds every entry
    // directly under the root.
    int childCount = _root.getChildCount();
    for(int i = 0; i < childCount; i++ )
    {
      JMutableTreeNode mutableTreeNode = (JMutableTreeNode)_root.getChildAt(i);
      MyCellData myCellData = (MyCellData)mutableTreeNode.getModel();
      // Rows checked and disabled by selectInterfaceMethods still count as selected here.
      if (myCellData.getCheckBoxState().isTrue())
      {
        Object userObject = myCellData.getUserObject();
        // This type test splits the one list of rows into interfaces, methods and fields, since
        // each row's user object is a JavaType, a SourceMethod or a SourceFieldVariable.
        if (cls.isInstance(userObject))
        {
          ret.add(userObject);
        }
      }
    }
    return ret;
  }

  @Override
  protected JComponent getDefaultFocusedComponent()
  {
    // Focus goes to the interface name, because the package field already holds a default and the
    // name field starts empty.
    return _extractToItfc;
  }

  private boolean isClassAlreadyPresent(String fqInterfaceName)
  {
    Context context = getContext();
    Project project = context.getProject();
    JavaManager javaManager = JavaManager.getJavaManager(project);
    // A non-null result means a class with that exact qualified name already exists in the
    // project.
    SourceClass newClass = javaManager.getSourceClass(fqInterfaceName);
    return newClass != null;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    if (source == _replaceUsagesCheckbox)
    {
      whenReplaceUsagesChanges();
    }
  }


  private void whenReplaceUsagesChanges()
  {
    boolean hasReplaceUsages = hasReplaceUsages();
    // Preview is offered only while usages are replaced; disabling keeps its selected state, so
    // hasPreview still reports it when disabled.
    _previewCheckbox.setEnabled(hasReplaceUsages);
  }

  public boolean hasReplaceUsages()
  {
    return _replaceUsagesCheckbox.isSelected();
  }

  public boolean hasPreview()
  {
    return _previewCheckbox.isSelected();
  }

  public void cellChecked(TreeCellCheckedEvent e)
  {
    // Both check and uncheck go through whenTreeChecked, which differ only in the flag passed.
    whenTreeChecked(e, true);
  }

  public void cellUnchecked(TreeCellCheckedEvent e)
  {
    whenTreeChecked(e, false);
  }

  /**
   * Only interface rows react; checking or unchecking a method or field row changes no other row.
   */
  private void whenTreeChecked(TreeCellCheckedEvent e, boolean interfaceSelected)
  {
    JMutableTreeNode source = (JMutableTreeNode)e.getSource();
    MyCellData cellData = (MyCellData)source.getModel();
    Object userObject = cellData.getUserObject();
    if (userObject instanceof JavaType)
    {
      JavaType javaType = (JavaType)userObject;
      selectInterfaceMethods(javaType, interfaceSelected);
    }
  }

  private void selectInterfaceMethods(JavaType javaType, boolean interfaceSelected)
  {
    // For each interface method, scans every row for a class method with the same name and then
    // the same signature, so overloads are told apart. Checking the interface checks and disables
    // each match; unchecking unchecks and re-enables it, whatever state the user had given it. For
    // example, checking Runnable checks and locks the class's run() row.
    Collection declaredMethods = javaType.getDeclaredMethods();
    for (Iterator iterator = declaredMethods.iterator(); iterator.hasNext(); )
    {
      JavaMethod javaMethod = (JavaMethod)iterator.next();
      String signature = javaMethod.getSignature();
      for (Enumeration children = _root.children();
           children.hasMoreElements(); )
      {
        JMutableTreeNode treeNode = (JMutableTreeNode)children.nextElement();
        MyCellData myCellData = (MyCellData)treeNode.getModel();
        Object userObject = myCellData.getUserObject();
        if (userObject instanceof SourceMethod)
        {
          SourceMethod existingMethod = (SourceMethod)userObject;
          if (javaMethod.getName().equals(existingMethod.getName()))
          {
            String existingSignature = existingMethod.getSignature();
            if (signature.equals(existingSignature))
            {
              myCellData.setEnabled(!interfaceSelected);
              myCellData.setCheckBoxState(interfaceSelected);
            }
          }
        }
      }
    }
  }


  /**
   * Tree cell model whose constructors differ only in the type of user object stored: the
   * interface, method or field that getSelectedElements and whenTreeChecked later read back with
   * type tests.
   */
  private static class MyCellData extends JTreeCellData {
    public MyCellData(JavaType sourceType, Icon icon, String text, boolean hasCheckBox) {
      super(icon, text, hasCheckBox);
      setUserObject(sourceType);
    }

    public MyCellData(SourceMethod sourceMethod, Icon icon, String text, boolean hasCheckBox) {
      super(icon, text, hasCheckBox);
      setUserObject(sourceMethod);
    }

    public MyCellData(SourceFieldVariable sourceField, Icon icon, String text, boolean hasCheckBox) {
      super(icon, text, hasCheckBox);
      setUserObject(sourceField);
    }
  }
}
