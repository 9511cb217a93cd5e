/*
 * Holds one field's choices for an encapsulate-field refactoring: whether it is included, the
 * accessor names to generate, and any existing getter or setter methods found for it. The accessor
 * names are filled lazily from defaults built from the field name and type unless set explicitly.
 * isNeedsNewGetter and isNeedsNewSetter compare those names against the existing methods to decide
 * what must be generated. A null existing method counts as missing, so the existing methods should
 * be set before those checks are asked.
 */
package oracle.jdevimpl.refactoring.oprs.encapsulate;

import oracle.ide.util.ModelUtil;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.jdevimpl.refactoring.RefManagerImpl;

public class EncapsulatedField {
    private SourceFieldVariable _sourceFieldVariable;
    /**
     * Starts false, so a field takes no part in the refactoring until setIncluded turns it on.
     */
    private boolean _included;

    /**
     * Null means no name has been chosen yet; getNewGetterName then fills it with the default and
     * keeps that value.
     */
    private String _newGetterName;
    private boolean _encapsulateClassGetters = true;
    private JavaMethod _getterMethod;

    private String _newSetterName;
    private boolean _encapsulateClassSetters = true;
    private JavaMethod _setterMethod;

    public EncapsulatedField(SourceFieldVariable sourceFieldVariable) {
        this._sourceFieldVariable = sourceFieldVariable;
    }

    public boolean isIncluded() {
        return this._included;
    }

    public void setIncluded(boolean m_included) {
        this._included = m_included;
    }

    public boolean isEncapsulateClassGetters() {
        return this._encapsulateClassGetters;
    }

    public void setEncapsulateClassGetters(boolean m_encapsulateClassGetters) {
        this._encapsulateClassGetters = m_encapsulateClassGetters;
    }

    public boolean isEncapsulateClassSetters() {
        return this._encapsulateClassSetters;
    }

    public void setEncapsulateClassSetters(boolean m_encapsulateClassSetters) {
        this._encapsulateClassSetters = m_encapsulateClassSetters;
    }

    public JavaMethod getGetterMethod() {
        return this._getterMethod;
    }

    public void setGetterMethod(JavaMethod m_getterMethod) {
        this._getterMethod = m_getterMethod;
    }

    /**
     * True only for an included field whose getter is missing, or whose existing getter's name
     * differs from a chosen name that ModelUtil.hasLength accepts. Example: an existing getCount
     * with chosen name fetchCount gives true, and with chosen name getCount gives false.
     */
    public boolean isNeedsNewGetter() {
        boolean ret = false;
        if (isIncluded()) {
            JavaMethod getterMethod = getGetterMethod();
            if (getterMethod == null) {
                ret = true;
            } else {
                String newGetterName = getNewGetterName();
                if (ModelUtil.hasLength(newGetterName)) {
                    String getterMethodName = getterMethod.getName();
                    if (!getterMethodName.equals(newGetterName)) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    public String getNewGetterName() {
        if (_newGetterName == null) {
            _newGetterName = getDefaultGetterName();
        }
        return _newGetterName;
    }

    public void setNewGetterName(String newGetterName) {
        this._newGetterName = newGetterName;
    }

    /**
     * Same rule as isNeedsNewGetter, except that a final field with no setter never needs one,
     * because it cannot be assigned.
     */
    public boolean isNeedsNewSetter() {
        boolean ret = false;
        if (isIncluded()) {
            JavaMethod setterMethod = getSetterMethod();
            if (setterMethod == null) {
                if (!_sourceFieldVariable.isFinal()) {
                    ret = true;
                }
            } else {
                String newSetterName = getNewSetterName();
                if (ModelUtil.hasLength(newSetterName)) {
                    String setterMethodName = setterMethod.getName();
                    if (!setterMethodName.equals(newSetterName)) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    public String getNewSetterName() {
        if (_newSetterName == null) {
            _newSetterName = getDefaultSetterName();
        }
        return _newSetterName;
    }

    public void setNewSetterName(String newSetterName) {
        this._newSetterName = newSetterName;
    }

    public JavaMethod getSetterMethod() {
        return this._setterMethod;
    }

    public void setSetterMethod(JavaMethod m_setterMethod) {
        this._setterMethod = m_setterMethod;
    }

    public SourceFieldVariable getSourceFieldVariable() {
        return this._sourceFieldVariable;
    }

    public void setSourceFieldVariable(SourceFieldVariable m_sourceFieldVariable) {
        this._sourceFieldVariable = m_sourceFieldVariable;
    }

    /**
     * Boolean fields get an "is" prefix and other types get "get". A boolean whose base name
     * already reads like hasValue is returned unchanged rather than becoming isHasValue. Example,
     * where the configured prefix does not apply: boolean isOpen has base name open and gives
     * isOpen, and int count gives getCount.
     */
    private String getDefaultGetterName() {
        String baseFieldName = getBaseFieldName();
        String typeName = this._sourceFieldVariable.getSourceType().getName();
        String prefix;
        if ("boolean".equals(typeName)) {
            if (isPrefixed(baseFieldName, "has")) {
                return baseFieldName;
            } else {
                prefix = "is";
            }
        } else {
            prefix = "get";
        }
        return prefix + upperifyFirstLetter(baseFieldName);
    }

    private String getDefaultSetterName() {
        String baseFieldName = getBaseFieldName();
        return "set" + upperifyFirstLetter(baseFieldName);
    }

    /**
     * Expects a non-empty name; only the first character changes, so countValue becomes
     * CountValue.
     */
    private static String upperifyFirstLetter(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Strips the configured default field prefix first. Then, for a boolean field, it drops an
     * "is" prefix and lowercases the next letter, so isOpen gives open. Package-private, so other
     * classes in this package can call it.
     */
    String getBaseFieldName() {
        String fieldName = this._sourceFieldVariable.getName();
        String defaultFieldPrefix = RefManagerImpl.getDefaultFieldPrefix();
        if (fieldName.startsWith(defaultFieldPrefix)) {
            fieldName = fieldName.substring(defaultFieldPrefix.length());
        }
        SourceTypeReference sourceType = this._sourceFieldVariable.getSourceType();
        String sourceTypeName = sourceType.getName();
        if ((sourceTypeName != null) && ("boolean".equals(sourceTypeName)) && isPrefixed(fieldName, "is")) {
            // Index 2 is the letter right after "is"; isPrefixed has already guaranteed that the
            // name is longer than two characters.
            fieldName = Character.toLowerCase(fieldName.charAt(2)) + fieldName.substring(3);
        }
        return fieldName;
    }

    /**
     * True only when the name starts with the prefix and the next character is uppercase. So
     * "island" and a bare "is" do not count, but "isOpen" does.
     */
    private static boolean isPrefixed(String fieldName, String prefix) {
        boolean isSuffixed = false;
        if (fieldName.startsWith(prefix) && fieldName.length() > prefix.length()) {
            char nextChar = fieldName.charAt(prefix.length());
            if (Character.isUpperCase(nextChar) && Character.isJavaIdentifierPart(nextChar)) {
                isSuffixed = true;
            }
        }
        return isSuffixed;
    }
}
