/*
 * Provides the shared base for the introduce dialogs, working out which declared types the
 * extracted expression could get and offering them when there is a choice. A caller must store the
 * candidate types with one of the setValidTypesFromExpression overloads before runDialog, which
 * calls the subclass's init, which in turn calls createTypeComponent to read that list. Candidates
 * start with the expression's resolved type followed by its hierarchy, and are then filtered by
 * the expected type at that position and by access from the enclosing class. Changing the type in
 * the combo calls back into the subclass's fillSuggestedNames. Types shown in the combo are
 * wrapped in DisplaybleAdapter so each one displays as its qualified name.
 */
package oracle.jdevimpl.refactoring.oprs.introduce;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import oracle.ide.Context;
import oracle.ide.model.Displayable;
import oracle.javatools.parser.java.v2.common.AbstractType;
import oracle.javatools.parser.java.v2.common.CommonUtilities;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaElement;
import oracle.javatools.parser.java.v2.model.JavaFile;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.JavaTypeVariable;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.jdeveloper.refactoring.dialogs.BaseDialog;
import oracle.jdevimpl.refactoring.util.ExpressionUtil;

// subclasses build their controls in init(), which runDialog() calls
abstract class IntroduceDialog extends BaseDialog implements ItemListener {
  /**
   * Number of replaceable expressions passed in; subclasses read it through getOccurenceCount to
   * decide whether to offer replace-all.
   */
  private final int _occurenceCount;
  /**
   * Created by subclasses only when there is more than one occurrence; null otherwise.
   */
  protected JCheckBox _replaceAll;
  private ArrayList _validTypes;
  private JComboBox _typeComponent;
  protected final SourceElement _sourceElement;
  /**
   * The chosen type when no combo is shown; also set to the first item when a combo is created.
   */
  private JavaType _selectedType;

  /**
   * Static, so one value is shared by every dialog; both setValidTypesFromExpression overloads
   * clear it, and getSelectedTypeName prefers it over _selectedType when no combo exists.
   */
  private static String _boundFqTypeName = null;

  protected abstract void fillSuggestedNames();

  protected abstract void init();


  /**
   * A null array of replaceable expressions counts as zero occurrences.
   */
  IntroduceDialog(String preferenceKey, Context context, SourceElement sourceElement,
                  SourceElement[] replacableExpressions) {
    super(preferenceKey, context);
    _sourceElement = sourceElement;
    _occurenceCount = replacableExpressions == null ? 0 : replacableExpressions.length;
  }

  // build the controls before the dialog is run
  public final boolean runDialog() {
    // runDialog is final, so every subclass's controls are built before the base dialog runs.
    init();
    return super.runDialog();
  }


  protected final JComboBox createTypeComponent() {


    _typeComponent = null;
    ArrayList validTypes = getValidTypes();
    final int validTypeSize = validTypes.size();
    // With no candidate type there is no selection; with one, it is fixed with no combo; with two
    // or more, a combo offers them with the first preselected.
    switch (validTypeSize) {
    case 0:
      _selectedType = null;
      break;
    case 1:
      _selectedType = (JavaType) validTypes.get(0);
      break;
    default:
      final JavaType[] items = new JavaType[validTypeSize];
      for (int i = 0; i < validTypeSize; i++) {
        JavaType validType = (JavaType) validTypes.get(i);
        items[i] = new DisplaybleAdapter(validType);
      }
      JComboBox comboBox = new JComboBox(items);
      // After this, each selection change reaches itemStateChanged, which refreshes the suggested
      // names.
      comboBox.addItemListener(this);
      comboBox.setSelectedIndex(0);
      _typeComponent = comboBox;
      _selectedType = items[0];
      break;
    }

    return _typeComponent;
  }


  /**
   * Returns the resolved type first, then its hierarchy, dropping every type that is not
   * assignable to the expected type or not accessible from the enclosing class; arrays skip the
   * hierarchy. If the type is unrecognized, the result holds only the expected type, or is empty
   * when that is null.
   */
  private static ArrayList getValidTypes(SourceExpression expression) {
    ArrayList validTypes = new ArrayList();
    JavaType resolvedType = expression.getResolvedType();
    boolean isRecognizedType = true;
    if (resolvedType != null) {
      if (resolvedType.isArray()) {
        JavaType baseComponentType = resolvedType.getBaseComponentType();
        if (baseComponentType.isPrimitive()) {
          String qualifiedName = baseComponentType.getQualifiedName();
          // A primitive base type named "null" marks an array of null literals.
          if ("null".equals(qualifiedName)) {
            // For array of null literals we treat the type as unrecognized
            isRecognizedType = false;
          }
        }
      }
    } else {
      isRecognizedType = false;
    }
    if (isRecognizedType) {
      validTypes.add(0, resolvedType);
      // no need to add in arrays
      if (!resolvedType.isArray()) {
        JavaType expectedType = ExpressionUtil.getExpectedType(expression);
        Collection resolvedHierarchy = resolvedType.getHierarchy();
        validTypes.addAll(resolvedHierarchy);
        if (expectedType != null) {
          // only include those types that assign to the expected
          SourceElement parent;
          // Walks up the parents until it reaches the enclosing class, whose package and type
          // decide accessibility.
          for (parent = expression.getParent(); !(parent instanceof JavaClass);
               parent = parent.getParent())
            ;
          JavaClass invokingClass = (JavaClass) parent;
          String invokingPackageName = invokingClass.getPackageName();
          // Iterates backwards so that removing an entry never shifts an index that has not been
          // visited yet.
          for (int i = validTypes.size() - 1; i >= 0; i--) {
            JavaType validType = (JavaType) validTypes.get(i);
            boolean isValidType = false;
            boolean isAssignableFrom = expectedType.isAssignableFrom(validType);
            if (isAssignableFrom) {
              // ensure class is accessible
              if (validType.isPublic()) {
                isValidType = true;
              } else if (validType.isPackagePrivate()) {
                // A package-private type is kept only when it is in the same package as the
                // enclosing class.
                if (invokingPackageName.equals(validType.getPackageName())) {
                  isValidType = true;
                }
              } else if (validType.isProtected()) {
                // A protected type is kept when the enclosing class is a subtype of it or shares
                // its package; private types fall through and are removed.
                if (validType.isAssignableFrom(invokingClass)) {
                  isValidType = true;
                } else if (invokingPackageName.equals(validType.getPackageName())) {
                  isValidType = true;
                }
              } // otherwise, it's private
            }
            if (!isValidType) {
              validTypes.remove(i);
            }
          }

        }
      }
    } else {
      // Without a usable resolved type, the expected type at the expression's position is the only
      // candidate.
      JavaType expectedType = ExpressionUtil.getExpectedType(expression);
      if (expectedType != null) {
        validTypes.add(expectedType);
      }
    }

    return validTypes;
  }


  /**
   * Same as the single-argument version except in three ways: new-class expressions take their
   * type from the written type reference, type variables of a class without actual type arguments
   * become their erasure, and non-assignable types are kept when the parent's symbol kind is 59.
   */
  private static ArrayList getValidTypes(Context context, SourceExpression expression) {
    ArrayList validTypes = new ArrayList();
    JavaType resolvedType = getResolvedType(expression);
    boolean isRecognizedType = true;
    if (resolvedType != null) {
      if (resolvedType.isArray()) {
        JavaType baseComponentType = resolvedType.getBaseComponentType();
        if (baseComponentType.isPrimitive()) {
          String qualifiedName = baseComponentType.getQualifiedName();
          if ("null".equals(qualifiedName)) {
            // For array of null literals we treat the type as unrecognized
            isRecognizedType = false;
          }
        }
      } else {
        if (resolvedType instanceof JavaTypeVariable) {
          // Type variables owned by a class without actual type
          // arguments are converted to their erasures
          JavaElement javaElement = resolvedType.getOwner();
          if (javaElement instanceof JavaClass) {
            final JavaClass javaClass = (JavaClass) javaElement;
            // The erasure is used only when the owning class's resolved type has no actual type
            // arguments.
            if (!javaClass.getResolvedType().hasActualTypeArguments()) {
              resolvedType = CommonUtilities.getTypeErasure((JavaTypeVariable)resolvedType);
            }
          }
        }
      }
    } else {
      isRecognizedType = false;
    }
    if (isRecognizedType) {
      validTypes.add(0, resolvedType);
      // no need to add in arrays
      if (!resolvedType.isArray()) {
        JavaType expectedType = ExpressionUtil.getExpectedType(expression);
        Collection resolvedHierarchy = resolvedType.getHierarchy();
        validTypes.addAll(resolvedHierarchy);
        if (expectedType != null) {
          // only include those types that assign to the expected
          SourceElement parent;
          for (parent = expression.getParent(); !(parent instanceof JavaClass);
               parent = parent.getParent())
            ;
          JavaClass invokingClass = (JavaClass) parent;
          String invokingPackageName = invokingClass.getPackageName();
          for (int i = validTypes.size() - 1; i >= 0; i--) {
            JavaType validType = (JavaType) validTypes.get(i);
            boolean isValidType = false;
            boolean isAssignableFrom = expectedType.isAssignableFrom(validType);
            if (isAssignableFrom) {
              // ensure class is accessible
              if (validType.isPublic()) {
                isValidType = true;
              } else if (validType.isPackagePrivate()) {
                if (invokingPackageName.equals(validType.getPackageName())) {
                  isValidType = true;
                }
              } else if (validType.isProtected()) {
                if (validType.isAssignableFrom(invokingClass)) {
                  isValidType = true;
                } else if (invokingPackageName.equals(validType.getPackageName())) {
                  isValidType = true;
                }
              } // otherwise, it's private
            } else {
              // non-assignable types are still accepted for this kind of parent element
              if (expression.getParent().getSymbolKind() == 59)
                isValidType = true;
            }
            if (!isValidType) {
              validTypes.remove(i);
            }
          }

        }
      }
    } else {
      JavaType expectedType = ExpressionUtil.getExpectedType(expression);
      if (expectedType != null) {
        validTypes.add(expectedType);
      }
    }

    return validTypes;
  }


  /**
   * Returns null until a setValidTypesFromExpression overload has run.
   */
  private ArrayList getValidTypes() {
    return _validTypes;
  }


  private void setValidTypes(ArrayList validTypes) {
    _validTypes = validTypes;
  }


  /**
   * Clears the shared bound type name and replaces the candidate list; createTypeComponent must
   * run afterwards to reflect it.
   */
  public final void setValidTypesFromExpression(SourceExpression expression) {
    _boundFqTypeName = null;
    ArrayList validTypes = getValidTypes(expression);
    setValidTypes(validTypes);
  }

  public final void setValidTypesFromExpression(Context context, SourceExpression expression){
    _boundFqTypeName = null;
    ArrayList validTypes = getValidTypes(context, expression);
    setValidTypes(validTypes);
  }


  protected final int getOccurenceCount() {
    return _occurenceCount;
  }

  /**
   * A selection change produces a deselect event and a select event, and each refills the
   * suggested names; the last run sees the new selection.
   */
  public final void itemStateChanged(ItemEvent e) {
    fillSuggestedNames();
  }

  /**
   * False when no checkbox was created, as with a single occurrence.
   */
  final boolean isReplaceAll() {
    return _replaceAll != null && _replaceAll.isSelected();
  }


  /**
   * Returns the combo's current item when a combo exists, otherwise the single fixed type, which
   * is null when there were no candidates.
   */
  protected JavaType getSelectedJavaType() {
    JavaType ret;
    if (_typeComponent != null) {
      ret = (JavaType) _typeComponent.getSelectedItem();
    } else {
      ret = _selectedType;
    }
    return ret;
  }

  /**
   * Precedence is the combo selection, then the fallback type when there is no type, then the
   * shared bound name, then the fixed type's qualified name.
   */
  protected String getSelectedTypeName() {
    String ret;
    if (_typeComponent != null) {
      JavaType selectedItem = (JavaType) _typeComponent.getSelectedItem();
      ret = selectedItem.getQualifiedName();
    } else if (_selectedType == null) {
      // TODO: Avoid this hard coded default type.
      ret = "java.lang.Object";
    } else if (_boundFqTypeName != null) {
      ret = _boundFqTypeName;
    } else {
      ret = _selectedType.getQualifiedName();
    }
    return ret;
  }


  /**
   * For symbol kind 55 the expression is treated as a new-class expression and its written type
   * reference supplies the type; otherwise, or when that reference is null, the expression's own
   * resolved type is used.
   */
  private static JavaType getResolvedType(SourceExpression expression) {
    if (expression.getSymbolKind() == 55) {
      SourceNewClassExpression newClassExpr = (SourceNewClassExpression) expression;
      SourceTypeReference typeRef = newClassExpr.getSourceType();
      if (typeRef != null) {
        return typeRef.getResolvedType();
      }
    }
    return expression.getResolvedType();
  }

  /**
   * Wraps a JavaType for the combo box: toString and the naming and descriptor methods delegate to
   * the wrapped type, while the Displayable labels, icon, tooltip and getName return null.
   */
  private class DisplaybleAdapter extends AbstractType implements Displayable {
    private JavaType _type;

    private DisplaybleAdapter(JavaType type) {
      _type = type;
    }

    public String getShortLabel() {
      return null;
    }

    public String getLongLabel() {
      return null;
    }

    public Icon getIcon() {
      return null;
    }

    public String getToolTipText() {
      return null;
    }

    /**
     * The combo box displays items with toString, so each entry shows the wrapped type's qualified
     * name.
     */
    public String toString() {
      return _type.getQualifiedName();
    }

    public int getElementKind() {
      return _type.getElementKind();
    }

    public String getName() {
      return null;
    }

    public String getQualifiedName() {
      return _type.getQualifiedName();
    }

    public String getVMName() {
      return _type.getVMName();
    }

    public String getDescriptor() {
      return _type.getDescriptor();
    }

    public String getUniqueIdentifier() {
      return _type.getUniqueIdentifier();
    }

    public JavaClass getTypeErasure() {
      return _type.getTypeErasure();
    }

    @Override public String getTypeSignature() {
      return _type.getTypeSignature();
    }

    @Override public JavaFile getFile() {
      return _type.getFile();
    }
  }
}
