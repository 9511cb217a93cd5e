package oracle.jdevimpl.refactoring.util;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Ide;
import oracle.ide.help.HelpSystem;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.controls.nicetable.NiceTable;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Finds non-public members used by a block of code and, after the user confirms, makes them public
 * so that the code can be moved into another class.
 */
public class MemberAccess
{
  /**
   * get all the JavaMember that are accessed in the given scope
   * which are not public.
   * The JavaMember are returned in a set and this set is guaranteed to be a set
   * i.e. there is only 1 occurrence of each member. This is because it is possible
   * for a method to be called multiple times and the caller of this method doesn't
   * care how often a member is accessed.
   */
  public static Set getAccessedMembers(SourceElement scope)
  {
    // A HashSet keeps a member used several times to a single entry; duplicates are detected
    // through the equals of the resolved model objects.
    HashSet ret = new HashSet();
    
    // collect all type references, method calls and field variable uses in
    // this element recursively and calculate the accessed members.
    List elements = SourceElementAsList.asList(scope, new int[] { 
      27, 
      55,
      53,
      49,
      57 } );
    
    // Only the five kinds passed to asList reach this loop, and the switch handles exactly those.
    for (int i = 0; i < elements.size(); i++)
    {
      SourceElement sourceElement = (SourceElement)elements.get(i);

      int symbolKind = sourceElement.getSymbolKind();
  
      switch (symbolKind)
      {
        case 27: 
        {
          SourceTypeReference sourceTypeReference = (SourceTypeReference)sourceElement;
          JavaType resolvedType = sourceTypeReference.getResolvedType();
        
          // can resolve the type and it is not public
          if (resolvedType != null && resolvedType.isPublic() != true)
          {
            // for arrays add the component type
            if (resolvedType.isArray())
              resolvedType = resolvedType.getComponentType();
          
            // convert the type to its type erasure. 
            resolvedType = resolvedType.getTypeErasure();
          
            // An array type is unwrapped to its component type and then erased, so List<String>[]
            // is added as List.
            ret.add(resolvedType);
          
          }
          break;
        }
        case 49: 
        case 57 :
        {
          SourceExpression sourceDotExpression = (SourceExpression)sourceElement;
          JavaHasType resolvedObject = sourceDotExpression.getResolvedObject(); 
          
          if (resolvedObject != null)
          {
            // Only resolved fields are kept; any other element kind reached through these
            // expressions is ignored.
            int elementKind = resolvedObject.getElementKind();
           
            switch (elementKind)
            {
              // field
              case 5:
              {
                JavaField javaField = (JavaField)resolvedObject;
                
                if (javaField.isPublic() != true)
                  ret.add(javaField);
                
                break;
              }
            }
            
          }

          break;
        }
        case 53:
        case 55:
        {
          // Kinds 53 and 55 are read as invoke expressions, and a call that does not resolve is
          // skipped.
          SourceInvokeExpression sourceInvokeExpression = (SourceInvokeExpression)sourceElement;
          JavaMethod resolvedMethod = sourceInvokeExpression.getResolvedMethod();
          
          // can resolve the method and it is not public
          if (resolvedMethod != null && resolvedMethod.isPublic() != true)
             ret.add(resolvedMethod);
          
          break;
        }
      }
    
    }
    
    return ret;
  }
  
  /**
   * The accessibility of the java elements related to the given 'scope' will
   * have their accessibility modified to public. 
   * <p>
   * Java elements related to 'scope', will be modified on a element type
   * basis: method, field or a class
   * <p>
   * Java elements associated with 'scope' are get by calling 
   * '#getAccessedMembers(SourceElement scope).'
   * @param refactoringCommandSupport the command support that will hold all 
   * transactions which make change to source element accessible modifiers.
   * @param scope the area in which access to non-public java elements is 
   * is made.
   * @param targetClass the SourceClass into which the 'scope'
   * will be migrated. If this class resides in a different
   * file to the source class which currently contains 'scope'
   * then the accessibility of the java elements will be modified.
   * If 'scope' and 'targetClass' are in the same file, then no
   * modifications will take place.
   * @return true if all updates were successful, false otherwise (false
   * is only returned if the user presses cancel on the confirm dialog
   * shown by 'confirmAndUpdateAccessModifiers').
   */
  public static boolean updateAccessModifiers(
    RefactoringCommandSupport refactoringCommandSupport,
    SourceElement scope, SourceClass targetClass)
  {
    // Stays true whenever no dialog is shown: the same file, or nothing to change.
    boolean ret = true;
    
    // get the sourcefiles in which each class resides
    SourceFile sourceFile = scope.getOwningSourceFile();
    SourceFile targetSourceFile = targetClass.getOwningSourceFile();
    
    // check if they are the same file, if they are the same, then we don't 
    // need to check or update anything. 
    boolean isSameFile = sourceFile.equals(targetSourceFile);
    
    // Code moved within one file keeps access to everything it uses, so no dialog is shown and no
    // members are checked.
    if (isSameFile != true)
    {
      Set accessedMembers = MemberAccess.getAccessedMembers(scope);
  
      String sourcePackageName = sourceFile.getPackageName();
      String targetPackageName = targetSourceFile.getPackageName();
      
      // Package names are compared as strings, so two files in the same package count as the same
      // package.
      boolean isSamePackage = sourcePackageName.equals(targetPackageName);
      
      // this list contains all java members that we are going to "modify".
      // all elements in this list will have their access modifier changed 
      // to public.
      ArrayList modifyMembers = new ArrayList();
      
      // figure out what java members have to be modified in order to move
      // this java method safely between the two source classes
      for (Iterator i = accessedMembers.iterator(); i.hasNext(); )
      {
        // Public members are never scheduled. Private members always are, even within the same
        // package; package-private and protected members are scheduled only when the packages
        // differ.
        JavaMember javaMember = (JavaMember)i.next();
        
        // if the access is private, then we have to modify it because 
        // no matter where we move this method to, it will not be able to
        // access the field.
        if (javaMember.isPrivate())
        {
          // schedule the java member for access modification
          modifyMembers.add(javaMember);
        }
        else
        {
          // not in the "same package" && (package private || protected) ?
          if (isSamePackage != true)
          {
            // if the member is package private or protected and we are not
            // not scheduling the movement to the same package,
            // then we need to modify those members
            if (javaMember.isPackagePrivate() || javaMember.isProtected())
              modifyMembers.add(javaMember);
          }
          
        } // END else :: if (javaMember.isPrivate())
      }
      
      // if we have anything to modify then update the modifiers
      if (modifyMembers.size() > 0)
        ret = confirmAndUpdateAccessModifiers(refactoringCommandSupport,
          modifyMembers);
    }
    
    return ret;
  }
  
  /**
   * takes all the java members given in <code>modifyMembers</code> and 
   * asks the user if they can be made accessible/public. If affirmative
   * answer is received, then all the java members asked about will have
   * their modifiers changed to public accessible. 
   * @param refactoringCommandSupport to which all the modifiers transactions 
   * will be posted.
   * @param modifyMembers collection of all the java members which need
   * to have their access modifiers changed to public. This collections is
   * presented to the user with a confirmation dialog. so that he/she can make
   * sure that the modifications are allowed.
   * @return false if the user cancelled the confirmation dialog, true
   * otherwise.
   */
  public static boolean confirmAndUpdateAccessModifiers(
    RefactoringCommandSupport refactoringCommandSupport,
    Collection modifyMembers)
  {
    // default return value
    boolean ret = false;
    
    // use the confirm members dialog
    Collection membersToModify = confirmMembers(modifyMembers);
    
    // Only null means cancel. An empty result, for example when the user unchecks every row, still
    // counts as confirmed and returns true.
    if (membersToModify != null)
    {
      updateConfirmedMembers(refactoringCommandSupport, membersToModify);
      // changes were made
      ret = true;
    }
    
    return ret;
  }
  
  /**
   * create and display a dialog that asks the user if the java members
   * contained within <code>modifyMembers</code> can have their access 
   * modifier changed. If the dialog is confirmed, the javaMembers the user
   * left checked are returned.
   * If the cancel button was pressed then null is returned.
   * If <code>modifyMembers</code> is empty, an empty collection is returned.
   */
  public static Collection confirmMembers(Collection modifyMembers)
  {
    // This immutable empty list is returned when there is nothing to ask about, so callers must
    // not add to it.
    Collection ret = Collections.EMPTY_LIST;
    
    int size = modifyMembers.size();
    
    if (size > 0)
    {
      String[] columnNames = 
        { 
          " ",
          RefactoringArb.getString(371),  
          RefactoringArb.getString(372)  
        };
  
      // One row per member: the checkbox, the display name and the target modifier.
      Object[][] data = new Object[size][3];
  
      int i = 0;
      
      for (Iterator iterator = modifyMembers.iterator(); iterator.hasNext();)
      {
        JavaMember javaMember = (JavaMember)iterator.next();
        
        String prettyName;
        
        int elementKind = javaMember.getElementKind();
        
        switch (elementKind)
        {
          // field
          case 5:
          {
            JavaField javaField = (JavaField)javaMember;
            JavaClass owningClass = javaField.getOwningClass();
            
            String qualifiedName = owningClass.getQualifiedName();
            String fieldName = javaField.getName();
            
            prettyName = qualifiedName + "." + fieldName;
            
            break;
          }
          // class
          case 3:
          {
            JavaClass javaClass = (JavaClass)javaMember;
            
            prettyName = javaClass.getQualifiedName();
            
            break;
          }
          // method
          case 8:
          {
            JavaMethod javaMethod = (JavaMethod)javaMember;
            
            prettyName = Util.getFullMethodName(javaMethod, true, true, false);
            
            break;
          }
          default:
            // Members of any other kind get this placeholder name but still get a row and can
            // still be modified.
            prettyName = "???";
        }
        
        // Every row starts checked, so confirming without changes applies all of them.
        data[i][0] = Boolean.TRUE;
        data[i][1] = prettyName;
        // the public access modifier is the only one that makes sense, as no
        // matter what the original access modifier is, it will have to be 
        // replaced by a different one, the most flexible access modifier is
        // the public one.
        data[i][2] = "public";
  
        i++;
      }
      
      DefaultTableModel defaultTableModel = 
        new DefaultTableModel(data, columnNames)
        {
          // Reporting Boolean for column 0 makes the table draw and edit that column as a
          // checkbox.
          public Class getColumnClass(int column)
          {
            if (column == 0)
              return Boolean.class;
            else
              return super.getColumnClass(column);
          }
        };
        
      NiceTable table = new NiceTable(defaultTableModel);
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.autoSizeColumnsToFit();
      
      JLabel label = new JLabel();
      
      ResourceUtils.resLabel(label, table, RefactoringArb.getString(373));
      
      JScrollPane scrollPane = new JScrollPane(table);
      scrollPane.getViewport().setBackground(table.getBackground());
      
      JPanel panel = new JPanel(new GridBagLayout());
      
      Insets insets = new Insets(2, 2, 2, 2);
  
      panel.add(label, 
        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets,  0, 0));
      panel.add(scrollPane,    
        new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets,  0, 0));
  
      HelpSystem.getHelpSystem().registerTopic(panel, "f1_jrf_dconfirmaccssbltychng_html");
  
      JEWTDialog dialog = 
        new JEWTDialog(Ide.getMainWindow(), 
          RefactoringArb.getString(374),
          7);
          
      dialog.setContent(panel);
      dialog.setResizable(true);
          
      if (dialog.runDialog())
      {
        // Rows are matched to members by position, so modifyMembers must iterate in the same order
        // here as when the table was filled.
        ret = new ArrayList(modifyMembers.size());
        
        int j = 0;

        // collect the members whose row is still checked
        for (Iterator iterator = modifyMembers.iterator(); iterator.hasNext();)
        {
          JavaMember javaMember = (JavaMember)iterator.next();
          
          // Only the checkbox column is read back; edits to the other cells have no effect.
          Object value = defaultTableModel.getValueAt(j, 0);
          
          if (Boolean.TRUE.equals(value))
            ret.add(javaMember);
        
          j++;
        }
      }
      else
        // user pressed cancel
        ret = null;
    }
    
    return ret;
  }
  
  /**
   * Update all sourceMember contained within <code>membersToModify</code> to 
   * have their source code accessibility changed to public. 
   * This method does not check that the java members can be allowed to have
   * their accessibility changed to public, it just changes the 
   * accessibility modifiers of those members.
   */
  public static void updateConfirmedMembers(
    RefactoringCommandSupport refactoringCommandSupport,
    Collection membersToModify)
  {
    for (Iterator iterator = membersToModify.iterator(); iterator.hasNext();)
    {
      JavaMember javaMember = (JavaMember)iterator.next();
      
      SourceMember sourceMember = (SourceMember)javaMember.getSourceElement();

      // Members with no source element are skipped without notice.
      if (sourceMember != null)
      {
        // The transaction is begun before the modifier edits so that those edits are held by
        // refactoringCommandSupport.
        refactoringCommandSupport.beginTransaction(sourceMember);
        
        // remove private and protected, then add public
        sourceMember.removeModifiers(6);
        sourceMember.addModifiers(1);
      }
      
    }
    
  }
  
}
