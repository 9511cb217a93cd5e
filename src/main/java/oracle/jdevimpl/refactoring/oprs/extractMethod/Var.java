/*
 * Wraps a source variable for extract-method analysis and keeps a set of bit flags about how it is
 * used, plus an optional new name. The flags are distinct powers of two, so they combine in one
 * int through setAttr, clearAttr and isAttr.
 */
package oracle.jdevimpl.refactoring.oprs.extractMethod;

import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;

class Var {
    public static final int ARG = 1;
    public static final int USED_INSIDE = 2;
    public static final int NEEDED = 4;
    public static final int RETURNED = 8;
    public static final int PASSED = 16;

    int _flags;
    private SourceVariable _var;
    private String _newName;

    public Var(SourceVariable var) {
        this._var = var;
    }

    /**
     * Sets bits without touching the others; passing ARG | NEEDED sets both.
     */
    void setAttr(int attr) {
        _flags |= attr;
    }

    void clearAttr(int attr) {
        _flags &= ~attr;
    }

    boolean isAttr(int attr) {
        return (_flags & attr) != 0;
    }

    public String getName() {
        return _var.getName();
    }

    public void setNewName(String newName) {
        _newName = newName;
    }

    /**
     * Falls back to the variable's own name until a new name is set.
     */
    public String getNewName() {
        if (_newName == null)
            return _var.getName();
        else
            return _newName;
    }

    public int getOffset() {
        return _var.getStartOffset();
    }

    public JavaHasType getJavaType() {
        return _var.getSourceType();
    }

    public boolean isFinal() {
        return _var.isFinal();
    }

    public String getType() {
        SourceTypeReference type = _var.getSourceType();
        return type.getText();
    }

    /**
     * Builds text such as "x (AN)" for a variable with ARG and NEEDED set. PASSED has no letter,
     * so it never shows here.
     */
    public String toString() {
        String res = _var.getName() + " (";
        if (isAttr(ARG))
            res += 'A';
        if (isAttr(USED_INSIDE))
            res += 'U';
        if (isAttr(NEEDED))
            res += 'N';
        if (isAttr(RETURNED))
            res += 'R';

        res += ')';
        return res;
    }
}
