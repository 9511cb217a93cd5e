/*
 * Extracts the code selected in a Java editor into a new private method and replaces the selection
 * with a call to it. handleEvent creates a fresh controller and runs doExtract, which widens the
 * selection to whole statements or one expression and finds the enclosing method. It then builds a
 * control-flow graph over that method by attaching predecessor and exit bindings to its source
 * elements. BlockVisitor records each variable access as a VarStates binding, and adjustFlags
 * walks the graph backwards to decide which variables become parameters and which single one is
 * returned. After the dialog, generateMethodText applies all text edits as one undoable command,
 * and the bindings are cleared again.
 */
package oracle.jdevimpl.refactoring.oprs.extractMethod;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.undo.UndoableEdit;

import oracle.ide.Context;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.feedback.FeedbackManager;
import oracle.ide.model.Project;
import oracle.ide.view.View;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.editor.BasicDocument;
import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.parser.java.v2.internal.symbol.expr.ListExpr;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.NodeBinding;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassInitializer;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInfixExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceQuestionExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceUnaryExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceCatchClause;
import oracle.javatools.parser.java.v2.model.statement.SourceDoStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceForStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceIfStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceReturnStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceSwitchLabel;
import oracle.javatools.parser.java.v2.model.statement.SourceSwitchStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceThrowStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceTryStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceWhileStatement;
import oracle.javatools.parser.java.v2.util.Formatting;
import oracle.javatools.parser.java.v2.write.SourceTransaction;
import oracle.jdeveloper.audit.transform.UndoableEditCommand;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.util.MakeWritableHelper;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.RichBuffer;
import oracle.jdevimpl.refactoring.util.SourceFormatUtilities;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * Controller class for Extract Method refactoring.
 */

public class ExtractMethodController implements Controller {
    
    /**
     * Outcome codes held in _result. Each later step in doExtract runs only while the code is
     * still RES_OK, and the final switch maps the first three error codes and RES_ERR_RESOLVE to
     * messages; RES_OK and RES_ABORT show nothing.
     */
    private static final int RES_OK = 0;
    private static final int RES_BAD_SELECTION = 1;
    private static final int RES_TOO_MUCH_EXITS = 2;
    private static final int RES_TOO_MUCH_VARS = 3;
    private static final int RES_ERR_RESOLVE = 4;
    private static final int RES_ABORT = 5;
    
    /**
     * Classes returned by elemType. Only elements classed as block or expression can contain a
     * selection in findContainerElement.
     */
    private static final int ETYPE_NOK = 0;
    private static final int ETYPE_BLOCK = 1;
    private static final int ETYPE_EXPR = 2;
    
    // binding types for the control flow graph
    private static final int TARG_SUCC = 10;
    /**
     * Binding types under which Targets groups are stored on source elements; TARG_PRED holds the
     * elements control can come from.
     */
    private static final int TARG_PRED = 11;
    
    // binding types for selection related processing
    private static final int TARG_EXITS = 12;
    /**
     * TARG_EXITS collects break statements on their loop or switch and return exits on the outer
     * method. TARG_DEFAULT_PRESENT is a marker: an empty group created on a switch statement when
     * one of its labels has no expression.
     */
    private static final int TARG_DEFAULT_PRESENT = 13;
    
    /**
     * Binding type of the VarStates object attached to an element that reads, writes or declares a
     * tracked variable.
     */
    private static final int VARIABLE_STATES = 14;
    
    /**
     * Access summary per element and variable. saveReadFrom and saveWriteTo combine two accesses
     * in order, so read then write gives STATE_READ_WRITE and write then read gives
     * STATE_WRITE_READ; a third access changes nothing.
     */
    private static final int STATE_UNUSED = 0;
    private static final int STATE_DECLARED = 1;
    private static final int STATE_READ = 2;
    private static final int STATE_WRITE = 3;
    private static final int STATE_READ_WRITE = 4;
    private static final int STATE_WRITE_READ = 5;
    /**
     * Current outcome. BlockVisitor callbacks can also set it, for example to RES_ERR_RESOLVE
     * before cancelling the walk.
     */
    private int _result;    
    
    /**
     * Character offsets of the widened selection, from the start of its first element to the end
     * of its last. isInBlock tests against them, and generateMethodText removes exactly this
     * range.
     */
    private int _ostart;
    private int _oend;
    
    /**
     * Editor the action ran in; supplies selection, text, indentation and the document that is
     * edited.
     */
    private CodeEditor _codeEditor;
    
    /**
     * After analysis, every variable used inside the selection in declaration order. After the
     * dialog, non-parameter variables come first, followed by the dialog rows in their displayed
     * order.
     */
    private ArrayList _vars;
    /**
     * Set when the selection calls a non-static method, reads a non-static field, or resolves a
     * name of element kind 14. It feeds setStatic when the outer method is not static.
     */
    private boolean _useInstanceObject = false;
    
    /**
     * Method-level element found by findContainerMethod. Its TARG_EXITS group gathers return
     * paths, and the new method is inserted right after its end offset.
     */
    private SourceElement _outerMethod;
    /**
     * Containers of kind 5 are not cast to JavaMethod and count as static.
     */
    private boolean _isMethodStatic;
    /**
     * Starts equal to _isMethodStatic, is replaced by the dialog's choice, and decides whether the
     * header gets "static ".
     */
    private boolean _isNewMethodStatic;
    
    /**
     * Exceptions raised in the selection that are caught nowhere inside it and are neither Error
     * nor RuntimeException subtypes; as a set, repeats collapse into one throws entry.
     */
    private HashSet _thrownExceptions = new HashSet();
    
    // exits of selection
    private HashSet _innerExits = new HashSet();
    
    // identifiers used in the block
    private HashSet _usedFieldIdentifiers = new HashSet();
    
    /**
     * For an expression selection, the expression's type; for statements with no inner exits, the
     * outer method's return type, or null for void.
     */
    private JavaType _returnType;
    /**
     * _isExpression marks an expression container; _isExpressionUsed is cleared when the
     * surrounding code does not consume the value, which decides between "return expr;" and
     * "expr;" in the new body.
     */
    private boolean _isExpression;
    private boolean _isExpressionUsed;
    
    private String _newMethodName;
    
    /**
     * Walks the whole outer method, creating one Var per formal parameter and local variable and
     * recording each access as a VarStates binding on the accessing element. Only accesses that
     * start inside the selection set USED_INSIDE and isInside. It also gathers thrown exceptions
     * and instance use, and cancels with RES_ERR_RESOLVE when a call or constructor does not
     * resolve.
     */
    class BlockVisitor extends Visitor {
        
        /**
         * _vars keeps declaration order, which later becomes parameter order; _varMap maps the
         * declaring element to its Var so names can be tied back to it.
         */
        ArrayList _vars = new ArrayList();
        HashMap _varMap = new HashMap();
        
        /**
         * Walks the superclass chain. For example, IllegalArgumentException reaches
         * RuntimeException and returns false, while IOException climbs to the top of the chain
         * without a match, the loop ends on null and the method returns true.
         */
        boolean exceptionHaveToBeDeclared(JavaType tp) {
            while (tp != null) {
                String name = tp.getQualifiedName();
                if (name.equals("java.lang.Error") || name.equals("java.lang.RuntimeException"))
                    return false;
                tp = tp.getSuperclass();
            }
            return true;
        }
        
        public ArrayList getVars() {
            return _vars;
        }
        
        /**
         * Always records the access on pos, since accesses outside the selection matter for data
         * flow. Only positions inside the selection mark the variable USED_INSIDE and flag the
         * element as inside.
         */
        void writeTo(Var v, SourceElement pos) {
            saveWriteTo(v, pos);
            if (isInBlock(pos)) {
                v.setAttr(Var.USED_INSIDE);
                setInside(pos);
            }
        }
        
        /**
         * saveDeclared overwrites any state already on pos with STATE_DECLARED.
         */
        void declared(Var v, SourceElement pos) {
            saveDeclared(v, pos);
            if (isInBlock(pos)) {
                v.setAttr(Var.USED_INSIDE);
                setInside(pos);
            }
        }
        
        void readFrom(Var v, SourceElement pos) {
            saveReadFrom(v, pos);
            if (isInBlock(pos)) {
                v.setAttr(Var.USED_INSIDE);
                setInside(pos);
            }
        }
        
        /**
         * Formal parameters start with ARG and count as written at their declaration.
         */
        protected void whenEnterFormalParameter(SourceVariable sourceVariable) {
            // Parameters count as written at their declaration, so reads of them inside the
            // selection find an outside write and become PASSED.
            Var var = new Var(sourceVariable);
            var.setAttr(Var.ARG);            
            _vars.add(var);
            _varMap.put(sourceVariable, var);
            
            writeTo(var, sourceVariable);
        }
        
        protected void whenEnterLocalVariable(SourceLocalVariable slv) {
            Var var  = new Var(slv);
            _vars.add(var);
            _varMap.put(slv, var);
            
            // A local with more than one contained element is recorded as written at its
            // declaration. Otherwise no access state is stored, and only a declaration inside the
            // selection marks it USED_INSIDE.
            if (slv.getContainedElements().length > 1) {
                writeTo(var, slv);
            } else if (isInBlock(slv)) {
                var.setAttr(Var.USED_INSIDE);
            }
        }

        /**
         * Climbs from el to whatever would handle an exception of type tp. It returns the first
         * enclosing element of kind 5, 6 or 19 (the kinds findContainerMethod stops at), or the
         * first catch clause whose caught type is assignable from tp. For kinds 31 and 37 one
         * extra ancestor is skipped. Callers test isInBlock on the result, so the exception counts
         * as leaving the selection only when its handler starts outside it.
         */
        SourceElement findCatch(SourceElement el, JavaType tp) {
            for(;;) {
                int type = el.getSymbolKind();
                switch(type) {
                case 5:
                case 6:
                case 19:
                    return el;
                case 44: // SourceTryStatement
                    SourceTryStatement tr = (SourceTryStatement)el;
                    Iterator it = tr.getCatchClauses().iterator();
                    while (it.hasNext()) {
                        SourceCatchClause sc = (SourceCatchClause)it.next();
                        JavaType catched = sc.getCatchVariable().getSourceType().getResolvedType();
                        if (catched.isAssignableFrom(tp))
                            return sc;
                    }
                    break;
                case 31:
                case 37:
                    el = el.getParent();
                    break;
                default:
                    break;
                }
                el = el.getParent();
            }
        }
        
        /**
         * Only throws inside the selection count; the resolved type of the thrown expression is
         * checked.
         */
        protected void whenEnterThrowStatement(SourceThrowStatement thr) {
            if (isInBlock(thr)) {
                SourceExpression exp = thr.getExpression();
                JavaType tth = exp.getResolvedType();
                if (!isInBlock(findCatch(thr, tth)) && exceptionHaveToBeDeclared(tth))
                    _thrownExceptions.add(tth);
            }
        }
        
        /**
         * Constructor exceptions are collected like call exceptions. A resolved interface type
         * adds nothing, and a missing type or constructor aborts the walk with RES_ERR_RESOLVE.
         */
        protected void whenEnterClassCreatorExpression(SourceNewClassExpression creat) {
            if (isInBlock(creat)) {
                JavaType clazz = creat.getResolvedType();
                
                if (clazz != null)
                    if( clazz.isInterface())
                        return;
                    else {
                        JavaMethod jm = creat.getResolvedMethod();
                        if (jm != null) {
                            Iterator it = jm.getExceptions().iterator();
                            while (it.hasNext()) {
                                JavaType tth = (JavaType)it.next();
                                if (!isInBlock(findCatch(creat, tth)) && exceptionHaveToBeDeclared(tth))
                                    _thrownExceptions.add(tth);
                            }
                            return;
                        }
                    }
                _result = RES_ERR_RESOLVE;
                cancel();
            }
        }

        protected void whenEnterName(SourceName sourceName) {
            SourceElement def = sourceName.getParent();
            // A name whose parent is kind 53 is treated as the name of a method call inside the
            // selection: its resolved method supplies instance use and declared exceptions.
            if (isInBlock(sourceName) && def.getSymbolKind() == 53) {
                SourceMethodCallExpression sm = (SourceMethodCallExpression)def;
                
                JavaMethod jm = sm.getResolvedMethod();
                if (jm != null) {
                    if (!jm.isStatic()) {
                        _useInstanceObject = true;
                    }
                    
                    Iterator it = jm.getExceptions().iterator();
                    while (it.hasNext()) {
                        JavaType tth = (JavaType)it.next();
                        if (!isInBlock(findCatch(sm, tth)) && exceptionHaveToBeDeclared(tth))
                            _thrownExceptions.add(tth);
                    }
                } else {
                    _result = RES_ERR_RESOLVE;
                    cancel();
                }
            }
            // When the parent is a declaration in _varMap, the name marks that declaration. For a
            // for statement of type 2, which parseElementSuccessors steps through
            // getForCollection, the name counts as a write instead of a declaration.
            Var v = (Var)_varMap.get(def);
            if (v != null) {
                SourceElement granParent = def.getParent();
                if (granParent != null) {
                    SourceElement granGranParent = granParent.getParent();
                    if (granGranParent.getSymbolKind() == 38) {
                        SourceForStatement forStatement = (SourceForStatement)granGranParent;
                        if (forStatement.getForType() == 2) {
                            writeTo(v, sourceName);
                            return;
                        }
                    }
                }
                declared(v, sourceName);
            }
        }
        
        /**
         * Maps each resolved simple name to an access. Kind 5 names are fields and kind 14 names
         * mark instance use. Any other name whose declaring element is in _varMap becomes a read,
         * a write or both, depending on its parent.
         */
        protected void whenEnterSimpleNameExpression(SourceSimpleNameExpression exp) {
            JavaHasType temp = exp.getResolvedObject();
            if (temp != null) {
                if (temp.getElementKind() == 5 && isInBlock(exp))
                    _usedFieldIdentifiers.add(exp.getName());
                if (!_useInstanceObject && temp.getElementKind() == 5) {
                    if (isInBlock(exp)) {
                        JavaField fl = (JavaField)temp;
                        if (!fl.isStatic()) {
                            _useInstanceObject = true;
                        }
                    }
                } else if (!_useInstanceObject && temp.getElementKind() == 14) {
                    if (isInBlock(exp)) {
                        _useInstanceObject = true;
                    }
                } else {
                    SourceElement def = temp.getSourceElement();
                    if (def != null) {
                        Var v = (Var)_varMap.get(def);
                        if (v != null) {
                            SourceElement parent = exp.getParent();
                            int ptype = parent.getSymbolKind();
                            switch (ptype) {
                            case 48: // SourceAssignmentExpression
                            {
                                SourceAssignmentExpression expr = (SourceAssignmentExpression)parent;
                                int oper = expr.getOperatorCode();
                                switch (oper) {
                                case 6:
                                    // With operator 6, the left operand is written and any other
                                    // operand is read.
                                    if (expr.getFirstOperand() == exp)
                                        writeTo(v, exp);
                                    else
                                        readFrom(v, exp);
                                    break;
                                // With operators 2 and 57, the left operand is read and then
                                // written on the same element, giving STATE_READ_WRITE; the right
                                // operand is only read.
                                case 2:
                                case 57:
                                    readFrom(v, exp);
                                    if (expr.getFirstOperand() == exp)
                                        writeTo(v, exp);
                                    break;
                                default:
                                    readFrom(v, exp);
                                }
                                break;
                            }
                            case 60: // SourceUnaryExpression
                            {
                                SourceUnaryExpression expr = (SourceUnaryExpression)parent;
                                int oper = expr.getOperatorCode();
                                switch (oper) {
                                // Operator codes 45 to 48 read and then write the operand, leaving
                                // STATE_READ_WRITE on it.
                                case 45:
                                case 46:
                                case 47:
                                case 48:
                                    readFrom(v, exp);
                                    writeTo(v, exp);
                                    break;
                                default:
                                    readFrom(v, exp);
                                }
                                break;
                            }
                            case 47:
                            case 49:
                            case 51:
                            case 53:
                                readFrom(v, exp);
                                break;
                            default:
                                readFrom(v, exp);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Only the start offset is tested, inclusively at both ends. With _ostart 100 and _oend 150,
     * an element starting at 150 counts as inside even if it ends later.
     */
    boolean isInBlock(SourceElement el) {
        return isInBlock(el.getStartOffset());
    }
    boolean isInBlock(int off) {
        return off >= _ostart && off <= _oend;
    }
    
    /**
     * Per-element access record. It holds a single variable, so setVarState for a different Var
     * replaces the earlier one, and getVarState reports STATE_UNUSED for any variable other than
     * the stored one.
     */
    static class VarStates implements NodeBinding {
        
        private Var _var;
        private int _state;
        boolean isInside;
        
        public VarStates() {}
        
        public int getVarState(Var var) {
            if (var == _var)
                return _state;
            return STATE_UNUSED;
        }
        public Var getVar() {
            return _var;
        }
        
        public void setVarState(Var var, int state) {
            _var = var;
            _state = state;
        }
        
        public int getBindingType() {
            return VARIABLE_STATES;
        }
        
        /**
         * Short state codes used only by toString, which printVarState writes to standard output.
         */
        public String NameFromState(int st) {
            switch (st) {
            case STATE_UNUSED       : return "U";
            case STATE_DECLARED     : return "D";    
            case STATE_READ         : return "R";
            case STATE_WRITE        : return "W";       
            case STATE_READ_WRITE   : return "RW";
            case STATE_WRITE_READ   : return "WR"; 
            default                 : return "X";
            }
        }
        
        public String toString() {
            StringBuffer sb = new StringBuffer();
            if (isInside)
                sb.append(" I ");
            else
                sb.append("   ");
            sb.append(" "+ _var + ":" + NameFromState(_state));
            return sb.toString();
        }
    }
    
    // declarations for groups of predecessors, successors etc.
    static class Targets implements NodeBinding {
        
        private int _type;
        private HashSet _targets;
        
        public Targets(int type) {
            _type = type;
            _targets = new HashSet(2);
        }
        
        public void addTarget(Object o) {
            _targets.add(o);
        }
        
        public Iterator getTargets() {
            return _targets.iterator();
        }
        
        /**
         * Returns an element only when the group has exactly one; both an empty group and a join
         * give null. recCheckWrites relies on this to follow straight chains in a loop.
         */
        public SourceElement getUniqueElement() {
            if (_targets.size() == 1)
                return (SourceElement)getTargets().next();
            return null;
        }
        
        public int getBindingType() {
            return _type;
        }
    }
    
    /**
     * Returns null when no variable was recorded at the element.
     */
    static VarStates getVarStates(SourceElement pos) {
        return (VarStates)pos.getBinding(VARIABLE_STATES);
    }
    
    static int getVarState(Var var, SourceElement pos) {
        VarStates states = getVarStates(pos);
        if (states == null)
            return STATE_UNUSED;
        
        return states.getVarState(var);
    }
    
    /**
     * Creates the binding on first use; it is stored under VARIABLE_STATES, the value its
     * getBindingType returns.
     */
    static void setVarState(Var var, SourceElement pos, int state) {
        
        VarStates states = getVarStates(pos);
        if (states == null) {
            states = new VarStates();
            pos.setBinding(states);
        }
        states.setVarState(var, state);        
    }
    
    static void setInside(SourceElement pos) {
        VarStates states = getVarStates(pos);
        if (states == null) {
            states = new VarStates();
            pos.setBinding(states);
        }
        states.isInside = true;
    }
    
    static void printVarState(SourceElement pos) {
        VarStates states = (VarStates)pos.getBinding(VARIABLE_STATES);
        if (states != null)
            System.out.print(states);
    }
    // Records that the variable is declared at the position.
    static void saveDeclared(Var v, SourceElement pos) {
        setVarState(v, pos, STATE_DECLARED);
    }
    
    // Records a read of the variable at the position.
    static void saveReadFrom(Var v, SourceElement pos) {
        int curState = getVarState(v, pos);
        
        int newState = STATE_UNUSED;
        if (curState == STATE_UNUSED)
            newState = STATE_READ;
        else if (curState == STATE_WRITE) 
            newState = STATE_WRITE_READ;
        
        if (newState != STATE_UNUSED)
            setVarState(v, pos, newState);
    }
    
    // Records a write to the variable at the position.
    static void saveWriteTo(Var v, SourceElement pos) {
        int curState = getVarState(v, pos);
        
        int newState = STATE_UNUSED;
        if (curState == STATE_UNUSED)
            newState = STATE_WRITE;
        else if (curState == STATE_READ) 
            newState = STATE_READ_WRITE;
        
        if (newState != STATE_UNUSED)
            setVarState(v, pos, newState);
    }
    
    /**
     * Creates an empty group when none exists, so even a lookup attaches a binding. The
     * switch-label case calls it only for that effect, to leave the TARG_DEFAULT_PRESENT marker.
     */
    private static Targets getGroup(int type, SourceElement el) {
        Targets t = (Targets)el.getBinding(type);
        if (t == null) {
            t = new Targets(type);
            el.setBinding(t);
        }
        return t;
    }
    
    private static Iterator getElementGroup(int type, SourceElement el) {
        Targets t = getGroup(type, el);
        return t.getTargets();
    }
    
    private static SourceElement getUniqueElement(int type, SourceElement el) {
        Targets t = getGroup(type, el);
        return t.getUniqueElement();
    }
    
    private static void addElementToGroup(int type, SourceElement el, Object o) {        
        Targets t = getGroup(type, el);
        t.addTarget(o);
    }

    private static Iterator getElementPredecessor(SourceElement el) {
        return getElementGroup(TARG_PRED, el);
    }

    private static SourceElement getUniquePredecessor(SourceElement el) {
        return getUniqueElement(TARG_PRED, el);
    }
    
    
    private static Iterator getElementExits(SourceElement el) {
        return getElementGroup(TARG_EXITS, el);
    }

    private static void addExit(SourceElement el, Object o) {
        addElementToGroup(TARG_EXITS, el, o);
    }
    
    private static void addExits(SourceElement el, Collection col) {
        Iterator it = col.iterator();
        while (it.hasNext())
            addElementToGroup(TARG_EXITS, el, it.next());
    }
    
    private static void addPredecessor(SourceElement el, Object o) {
        addElementToGroup(TARG_PRED, el, o);
    }
    
    private static void addPredecessors(SourceElement el, Collection col) {
        Iterator it = col.iterator();
        while (it.hasNext())
            addPredecessor(el, it.next());
    }
      
    /**
     * Chains col in sequence. Each child takes the previous child's exits as predecessors,
     * starting from first. For a block with statements s1 and s2, s1 gets {block} and s2 gets the
     * exits of s1, and the exits of s2 are returned. A null or empty col returns [first].
     */
    private ArrayList addNaturalOrderCollection(SourceElement first, Collection col) {
        
        ArrayList al = new ArrayList(2);
        al.add(first);
        
        if (col != null) {
            Iterator children = col.iterator();
            while (children.hasNext()) {
                SourceElement child = (SourceElement)children.next();
                addPredecessors(child, al);
                al = parseElementSuccessors(child);
            }
        }
        return al;
    }
    
    /**
     * Same chaining, but starting from the given exits; the switch case starts it from an empty
     * list, so the first child gets no predecessor from the switch itself.
     */
    private ArrayList addNaturalOrderCollection(ArrayList al, Collection col) {
        
        if (col != null) {
            Iterator children = col.iterator();
            while (children.hasNext()) {
                SourceElement child = (SourceElement)children.next();
                addPredecessors(child, al);
                al = parseElementSuccessors(child);
            }
        }
        return al;
    }
    /**
     * Gives el the predecessors col, parses el, and returns the elements control leaves el from.
     */
    private ArrayList addAndParse(SourceElement el, Collection col) {
        addPredecessors(el, col);
        return parseElementSuccessors(el);
    }
    
    /**
     * Used for kind 3. Descendants are chained in source order without any statement handling:
     * each child follows the last element of its previous sibling's subtree, and a one-element
     * list is returned.
     */
    private ArrayList simpleAdd(SourceElement el) {
        ArrayList al = new ArrayList(1);
        al.add(el);
        
        Iterator children = el.getChildren().iterator();
        while (children.hasNext()) {
            SourceElement child = (SourceElement)children.next();            
            addPredecessors(child, al);
            al = simpleAdd(child);            
        }
        return al;
    }

    /**
     * Builds the control-flow graph below el by storing TARG_PRED groups on elements. It returns
     * the elements after which control falls through past el. Break and return return an empty
     * list, because control does not continue to the next statement; they register themselves in
     * TARG_EXITS on their loop, switch or outer method, and the enclosing case adds those exits
     * after its body has been parsed.
     */
    private ArrayList parseElementSuccessors(SourceElement el) {
    
        Iterator it;
        
        int type = el.getSymbolKind();
        switch (type) {
        case 3:
            return simpleAdd(el);            
            
        // The right operand is evaluated before the left, so in the graph the write on the left
        // follows the reads on the right.
        case 48: // SourceAssignmentExpression
        {        
            SourceAssignmentExpression exp = (SourceAssignmentExpression)el;
            ArrayList al = new ArrayList(1);
            al.add(el);            
            al = addAndParse(exp.getSecondOperand(), al);
            al = addAndParse(exp.getFirstOperand(), al);
            return al;
        }

        case 23: // SourceSwitchLabel
        {            
            SourceElement e = el;
            int tp = e.getSymbolKind();
            // Climbs to the enclosing switch. Its control expression's TARG_EXITS were filled by
            // the switch case before the labels were parsed, so each label can be reached from the
            // control expression as well as by fall-through from the previous label's statements.
            while (e != null
                   && tp != 41
            ) {
                e = e.getParent();
                tp = e.getSymbolKind();
            }
            if (e != null) {
                SourceSwitchStatement st = (SourceSwitchStatement)e;
                SourceElement ctrl = st.getControlExpression();
                it = getElementExits(ctrl);
                
                while (it.hasNext())
                    addPredecessor(el, it.next());
                
                SourceSwitchLabel label = (SourceSwitchLabel)el;
                if (label.getExpression() == null) {
                    getGroup(TARG_DEFAULT_PRESENT, st);
                }
            }
            return addNaturalOrderCollection(el, el.getChildren());            
        }
        case 30: // break: exit of the enclosing loop or switch
        {            
            SourceElement e = el;
            int tp = e.getSymbolKind();
            // Climbs to the nearest while, for, do or switch and adds this break to its exit
            // group.
            while (e != null
                   && tp != 45
                   && tp != 38
                   && tp != 33
                   && tp != 41
            ) {
                e = e.getParent();
                tp = e.getSymbolKind();
            }
            if (e != null)
                addExit(e, el);
            return new ArrayList(1);
        }
        // The body runs first, after the do itself. The condition follows the body, and its exits
        // loop back as predecessors of the body. The condition's exits plus any break exits leave
        // the loop.
        case 33: // SourceDoStatement
        {            
            ArrayList al = new ArrayList(1);
            al.add(el);
        
            SourceDoStatement doStatement = (SourceDoStatement)el;
            SourceExpression ctrl = doStatement.getControlExpression();
            SourceElement body = doStatement.getPrimaryClause();
        
            al = addAndParse(body, al);                
        
            ArrayList al2 = addAndParse(ctrl, al);
            addPredecessors(body, al2);
            
            it = getElementExits(el);        
            while (it.hasNext())
                al2.add(it.next());

            it = getElementExits(el);        
            while (it.hasNext())
                al2.add(it.next());
                    
             return al2;
        }

        case 38: // SourceForStatement
        {
            SourceForStatement forStatement = (SourceForStatement)el;
            ArrayList al = new ArrayList(1);

            // Type 0 chains the initializations from the for. Types 1 and 2 chain the single
            // variable declaration.
            switch (forStatement.getForType()) {
            case 0:
                al = addNaturalOrderCollection(el, forStatement.getForInitializations());
                break;
            case 1:
            case 2:
                al.add(forStatement.getForVariableDeclaration());
                al = addNaturalOrderCollection(el, al);
                break;
            }

            SourceElement test;
            ArrayList condexit;
            // The test is the collection for type 2 and the conditional otherwise. Without a
            // conditional, condexit starts empty, so the loop can only be left through break
            // exits.
            if (forStatement.getForType() == 2) {
                test = forStatement.getForCollection();
                condexit = addAndParse(test, al);
                al = condexit;
            } else {
                test =  forStatement.getForConditional();
                if (test == null) {
                    condexit = new ArrayList(1);
                } else {
                    condexit = addAndParse(test, al);
                    al = condexit;
                }
            }
            
            // Body, then the parent of the first update as one unit. The resulting exits loop back
            // to the test, or to the body when there is no test.
            SourceElement body = forStatement.getPrimaryClause();
            if (body != null)
                al = addAndParse(body, al);
            
            Collection updates = forStatement.getForUpdates();
            if (updates != null && !updates.isEmpty()) {
                SourceElement sse = (SourceElement)updates.iterator().next();
                al = addAndParse(sse.getParent(), al);
            }
            if (test == null) {
                if (body != null) {
                    addPredecessors(body, al);
                }
            } else {
                addPredecessors(test, al);
            }
            
            it = getElementExits(el);        
            while (it.hasNext())
                condexit.add(it.next());
            
            return condexit;
        }

        case 39: // SourceIfStatement
        {        
            SourceIfStatement st = (SourceIfStatement)el;
            SourceExpression ctrl = st.getControlExpression();
            SourceElement yesblock = st.getPrimaryClause();
            SourceElement noblock = st.getEndClause();
            
            return processConditionalExpression(el, ctrl, yesblock, noblock); 
        }
        case 56: // SourceQuestionExpression
        {        
            SourceQuestionExpression st = (SourceQuestionExpression)el;
            SourceExpression ctrl = st.getFirstOperand();
            SourceElement yesblock = st.getSecondOperand();
            SourceElement noblock = st.getThirdOperand();

            return processConditionalExpression(el, ctrl, yesblock, noblock); 
        }

        case 40: // SourceReturnStatement
        {        
            SourceReturnStatement st = (SourceReturnStatement)el;
            // The returned expression follows the return statement, and its exits join the outer
            // method's exit group; doExtract counts those that start in the selection as
            // returnsInBlock.
            ArrayList al = new ArrayList();
            al.add(el);
            SourceElement arg = st.getExpression();
            if (arg != null) {
                al = addAndParse(arg, al);
            }            
            addExits(_outerMethod, al);
            return new ArrayList(1);
        }

        case 41: // SourceSwitchStatement
        {
            SourceSwitchStatement st = (SourceSwitchStatement)el;
            ArrayList al = new ArrayList(1);
            al.add(el);
            SourceExpression ctrl = st.getControlExpression();
            
            // The control expression's exits are stored on the control expression itself, for the
            // switch labels to pick up as predecessors.
            ArrayList exitcond = addAndParse(ctrl, al);
            addExits(ctrl, exitcond);
            
            // Result: exits of the last child, every break exit, and, when no default label was
            // marked, the control expression's exits, because no label may match.
            al = addNaturalOrderCollection(new ArrayList(0), el.getChildren());
            
            it = getElementExits(el);        
            while (it.hasNext()) {
                al.add(it.next());
            }
            if (el.getBinding(TARG_DEFAULT_PRESENT) == null) {
                al.addAll(exitcond);
            }
            return al;
        }
        
        case 44: // SourceTryStatement
        {
            ArrayList entry = new ArrayList(1);
            entry.add(el);
            ArrayList exits = new ArrayList(2);
            
            SourceTryStatement tr = (SourceTryStatement)el;
            // The body follows the try. Each catch clause can be entered from the try and from the
            // end of the body. With a finally clause, the finally follows the try, the end of the
            // body and each catch, and only its exits leave. Without a finally, the exits of the
            // body and of each catch leave directly.
            SourceElement body = tr.getPrimaryClause();
            ArrayList exitBody = addAndParse(body, entry);
            
            SourceElement finalclause = tr.getFinallyClause();
            it = tr.getCatchClauses().iterator();
            while (it.hasNext()) {
                SourceElement cb = (SourceElement)it.next();
                addPredecessors(cb, entry);

                ArrayList exitcatch = addAndParse(cb, exitBody);
                
                if (finalclause != null) {
                    addPredecessors(finalclause, exitcatch);
                } else {
                    exits.addAll(exitcatch);
                }
            }
            if (finalclause != null) {
                addPredecessors(finalclause, entry);
                exits = addAndParse(finalclause, exitBody);                    
            } else {
                exits.addAll(exitBody);
            }
            return exits;
        }
        
        // The condition runs first, the body follows the condition, and the body's end leads back
        // to the condition. The condition's exits and the break exits leave the loop.
        case 45: // SourceWhileStatement
        {
            ArrayList al = new ArrayList(1);
            al.add(el);
        
            SourceWhileStatement whileStatement = (SourceWhileStatement)el;
            SourceExpression ctrl = whileStatement.getControlExpression();
            SourceElement body = whileStatement.getPrimaryClause();
        
            al = addAndParse(ctrl, al);                
        
            ArrayList al2 = addAndParse(body, al);
            addPredecessors(ctrl, al2);
            
            it = getElementExits(el);        
            while (it.hasNext())
                al.add(it.next());
            return al;
        }
        // For operator codes 3 and 43, each operand follows the previous one and every operand's
        // exits are collected. With operands a and b, a gets {el}, b gets exits(a), and exits(a)
        // plus exits(b) are returned.
        case 50: // SourceInfixExpression
        {
            SourceInfixExpression exp = (SourceInfixExpression)el;
            int opcode = exp.getOperatorCode();
            switch (opcode) {
            case 3:
            case 43:
                ArrayList curexit = new ArrayList(4);
                ArrayList al = new ArrayList(1);
                al.add(el);
                it = el.getChildren().iterator();
                while (it.hasNext()) {
                    SourceElement e = (SourceElement)it.next();
                    al = addAndParse(e, al);
                    curexit.addAll(al);
                }
                return curexit;
            }
            return addNaturalOrderCollection(el, el.getChildren());            
        }
        default :
            return addNaturalOrderCollection(el, el.getChildren());            
        }
    }

    /**
     * The condition follows el and both branches follow the condition. With no distinct else
     * branch, the condition's exits also leave directly: for "if (c) s1;" the result is exits(s1)
     * plus exits(c).
     */
    private ArrayList processConditionalExpression(SourceElement el, SourceExpression ctrl, SourceElement yesblock, SourceElement noblock) {
        ArrayList al = new ArrayList(1);
        al.add(el);
        
        ArrayList exitcond = addAndParse(ctrl, al);
        al.clear();
        al.addAll(addAndParse(yesblock, exitcond));
        if (noblock != null && noblock != yesblock) {
            al.addAll(addAndParse(noblock, exitcond));
        } else {
            al.addAll(exitcond);
        }
        return al;
    }
    
    /**
     * Removes every graph and access binding from the subtree. doExtract runs it before parsing,
     * so groups from an earlier run do not merge into the new graph, and again at the end.
     */
    private static void clearBindings(SourceElement el) {
        el.clearBinding(TARG_SUCC);
        el.clearBinding(TARG_PRED);
        el.clearBinding(TARG_EXITS);
        el.clearBinding(TARG_DEFAULT_PRESENT);
        el.clearBinding(VARIABLE_STATES);
        Iterator children = el.getChildren().iterator();
        while (children.hasNext()) {
            SourceElement e = (SourceElement)children.next();
            clearBindings(e);
        }
    }
    
    // Checks if writes to variable are issued along the path to specified element.
    private static boolean recCheckWrites(HashSet recControl, boolean check, boolean pos, Var v, SourceElement el) {
        
        for (;;) {
            if (recControl.contains(el))
                return false;
            
            VarStates states = getVarStates(el);

            if (check && states != null) {
                int acc = states.getVarState(v);                
                if (acc == STATE_WRITE || acc == STATE_READ_WRITE ) {
                    if (states.isInside == pos)
                        return true;
                    else
                        return false;
                }
            }
            SourceElement pred = getUniquePredecessor(el);
            if (pred != null) {
                el = pred;
                check = true;
            } else {
                break;
            }
        }
        if (check)
            recControl.add(el);
        
        Iterator preds = getElementPredecessor(el);
        while (preds.hasNext()) {
            SourceElement e = (SourceElement)preds.next();
            if (recCheckWrites(recControl, true, pos, v, e))
                return true;
        }
        return false;
    }
    
    /**
     * A read outside the selection that can see a write from inside gets RETURNED: the
     * selection produces a value that is used afterwards. A read inside the selection that can see
     * a write from outside gets NEEDED and PASSED; PASSED is what makes
     * generateMethodText emit the variable as a parameter.
     */
    private static void checkElementFlag(VarStates states, Var v, SourceElement el) {
        // Already RETURNED or NEEDED variables are not walked again, and only elements with a read
        // qualify. With pos true, a read after the selection that sees an inside write returns the
        // variable.
        if (!v.isAttr(Var.RETURNED) && !states.isInside) {    
            int acc = states.getVarState(v);                
            if (acc == STATE_READ || acc == STATE_READ_WRITE) {
                HashSet recControl = new HashSet();
                if (recCheckWrites(recControl, false, true, v, el))
                    v.setAttr(Var.RETURNED);
            }
        }
                
        if (!v.isAttr(Var.NEEDED) && states.isInside) {            
            int acc = states.getVarState(v);                
            if (acc == STATE_READ || acc == STATE_READ_WRITE) {
                HashSet recControl = new HashSet();
                if (recCheckWrites(recControl, false, false, v, el))
                    v.setAttr(Var.NEEDED | Var.PASSED);
            }
        }
    }
    
    /**
     * Only variables used inside the selection (USED_INSIDE) are checked, once for each element
     * that records them.
     */
    private static void adjustFlags(SourceElement el) {
        
        // Visits every element of the tree; each VarStates names a single variable, so each
        // element is checked at most once.
        VarStates states = getVarStates(el);
        if (states != null) {
            Var v = states.getVar();
            if (v.isAttr(Var.USED_INSIDE))
                checkElementFlag(states, v, el);
        }        
        Iterator children = el.getChildren().iterator();
        while (children.hasNext()) {
            SourceElement e = (SourceElement)children.next();
            adjustFlags(e);
        }
    }
    
    /**
     * Gathers inside elements of kinds 20 and 57 that carry a VarStates; adjustVariableNames
     * replaces their text with the variable's new name. They are gathered in tree order, and
     * doExtract sorts them by offset afterwards.
     */
    private static void collectAdjustableElements(ArrayList al, SourceElement el) {
        VarStates states = getVarStates(el);
        if (states != null && states.isInside) {
            int type = el.getSymbolKind();            
            if (type == 20
                || type == 57)
                al.add(el);
        }
        
        Iterator children = el.getChildren().iterator();
        while (children.hasNext()) {
            SourceElement e = (SourceElement)children.next();
            collectAdjustableElements(al, e);
        }
    }

    /**
     * An outside element with an inside predecessor is where control leaves the selection, such as
     * the statement right after it. A selection that ends in a return and never falls through
     * finds none.
     */
    private void collectExitElements(SourceElement el) {
        if (!isInBlock(el)) {
            Iterator pr = getElementPredecessor(el);        
            while (pr.hasNext()) {
                SourceElement e = (SourceElement)pr.next();
                if (isInBlock(e)) {
                    _innerExits.add(el);
                    break;
                }
            }
        }
        
        Iterator children = el.getChildren().iterator();
        while (children.hasNext()) {
            SourceElement e = (SourceElement)children.next();
            collectExitElements(e);
        }
    }
    
    /**
     * Kind 2 is a block; kinds 46 to 62, except 51, are expressions. Everything else, including
     * 51, is ETYPE_NOK.
     */
    private static int elemType(SourceElement el) {
        int nid = el.getSymbolKind();
        if (nid == 2)  
            return ETYPE_BLOCK;
        if (nid >= 46 && nid <= 62 && nid != 51) 
            return ETYPE_EXPR;
        return ETYPE_NOK;
    }
    
    /**
     * Finds the nearest block or expression enclosing both elements. When both are the same
     * element of kind 46 to 62 it is returned directly, except that kind 51 yields its only
     * operand, or null when it has more than one.
     */
    private static SourceElement findContainerElement(SourceElement el1, SourceElement el2) {
        if (el1 == el2) {
            if (el1 == null)
                return null;          
            int nid = el1.getSymbolKind();
            if (nid >= 46 && nid <= 62) {
                if (nid == 51) {
                    ListExpr lexp = (ListExpr) el1;
                    if (lexp.getOperandCount() > 1)
                        return null;
                    return lexp.getFirstOperand();
                }
                return el1;
            }
        }
        
        // Collects el1's block and expression ancestors up to and including the first block, so no
        // container past the nearest block is ever chosen.
        HashSet parents = new HashSet(5);
        
        while (el1 != null) {
            if (elemType(el1) != ETYPE_NOK)
                parents.add(el1);
            int id = el1.getSymbolKind();
            if(id == 2)
                el1 = null;
            else            
                el1 = el1.getParent();
        }
        
        // When el2 is itself a block, the search starts from its parent.
        if (el2.getSymbolKind() == 2)
            el2 = el2.getParent();
        
        while (el2 != null) {
            if (parents.contains(el2))
                return el2;

            int id = el2.getSymbolKind();
            if(id == 2)
                el2 = null;
            else            
                el2 = el2.getParent();
        }
        return null;
    }
    
    private static SourceElement findContainerMethod(SourceElement el) {
        while (el != null) {
            int id = el.getSymbolKind();
            switch (id) {
            case 5:
            case 6:
            case 19:
                return el;
            default:
                el = el.getParent();
            }
        }
        return null;
    }
    
    /**
     * A container of kind 55, or an expression lying wholly inside the selection, is selected
     * alone. Otherwise its direct children that overlap the selection are taken, skipping kind 51.
     * A switch label or break among them rejects the selection with null. Partial overlap is
     * enough: with a selection of 105 to 140 and children spanning 100 to 120 and 125 to 160, both
     * are taken, and doExtract widens the range to 100 to 160.
     */
    private static ArrayList getSelectedElements(SourceElement el, int start, int end) {
        
        ArrayList al = new ArrayList();
        
        if (el.getSymbolKind() == 55
            || (elemType(el) == ETYPE_EXPR 
                && el.getStartOffset() >= start && el.getEndOffset() <= end)) {
            al.add(el);
        } else {
            for (Iterator it = el.getChildren(196608).iterator();it.hasNext(); ) {
                SourceElement cel = (SourceElement)it.next();
                int st = cel.getStartOffset();
                int en = cel.getEndOffset();
                int id = cel.getSymbolKind();
                if (en >= start && st <= end && id != 51) {
                    if (id == 23 
                        || id == 30) {
                        return null;
                    }                    
                    al.add(cel);
                }
            }
        }
        return al;
    }
    
    /**
     * Depth-first search for an element wholly inside [start, end]. Overlapping elements are
     * searched through their children. With first true the earliest match is returned; otherwise
     * the last match found wins. An element that does not overlap gives null.
     */
    private static SourceElement findElementBetween(SourceElement el, int start, int end, boolean first) {
        int lStart = el.getStartOffset();
        int lEnd = el.getEndOffset();
        if (lEnd >= start && lStart <= end) {
            if (start <= lStart && lEnd <= end) {
                return el;
            }            
            SourceElement res = null;
            Iterator it = el.getChildren(196608).iterator();
            while (it.hasNext()) {
                SourceElement cel = findElementBetween((SourceElement)it.next(), start, end, first);
                if (cel != null)
                    if (first)
                        return cel;
                    else
                        res = cel;
            }
            return res;
        } else return null;
    }
    
    /**
     * Qualified name of the type or of its array component type; primitives give an empty name,
     * which means no import is attempted.
     */
    private static String getBaseType (JavaHasType tp) {
        JavaType rtp = tp.getResolvedType();
        if (rtp.isArray())
            return rtp.getComponentType().getQualifiedName();
        if (rtp.isPrimitive())
            return "";
        return rtp.getQualifiedName();
    }
    
    // generate method here
    private void generateMethodText(Var exitVar, String body, SourceFile sourceFile, JavaManager javaManager) {
        
        String indentString = Util.getIndentString();
        String fqReturnType = "";
        StringBuffer sb = new StringBuffer();
        sb.append("private ");
        
        if (_isNewMethodStatic) 
            sb.append("static ");
        
        // The return type comes from _returnType first, then from the exit variable, otherwise
        // void. fqReturnType is cleared when the written name already equals the qualified name,
        // so no import is attempted.
        if (_returnType != null) {
            fqReturnType = getBaseType(_returnType);
            String refType = _returnType.getName();
            if (fqReturnType.equals(refType))
                fqReturnType = "";
            sb.append(refType);
            sb.append(" ");
        } else {    
            if (exitVar == null) {
                sb.append("void ");
            } else {
                JavaHasType ltpe = exitVar.getJavaType();
                fqReturnType = getBaseType(ltpe);            
                String refType = exitVar.getType();
                if (fqReturnType.equals(refType))
                    fqReturnType = "";
                sb.append(refType);
                sb.append(" ");
            }
        }
        sb.append(_newMethodName);
        
        boolean isfirst = true;
        
        // Parameters are the PASSED variables in _vars order, under their new names and keeping
        // final.
        sb.append("(");
        for(int i = 0; i < _vars.size(); i++) {
            Var v = (Var)_vars.get(i);
            if (v.isAttr(Var.PASSED)) {
                if (!isfirst)
                    sb.append(", ");
                if (v.isFinal())
                    sb.append("final ");
                sb.append(v.getType());
                sb.append(' ');
                sb.append(v.getNewName());
                
                isfirst = false;
            }
        }
        sb.append(")");
        
        // Exceptions are listed in HashSet iteration order, so their order in the clause is not
        // fixed.
        if (_thrownExceptions.size() != 0) {
            sb.append(" throws ");
            isfirst = true;
            Iterator it = _thrownExceptions.iterator();
            while (it.hasNext()) {
                JavaType tp = (JavaType)it.next();
                if (!isfirst)
                    sb.append(", ");
                isfirst = false;
                sb.append(tp.getName());
            }                
        }
        
        sb.append("\n{\n");
        
        // Variables declared outside the selection are redeclared as locals when they are not
        // parameters. NEEDED ones get a placeholder initializer, the rest a plain declaration.
        // Variables declared inside the selection need nothing here, since their declarations are
        // in the body.
        for(int i = 0; i < _vars.size(); i++) {
            Var v = (Var)_vars.get(i);
            if (v.isAttr(Var.NEEDED) && !v.isAttr(Var.PASSED) && !isInBlock(v.getOffset())) {
                sb.append(indentString);                 
                sb.append(v.getType());
                sb.append(' ');
                sb.append(v.getNewName());
                sb.append(" = ; // TODO type initialisation here\n");
            }
        }
        for(int i = 0; i < _vars.size(); i++) {
            Var v = (Var)_vars.get(i);
            if (!v.isAttr(Var.NEEDED) && !isInBlock(v.getOffset())) {
                sb.append(indentString);                 
                sb.append(v.getType());
                sb.append(' ');
                sb.append(v.getNewName());
                sb.append(";\n");
            }
        }
        // Offsets into methodText that bound the header and the return tail. Only those two
        // regions are reformatted, because the body was re-indented before this call.
        int endOfHeaderOffset = sb.length();
        
        sb.append(body);
        sb.append("\n");
        
        int endOfBodyOffset = sb.length();
        
        if (exitVar != null) {
            sb.append(indentString);
            sb.append("return ");
            sb.append(exitVar.getNewName());            
            sb.append(";\n");
        }
        sb.append("}");
        
        String methodText = sb.toString();
        
        sb = new StringBuffer();
                        
        // When the value is not consumed, a statement selection with a return type becomes "return
        // call;". Otherwise the exit variable is assigned, with its type when it was declared
        // inside the selection. An expression whose value is used becomes the bare call, without a
        // semicolon.
        if (!_isExpressionUsed) {        
            if (_returnType != null && ! _isExpression ) {
                sb.append("return ");
            } else {
                if (exitVar != null) {
                    if (isInBlock(exitVar.getOffset())) {
                        if (exitVar.isFinal())
                            sb.append("final ");
                        sb.append(exitVar.getType());
                        sb.append(" ");
                    }
                    sb.append(exitVar.getName());
                    sb.append(" = ");
                }            
            }
        }
        sb.append(_newMethodName);
        
        isfirst = true;
        
        sb.append("(");
        // Arguments use the original names at the call site, while the parameters use the new
        // names chosen in the dialog.
        for(int i = 0; i < _vars.size(); i++) {
            Var v = (Var)_vars.get(i);
            if (v.isAttr(Var.PASSED)) {
                if (!isfirst)
                    sb.append(", ");
                sb.append(v.getName());                                
                isfirst = false;
            }
        }
        sb.append(")");
        if (! _isExpression) {
            sb.append(";");
        }        

        BasicEditorPane bep = _codeEditor.getFocusedEditorPane();

        // importOffset stays -1 unless RichBuffer reports an import to add. In that case
        // fqReturnType is reused to hold the import line text.
        int importOffset = -1;
        if (fqReturnType.length() != 0) {
            String toImport = fqReturnType;
            String[] needed;
            HashSet needImports = new HashSet(1);
            HashSet conflictImport = new HashSet();
            needed = new String[1];
            // Type arguments are cut off before the import check, for example
            // "java.util.List<String>" is checked as "java.util.List". When no import is needed,
            // importOffset is reset so nothing is inserted.
            int ind = fqReturnType.indexOf('<');
            if(ind != -1) {
                toImport = fqReturnType.substring(0, ind);
            }
            needed[0] = toImport;
            importOffset = RichBuffer.getAddedImports((BasicDocument)bep.getDocument(), needed, sourceFile, needImports, conflictImport);
            if (needImports.size() != 0)
                fqReturnType = "import "+(String)needImports.iterator().next()+";\n";
            else
                importOffset = -1;
        }

        // The caret is first placed at the end of the outer method, where the new method goes.
        UndoableEditCommand icommand = new UndoableEditCommand(RefactoringArb.getString(151), _codeEditor.getContext());
        icommand.setSelection(_outerMethod.getEndOffset(), _outerMethod.getEndOffset());
        
        BasicDocument doc;
        doc = (BasicDocument)bep.getDocument();
        TextBuffer textBuffer=doc.getTextBuffer();
        // Two line breaks separate the new method from the end of the outer method.
        char []barray = ("\n\n"+methodText).toCharArray();
        int ioffset = _outerMethod.getEndOffset();
        
        // If the file cannot be made writable, nothing is changed.
        if (!MakeWritableHelper.makeWritable(new URL[] {sourceFile.getURL()})) {
            return;
        }
        
        // The method is inserted after the outer method, which ends after the selection, before
        // the selection is replaced. This keeps _ostart and _oend valid for the removal below.
        UndoableEdit uEdit = textBuffer.insert(ioffset, barray);
        icommand.addEdit(uEdit);

        // The source file is fetched again from the edited buffer, so reformatting works on the
        // text that now includes the new method.
        sourceFile = javaManager.getSourceFile(textBuffer);
        
        SourceTransaction rtransac = sourceFile.beginTransaction();
        try {
            Formatting.reformatRegion(sourceFile, ioffset + endOfBodyOffset, ioffset + barray.length);
            Formatting.reformatRegion(sourceFile, ioffset, ioffset + endOfHeaderOffset);

            UndoableEdit rcommand = rtransac.commit();
            icommand.addEdit(rcommand);
                        
            // ofend is the end of the inserted call. It is advanced by the import length below,
            // because the import text lands before the call, and the caret is left after the call.
            uEdit = textBuffer.remove(_ostart, _oend-_ostart);
            icommand.addEdit(uEdit);
            int ofend = _ostart + sb.length();
            uEdit = textBuffer.insert(_ostart, sb.toString().toCharArray());
            icommand.addEdit(uEdit);

            if (importOffset != -1) {
                uEdit = textBuffer.insert(importOffset, fqReturnType.toCharArray());
                ofend += fqReturnType.length();
                icommand.addEdit(uEdit);
            }
            
            icommand.setSelection(ofend, 0);

	        // Failures while running the command are reported on their own and do not reach the
	        // outer handler that aborts the transaction.
	        try {
	            CommandProcessor commandProcessor = CommandProcessor.getInstance();
		        commandProcessor.invoke(icommand);
	        } catch(Exception e) {
		        FeedbackManager.reportException("Command processor exception", e);
	        }
        } catch (Exception e) {
            rtransac.abort();
            FeedbackManager.reportException (e);
        }
    }
    
    /**
     * Rebuilds body, whose first character sits at document offset stoff, and substitutes each
     * element's text with its variable's new name. Elements must be sorted by offset; one that
     * starts before the current position is skipped. Example: stoff 100, body "a = b;", element at
     * 104 to 105 renamed "c": "a = " is copied, "c" appended, then ";" copied, giving "a = c;".
     */
    private static String adjustVariableNames(ArrayList adjustableElements, String body, int stoff) {
    
        int postext = stoff;
        int pos = 0;
        
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < adjustableElements.size(); i++) {
            SourceElement el = (SourceElement)adjustableElements.get(i);
            Var v = getVarStates(el).getVar();
            
            int len = el.getStartOffset() - postext;
            if (len >= 0) {                
                if (len > 0) {
                    sb.append(body.substring(pos, pos + len));
                    pos += len;
                    postext += len;
                }                
                sb.append(v.getNewName());
                len = el.getEndOffset() - el.getStartOffset();
                postext += len;
                pos += len;
            }
        }
        if (pos < body.length()) {
            sb.append(body.substring(pos));
        }
        return sb.toString();
    }
    
    // Return enclosing SourceClass.
    public SourceClass getSourceClass() {
        // Returns the owning class for a method, the enclosing class for an initializer, and null
        // for any other container.
        if (_outerMethod instanceof JavaMethod) {
            JavaMethod m = (JavaMethod) _outerMethod;
            return (SourceClass) m.getOwningClass();
        }
        if (_outerMethod instanceof SourceClassInitializer) {
            SourceClassInitializer si = (SourceClassInitializer) _outerMethod;
            return si.getEnclosingClass();
        }
        return null;
    }    
    
    // Return true if identifier is used in the block
    public boolean isIdentifierUsedInBlock(String s) {
        return _usedFieldIdentifiers.contains(s); 
    }
    
    /**
     * Runs the whole refactoring on one controller. Each stage runs only while _result is still
     * RES_OK, and the final switch shows the message that belongs to the first error.
     */
    private void doExtract( Context context) {
        _result = RES_OK;
        View view = context.getView();
        if (view instanceof CodeEditor) {
            _codeEditor = (CodeEditor)view;
            Project project = context.getProject();
            if (project != null)  {
    
                JavaManager javaManager = JavaManager.getJavaManager(project);
                URL url = context.getNode().getURL();
                SourceFile sourceFile = javaManager.getSourceFile(url);
                int selectionStart = _codeEditor.getSelectionStart();
                int selectionEnd  = _codeEditor.getSelectionEnd();
                // The first and last elements lying wholly inside the selection give the
                // container, whose overlapping children form the selection.
                SourceElement fromElement = findElementBetween(sourceFile, selectionStart, selectionEnd, true);
                SourceElement toElement = findElementBetween(sourceFile, selectionStart, selectionEnd, false);
                
                SourceElement baseBlock = findContainerElement(fromElement, toElement);
                ArrayList selection = null;
                if (baseBlock != null) {
                    selection = getSelectedElements(baseBlock, selectionStart, selectionEnd);
                }
                if (selection != null && selection.size() > 0) {
        
                    // The editor selection is widened to the whole elements that are extracted.
                    _ostart = ((SourceElement)selection.get(0)).getStartOffset();
                    _oend = ((SourceElement)selection.get(selection.size()-1)).getEndOffset();

                    _codeEditor.setSelectionStart(_ostart);
                    _codeEditor.setSelectionEnd(_oend);
                    
                    if (elemType(baseBlock) == ETYPE_EXPR ) { 
                        SourceExpression exp = (SourceExpression)baseBlock;
                        // For kind 55 the type is taken from the created type's source type rather
                        // than from the expression.
                        if (exp.getSymbolKind() == 55) {
                            _returnType = ((SourceNewClassExpression)exp).getSourceType().getResolvedType();
                        } else
                            _returnType = exp.getResolvedType();
                        _isExpression = true;
                        _isExpressionUsed = true;
                        // A selection with a single element looks at its parent. Under kind 36 the
                        // value is unused. As the left side of an assignment the selection is
                        // rejected. Inside a list expression directly under a for statement the
                        // value is also unused.
                        if(selection.size() == 1) {
                            SourceElement parent = exp.getParent();                
                            int parenttype = parent.getSymbolKind();
                            switch (parenttype) {
                            case 36 :
                                _isExpressionUsed = false;
                                break;
                            case 48:// SourceAssignmentExpression
                                SourceAssignmentExpression sexp = (SourceAssignmentExpression)parent;
                                SourceElement lhs = sexp.getFirstOperand(); 
                                if (lhs == exp) {                               
                                    _result = RES_BAD_SELECTION;
                                }
                                break;
                            case 51 :// SourceListExpression (variable initialization)
                                SourceElement greatParent = parent.getParent();
                                if (greatParent.getSymbolKind() == 38 ) {
                                    _isExpressionUsed = false;
                                }
                                break;
                            }
                        }          
                    }
                    // Compiling resolves types and methods before BlockVisitor asks for them.
                    if (_result == RES_OK)
                        sourceFile.compile();
                    
                    BlockVisitor bv  = new BlockVisitor();                
                    
                    if (_result == RES_OK)
                        _outerMethod = findContainerMethod(baseBlock);
                    
                    Iterator it = null;
                    int returnsInBlock = 0;
                    
                    if (_result == RES_OK && _outerMethod != null) {
                        // Containers other than kind 5 are cast to JavaMethod for their static
                        // flag.
                        if (_outerMethod.getSymbolKind() != 5  ) {
                            _isMethodStatic = ((JavaMethod)_outerMethod).isStatic();
                        }
                        else {
                            _isMethodStatic = true;
                        }
                        _isNewMethodStatic = _isMethodStatic;
                        
                        // Old bindings are cleared first, then the graph is built. Return exits
                        // starting inside the selection are counted before the visitor runs;
                        // adjustFlags later needs both the graph and the access states.
                        clearBindings(_outerMethod);
                        parseElementSuccessors(_outerMethod);                                        
                        
                        it = getElementExits(_outerMethod);        
                        while (it.hasNext()) {
                            SourceElement e = (SourceElement)it.next();
                            if (isInBlock(e)) {
                                returnsInBlock++;
                            }
                        }
                        
                        bv.visit(_outerMethod);  
                    } else {
                        _result = RES_BAD_SELECTION;
                    }
        
                    ArrayList parsedvars = null;
                    Var exitVar =  null;
                    
                    if (_result == RES_OK) {
                        adjustFlags(_outerMethod);  
                        parsedvars = bv.getVars();
                        _vars = new ArrayList();
                        exitVar = null;
                        _innerExits = new HashSet(2);
                        collectExitElements(_outerMethod);
                        int innerExits = _innerExits.size();
                        
                        // No inner exits means control never falls out of the selection, so a
                        // statement selection adopts the outer method's return type, and the call
                        // becomes "return call;". When there are inner exits and a return inside
                        // the selection, the selection is rejected.
                        if (innerExits == 0) {
                            if (!_isExpression) {
                                _returnType = null;
                                if (_outerMethod.getSymbolKind() != 5  ) {                    
                                    JavaMethod m = (JavaMethod)_outerMethod;
                                    _returnType = m.getReturnType();
                                    if (_returnType != null && _returnType.getRawName().equals("void")) {
                                        _returnType = null;
                                    }
                                }
                            }
                        } else if (returnsInBlock != 0) {
                            _result = RES_TOO_MUCH_EXITS;
                        }
                    }
                    
                    if (_result == RES_OK) {                    
                        // Only variables touched inside the selection (USED_INSIDE) matter. At
                        // most one of them may carry a value out (RETURNED), and none may when
                        // the extracted expression's value is itself used, because the method has
                        // only one return value.
                        for(int i = 0; i < parsedvars.size(); i++) {
                            Var v = (Var)parsedvars.get(i);
                            if (v.isAttr(Var.USED_INSIDE)) {
                                _vars.add(v);
                                if (v.isAttr(Var.RETURNED)) {
                                    if (_isExpressionUsed || exitVar != null) {
                                        _result = RES_TOO_MUCH_VARS;
                                    } else {
                                        exitVar = v;
                                    }
                                }                            
                            }
                        }
                    }
                    
                    // If a write from before the selection can reach a place where control leaves
                    // it, the exit variable's incoming value must survive when the selection does
                    // not assign it. The variable is therefore passed in as well. The loop stops
                    // as soon as PASSED is set.
                    if (_result == RES_OK && exitVar != null && _innerExits.size() != 0) {
                        it = _innerExits.iterator();
                        while (!exitVar.isAttr(Var.PASSED) && it.hasNext()) {                    
                            SourceElement cel = (SourceElement)it.next();
                            HashSet recControl = new HashSet();
                            if (recCheckWrites(recControl, false, false, exitVar, cel)) {
                                exitVar.setAttr(Var.NEEDED | Var.PASSED);
                            }
                        }                
                    }
                    
                    if (_result == RES_OK) {
                        // Variables that are not PASSED are not offered as parameters: their names
                        // join the reserved identifiers, and they go first in the final variable
                        // order.
                        ExtractMethodDialog extractMethodDialog = new ExtractMethodDialog(context);
        
                        ParametersModel model = extractMethodDialog.getModel();
                        
                        model.setController(this);
        
                        //select parameters for the method
                        ArrayList offArgs = new ArrayList();
                        for (int i = 0; i < _vars.size(); i++) {
                            Var v = (Var)_vars.get(i);
                            if (v.isAttr(Var.PASSED)) 
                                model.addParameter(v, v.getName());
                            else {
                                _usedFieldIdentifiers.add(v.getName());
                                offArgs.add(v);
                            }
                        }
                        
                        // Extraction from a static method passes (false, true) to setStatic;
                        // otherwise the first argument is false when instance members are used.
                        if (_isMethodStatic) {
                            extractMethodDialog.setStatic(false, true);
                        } else {
                            extractMethodDialog.setStatic(!_useInstanceObject, false);
                        }
                        // Parameter rows are appended after the non-parameter variables, so the
                        // dialog's row order becomes the parameter order. Unchecked rows lose
                        // PASSED and are declared as locals in the new method instead.
                        if (extractMethodDialog.runDialog()) {                    
                            int rowCount = model.getRowCount();
                            for (int i = 0; i < rowCount; i++) {
                                ParameterEntry entry = model.getEntry(i);
                                Var var = (Var)entry.getParam();
                                // Every row's name becomes the variable's new name, whether or not
                                // the row stays checked.
                                var.setNewName(entry.getName());
                                if (!entry.isIncluded()) {
                                    var.clearAttr(Var.PASSED);
                                }
                                offArgs.add(var);
                            }
        
                            _vars = offArgs;
        
                            _newMethodName = extractMethodDialog.getName();
                            _isNewMethodStatic = extractMethodDialog.isStatic();
                            
                        }
                        else {
                            _result = RES_ABORT;
                        }
                    }
                        
                    if (_result == RES_OK) {

                        ArrayList adjustableElements;
                        
                        adjustableElements = new ArrayList();
                        // Renamed positions are collected from the tree and sorted by offset,
                        // which adjustVariableNames requires.
                        collectAdjustableElements(adjustableElements, _outerMethod);  
                        sortArrayListElements(adjustableElements);
                        try { 
                            String oldIdent = SourceFormatUtilities.getIndentation(_codeEditor, _ostart);
                            String body = _codeEditor.getText(_ostart, _oend-_ostart);
                            body = adjustVariableNames(adjustableElements, body, _ostart);
                            if (_isExpression) {
                                // An expression whose value is used becomes "return expr;" unless
                                // its type name is "void"; otherwise it becomes "expr;".
                                if (_isExpressionUsed && _returnType.getName() != "void") {
                                    body = "return " + body + ';';
                                } else {
                                    body = body + ';';
                                }
                            }
                            BasicEditorPane editor = _codeEditor.getFocusedEditorPane();
                            // The body is re-indented from its old indentation to the outer
                            // method's indentation plus indent-size spaces, taken from a run of
                            // twenty spaces.
                            String newIndent = SourceFormatUtilities.getIndentation(_codeEditor, _outerMethod.getStartOffset());
                            int indentSize = ((Integer)editor.getProperty("indent-size")).intValue();
                            body = SourceFormatUtilities.reIndent(editor, body, oldIdent, newIndent + "                    ".substring(0, indentSize));
                            
                            generateMethodText(exitVar, body, sourceFile, javaManager);
                        } catch (Exception ex) {
                            FeedbackManager.reportException(ex);
                        }
                    }
                    
                    // Bindings are cleared whatever the outcome, leaving the parse tree without
                    // graph or access data.
                    if (_outerMethod != null)
                        clearBindings(_outerMethod);
                } else {
                    _result = RES_BAD_SELECTION;
                }
                switch (_result) {
                case RES_BAD_SELECTION  : 
                    Util.showRefactoringErrorMessage(142, 152);
                    break;
                case RES_TOO_MUCH_EXITS : 
                    Util.showRefactoringErrorMessage(142, 154);
                    break;
                case RES_TOO_MUCH_VARS  : 
                    Util.showRefactoringErrorMessage(142, 153);
                    break;
                case RES_ERR_RESOLVE    : 
                    Util.showRefactoringErrorMessage(142, 155);
                    break;
                }
            }
        }
    }
    
    /**
     * Bubble sort by start offset. Each pass leaves the largest remaining element at the end, so
     * lim shrinks by one, and sorting stops after a pass with no swap. An empty or single-element
     * list does no pass work.
     */
    private void sortArrayListElements(ArrayList adjustableElements) {
        int lim = adjustableElements.size()-1;
        boolean notDone;
        do {
            notDone = false;
            for (int i = 0; i < lim; i++) {
                SourceElement el1 = (SourceElement)adjustableElements.get(i);
                SourceElement el2 = (SourceElement)adjustableElements.get(i+1);
                if (el2.getStartOffset() < el1.getStartOffset()) {
                    notDone = true;
                    adjustableElements.set(i, el2);
                    adjustableElements.set(i+1, el1);
                }
            }
            lim--;
        } while (notDone);
    }
    
    /**
     * The action is enabled only with a workspace, a project, a code editor view, a refactorable
     * URL, selected text and a source file for that URL; the method always returns true.
     */
    public boolean update(oracle.ide.controller.IdeAction action, oracle.ide.Context context) {
        
        boolean canHandle = false;
        if (context != null) {            
            if (context.getWorkspace() != null) {
                if (context.getProject() != null) {
                    View view = context.getView();
                    if (view instanceof CodeEditor) {
                        URL url = context.getNode().getURL();
                        if (Util.canRefactor(context, url)) {
                            CodeEditor codeEditor = (CodeEditor)view;
                            if (codeEditor.hasSelectedText()) {
                                Project project = context.getProject();
                                JavaManager javaManager =  JavaManager.getJavaManager(project);
                                SourceFile sourceFile = javaManager.getSourceFile(url);
                                if (sourceFile != null) {
                                    canHandle = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        action.setEnabled(canHandle);

        return true;
    }
    public boolean handleEvent(oracle.ide.controller.IdeAction action, oracle.ide.Context context) {
        
        // A new controller per invocation means offsets, sets and flags left by an earlier run are
        // never reused.
        ExtractMethodController ctrl = new ExtractMethodController();
        ctrl.doExtract(context);
        return true;
    }
}
