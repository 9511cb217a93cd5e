/*
 * Records the fields to move, and every access to them, as entries in a UsageModel, then rewrites
 * the source from that model. doSearch must run first: it adds one definition entry per field,
 * then one reference entry per field access found in each dependent project. doRefactoring goes
 * through the included entries, removing each field and replacing each access with a name under
 * the new enumeration. All these edits belong to one command, which is committed at the end or
 * aborted on any exception.
 */
package oracle.jdevimpl.refactoring.oprs.createenum;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.refactoring.model.UsageEntry;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.preview.UsageSource;
import oracle.jdevimpl.refactoring.util.FindMemberUsages;

/**
 * Realises the logic of the Create Enumeration operation.
 */
public class CreateEnumOperation implements UsageSource 
{
    private Context _context;
    private String _fqEnumName;
    private JavaField[] _javaFields;
    private UsageModel _usageModel;
    /**
     * These usage types are stored on each entry, and doRefactoring switches on them to choose
     * between deleting a field and rewriting an access.
     */
    private static final int USAGE_TYPE_DEF = 0;
    private static final int USAGE_TYPE_REF = 1;

    public CreateEnumOperation(Context context, String fqEnumName, JavaField[] javaFields)
    {
        _context = context;
        _fqEnumName = fqEnumName;
        _javaFields = javaFields;
    }

    public Context getContext()
    {
        return _context;
    }

    public String getShortTitle()
    {
        return "Create Enumeration";
    }

    public String getLongTitle()
    {
        return "Create Enumeration";
    }

    public boolean canSearch()
    {
        return true;
    }

    /**
     * Find all references to the members being extracted to the enumeration and add them to the usage model.
     * @return true
     */
    public boolean doSearch()
    {
        // A new model is made for each search, so calling doSearch again does not add duplicate
        // entries.
        _usageModel = new UsageModel();

        Project definingProject = getContext().getProject();

        // Add the fields to be moved to the usage model
        for (int i=0;i<_javaFields.length;i++) {
            JavaField javaField = _javaFields[i];
            SourceFieldVariable sourceFieldVariable = (SourceFieldVariable)javaField.getSourceElement();
            UsageEntry usageEntry = new UsageEntry(definingProject, sourceFieldVariable, USAGE_TYPE_DEF, UsageEntry.VALIDITY_BUFFER);
            // The user object is the node that doRefactoring edits later, so it must be the source
            // element itself.
            usageEntry.setUserObject(sourceFieldVariable);
            _usageModel.addUsageEntry(usageEntry);
        }

        // Field accesses are searched in each project that Util.getDependentProjects returns for
        // the workspace and the current project.
        HashSet dependentProjects = Util.getDependentProjects(_context.getWorkspace(), _context.getProject());

        for (Iterator iterator = dependentProjects.iterator();iterator.hasNext();) {
            Project project = (Project)iterator.next();
            searchFieldsUsages(project, _usageModel);
        }

        ArrayList usageEntries = _usageModel.getUsageEntries();
        for (int i=0;i<usageEntries.size();i++) {
            UsageEntry usageEntry = (UsageEntry)usageEntries.get(i);
            SourceElement sourceElement = (SourceElement)usageEntry.getUserObject();
            SourceFile owningSourceFile = sourceElement.getOwningSourceFile();
            System.out.println("Usage in " + owningSourceFile.hashCode());
        }

        return true;
    }

    /**
     * Find all references to any of the members being extracted to the enumeration in the specified Project
     * and add them to the usage model.
     * @param project
     * @param usageModel
     */
    private void searchFieldsUsages(Project project, UsageModel usageModel)
    {
        // One search per project covers all the selected fields together; only the third list is
        // passed to the listener, so only field accesses are collected.
        FindMemberUsages findMemberUsages = new FindMemberUsages(_javaFields);
        ArrayList fieldAccesses = new ArrayList();
        FindMemberUsages.FillListsUsageListener usageListener = 
            new FindMemberUsages.FillListsUsageListener(null, null, fieldAccesses);

        findMemberUsages.findMemberUsages(project, usageListener);

        // Each access found becomes a reference entry tied to the project where it was found.
        for (int i=0;i<fieldAccesses.size();i++) {
            SourceExpression sourceExpression = (SourceExpression)fieldAccesses.get(i);
            UsageEntry usageEntry = new UsageEntry(project, sourceExpression, USAGE_TYPE_REF, UsageEntry.VALIDITY_BUFFER);
            usageEntry.setUserObject(sourceExpression);
            usageModel.addUsageEntry(usageEntry);
        }
    }

    /**
     * @return the usage model for the currently extracted members
     */
    public UsageModel getUsageModel()
    {
        return _usageModel;
    }

    /**
     * Uses the object model to perform the refactoring. The extracted fields are removed and all uses are
     * replaced to reference the new enumeration.
     */
    public boolean doRefactoring()
    {
        // _usageModel is null until doSearch has run, so that call must come first.
        UsageModel usageModel = getUsageModel();
        ArrayList usageEntries = usageModel.getUsageEntries();
        RefactoringCommandSupport refactoringCommandSupport = new RefactoringCommandSupport();

        try
        {
            for (int i = 0; i < usageEntries.size(); i++)
            {
                UsageEntry usageEntry = (UsageEntry)usageEntries.get(i);
                
                // Entries marked as not included, for example on the preview page, are left
                // unchanged.
                if (usageEntry.isIncluded())
                {
                    SourceElement sourceElement = (SourceElement)usageEntry.getUserObject();
                    SourceFile owningSourceFile = sourceElement.getOwningSourceFile();
                    // Each entry's source file is added to the transaction before it is edited.
                    refactoringCommandSupport.beginTransaction(owningSourceFile);
                    
                    SourceFactory factory = owningSourceFile.getFactory();

                    switch (usageEntry.getUsageType()) {
                    case USAGE_TYPE_DEF: {
                        SourceFieldVariable sourceFieldVariable = (SourceFieldVariable)sourceElement;
                        // A definition entry deletes the field declaration from its class.
                        sourceFieldVariable.removeSelf();
                    } break;
                    case USAGE_TYPE_REF: {
                        SourceExpression fieldAccess = (SourceExpression)sourceElement;

                        switch (fieldAccess.getSymbolKind()) {
                            // Only the final name of the dotted access is kept. For example, with
                            // enum "p.Color", an access Consts.RED becomes p.Color.RED.
                            case 49: { // qualified field access
                                SourceDotExpression dotExpression = (SourceDotExpression)fieldAccess;
                                String name = dotExpression.getName();
                                String fqName = _fqEnumName + "." + name;
                                SourceExpression enumAccess = factory.createExpression(fqName);
                                dotExpression.replaceSelf(enumAccess);
                            } break;

                            case 57: { // simple name
                                // A bare name is prefixed in the same way, so RED becomes
                                // p.Color.RED; other symbol kinds are left as they are.
                                String fqName = _fqEnumName + "." + fieldAccess.getText();
                                SourceExpression enumAccess = factory.createExpression(fqName);
                                fieldAccess.replaceSelf(enumAccess);
                            } break;
                        } // switch

                    } break;

                    default:
                    ;
                    } // switch
                }
            }

            // The commit comes only after every entry has been handled, so an exception partway
            // leaves nothing committed; abort runs instead and the method returns false.
            refactoringCommandSupport.commit(getContext(), "Create Enumeration");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            refactoringCommandSupport.abort();
            return false;
        }

        return true;
    }

}
