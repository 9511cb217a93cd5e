/*
 * Enables the Create Enumeration action only when the element found in the context has element
 * type 4 and is a static final field whose resolved type is int or java.lang.String. When the
 * action runs, it shows CreateEnumDlg, builds a CreateEnumOperation from the chosen enum name and
 * fields, and runs its search. It then either shows the usages on the preview log page or applies
 * the refactoring directly, depending on the preview checkbox.
 */
package oracle.jdevimpl.refactoring.oprs.createenum;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.jdevimpl.refactoring.ElementAt;
import oracle.jdevimpl.refactoring.preview.PreviewLogPage;

/**
 * IDE controller implementation for the Create Enumeration operation.
 */
public class CreateEnumController
    implements Controller
{
    /**
     * Also returned by CreateEnumDlg.getTitle, so the action and the dialog share one title.
     */
    static final String OPERATION_TITLE = "Create Enumeration";

    public boolean update(IdeAction action, Context context)
    {
        // The enabled state is worked out again on every call and stays false unless every check
        // passes. For example, a static final long field leaves the action disabled, because only
        // the names "int" and "java.lang.String" match.
        boolean canHandle = false;

        ElementAt elementAt = ElementAt.findElementAt(context);
        
        if (elementAt != null)
        {
            switch (elementAt.getElementType()) {
            case 4: { // field
                JavaField javaField = (JavaField)elementAt.getJavaElement();

                if (javaField.isStatic() && javaField.isFinal()) {
                    JavaType resolvedType = javaField.getResolvedType();
                
                    // A field whose type cannot be resolved leaves the action disabled.
                    if (resolvedType != null)
                    {
                        String fqTypeName = resolvedType.getQualifiedName();
                        if ("int".equals(fqTypeName) || "java.lang.String".equals(fqTypeName))
                            canHandle = true;
                    }
                }                

            } break;
            }            
        }
        
        action.setEnabled(canHandle);

        return true;
    }

    public boolean handleEvent(IdeAction action, Context context) 
    {
        // Nothing happens for any other element type or when the dialog is cancelled.
        ElementAt elementAt = ElementAt.findElementAt(context);
        
        if (elementAt != null)
        {
            switch (elementAt.getElementType()) {
            case 4: { // field
                JavaField javaField = (JavaField)elementAt.getJavaElement();
                CreateEnumDlg dialog = new CreateEnumDlg(context, javaField);

                if (dialog.runDialog())
                {
                    String fqEnumName = dialog.getFqEnumName();
                    JavaField[] javaFields = dialog.getSelectedFields();
                    CreateEnumOperation createEnumOperation = new CreateEnumOperation(context, fqEnumName, javaFields);
                    // The search must run first, because both the preview page and doRefactoring
                    // work from the usage model it builds.
                    if (createEnumOperation.doSearch()) {
                        if (dialog.hasPreview()) {
                            PreviewLogPage.showUsages(createEnumOperation);
                        } else
                            createEnumOperation.doRefactoring();
                    }                        
                }
            } break;

            default:
                break;
            }
        }
        return true;
    }

}
