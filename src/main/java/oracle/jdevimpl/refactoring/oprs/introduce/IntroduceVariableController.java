/*
 * Implements the introduce-local-variable refactoring. A selection inside a method is accepted,
 * and a dialog collects the variable's type, name, finality and whether to replace every matching
 * occurrence. replaceExpression runs that dialog and passes its answers to doIntroduceVariable.
 * doIntroduceVariable inserts the declaration, swaps the chosen occurrences for the new name and
 * keeps the editor caret on the same text, all inside one refactoring transaction. Selecting a
 * variable only shows a message.
 */
package oracle.jdevimpl.refactoring.oprs.introduce;

import javax.swing.JOptionPane;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.view.View;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.internal.symbol.expr.WrapperExpr;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceLocalVariableDeclaration;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceExpressionStatement;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.jotpatch.Patch;

/**
 * Local-variable form of the introduce refactoring, accepted only inside methods.
 */
public final class IntroduceVariableController extends IntroduceController {

    @Override
    protected boolean whenIntroduce(Context context, SourceElement selection,
                                    boolean allowStruct, int type) {
        boolean ret = false;
        // Only a selection whose nearest enclosing member is a method reaches the base check; a
        // selection in any other kind of member yields false.
        SourceElement container = Util.getAncestorOfClass(SourceMember.class, selection);
        if (container instanceof SourceMethod) {
            ret = super.whenIntroduce(context, selection, allowStruct, type);
        }
        return ret;
    }

    @Override
    protected final void replaceExpression(Context context, SourceExpression expr) {
        SourceExpression[] replacableExpressions = getReplacableExpressions(expr);
        IntroduceVariableDialog dialog = new IntroduceLocalVariableDialog(context, expr,
                                                                          replacableExpressions);
        dialog.setValidTypesFromExpression(context, expr);
        // Nothing is changed when the dialog is cancelled; with replace-all checked every
        // occurrence from getReplacableExpressions is rewritten, otherwise only the selected
        // expression.
        if (dialog.runDialog()) {
            boolean isFinal = dialog.isFinal();
            String fqTypeName = dialog.getSelectedTypeName();
            String variableName = dialog.getVariableName();
            
            SourceExpression[] replace;
            if (dialog.isReplaceAll()) { // "replace all" checked.
                replace = replacableExpressions;
            } else { // replace current selection only.
                replace = new SourceExpression[] {expr};
            }
            doIntroduceVariable(context, isFinal, fqTypeName, variableName, replace);
        }
    }

    @Override
    protected final void replaceVariable(Context context, SourceVariable var) {
        // A selected variable produces only a message; no edit is made.
        JOptionPane.showMessageDialog(Ide.getMainWindow(), RefactoringArb.getString(299));
    }

    @Override
    protected final boolean isOKtoReplaceVariable() {
        return false;
    }

    private static void doIntroduceVariable(Context context, boolean isFinal, String fqTypeName,
                                            String variableName,
                                            SourceExpression[] replacableExpressions) {
        RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
        try {
            // The caret stays at -1 and codeEditor stays null when the current view is not a code
            // editor.
            int caretPosition = -1;
            CodeEditor codeEditor = null;
            View view = context.getView();
            if (view instanceof CodeEditor) {
                codeEditor = (CodeEditor) view;
                caretPosition = codeEditor.getCaretPosition();
            }

            // The first expression supplies both the source file and the initializer, so the array
            // must hold at least one element; an empty array throws here and lands in the catch
            // below.
            SourceExpression replacableExpression = replacableExpressions[0];
            SourceFile sf = replacableExpression.getOwningSourceFile();

            // Every tree edit below happens between beginTransaction and either commit or abort.
            commandSupport.beginTransaction(sf);

            SourceFactory factory = sf.getFactory();
            {
                // create and initialize the local variable declaration.
                SourceExpression sfc = (SourceExpression) replacableExpression.cloneSelf(sf);
                // The initializer is the cloneSelf result rather than the expression node itself,
                // because that node stays in the tree and is replaced by the variable name further
                // down; the modifier argument is 16 when final was chosen and 0 otherwise.
                SourceLocalVariableDeclaration solvd =
                    factory.createLocalVariableDeclaration((isFinal ? 16 : 0), factory.createType(fqTypeName),
                                                           variableName, sfc);
                // insert the local variable declaration.
                SourceElement parent = replacableExpression.getParent();
                // When the expression's parent is an expression statement, that whole statement
                // becomes the declaration, so neither a separate insertion nor a name replacement
                // is done in this branch.
                if (parent instanceof SourceExpressionStatement) {
                    // The caret is moved onto the declaration only if it lay inside the statement
                    // being replaced.
                    if (Patch.contains(parent, caretPosition)) {
                        commandSupport.repositionCaret(codeEditor, solvd, true);
                    }
                    parent.replaceSelf(solvd);
                } else {
                    SourceElement insertBeforeElement =
                            getInsertBeforeElement(replacableExpressions);
                    // The start offset is read before insertion so the shift caused by
                    // addSelfBefore can be measured: if the element began at 100 and begins at 130
                    // afterwards, a caret at 150 moves to 180.
                    int before = insertBeforeElement.getStartOffset();
                    solvd.addSelfBefore(insertBeforeElement);
                    // Each edit moves the text after it: the caret offset follows.
                    if (caretPosition >= before) {
                        caretPosition += insertBeforeElement.getStartOffset() - before;
                    }
                    // replace expr(s) with the local variable reference.
                    for (int i = 0; i < replacableExpressions.length; i++) {
                        replacableExpression = replacableExpressions[i];
                        // A fresh name node is created for each occurrence, since each one is
                        // consumed by its own replaceSelf.
                        SourceSimpleNameExpression solv =
                            factory.createSimpleNameExpression(variableName);
                        parent = replacableExpression.getParent();
                        if (parent instanceof WrapperExpr) {
                            // For these grandparent symbol kinds keep the expression itself,
                            // otherwise replace the wrapper.
                            switch (parent.getParent().getSymbolKind()) {
                            case 33:
                            case 39:
                            case 41:
                            case 42:
                            case 45:
                                break;
                            default:
                                replacableExpression = (SourceExpression) parent;
                            }
                        }
                        // This check uses the caret offset already adjusted for earlier edits in
                        // the loop, and it runs before the node is replaced.
                        if (Patch.contains(replacableExpression, caretPosition)) {
                            commandSupport.repositionCaret(codeEditor, solv, true);
                        }
                        // Offset and length are taken before replaceSelf so the caret shift can be
                        // computed afterwards: replacing a 12-character expression with a
                        // 3-character name moves a caret lying after its start back by 9.
                        int start = replacableExpression.getStartOffset();
                        int length = replacableExpression.getEndOffset() - start;
                        replacableExpression.replaceSelf(solv);
                        if (caretPosition > start) {
                            caretPosition += solv.getEndOffset() - solv.getStartOffset() - length;
                        }
                    }
                }
            }
             
            // Reached only when every edit succeeded; any exception instead prints its stack trace
            // and aborts the transaction, so nothing is committed.
            commandSupport.commit(context, RefactoringArb.getString(300));
        } catch (Exception ex) {
            ex.printStackTrace();
            commandSupport.abort();
        }
    }
}
