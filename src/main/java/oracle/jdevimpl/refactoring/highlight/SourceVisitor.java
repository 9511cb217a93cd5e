/*
 * Walks a parsed Java source file toward a fixed caret offset and, at the construct under the
 * caret, asks a HighlightPlugin to mark related places: usages of a variable, parameter, method,
 * constructor, type, package, annotation or label; the returns or throws of a method; or the
 * matching keywords of try/catch/finally, switch/case and if/else. The constructor stores the
 * plugin, file and caret. The visit override forwards only elements holding the caret, and the
 * whenEnter hooks inspect each one. Most hooks that find their target call scopeResolved, which
 * cancels the walk so that other elements do not add their own highlights. The keyword hooks
 * instead clear earlier highlights before adding theirs, so the innermost matching keyword wins.
 */
package oracle.jdevimpl.refactoring.highlight;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.javatools.parser.java.v2.JavaProvider;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaLocalVariable;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceAnnotation;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceEnumConstant;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceLocalVariable;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceThrowsClause;
import oracle.javatools.parser.java.v2.model.SourceTypeParameter;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceBlockStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceBreakStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceCatchClause;
import oracle.javatools.parser.java.v2.model.statement.SourceContinueStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceElseClause;
import oracle.javatools.parser.java.v2.model.statement.SourceFinallyClause;
import oracle.javatools.parser.java.v2.model.statement.SourceIfStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceReturnStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceSimpleStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceStatementLabel;
import oracle.javatools.parser.java.v2.model.statement.SourceSwitchLabel;
import oracle.javatools.parser.java.v2.model.statement.SourceSwitchStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceTryStatement;
import oracle.javatools.parser.java.v2.scanner.JavaLexer;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * The caret is fixed for the life of an instance, so each instance serves one lookup, and every
 * highlight, clear or message request goes to the one plugin it was given.
 */
class SourceVisitor extends Visitor {
    /**
     * Used as the search root for most file-wide usage highlights; some hooks use the element's
     * own owning file or a narrower scope instead.
     */
    private final SourceFile _sourceFile;

    //
    // For usage determination
    //
    private final int _caretPos;

    private HighlightPlugin _highlightPlugin;


    /**
     * public Constructor
     * @param highlightPlugin a given HighlightPlugin
     * @param sourceFile the given source file
     * @param caretPos where the caret is
     */
    public SourceVisitor(final HighlightPlugin highlightPlugin,final SourceFile sourceFile, 
                         final int caretPos) {
        super();
        _highlightPlugin = highlightPlugin;
        _sourceFile = sourceFile;
        _caretPos = caretPos;
    }
    
    /**
     * Marks that we have come across a SourceElement which unambiguously resolves 
     * to the given range, so we should not keep exploring for different elements referenced by a different scope
     * 
     * @param element
     */
    private void scopeResolved(SourceElement element) {
        int s;
        int e;
        // A null element maps both offsets to -1; the throws-clause hook and the return hook with
        // a bare return rely on this when no single range applies.
        if (element != null) {
            s = element.getStartOffset();
            e = element.getEndOffset();
        } else {
            s = e = -1;
        }
        scopeResolved(s, e);
    }

    private void scopeResolved(int start, int end) {
        // Cancelling through the base class is what ends exploration once one element has been
        // resolved.
        super.cancel();
    }


    @Override
	public void visit(SourceElement sourceElement) {
        // only descend into elements that contain the caret
        if (Patch.contains(sourceElement, _caretPos)) {
            // An element outside the caret is skipped together with its subtree, so only the chain
            // of elements enclosing the caret is examined.
            super.visit(sourceElement);
        }
    }

    
    /**
     * Returns the element that scopes a given variable. For a local variable
     * this is its owning block, for a method-scoped variable the enclosing method.
     * For any other kind of variable null is returned.
     * @param sourceVariable
     * @return  
     */
    private SourceElement getScope(SourceVariable sourceVariable) {
        SourceElement scope;
        // The symbol kind number picks the scope: kind 17 is cast to SourceLocalVariable and
        // scoped to its owning block, and kind 13 is scoped to the nearest enclosing SourceMethod.
        int type = sourceVariable.getSymbolKind();
        switch (type) {
        case 17:
            SourceLocalVariable local = (SourceLocalVariable) sourceVariable;
            scope = local.getOwningBlock();
            break;
        case 13:
            scope = Util.getAncestorOfClass(SourceMethod.class, sourceVariable);
            break;
        default:
            // Callers test the returned scope for null and highlight nothing in that case, though
            // they still end the walk.
            scope = null;
            break;
        }
        return scope;
    }


	protected void whenEnterMethodCallExpression(SourceMethodCallExpression e) {
        SourceName fNameElement = e.getNameElement();
        // Only the method name counts, not the receiver or arguments, so a caret inside an
        // argument leaves the walk going for a nested hook to resolve.
        if (Patch.contains(fNameElement, _caretPos)) {
            JavaMethod method = e.getResolvedMethod();
            // An unresolved call still ends the walk below, so nothing else is highlighted for a
            // caret on its name.
            if (method != null) {
                _highlightPlugin.highlightMethod(_sourceFile,method);
            }
            scopeResolved(fNameElement);
        }
    }

    @Override
	protected void whenEnterMethodDeclaration(SourceMethod declaration) {
        SourceName fNameElement = declaration.getNameElement();
        // A declaration without a name element skips straight to the return-type check.
        if (fNameElement != null && Patch.contains(fNameElement, _caretPos)) {
            _highlightPlugin.highlightMethod(_sourceFile,declaration);
            scopeResolved(fNameElement);
        } else {
            SourceTypeReference fSourceReturnType = declaration.getSourceReturnType();
            // A caret on the return type marks the method's return statements instead of the type,
            // and ends the walk so the type is not also treated as a plain type usage.
            if (fSourceReturnType != null && Patch.contains(fSourceReturnType, _caretPos)) {
                _highlightPlugin.highlightReturns(declaration);
                scopeResolved(fSourceReturnType);
            }
        }
    }

    protected void whenEnterConstructorDeclaration(SourceMethod method) {
        SourceName fNameElement = method.getNameElement();
        // Same test as for methods, but routed to highlightConstructor so the constructor's usages
        // are marked.
        if (fNameElement != null && Patch.contains(fNameElement, _caretPos)) {
            _highlightPlugin.highlightConstructor(_sourceFile,method);
            scopeResolved(fNameElement);
        }
    }


    protected void whenEnterClassCreatorExpression(SourceNewClassExpression expression) {
        SourceTypeReference reference = expression.getSourceType();
        // For a new expression the caret must be on the created type, and the constructor the
        // expression resolves to is marked, not the class.
        if (reference != null && Patch.contains(reference, _caretPos)) {
            JavaMethod fMethod = expression.getResolvedMethod();
			// When no constructor resolves, the walk is not cancelled and the nested type
			// reference may still be handled as a type usage.
			if(fMethod != null) {
                _highlightPlugin.highlightConstructor(_sourceFile,fMethod);
                scopeResolved(reference);
            }
        }
    }

	protected void whenEnterClass(SourceClass sourceClass) {
        SourceName fNameElement = sourceClass.getNameElement();
        if (fNameElement != null) {
            if (Patch.contains(fNameElement, _caretPos)) {
                // A caret on the class name marks usages of this class itself, passed as the
                // single matching type.
                JavaType[] matchingTypes = new JavaType[] { sourceClass };
                _highlightPlugin.highlightResolvedTypes(_sourceFile,matchingTypes);
                scopeResolved(fNameElement);
            } else {
                // Only a caret between the class start and its name starts the token scan; a caret
                // after the name, in the body, is left to nested hooks.
                if (_caretPos < fNameElement.getStartOffset()) {
                    // scan the tokens from the start of the class up to the caret
                    JavaLexer lexer = new JavaLexer();
                    lexer.setTextBuffer(sourceClass.getOwningSourceFile().getTextBuffer());
                    lexer.setPosition(sourceClass.getStartOffset());
                    int tokenId;
                    int classStart;
                    int classEnd;
                    do {
                        tokenId = lexer.lex();
                        // classStart and classEnd hold the offsets of the current token, not of
                        // the class.
                        classStart = lexer.getStartOffset();
                        classEnd = lexer.getEndOffset();
                        // The scan ends as soon as a token starts past the caret; it always
                        // terminates, because the name token starts after the caret.
                        if (_caretPos < classStart) {
                            break;
                        }
                        // Tokens ending before the caret are skipped; a caret equal to a token's
                        // end counts as on it, e.g. a token at 5..10 with the caret at 10.
                        if (_caretPos > classEnd) {
                            continue;
                        }
                        // Only token id 103 under the caret marks the class declarations and ends
                        // the walk; any other token there leaves the scan going until a later
                        // token passes the caret.
                        if (tokenId == 103) {
                            _highlightPlugin.highlightClassDeclarations(_sourceFile);
                            scopeResolved(classStart, classEnd);
                            break;
                        }
                    } while (true);
                }
            }
        }
    }

	protected void whenEnterThrowsClause(SourceThrowsClause throwsClause) {
        boolean isCaretOnExceptions = false;
        List<SourceTypeReference> thrownTypes = throwsClause.getSourceExceptions();
        // The loop stops at the first thrown type holding the caret; such a caret is left to the
        // nested type reference hook.
        for (int i = 0; !isCaretOnExceptions && i < thrownTypes.size(); i++) {
            SourceTypeReference thrown = thrownTypes.get(i);
            if (Patch.contains(thrown, _caretPos)) {
                isCaretOnExceptions = true;
            }
        }
        // A caret elsewhere on the clause marks everything the method declares it throws and puts
        // a message on the clause.
        if (!isCaretOnExceptions) {
            ArrayList<JavaType> matchingTypes = new ArrayList<JavaType>();
            for (SourceTypeReference reference : thrownTypes) {
                JavaType type = reference.getResolvedType();
                // Unresolved types are dropped, so the array can be shorter than the clause's
                // list, or empty.
                if (type != null) {
                    matchingTypes.add(type);
                }
            }
            
            SourceMethod parentMethod = (SourceMethod) Util.getAncestorOfClass(SourceMethod.class, throwsClause);
            JavaType[] typeArray = matchingTypes.toArray(new JavaType[matchingTypes.size()]);
            _highlightPlugin.highlightThrows(parentMethod,typeArray);
            String message = RefactoringArb.getString(184);
            _highlightPlugin.highlight(throwsClause, message);
            // Passing null gives the -1 range and ends the walk.
            scopeResolved(null);
        }
    }


    protected void whenEnterCatchStatement(SourceCatchClause catchClause) {
        SourceVariable catchVariable = catchClause.getCatchVariable();
        try {
            SourceName catchVariableNameElement = catchVariable.getNameElement();
            // A caret on the catch variable name or inside the catch body is skipped here; only
            // the rest of the clause, such as the keyword or the caught type, marks throws of that
            // type in the try's primary clause.
            if (!Patch.contains(catchVariableNameElement, _caretPos)) {
                SourceStatement catchBlock = catchClause.getPrimaryClause();
                if (!Patch.contains(catchBlock, _caretPos)) {
                    SourceTypeReference typeReference = catchVariable.getSourceType();
                    JavaType type = typeReference.getResolvedType();
                    SourceTryStatement tryBlockStatement = catchClause.getOwningTry();
                    SourceStatement tryBlock = tryBlockStatement.getPrimaryClause();
                    _highlightPlugin.highlightThrows(tryBlock,type);
                    SourceElement catchParameters = catchVariable.getParent();
                    // The message is filled with the caught type's qualified name.
                    String message = MessageFormat.format(RefactoringArb.getString(185), type.getQualifiedName());
                    // The mark spans from the clause start to the end of the variable's parent,
                    // e.g. clause at 100 and parameters ending at 125 give 100..125.
                    _highlightPlugin.highlight(catchClause.getStartOffset(), catchParameters.getEndOffset(), message);
                }            
            }
            // Separately, a caret within the keyword width plus one, e.g. offsets below 106 for a
            // clause at 100, marks the whole try group; that call clears highlights first and so
            // replaces the throws marks added above.
            if (_caretPos < catchClause.getStartOffset() + "catch".length() + 1) {
                final SourceTryStatement tryStatement = catchClause.getOwningTry();
                highlightTryStatementAndClauses(tryStatement);
            }
        } catch (NullPointerException npe) {
            // if anyone anywhere's null, just drop it...
        }
    }

	protected void whenEnterSimpleNameExpression(SourceSimpleNameExpression sourceSimpleNameExpression) {
        // No extra caret test is made: visit passes this expression on only when it holds the
        // caret.
        JavaHasType reference = sourceSimpleNameExpression.getResolvedObject();
        if (reference != null) {
            // The element kind number selects the handling: kind 3 is cast to JavaClass, 5 to
            // JavaField and 7 to JavaLocalVariable; any other kind is ignored and the walk
            // continues.
            switch (reference.getElementKind()) {
                case 3:
                    JavaClass javaClass = (JavaClass) reference;
                    _highlightPlugin.highlightResolvedTypes(_sourceFile,new JavaType[] { javaClass });
                    scopeResolved(sourceSimpleNameExpression);                    
                    break;
                case 5:
                    JavaField javaField = (JavaField)reference;
                    _highlightPlugin.highlightVariable(_sourceFile,javaField);
                    scopeResolved(sourceSimpleNameExpression);                    
                    break;
                case 7:
                    JavaLocalVariable javaLocalVariable = (JavaLocalVariable) reference;
                    // Local variables are marked only within the scope that getScope finds from
                    // their source declaration; with no declaration or no scope nothing is marked,
                    // but the walk still ends.
                    SourceVariable sourceVariable = (SourceVariable) javaLocalVariable.getSourceElement();
                    if (sourceVariable != null) {
                        SourceElement scope = getScope(sourceVariable);
                        if (scope != null) {
                            _highlightPlugin.highlightVariable(scope,sourceVariable);
                        }
                    }
                    scopeResolved(sourceSimpleNameExpression);                    
                    break;
                default:
                    break;
            }
        }
    }
        
    
    
	protected void whenEnterLocalVariable(SourceLocalVariable declaration) {
        SourceName fNameElement = declaration.getNameElement();
        if (Patch.contains(fNameElement, _caretPos)) {
            // The declaration's usages are marked only within its block or method scope.
            SourceElement scope = getScope(declaration);
            if (scope != null) {
                _highlightPlugin.highlightVariable(scope,declaration);
            }
            // The walk ends even when no scope was found and nothing was marked.
            scopeResolved(fNameElement);
        }
    }

	protected void whenEnterFormalParameter(SourceVariable sourceVariable) {
        SourceName fNameElement = sourceVariable.getNameElement();
        if (Patch.contains(fNameElement, _caretPos)) {
            // Parameters are marked within the nearest enclosing SourceMethod.
            SourceMethod declaration = (SourceMethod) Util.getAncestorOfClass(SourceMethod.class, sourceVariable);
            _highlightPlugin.highlightParameter(declaration,sourceVariable);
            scopeResolved(fNameElement);
        }
    }

    @Override
	protected void whenEnterFieldVariable(SourceFieldVariable declaration) {
        SourceName fNameElement = declaration.getNameElement();
        if (Patch.contains(fNameElement, _caretPos)) {
            // Fields use the declaration's own owning file as the search root rather than the
            // stored file.
            SourceFile sourceFile = declaration.getOwningSourceFile();
            _highlightPlugin.highlightVariable(sourceFile,declaration);
            scopeResolved(fNameElement);
        }
    }

	protected void whenEnterDotExpression(SourceDotExpression sourceDotExpression) {
        JavaHasType reference = sourceDotExpression.getResolvedObject();
        if (reference != null) {
            SourceName fNameElement = sourceDotExpression.getNameElement();
            // Only the member name after the dot counts, so a caret on the qualifier is left to
            // nested hooks; of the resolved kinds, only fields (kind 5) are marked.
            if (Patch.contains(fNameElement, _caretPos)) {
                switch (reference.getElementKind()) {
                case 5:
                    JavaField javaField = (JavaField) reference;
                    _highlightPlugin.highlightVariable(_sourceFile,javaField);
                    // The walk ends with the range of the whole dot expression.
                    scopeResolved(sourceDotExpression);
                    break;
                default:
                    break;
                }
            }
        }
    }

    protected void whenEnterReturnStatement(SourceReturnStatement sourceReturnStatement) {
        SourceExpression expression = sourceReturnStatement.getExpression();
        // A caret on the returned expression is left to expression hooks; anywhere else on the
        // statement, including a bare return, all returns of the enclosing method are marked.
        if (expression == null || !Patch.contains(expression, _caretPos)) {
            SourceMethod enclosingMethod = (SourceMethod) Util.getAncestorOfClass(SourceMethod.class, sourceReturnStatement);
            if (enclosingMethod != null) {
                _highlightPlugin.highlightReturns(enclosingMethod);
                // For a bare return the expression is null, which gives the -1 range.
                scopeResolved(expression);
            }
        }
    }

    protected void whenEnterTypeRef(SourceTypeReference sourceType) {
        SourceName fNameElement = sourceType.getNameElement();
        // A reference without a name element is not filtered by the caret and goes straight to the
        // switch.
        if (fNameElement != null && !Patch.contains(fNameElement, _caretPos)) {
            return;
        }
        SourceElement parent = sourceType.getParent();
        // The parent's symbol kind picks the handling: kinds 15 and 22 treat the reference as a
        // supertype, 24 as a thrown type of the enclosing method, and any other kind as a plain
        // type usage.
        switch (parent.getSymbolKind()) {
        case 15:
        case 22:
            highlightSuperAspect(sourceType);
            scopeResolved(sourceType);
            break;
        default:
            JavaType type = sourceType.getResolvedType();
            // An unresolved type highlights nothing and leaves the walk going.
            if (type != null) {
                _highlightPlugin.highlightResolvedTypes(_sourceFile,new JavaType[] { type });
                scopeResolved(sourceType);
            }
            break;
        // Case order in the source does not matter; type, declared under default, is in scope here
        // because all cases share one block, and it is assigned before use.
        case 24:
            type = sourceType.getResolvedType();
            if (type != null) {
                SourceMethod parentMethod = (SourceMethod) Util.getAncestorOfClass(SourceMethod.class, sourceType);
                if (parentMethod != null) {
                    _highlightPlugin.highlightThrows(parentMethod,type);
                    // The message is filled with the thrown type's qualified name.
                    String message = MessageFormat.format(RefactoringArb.getString(361), type.getQualifiedName());
                    _highlightPlugin.highlight(sourceType, message);
                    scopeResolved(sourceType);
                }
            }
            break;
        }
    }
        
    protected void whenEnterImportDeclaration(SourceImport importDecl) {
        // Static imports mark nothing, but they still end the walk below.
        if (!importDecl.isStatic()) {
            String typeImported = importDecl.getName();
            // A trailing .* marks an on-demand import: dropping the last two characters turns
            // java.util.* into java.util, which is looked up as a package.
            if (typeImported.endsWith(".*")) {
                String packageName = typeImported.substring(0, typeImported.length() - 2);
                JavaProvider javaProvider = _sourceFile.getProvider();
                JavaPackage javaPackage = javaProvider.getPackage(packageName);
                _highlightPlugin.highlightPackage(_sourceFile,javaPackage);
            } else {
                // Single-type imports resolve the full name through the provider of the import's
                // own file; an unknown class marks nothing.
                SourceFile file = importDecl.getOwningSourceFile();
                JavaProvider javaProvider = file.getProvider();
                JavaClass javaClass = javaProvider.getClass(typeImported);
                if (javaClass != null) {
                    _highlightPlugin.highlightResolvedTypes(_sourceFile,new JavaType[] { javaClass });
                }
            }
        }
        // The walk ends for every import, whatever was marked.
        scopeResolved(importDecl);
    }    
    
    protected void whenEnterAnnotation(SourceAnnotation annotation) {
        SourceName fNameElement = annotation.getNameElement();
        // Only the annotation's name counts, and highlightAnnotation gets its resolved type.
        if (Patch.contains(fNameElement, _caretPos)) {
            JavaType type = annotation.getResolvedType();
            if (type != null) {
                _highlightPlugin.highlightAnnotation(_sourceFile,type);
            }
        }
    }

    protected void whenEnterStatementLabel(SourceStatementLabel sourceStatementLabel) {
        SourceName nameElement = sourceStatementLabel.getNameElement();
        if (Patch.contains(nameElement, _caretPos)) {
            _highlightPlugin.highlightStatementLabel(_sourceFile,sourceStatementLabel);
            // The walk ends with the range of the whole labelled statement.
            scopeResolved(sourceStatementLabel);
        }
    }


    private void whenEnterBreakOrContinueStatement(SourceSimpleStatement sourceSimpleStatement) {
        List children = sourceSimpleStatement.getChildren();
        // A labelled break or continue has the label name as its first child; a plain one fails
        // this test and nothing happens.
        if (children != null && !children.isEmpty() && children.get(0) instanceof SourceName) {
            SourceName sourceName = (SourceName)children.get(0);
            if (Patch.contains(sourceName, _caretPos)) {
                // Highlights are cleared before the lookup, so a name without a matching label
                // leaves nothing marked and the walk going.
                _highlightPlugin.clearHighlights();
                SourceStatementLabel label = findLabelForUsage(sourceSimpleStatement,sourceName.getName());
                if (label != null) {
                    _highlightPlugin.highlightStatementLabel(_sourceFile,label);
                    scopeResolved(sourceName);
                }
            }
        }
    }

    protected void whenEnterBreakStatement(SourceBreakStatement sourceBreakStatement) {
        whenEnterBreakOrContinueStatement(sourceBreakStatement);
    }
    
    protected void whenEnterContinueStatement(SourceContinueStatement sourceContinueStatement) {
        whenEnterBreakOrContinueStatement(sourceContinueStatement);
    }
    

    /**
     * Finds the label that a given statement (such as "break" or "continue") refers to
     * @param use
     * @param name
     * @return
     */
    private SourceStatementLabel findLabelForUsage(SourceSimpleStatement use,String name) {
        SourceElement parent = use.getParent();
        while (parent != null) {
            // Each ancestor, from the statement's parent upward, has its contained elements
            // checked for a label of that name, so the nearest level with a match wins; reaching
            // the root without one returns null.
            SourceElement[] local = parent.getContainedElements();
            for (SourceElement sourceElement : local) {
                if (sourceElement instanceof SourceStatementLabel) {
                    SourceStatementLabel label = (SourceStatementLabel)sourceElement;
                    // The match is by exact, case-sensitive String equality.
                    if (label.getName().equals(name)) {
                        return label;
                    }
                }
            }
            parent = parent.getParent();
        }
        return null;
    }
    

    /**
     * Highlight a single supertype relationship
     * @param type the type reference in a super clause
     **/
    private void highlightSuperAspect(SourceTypeReference type) {
        JavaType superType = type.getResolvedType();
        // An unresolved supertype produces no highlight.
        if (superType != null) { 
            // The owning class is the nearest SourceClass ancestor; the supertype's simple name
            // and the class name fill the message.
            SourceClass sourceClass = (SourceClass) Util.getAncestorOfClass(SourceClass.class, type);
            String message = MessageFormat.format(RefactoringArb.getString(186), new Object[] {superType.getName(),sourceClass.getName()});
            _highlightPlugin.highlight(type, message);
            // The reference gets its own message, then the plugin marks the class's relation to
            // the supertype.
            _highlightPlugin.highlightSuperAspect(sourceClass,superType);
        }        
    }

    protected void whenEnterEnumConstantDeclaration(SourceEnumConstant sourceEnumConstant) {
        SourceName fNameElement = sourceEnumConstant.getNameElement();
        if (Patch.contains(fNameElement, _caretPos)) {
            // Enum constants use their owning file as the search root, like fields.
            SourceFile sourceFile = sourceEnumConstant.getOwningSourceFile();
            _highlightPlugin.highlightVariable(sourceFile,sourceEnumConstant);
        }
    }


    protected void whenEnterTypeParameter(SourceTypeParameter sourceTypeParameter) {
        // The type parameter is itself a JavaType and is passed as the only match; the only caret
        // test is the visit filter.
        _highlightPlugin.highlightResolvedTypes(_sourceFile,new JavaType[] { sourceTypeParameter });
        scopeResolved(sourceTypeParameter);
    }

    protected void whenEnterSwitchStatement(SourceSwitchStatement sourceSwitchStatement) {
        int switchStartOffset = sourceSwitchStatement.getStartOffset();
        // The caret must be within the keyword width plus one, e.g. a switch at 40 accepts offsets
        // below 47.
        if (_caretPos < switchStartOffset + "switch".length() + 1) {
            highlightSwitchAndCases(sourceSwitchStatement);
        }
    }


    /**
     * Given a SourceSwitchStatement, highlight it and its constituent case clauses.
     * 
     * @param sourceSwitchStatement
     */
    private void highlightSwitchAndCases(SourceSwitchStatement sourceSwitchStatement) {
        int switchStartOffset = sourceSwitchStatement.getStartOffset();
        // Clearing first means only this switch group stays marked, even when nested keyword hooks
        // fired earlier.
        _highlightPlugin.clearHighlights();
        // Exactly the six characters of the keyword are marked.
        _highlightPlugin.highlight(switchStartOffset, switchStartOffset + "switch".length(), RefactoringArb.getString(379));
        SourceElement[] bodyElements = sourceSwitchStatement.getContainedElements();
        if (bodyElements != null && bodyElements.length > 0) {
            // The body is taken from index 1 of the switch's contained elements and the labels
            // from the first element inside that block; if index 1 is not a block, only the
            // keyword is marked.
            if (bodyElements[1] instanceof SourceBlockStatement) {
                SourceBlockStatement blockStatement = (SourceBlockStatement) bodyElements[1];
                SourceElement[] blockElements = blockStatement.getContainedElements();
                SourceElement switchBlock = blockElements[0];
                SourceElement[] switchElements = switchBlock.getContainedElements();
                for (SourceElement sourceElement : switchElements) {
                    if (sourceElement instanceof SourceSwitchLabel) {
                        // A label without an expression is marked over a fixed width of 7; one
                        // with an expression spans to its end, e.g. a label at 50 with its
                        // expression ending at 57 gives 50..57.
                        int highlightLength = (7);
                        SourceSwitchLabel switchLabel = (SourceSwitchLabel) sourceElement;
                        SourceExpression expression = switchLabel.getExpression();
                        if (expression != null) {
                            highlightLength = expression.getEndOffset() - sourceElement.getStartOffset();
                        }
                        _highlightPlugin.highlight(sourceElement.getStartOffset(), sourceElement.getStartOffset() + highlightLength, RefactoringArb
                                .getString(380));
                    }
                }
            }
        }
    }

    protected void whenEnterSwitchLabel(SourceSwitchLabel sourceSwitchLabel) {
        int switchStartOffset = sourceSwitchLabel.getStartOffset();
        int highlightLength = (7);
        SourceExpression expression = sourceSwitchLabel.getExpression();
        if (expression != null) {
            highlightLength = expression.getEndOffset() - sourceSwitchLabel.getStartOffset();
        }
        // Same width rule, plus one, so a label at 50 with width 7 accepts offsets below 58.
        if (_caretPos < switchStartOffset + highlightLength + 1) {
            SourceSwitchStatement switchStatement = sourceSwitchLabel.getOwningSwitch();
            // A label without an owning switch highlights nothing.
            if (switchStatement != null) {
                highlightSwitchAndCases(switchStatement);
            }
        }
    }


    protected void whenEnterIfStatement(SourceIfStatement sourceIfStatement) {
        int ifStartOffset = sourceIfStatement.getStartOffset();
        // The window is the keyword plus one, e.g. an if at 20 accepts offsets below 23.
        if (_caretPos < ifStartOffset + "if".length() + 1) {
            _highlightPlugin.clearHighlights();
            _highlightPlugin.highlight(ifStartOffset, ifStartOffset + "if".length(), RefactoringArb.getString(381));
            SourceElseClause elseClause = sourceIfStatement.getElseClause();
            // Only an if with an else also gets the four characters of the else keyword marked.
            if (elseClause != null) {
                _highlightPlugin.highlight(elseClause.getStartOffset(), elseClause.getStartOffset() + "else".length(), RefactoringArb
                        .getString(382));
            }
        }
    }


    protected void whenEnterElseStatement(SourceElseClause sourceElseClause) {
        int elseStartOffset = sourceElseClause.getStartOffset();
        // An else at 80 accepts offsets below 85, then its matching if keyword is marked too.
        if (_caretPos < elseStartOffset + "else".length() + 1) {
            _highlightPlugin.clearHighlights();
            _highlightPlugin.highlight(elseStartOffset, elseStartOffset + "else".length(), RefactoringArb.getString(382));
            SourceIfStatement ifClause = sourceElseClause.getOwningIf();
            if (ifClause != null) {
                _highlightPlugin.highlight(ifClause.getStartOffset(), ifClause.getStartOffset() + "if".length(), RefactoringArb
                        .getString(381));
            }
        }
    }

    protected void whenEnterTryStatement(SourceTryStatement sourceTryStatement) {
        int ifStartOffset = sourceTryStatement.getStartOffset();
        // Here the window is a fixed 8 past the start, e.g. a try at 30 accepts offsets below 38.
        if (_caretPos < ifStartOffset + 8) {
            highlightTryStatementAndClauses(sourceTryStatement);
        }
    }

    /**
     * Given a SourceTryStatement, highlight it and its constituent catch clauses and finally clause.
     * @param sourceTryStatement
     */
    private void highlightTryStatementAndClauses(SourceTryStatement sourceTryStatement) {
        int tryStartOffset = sourceTryStatement.getStartOffset();
        // Clearing first makes the group replace any earlier highlights, such as a catch clause's
        // throws marks.
        _highlightPlugin.clearHighlights();
        String message = RefactoringArb.getString(376);
        // Marks three characters for try, seven for finally when present, and five for each catch
        // keyword.
        _highlightPlugin.highlight(tryStartOffset, tryStartOffset + "try".length(), message);
        SourceFinallyClause finallyClause = sourceTryStatement.getFinallyClause();
        if (finallyClause != null) {
            message = RefactoringArb.getString(377);
            _highlightPlugin.highlight(finallyClause.getStartOffset(), finallyClause.getStartOffset() + "finally".length(), message);
        }
        List<SourceCatchClause> catches = sourceTryStatement.getCatchClauses();
        // A try with no catch clauses marks only try and finally.
        for (SourceCatchClause catchClause : catches) {
            message = RefactoringArb.getString(378);
            _highlightPlugin.highlight(catchClause.getStartOffset(), catchClause.getStartOffset() + "catch".length(), message);
        }        
    }

    
    protected void whenEnterFinallyStatement(SourceFinallyClause sourceFinallyClause) {
        int finallyStartOffset = sourceFinallyClause.getStartOffset();
        // A finally at 200 accepts offsets below 208; one without an owning try highlights
        // nothing.
        if (_caretPos < finallyStartOffset + "finally".length() + 1) {
            SourceTryStatement tryClause = sourceFinallyClause.getOwningTry();
            if (tryClause != null) {
                highlightTryStatementAndClauses(tryClause);
            }
        }
    }

    

}
