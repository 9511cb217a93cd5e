/*
 * Keeps saved debugger breakpoints in step with Java refactorings: renaming a method, renaming a
 * field with its getter and setter, moving classes, and safely deleting classes. The refactoring
 * engine first calls chooseURLs once per project. That call stores one RefactoringOperation on the
 * SearchOperation, scans the project's, the active workspace's and the global breakpoint lists,
 * and records which breakpoints the change touches, together with the old names needed later.
 * doChanges then fetches that same object and, for each recorded breakpoint, runs a command
 * through the IDE command processor that rewrites or removes the breakpoint and notifies
 * JDebugger. The two phases share state only through that stored object.
 */
package oracle.jdevimpl.runner.debug;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Command;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.refactoring.criteria.MoveClassesCriteria;
import oracle.jdeveloper.refactoring.criteria.RenameFieldCriteria;
import oracle.jdeveloper.refactoring.criteria.RenameMethodCriteria;
import oracle.jdeveloper.refactoring.criteria.SafeDeleteClassesCriteria;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.runner.Source;

/**
 * Refactoring participant for breakpoints. Its chooseURLs result names only the saved-breakpoints
 * file as affected, and findUsages contributes no usage model.
 */
public class BreakpointRefactoringHandler extends URLRefactoringHandler {
    
    /**
     * Key under which the per-operation RefactoringOperation is kept on the SearchOperation, so
     * chooseURLs and doChanges, which are called separately, reach the same state.
     */
    private static final String REFACTORING_OPERATION =
        "DebuggerRefactoringOperation";
    
    /**
     * Holds the state of one refactoring across its two phases. Each *_chooseUrls method fills
     * projectToAffectedBreakpoints and the old-name fields, and the matching *_doChanges method
     * reads them back. They must be called in that order for the same project, because doChanges
     * looks up the project's set without a null check.
     */
    private static final class RefactoringOperation {
        
        /**
         * Breakpoints selected per project by the choose phase. Each choose method puts an entry,
         * possibly an empty set, before it scans, so doChanges finds a collection for every
         * project that was chosen.
         */
        private Map<Project,Collection<Breakpoint>> projectToAffectedBreakpoints =
            new HashMap();
        
        /**
         * Source URL resolved during the choose phase for breakpoints of type 0, which store a
         * package and a file name rather than a URL. The change phase reuses this URL instead of
         * resolving the file again.
         */
        private Map<Breakpoint,URL> bpToUrl = new HashMap();
        
        /**
         * Names captured from the refactored member before the rename. They belong to the
         * operation, not to a project, so each choose call overwrites them and the change phase
         * uses the values left by the last one. The getter and setter fields are set only when the
         * criteria describe such a method.
         */
        private String className;
        private String oldMethodName;
        private String oldFullMethodName;
        private String oldGetterName;
        private String oldFullGetterName;
        private String oldSetterName;
        private String oldFullSetterName;
        private String oldFieldName;
        
        /**
         * Gathers the breakpoints that may refer to code in prj: those listed under the project's
         * URL, those under the active workspace's URL when prj is the active project, and the
         * global list. Collecting into a HashSet means a breakpoint found under more than one key
         * is handled once. A null prj skips the project lookup.
         */
        private Collection<Breakpoint> getRefactorableBreakpoints(Project prj){
            Collection<Breakpoint> refactorableBreakpoints = new HashSet();
            Map<Project,List<Breakpoint>> allBreakpoints = Breakpoint.allBreakpoints();
            // synchronize access to allBreakpoints
            synchronized(allBreakpoints) {
                if(prj != null){
                    List<Breakpoint> projectBreakpoints = allBreakpoints.get(prj.getURL());
                    if(projectBreakpoints != null){
                        refactorableBreakpoints.addAll(projectBreakpoints);
                    }
                }
                
                // The workspace list is considered only for the active project, because the
                // workspace is taken from Ide's active workspace.
                if(prj == Ide.getActiveProject()){
                    Workspace ws = Ide.getActiveWorkspace();
                    if(ws != null){
                        List<Breakpoint> workspaceBreakpoints = allBreakpoints.get(ws.getURL());
                        if(workspaceBreakpoints != null){
                            refactorableBreakpoints.addAll(workspaceBreakpoints);
                        }
                    }
                }
                
                // Global breakpoints are added for every project, whatever prj is.
                List<Breakpoint> globalBreakpoints = allBreakpoints.get(Breakpoint.GlobalBreakpointsKey);
                if(globalBreakpoints != null){
                    refactorableBreakpoints.addAll(globalBreakpoints);
                }
            }
            return refactorableBreakpoints;
        }
        
        /**
         * Builds the signature string that type 7 breakpoints store. It writes the return type's
         * raw name and a space if present, then Class.method, then the parameter raw names joined
         * by ", " in parentheses. For example, return type "int", oldClassDotMethod "p.A.foo" and
         * parameters "String" and "int" give "int p.A.foo(String, int)". With no return type there
         * is no leading space.
         */
        private String getFullMethodName(JavaMethod jm, String oldClassDotMethod){
            StringBuilder builder = new StringBuilder();
            JavaType returnType = null;
            returnType = jm.getReturnType();
            if (returnType != null){
                builder.append(returnType.getRawName());
                builder.append(" ");
            }
            builder.append(oldClassDotMethod);
            
            builder.append("(");
            JavaType[] args = jm.getParameterTypes();
            List<String> names = new ArrayList(args.length);
            
            // Parameters whose type or raw name is null are dropped, so the joining loop below
            // only separates names that exist and never leaves a stray comma.
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    String rawName = args[i].getRawName();
                    if (rawName != null) {
                        names.add(rawName);
                    }
                }
            }
            for (int i = 0; i < names.size(); i++) {
                builder.append(names.get(i));
                if (i + 1 < names.size()) {
                    builder.append(", ");
                }
            }
            
            builder.append(")");
            
            return builder.toString();
        }
        
        /**
         * Choose phase for a method rename. It resolves the method through the project's
         * JavaManager, keeps its owning class and old name, and selects breakpoints whose method
         * string matches. Type 1 compares the short Class.method form, which ignores parameters,
         * while type 7 needs the exact full signature from getFullMethodName. Returns whether
         * anything matched.
         */
        boolean refactorRenameMethod_chooseUrls(Project prj, RenameMethodCriteria crit){
            Collection<Breakpoint> affectedBreakpoints = new HashSet();
            projectToAffectedBreakpoints.put(prj, affectedBreakpoints);
            
            Collection<Breakpoint> breakpoints = getRefactorableBreakpoints(prj);
            
            JavaManager jman = JavaManager.getJavaManager(prj);
            JavaMethod jm = crit.getMethodDescription().getJavaMethod(jman);
            // The qualified owning class name and the old name are kept in fields because the
            // change phase needs them after the criteria have moved on.
            this.className = jm.getOwningClass().getQualifiedName();
            this.oldMethodName = jm.getName();
            
            String oldClassDotMethod = className + '.' + oldMethodName;
            this.oldFullMethodName = getFullMethodName(jm, oldClassDotMethod);
            
            // Breakpoints of other types are not matched for a method rename.
            for(Breakpoint bp: breakpoints){
                switch(bp.getType()){
                    case 1:
                        String bpClassDotMethod = bp.getMethod();
                        if(bpClassDotMethod.equals(oldClassDotMethod)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    case 7:
                        String bpFullMethodName = bp.getMethod();
                        if(bpFullMethodName.equals(oldFullMethodName)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                }
            }
            
            return !affectedBreakpoints.isEmpty();
        }
        
        /**
         * Choose phase for a field rename, which may also rename the field's getter and setter.
         * Type 1 and type 7 breakpoints are matched against the getter first and then the setter,
         * in short and full form as for a method rename. Type 6 breakpoints are matched on owning
         * class and field name. A null getter or setter description leaves that accessor's names
         * unset here, and the loop guards each comparison with a null check on oldGetterName or
         * oldSetterName.
         */
        boolean refactorRenameField_chooseUrls(Project prj, RenameFieldCriteria crit){
            Collection<Breakpoint> affectedBreakpoints = new HashSet();
            projectToAffectedBreakpoints.put(prj, affectedBreakpoints);
            
            Collection<Breakpoint> breakpoints = getRefactorableBreakpoints(prj);
            
            JavaManager jman = JavaManager.getJavaManager(prj);
            JavaField jf = crit.getFieldDescription().getJavaField(jman);
            this.className = jf.getOwningClass().getQualifiedName();
            this.oldFieldName = jf.getName();
            String oldClassDotGetter = null;
            MethodDescription getterDescription = crit.getGetterDescription();
            if(getterDescription != null){
                JavaMethod jm = getterDescription.getJavaMethod(jman);
                this.oldGetterName = jm.getName();
                oldClassDotGetter = className + '.' + oldGetterName;;
                this.oldFullGetterName = getFullMethodName(jm, oldClassDotGetter);
            }
            String oldClassDotSetter = null;
            MethodDescription setterDescription = crit.getSetterDescription();
            if(setterDescription != null){
                JavaMethod jm = setterDescription.getJavaMethod(jman);
                this.oldSetterName = jm.getName();
                oldClassDotSetter = className + '.' + oldSetterName;;
                this.oldFullSetterName = getFullMethodName(jm, oldClassDotSetter);
            }
            
            for(Breakpoint bp: breakpoints){
                switch(bp.getType()){
                    case 1:
                        String bpClassDotMethod = bp.getMethod();
                        if((oldGetterName != null) && bpClassDotMethod.equals(oldClassDotGetter)){
                            affectedBreakpoints.add(bp);
                        }else if((oldSetterName != null) && bpClassDotMethod.equals(oldClassDotSetter)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    case 7:
                        String bpFullMethodName = bp.getMethod();
                        if((oldGetterName != null) && bpFullMethodName.equals(oldFullGetterName)){
                            affectedBreakpoints.add(bp);
                        }else if((oldSetterName != null) && bpFullMethodName.equals(oldFullSetterName)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    case 6:
                        // A type 6 breakpoint is chosen only when both the owning class and the
                        // field name match, so a field with the same name in another class is left
                        // alone.
                        String bpClassName = bp.getClassName();
                        String bpFieldName = bp.getFieldName();
                        if(bpClassName.equals(className) && bpFieldName.equals(oldFieldName)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                }
            }
            
            return !affectedBreakpoints.isEmpty();
        }
        
        /**
         * Choose phase for moving classes. Each breakpoint type is tested by what it stores. Type
         * 0 resolves its package and file to a source URL and checks it against the old URLs, and
         * type 5 checks its own URL. Types 1, 2, 4, 6 and 7 pass a class name to
         * crit.isMovedClass. For type 0 the resolved URL is remembered in bpToUrl for the change
         * phase.
         */
        boolean refactorMoveClasses_chooseUrls(Project prj, MoveClassesCriteria crit){
            Collection<Breakpoint> affectedBreakpoints = new HashSet();
            projectToAffectedBreakpoints.put(prj, affectedBreakpoints);
            
            Collection<Breakpoint> breakpoints = getRefactorableBreakpoints(prj);
            
            // A List view of the old URLs, so that contains can test membership.
            List oldUrls = Arrays.asList(crit.getOldUrls());
            
            // Source files for type 0 breakpoints are resolved against the active workspace and
            // this project.
            Workspace ws = Ide.getActiveWorkspace();
            for(Iterator it = breakpoints.iterator();it.hasNext();){
                Breakpoint bp = (Breakpoint) it.next();
                switch(bp.getType()){
                    case 0:
                        String bpPackage = bp.getPackage();
                        String bpFile = bp.getFile();
                        URL bpUrl = Source.findSourceFile(ws, prj, bpPackage, bpFile);
                        if(bpUrl != null && oldUrls.contains(bpUrl)){
                            affectedBreakpoints.add(bp);
                            bpToUrl.put(bp, bpUrl);
                        }
                        break;
                    case 1:
                        String bpClassDotMethod = bp.getMethod();
                        // The class is everything before the last dot, so "p.A.foo" yields "p.A".
                        // A string without a dot is skipped.
                        int iLastDot = bpClassDotMethod.lastIndexOf('.');
                        if(iLastDot != -1){
                            String bpClassName = bpClassDotMethod.substring(0, iLastDot);
                            // isMovedClass decides membership here; the change phase later maps
                            // the name through the parallel old and new name arrays.
                            if(crit.isMovedClass(bpClassName)){
                                affectedBreakpoints.add(bp);
                            }
                        }
                        break;
                    case 2:
                        String bpExceptionClassName = bp.getException();
                        if(crit.isMovedClass(bpExceptionClassName)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    case 4:
                        String bpClassName = bp.getClassName();
                        if(crit.isMovedClass(bpClassName)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    case 5:
                        bpUrl = bp.getURL();
                        if(oldUrls.contains(bpUrl)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    case 6:
                        bpClassName = bp.getClassName();
                        if(crit.isMovedClass(bpClassName)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    case 7:
                        String bpFullMethodName = bp.getMethod();
                        // The class is cut out of the full signature. The last space before "("
                        // ends the return type, and the last dot before "(" ends the class. For
                        // "int p.A.foo(String)" the space is at 3, so iClass is 4, the dot is at
                        // 7, and the class is "p.A". Searching backwards from "(" keeps dots
                        // inside parameter types out of the result. With no return type,
                        // lastIndexOf gives -1 and iClass becomes 0.
                        int iSignature = bpFullMethodName.indexOf("(");
                        if(iSignature != -1){
                            int iClass = bpFullMethodName.lastIndexOf(" ", iSignature) + 1;
                            if(iClass != -1){
                                int iDot = bpFullMethodName.lastIndexOf(".", iSignature);
                                if(iDot != -1){
                                    bpClassName = bpFullMethodName.substring(iClass, iDot);
                                    if(crit.isMovedClass(bpClassName)){
                                        affectedBreakpoints.add(bp);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            
            return !affectedBreakpoints.isEmpty();
        }
        
        /**
         * Choose phase for a safe delete. It uses the same per-type tests as the move case, but
         * checks against sets of the deleted URLs and fully qualified class names taken directly
         * from the criteria instead of calling crit.isMovedClass. Each case has its own block, so
         * local names can be reused.
         */
        boolean refactorSafeDeleteClasses_chooseUrls(Project prj, SafeDeleteClassesCriteria crit){
            Collection<Breakpoint> affectedBreakpoints = new HashSet();
            projectToAffectedBreakpoints.put(prj, affectedBreakpoints);
            
            Collection<Breakpoint> breakpoints = getRefactorableBreakpoints(prj);
            
            // Sets make the per-breakpoint contains checks constant time instead of a scan over
            // the arrays.
            Collection urls = getHashSet(crit.getUrls());
            Collection fqClassNames = getHashSet(crit.getFqClassNames());
            
            for(Breakpoint bp : breakpoints){
                switch(bp.getType()){
                    case 0: {
                        String bpPackage = bp.getPackage();
                        String bpFile = bp.getFile();
                        Workspace ws = Ide.getActiveWorkspace();
                        URL bpUrl = Source.findSourceFile(ws, prj, bpPackage, bpFile);
                        if(bpUrl != null && urls.contains(bpUrl)){
                            affectedBreakpoints.add(bp);
                            bpToUrl.put(bp, bpUrl);
                        }
                        break;
                    }
                    case 1: {
                        String bpClassDotMethod = bp.getMethod();
                        int iLastDot = bpClassDotMethod.lastIndexOf('.');
                        if(iLastDot != -1){
                            String bpClassName = bpClassDotMethod.substring(0, iLastDot);
                            if(fqClassNames.contains(bpClassName)){
                                affectedBreakpoints.add(bp);
                            }
                        }
                        break;
                    }
                    case 2: { 
                        String bpExceptionClassName = bp.getException();
                        if(fqClassNames.contains(bpExceptionClassName)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    }
                    case 4: { 
                        String bpClassName = bp.getClassName();
                        if(fqClassNames.contains(bpClassName)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    }
                    case 5: { 
                        URL bpUrl = bp.getURL();
                        if(urls.contains(bpUrl)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    }
                    case 6: { 
                        String bpClassName = bp.getClassName();
                        if(fqClassNames.contains(bpClassName)){
                            affectedBreakpoints.add(bp);
                        }
                        break;
                    }
                    case 7: { 
                        String bpFullMethodName = bp.getMethod();
                        int iSignature = bpFullMethodName.indexOf("(");
                        if(iSignature != -1){
                            int iClass = bpFullMethodName.lastIndexOf(" ", iSignature) + 1;
                            if(iClass != -1){
                                int iDot = bpFullMethodName.lastIndexOf(".", iSignature);
                                if(iDot != -1){
                                    String bpClassName = bpFullMethodName.substring(iClass, iDot);
                                    if(fqClassNames.contains(bpClassName)){
                                        affectedBreakpoints.add(bp);
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
            
            return !affectedBreakpoints.isEmpty();
        }
        
        /**
         * Wraps the array in a HashSet, so duplicate entries collapse to one.
         */
        private <T> HashSet<T> getHashSet(T[] array){
            return new HashSet(Arrays.asList(array));
        }
        
        /**
         * Prefix for command ids. Appending the counter gives each command made by this operation
         * a distinct id, such as DebugRefactorBreakpoint0 and DebugRefactorBreakpoint1. The
         * counter lives in the operation, so a new operation starts again from 0.
         */
        private final String REFACTOR_BREAKPOINT_CMD_PREFIX = "DebugRefactorBreakpoint";
        private int countRefactorBreakpointCommands = 0;
        
        /**
         * Base for the per-breakpoint commands run by the change phase. Each subclass overrides
         * doit, and those for renames and moves also override undo. All of them work on the
         * breakpoint held in _bp.
         */
        private abstract class RefactorBreakpointCommand extends Command {
            
            protected Breakpoint _bp;
            
            /**
             * Takes the next id from the counter, so commands are created one at a time. The
             * remaining arguments go to Command as given, and each command gets a fresh IDE
             * context.
             */
            private RefactorBreakpointCommand(final Breakpoint bp) {
                super(Ide.findOrCreateCmdID(REFACTOR_BREAKPOINT_CMD_PREFIX
                    + countRefactorBreakpointCommands++), 3, DbgArb.getString(852));
                _bp = bp;
                setContext(Context.newIdeContext());
            }
        }
        
        /**
         * Change phase for a method rename. It derives the new short and full names from the
         * fields set in the choose phase. It then wraps each chosen breakpoint in a command whose
         * doit writes the new name and whose undo writes the old one back, each only if the
         * breakpoint still holds the name it expects.
         */
        boolean refactorRenameMethod_doChanges(Project prj, RenameMethodCriteria crit){
           
            final String oldClassDotMethod = className + '.' + oldMethodName;
            final String newMethodName = crit.getMemberNameAfter();
            final String newClassDotMethod = className + '.' + newMethodName;
            // The method name in the full signature lies between the last dot before "(" and the
            // "(" itself. For "int p.A.foo(String, int)" renamed to bar, iMethod points at "f" and
            // the result is "int p.A.bar(String, int)", which keeps the return type, class and
            // parameters.
            final int iSignature =  oldFullMethodName.indexOf("(");
            final int iMethod =  oldFullMethodName.lastIndexOf(".", iSignature) + 1;
            final String newFullMethodName =  oldFullMethodName.substring(0, iMethod) + newMethodName + oldFullMethodName.substring(iSignature);
            
            // The set recorded for this project by refactorRenameMethod_chooseUrls. The choose
            // phase must have run for prj, or this is null.
            Collection<Breakpoint> affectedBreakpoints = projectToAffectedBreakpoints.get(prj);
            for(final Breakpoint bp: affectedBreakpoints){
                invoke(new RefactorBreakpointCommand(bp) { 
                    public int doit() throws Exception {
                        // The name is checked again when the command runs, so a breakpoint changed
                        // since the choose phase is left alone. On a match the breakpoint is
                        // updated and JDebugger is told about it.
                        switch(_bp.getType()){
                            case 1:
                                String bpClassDotMethod = _bp.getMethod();
                                if(bpClassDotMethod.equals(oldClassDotMethod)){
                                    _bp.setMethod(newClassDotMethod);
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 7:
                                
                                String bpFullMethodName = _bp.getMethod();
                                if(bpFullMethodName.equals(oldFullMethodName)){
                                    // The current offset is passed back unchanged, so only the
                                    // signature changes.
                                    _bp.setMethodOffset(newFullMethodName, _bp.getOffset());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                        }
                        return 0;
                    }

                    // Mirror of doit: it matches the new names and restores the old ones, so undo
                    // only touches breakpoints that are still in the renamed state.
                    public int undo() throws Exception {
                        switch(_bp.getType()){
                            case 1:
                                String bpClassDotMethod = _bp.getMethod();
                                if(bpClassDotMethod.equals(newClassDotMethod)){
                                    _bp.setMethod(oldClassDotMethod);
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 7:
                                String bpFullMethodName = _bp.getMethod();
                                if(bpFullMethodName.equals(newFullMethodName)){
                                    _bp.setMethodOffset(oldFullMethodName, _bp.getOffset());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                        }
                        return 0;
                    }
                });
            }
            
            return true;
        }
        
        /**
         * Change phase for a field rename. It computes the new field name and the new short and
         * full accessor names the same way as a method rename. It then issues one command per
         * chosen breakpoint that renames the method strings of types 1 and 7 and the field held by
         * type 6 breakpoints.
         */
        boolean refactorRenameField_doChanges(Project prj, RenameFieldCriteria crit){
            final String newFieldName = crit.getMemberNameAfter();
            
            // getter and setter may be absent, leaving their old full names null
            final String oldClassDotGetter = className + '.' + oldGetterName;
            // When oldGetterName is null, this still builds a string ending in "null", but each
            // use below sits behind an oldGetterName null check.
            final String newGetterName = crit.getGetterNameAfter();
            final String newClassDotGetter = className + '.' + newGetterName;
            // When there is no old full getter, the indexes fall back to -1 and the full name to
            // null; the ternaries keep indexOf and substring from running on null. Example:
            // "String p.A.getX()" with new name getY gives "String p.A.getY()".
            final int iSignatureG =  oldFullGetterName != null ? oldFullGetterName.indexOf("(") : -1;
            final int iMethodG =  oldFullGetterName != null ? oldFullGetterName.lastIndexOf(".", iSignatureG) + 1 : -1;
            final String newFullGetterName =  oldFullGetterName != null ? oldFullGetterName.substring(0, iMethodG) + newGetterName + oldFullGetterName.substring(iSignatureG) : null;
            
            final String oldClassDotSetter = className + '.' + oldSetterName;
            final String newSetterName = crit.getSetterNameAfter();
            final String newClassDotSetter = className + '.' + newSetterName;
            // The setter name is derived the same way: "void p.A.setX(int)" with new name setY
            // becomes "void p.A.setY(int)".
            final int iSignatureS =  oldFullSetterName != null ? oldFullSetterName.indexOf("(") : -1;
            final int iMethodS =  oldFullSetterName != null ? oldFullSetterName.lastIndexOf(".", iSignatureS) + 1 : -1;
            final String newFullSetterName =  oldFullSetterName != null ? oldFullSetterName.substring(0, iMethodS) + newSetterName + oldFullSetterName.substring(iSignatureS) : null;
            
            Collection<Breakpoint> affectedBreakpoints = projectToAffectedBreakpoints.get(prj);
            for(final Breakpoint bp: affectedBreakpoints){
                invoke(new RefactorBreakpointCommand(bp) {
                    // As in the choose phase, the getter is tried before the setter, so one
                    // breakpoint is renamed at most once per run.
                    public int doit() throws Exception {
                        switch(_bp.getType()){
                            case 1:
                                String bpClassDotMethod = _bp.getMethod();
                                if((oldGetterName != null) && bpClassDotMethod.equals(oldClassDotGetter)){
                                    _bp.setMethod(newClassDotGetter);
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }else if((oldSetterName != null) && bpClassDotMethod.equals(oldClassDotSetter)){
                                    _bp.setMethod(newClassDotSetter);
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 6:
                                String bpClassName = _bp.getClassName();
                                String bpFieldName = _bp.getFieldName();
                                if(bpClassName.equals(className) && bpFieldName.equals(oldFieldName)){
                                    // The access and modify flags are read and passed back, so
                                    // only the field name changes. The class name is kept as it
                                    // is.
                                    _bp.setWatchpoint(bpClassName, newFieldName, _bp.isAccess(), _bp.isModify());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 7:
                                String bpFullMethodName = _bp.getMethod();
                                if((oldGetterName != null) && bpFullMethodName.equals(oldFullGetterName)){
                                    _bp.setMethodOffset(newFullGetterName, _bp.getOffset());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }else if((oldSetterName != null) && bpFullMethodName.equals(oldFullSetterName)){
                                    _bp.setMethodOffset(newFullSetterName, _bp.getOffset());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                        }
                        return 0;
                    }
                    
                    // Reverses doit by matching the new names. For type 6, the field must equal
                    // newFieldName under the same class before oldFieldName is restored.
                    public int undo() throws Exception {
                        switch(_bp.getType()){
                            case 1:
                                String bpClassDotMethod = _bp.getMethod();
                                if((oldGetterName != null) && bpClassDotMethod.equals(newClassDotGetter)){
                                    _bp.setMethod(oldClassDotGetter);
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }else if((oldSetterName != null) && bpClassDotMethod.equals(newClassDotSetter)){
                                    _bp.setMethod(oldClassDotSetter);
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 6:
                                String bpClassName = _bp.getClassName();
                                String bpFieldName = _bp.getFieldName();
                                if(bpClassName.equals(className) && bpFieldName.equals(newFieldName)){
                                    _bp.setWatchpoint(bpClassName, oldFieldName, _bp.isAccess(), _bp.isModify());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 7:
                                String bpFullMethodName = _bp.getMethod();
                                if((oldGetterName != null) && bpFullMethodName.equals(newFullGetterName)){
                                    _bp.setMethodOffset(oldFullGetterName, _bp.getOffset());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }else if((oldSetterName != null) && bpFullMethodName.equals(newFullSetterName)){
                                    _bp.setMethodOffset(oldFullSetterName, _bp.getOffset());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                        }
                        return 0;
                    }
                });
            }
            
            return true;
        }
        
        /**
         * Change phase for moving classes. Each command maps the breakpoint's URL or class name
         * through parallel arrays from the criteria. The entry's index in the old list selects the
         * entry at the same index in the new list, and undo does the reverse lookup.
         */
        boolean refactorMoveClasses_doChanges(Project prj, MoveClassesCriteria crit){
            final List oldUrls = Arrays.asList(crit.getOldUrls());
            final List newUrls = Arrays.asList(crit.getNewUrls());
            
            final List oldClassNames = Arrays.asList(crit.getFqOldClassesNames());
            final List newClassNames = Arrays.asList(crit.getFqNewClassesNames());
            
            Collection<Breakpoint> affectedBreakpoints = projectToAffectedBreakpoints.get(prj);
            for(final Breakpoint bp: affectedBreakpoints){
                invoke(new RefactorBreakpointCommand(bp) {
                    
                    // Per-command record of the type 0 change. It is set only when doit rewrites
                    // the package and file, and undo reads it to put the old values back.
                    String savedOldPackage;
                    String savedOldFile;
                    String savedNewPackage;
                    String savedNewFile;
                    
                    public int doit() throws Exception {
                                                    
                        int index;
                        switch(_bp.getType()){
                            case 0: {
                                String bpPackage = _bp.getPackage();
                                String bpFile = _bp.getFile();
                                // Uses the URL resolved in the choose phase. The package and file
                                // are read first so they can be saved for undo.
                                URL bpUrl = (URL) bpToUrl.get(_bp);
                                if(bpUrl != null){
                                    index = oldUrls.indexOf(bpUrl);
                                    if(index != -1){
                                        URL newUrl = (URL) newUrls.get(index);
                                        // The new package comes from the new file's parent folder,
                                        // taken relative to the project source path, with slashes
                                        // turned into dots. If the relative path is "q/r/", the
                                        // trailing dot of "q.r." is trimmed to give "q.r". A
                                        // parent outside the source path gives null, and the
                                        // breakpoint is left as it was.
                                        URL newParentUrl = URLFileSystem.getParent(newUrl);
                                        URLPath sourcePath = PathsConfiguration.getInstance(prj).getProjectSourcePath();
                                        String relativePath = sourcePath.toRelativePath(newParentUrl);
                                        if(relativePath != null){
                                            String newPackage = relativePath.replace('/', '.');
                                            if (newPackage.endsWith(".")) {
                                                newPackage = newPackage.substring(0, newPackage.length() - 1);
                                            }
                                            String newFile = URLFileSystem.getFileName(newUrl);
                                            // The line number is carried over; only the package
                                            // and file change.
                                            _bp.setPackageFileLine(newPackage, newFile, _bp.getLine());
                                            JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                            
                                            savedOldPackage = bpPackage;
                                            savedOldFile = bpFile;
                                            savedNewPackage = newPackage;
                                            savedNewFile = newFile;
                                        }
                                    }
                                }
                                break;
                            } 
                            case 1:
                                // Only the class part before the last dot is mapped: "p.A.foo"
                                // with p.A moved to q.A becomes "q.A.foo".
                                String bpClassDotMethod = _bp.getMethod();
                                int iLastDot = bpClassDotMethod.lastIndexOf('.');
                                if(iLastDot != -1){
                                    String bpClassName = bpClassDotMethod.substring(0, iLastDot);
                                    index = oldClassNames.indexOf(bpClassName);
                                    if(index != -1){
                                        // The new name sits at the same index in the new names
                                        // list as the old name does in the old list.
                                        String newClassName = (String) newClassNames.get(index);
                                        String newClassDotMethod = newClassName + '.' + bpClassDotMethod.substring(iLastDot + 1);
                                        _bp.setMethod(newClassDotMethod);
                                        JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                    }
                                }
                                break;
                            // The caught and uncaught flags are kept; only the exception class
                            // name is replaced.
                            case 2:
                                String bpExceptionClassName = _bp.getException();
                                index = oldClassNames.indexOf(bpExceptionClassName);
                                if(index != -1){
                                    String newClassName = (String) newClassNames.get(index);
                                    _bp.setException(newClassName, _bp.isCaught(), _bp.isUncaught());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 4:
                                String bpClassName = _bp.getClassName();
                                index = oldClassNames.indexOf(bpClassName);
                                if(index != -1){
                                    String newClassName = (String) newClassNames.get(index);
                                    _bp.setClassName(newClassName);
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            // Type 5 breakpoints hold a URL directly, so the new URL at the same
                            // index replaces it and the line is kept.
                            case 5:
                                URL bpUrl = _bp.getURL();
                                index = oldUrls.indexOf(bpUrl);
                                if(index != -1){
                                    URL newUrl = (URL) newUrls.get(index);
                                    _bp.setURLLine(newUrl, _bp.getLine());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 6:
                                bpClassName = _bp.getClassName();
                                index = oldClassNames.indexOf(bpClassName);
                                if(index != -1){
                                    String newClassName = (String) newClassNames.get(index);
                                    _bp.setWatchpoint(newClassName, _bp.getFieldName(), _bp.isAccess(), _bp.isModify());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            // Uses the same split as the choose phase but without the -1 checks.
                            // It relies on the choose phase having accepted only strings with "("
                            // and a dot before it. "int p.A.foo(String)" with p.A moved to q.A
                            // becomes "int q.A.foo(String)", since the prefix up to iClass and the
                            // rest from iDot are kept.
                            case 7:
                                String bpFullMethodName = _bp.getMethod();
                                int iSignature = bpFullMethodName.indexOf("(");
                                int iClass = bpFullMethodName.lastIndexOf(" ", iSignature) + 1;
                                int iDot = bpFullMethodName.lastIndexOf(".", iSignature);
                                bpClassName = bpFullMethodName.substring(iClass, iDot);
                                index = oldClassNames.indexOf(bpClassName);
                                if(index != -1){
                                    String newClassName = (String) newClassNames.get(index);
                                    String newFullMethodName = bpFullMethodName.substring(0, iClass) + newClassName + bpFullMethodName.substring(iDot);
                                    _bp.setMethodOffset(newFullMethodName, _bp.getOffset());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                        }
                        return 0;
                    }
                    
                    // Undo looks each name or URL up in the new lists and restores the entry at
                    // the same index in the old lists.
                    public int undo() throws Exception {
                        
                        int index;
                        switch(_bp.getType()){
                            case 0: {
                                String bpPackage = _bp.getPackage();
                                String bpFile = _bp.getFile();
                                // Type 0 is undone from the values saved by doit rather than by
                                // recomputing the package. It acts only when the breakpoint's
                                // current package and file are the ones doit saved.
                                if(bpPackage == savedNewPackage && bpFile == savedNewFile){
                                    _bp.setPackageFileLine(savedOldPackage, savedOldFile, _bp.getLine());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            }
                            case 1:
                                String bpClassDotMethod = _bp.getMethod();
                                int iLastDot = bpClassDotMethod.lastIndexOf('.');
                                if(iLastDot != -1){
                                    String bpClassName = bpClassDotMethod.substring(0, iLastDot);
                                    index = newClassNames.indexOf(bpClassName);
                                    if(index != -1){
                                        String oldClassName = (String) oldClassNames.get(index);
                                        String oldClassDotMethod = oldClassName + '.' + bpClassDotMethod.substring(iLastDot + 1);
                                        _bp.setMethod(oldClassDotMethod);
                                        JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                    }
                                }
                                break;
                            case 2:
                                String bpExceptionClassName = _bp.getException();
                                index = newClassNames.indexOf(bpExceptionClassName);
                                if(index != -1){
                                    String oldClassName = (String) oldClassNames.get(index);
                                    _bp.setException(oldClassName, _bp.isCaught(), _bp.isUncaught());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 4:
                                String bpClassName = _bp.getClassName();
                                index = newClassNames.indexOf(bpClassName);
                                if(index != -1){
                                    String oldClassName = (String) oldClassNames.get(index);
                                    _bp.setClassName(oldClassName);
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 5:
                                URL bpUrl = _bp.getURL();
                                index = newUrls.indexOf(bpUrl);
                                if(index != -1){
                                    URL oldUrl = (URL) oldUrls.get(index);
                                    _bp.setURLLine(oldUrl, _bp.getLine());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 6:
                                bpClassName = _bp.getClassName();
                                index = newClassNames.indexOf(bpClassName);
                                if(index != -1){
                                    String oldClassName = (String) oldClassNames.get(index);
                                    _bp.setWatchpoint(oldClassName, _bp.getFieldName(), _bp.isAccess(), _bp.isModify());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                            case 7:
                                String bpFullMethodName = _bp.getMethod();
                                int iSignature = bpFullMethodName.indexOf("(");
                                int iClass = bpFullMethodName.lastIndexOf(" ", iSignature) + 1;
                                int iDot = bpFullMethodName.lastIndexOf(".", iSignature);
                                bpClassName = bpFullMethodName.substring(iClass, iDot);
                                index = newClassNames.indexOf(bpClassName);
                                if(index != -1){
                                    String oldClassName = (String) oldClassNames.get(index);
                                    String oldFullMethodName = bpFullMethodName.substring(0, iClass) + oldClassName + bpFullMethodName.substring(iDot);
                                    _bp.setMethodOffset(oldFullMethodName, _bp.getOffset());
                                    JDebugger.getInstance().breakpointHasBeenRefactored(_bp);
                                }
                                break;
                        }
                        return 0;
                    }
                });
            }
            
            return true;
        }

        /**
         * Change phase for a safe delete. It tests each chosen breakpoint again against the
         * deleted URLs and class names, removes it if it still matches, and then refreshes the
         * breakpoints window. This command overrides only doit.
         */
        private boolean refactorSafeDeleteClasses_doChanges(Project prj, SafeDeleteClassesCriteria crit) {
            final Collection urls = getHashSet(crit.getUrls());
            final Collection fqClassNames = getHashSet(crit.getFqClassNames());
            
            Collection<Breakpoint> affectedBreakpoints = projectToAffectedBreakpoints.get(prj);
            for(final Breakpoint bp: affectedBreakpoints){
                invoke(new RefactorBreakpointCommand(bp) {
                    
                    // removeBreakpoint starts false, so a type not listed in the switch is kept.
                    public int doit() throws Exception {
                        boolean removeBreakpoint = false;
                        switch(_bp.getType()){
                            case 0: {
                                // Type 0 is tested with the URL stored by the choose phase; a
                                // breakpoint without one is kept.
                                URL bpUrl = (URL) bpToUrl.get(_bp);
                                removeBreakpoint = (bpUrl != null) && urls.contains(bpUrl);
                                break;
                            }
                            case 1: {
                                String bpClassDotMethod = _bp.getMethod();
                                int iLastDot = bpClassDotMethod.lastIndexOf('.');
                                if(iLastDot != -1){
                                    String bpClassName = bpClassDotMethod.substring(0, iLastDot);
                                    removeBreakpoint = fqClassNames.contains(bpClassName);
                                }
                                break;
                            }
                            case 2:  
                                removeBreakpoint = fqClassNames.contains(_bp.getException());
                                break;
                            // Types 4 and 6 both keep their class in getClassName, so they share
                            // one test.
                            case 4: 
                            case 6:  
                                removeBreakpoint = fqClassNames.contains(_bp.getClassName());
                                break;
                            case 5: 
                                removeBreakpoint = urls.contains(_bp.getURL());
                                break;
                            // Same class extraction as the move case, so "int p.A.foo(String)"
                            // gives "p.A". The choose phase only selected strings in which "(" and
                            // the dot were found.
                            case 7: {
                                String bpFullMethodName = _bp.getMethod();
                                int iSignature = bpFullMethodName.indexOf("(");
                                    int iClass = bpFullMethodName.lastIndexOf(" ", iSignature) + 1;
                                    int iDot = bpFullMethodName.lastIndexOf(".", iSignature);
                                    String bpClassName = bpFullMethodName.substring(iClass, iDot);
                                    removeBreakpoint = fqClassNames.contains(bpClassName);
                                break;
                            }
                        }
                        // The window is refreshed after each removal rather than once at the end.
                        if(removeBreakpoint){
                            _bp.removeBreakpoint();
                            JDebugger.getInstance().updateBreakpointsWindow();
                        }
                        return 0;
                    }
                });
            }
            
            return true;
        }
        
        /**
         * Runs the command through the IDE command processor. Any exception is dropped, so the
         * caller's loop goes on with the next breakpoint and the change method still returns true.
         */
        private void invoke(RefactorBreakpointCommand c){
            try {
                CommandProcessor.getInstance().invoke(c);
            }catch(Exception e){}
        }
    }
    
    /**
     * First phase, called once per project. It creates the RefactoringOperation on the first call
     * for this SearchOperation and reuses it on later calls, then dispatches on the search type.
     * Search types it does not handle give false.
     */
    public HashSet chooseURLs(SearchOperation so, Project prj, ProgressIndicator pi){
        
        RefactoringOperation ro = (RefactoringOperation) so.getProperty(REFACTORING_OPERATION);
        if(ro == null){
            // Stored right away, so later calls for other projects, and doChanges, share this
            // instance.
            ro = new RefactoringOperation();        
            so.setProperty(REFACTORING_OPERATION, ro);
        }
        
        SearchCriteria sc = so.getCriteria();
        
        boolean result = false;
        switch(sc.getSearchType()){
            case SearchCriteria.TYPE_RENAME_METHOD:
                result = ro.refactorRenameMethod_chooseUrls(prj, (RenameMethodCriteria) sc);
                break;
            case SearchCriteria.TYPE_RENAME_FIELD:
                result = ro.refactorRenameField_chooseUrls(prj, (RenameFieldCriteria) sc);
                break;
            case SearchCriteria.TYPE_MOVE_CLASSES:
                result = ro.refactorMoveClasses_chooseUrls(prj, (MoveClassesCriteria) sc);
                break;
            case SearchCriteria.TYPE_SAFEDELETE_CLASS:
                result = ro.refactorSafeDeleteClasses_chooseUrls(prj, (SafeDeleteClassesCriteria) sc);
                break;
            default:
                result = false;
        }
        
        // When any breakpoint is affected, the only URL reported is the one from
        // SavedBreakpoints.getXMLURL(). Otherwise null is returned instead of an empty set.
        return result ? new HashSet(Collections.singleton(SavedBreakpoints.getXMLURL())) : null;
    }
    
    /**
     * No usage model is built, because the breakpoints to change were already gathered in
     * chooseURLs.
     */
    public UsageModel findUsages(SearchOperation so, Project prj, URL[] itemsToSearchIn, ProgressIndicator pi){
        return null;
    }
    
    /**
     * Second phase. It fetches the RefactoringOperation left by chooseURLs and runs the change
     * method for the same search type. chooseURLs must have run for this SearchOperation and
     * project; otherwise ro or the project's breakpoint set is null. Search types it does not
     * handle return false.
     */
    public boolean doChanges(SearchOperation so, UsageModel um, Project prj){
        
        RefactoringOperation ro = (RefactoringOperation) so.getProperty(REFACTORING_OPERATION);
        SearchCriteria sc = so.getCriteria();
        
        switch(sc.getSearchType()){
            case SearchCriteria.TYPE_RENAME_METHOD:
                return ro.refactorRenameMethod_doChanges(prj, (RenameMethodCriteria) sc);
            case SearchCriteria.TYPE_RENAME_FIELD:
                return ro.refactorRenameField_doChanges(prj, (RenameFieldCriteria) sc);
            case SearchCriteria.TYPE_MOVE_CLASSES:
                return ro.refactorMoveClasses_doChanges(prj, (MoveClassesCriteria) sc);
            case SearchCriteria.TYPE_SAFEDELETE_CLASS:
                return ro.refactorSafeDeleteClasses_doChanges(prj, (SafeDeleteClassesCriteria) sc);
            default:
                return false;
        }
    }
    
}
