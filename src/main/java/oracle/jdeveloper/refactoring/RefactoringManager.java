package oracle.jdeveloper.refactoring;

import java.net.URL;
import java.util.Map;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.refactoring.RefactorManager;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.refactoring.criteria.ChangeMethodCriteria;
import oracle.jdeveloper.refactoring.criteria.MoveClassesCriteria;
import oracle.jdeveloper.refactoring.events.RefactoringListener;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.URLHandler;

/**
 * Abstract refactoring entry point. The only way to get an instance shown here is through the base
 * class's single registered manager.
 */
public abstract class RefactoringManager extends RefactorManager {

    /**
     * Casts whatever manager the base class has registered. If that manager is a RefactorManager
     * but not a RefactoringManager, this throws ClassCastException.
     */
    public static RefactoringManager getRefactoringManager() {
        return (RefactoringManager) RefactorManager.getRefactorManager();
    }

    public abstract void addRefactoringListener(RefactoringListener l);


    public abstract void removeRefactoringListener(RefactoringListener l);

    // registers a URLHandler with the given priority
    public abstract void registerUrlHandler(URLHandler handler, double priority);

    // unregisters a previously registered URLHandler
    public abstract void unregisterUrlHandler(URLHandler handler);

    /**
     * The initiate* methods return void, so callers learn nothing about the outcome. The boolean
     * forms such as renameClasses and moveClasses report whether anything changed.
     */
    public abstract void initiateRenameFile(Context context, URL file,
                                             boolean hasConfirmed);

    public abstract void initiateRenameClass(Context context,
                                              SourceClass soureClass);

    /**
     * The map is a raw type. Its key and value types are fixed by the implementation, not by this
     * signature.
     */
    public abstract boolean renameClasses(Context context, Map pairs);

    public abstract boolean canMoveClasses(Context context,
                                            SourceClass[] classes);

    public abstract void initiateMoveClasses(Context context,
                                              SourceClass[] classes);

    /**
     * Move one or more top level (non-inner) classes to a new package
     *
     * @param context current source code editor context
     * @param criteria parameters specific to this refactoring
     * @return <code>true</code> if the classes were actually moved
     */
    public abstract boolean moveClasses(Context context,
            MoveClassesCriteria criteria, boolean runPostProcessors);

    public abstract boolean safeDeleteClasses(Context context,
                                              SourceClass[] classes);

    /**
     * Safely delete a method.
     * <p>
     * This method shows the safe delete dialog with options to search
     * for usages and to preview changes if necessary.
     *
     * @param context current source code editor context
     * @param method method to delete
     */
    public abstract boolean safeDeleteMethod(Context context,
                                             SourceMethod method);

    /**
     * Safely delete a field.
     * <p>
     * This method shows the safe delete dialog with options to search
     * for usages and to preview changes if necessary.
     *
     * @param context current source code editor context
     * @param field field to delete
     */
    public abstract boolean safeDeleteField(Context context,
                                            SourceFieldVariable field);

    /**
     * This form takes the class and method by name rather than as a SourceMethod.
     */
    public abstract boolean renameMethod(Context context, String className,
                                          String methodName,
                                          String newMethodName,
                                          String[] newParameters);

    public abstract boolean canRenameMethod(Context context, SourceMethod method);

    public abstract void initiateRenameMethod(Context context,
                                               SourceMethod method);

    /**
     * Shorter overload of renameField. It lacks the getter/setter, comment and string-literal
     * switches of the longer form below.
     */
    public abstract boolean renameField(Context context, String className,
                                         String oldName, String newName,
                                         String accessModifier);

    /**
     * Rename a JavaField
     * @param context current source code editor context
     * @param className name of the declaring class
     * @param oldName original member name
     * @param newName new member name
     * @param accessModifier access modifier
     * @param renameSetterGetter if true, also rename the getters and setters
     * @param searchComments if true, search comments for usages of the member
     * @param searchStrings if true, search string literals for usages of the member
     * @return true if the member was actually renamed
     */
    public abstract boolean renameField(Context context, String className,
            String oldName, String newName, String accessModifier,
            boolean renameSetterGetter, boolean searchComments, boolean searchStrings,
            boolean additionalOption);
    
    /**
     * The canX/initiateX pairs work together. canX answers whether the action applies to the
     * element, and initiateX starts the interactive flow for it.
     */
    public abstract boolean canRenameField(Context context, SourceFieldVariable field);

    public abstract void initiateRenameField(Context context,
                                              SourceFieldVariable field);

    public abstract boolean canRenamePackage(Context context,
                                              JavaPackage javaPackage);

    public abstract void initiateRenamePackage(Context context,
                                                JavaPackage javaPackage);


    public abstract boolean canMoveMember(Context context, SourceMember member);

    public abstract void initiateMoveMember(Context context,
                                             SourceMember member);


    public abstract boolean canFindClassUsages(Context context, JavaClass jclass);

    public abstract void initiateFindClassUsages(Context context,
                                                 JavaClass jclass);


    /**
     * Unlike the other checks, this one takes no Context, so its answer can depend only on the
     * method.
     */
    public abstract boolean canFindMethodUsages(JavaMethod method);

    public abstract void initiateFindMethodUsages(Context context,
                                                   JavaMethod method);


    public abstract boolean canExtractInterface(Context context, SourceClass sourceClass);

    public abstract void initiateExtractInterface(Context context,
                                                  SourceClass sourceClass);

    public abstract boolean extractInterface(Context context,
                                             SourceClass sourceClass,
                                             String type, String fullName,
                                             JavaType[] javaTypes,
                                             SourceMethod[] methodNames,
                                             SourceFieldVariable[] fieldNames);

    public abstract boolean canUseSupertype(Context context,
    												SourceClass sourceClass);

	public abstract void initiateUseSupertype(Context context,
			   						   	  			SourceClass sourceClass);

    /**
     * Checks only the class. The member to pull up is given later, to initiatePullUp.
     */
    public abstract boolean canPullUp(SourceClass sourceClass);

    public abstract void initiatePullUp(Context context,
                                        SourceClass sourceClass,
                                        SourceMember member);

    /**
     * Checks only the class. The member to push down is given later, to initiatePushDown.
     */
    public abstract boolean canPushDown(SourceClass sourceClass);

    public abstract void initiatePushDown(Context context,
                                          SourceClass sourceClass,
                                          SourceMember member);

    public abstract boolean canExtractSuperclass(Context context,
    											 SourceClass sourceClass);

	public abstract void initiateExtractSuperclass(Context context,
									       		   SourceClass sourceClass);

    /**
     * Test whether a method is changeable.
     * @param context source code editor context
     * @param method method
     * @return true if changeable
     */
	public abstract boolean canChangeMethod(Context context, SourceMethod method);
	
    /**
     * Launch change method wizard.
     * @param context source code editor context
     * @param method method
     */
	public abstract void initiateChangeMethod(Context context, SourceMethod method);
	
    /**
     * Run change method refactoring without prompting user.
     * @param context source code editor context
     * @param criteria parameters
     * @return true if modified
     */
	public abstract boolean changeMethod(Context context, ChangeMethodCriteria criteria);
	
    /**
     * These command ids are public, static and not final. Each stays 0 until something assigns it.
     * Because they all start equal, a controller registered before assignment is filed under id 0
     * for every command.
     */
    public static int FIND_USAGES_CMD_ID;
    public static int RENAME_CMD_ID;
    public static int MOVE_CMD_ID;
    public static int EXTRACT_INTERFACE_CMD_ID;
    public static int EXTRACT_SUPERCLASS_CMD_ID;
    public static int USE_SUPER_TYPE_CMD_ID;
    public static int DUPLICATE_CLASS_CMD_ID;
    public static int SAFE_DELETE_CMD_ID;
    public static int PULL_UP_CMD_ID;
    public static int PUSH_DOWN_CMD_ID;
    public static int INLINE_CMD_ID;
	public static int MAKE_STATIC_CMD_ID;
	public static int ENCAPSULATE_CMD_ID;
	public static int CHANGE_METHOD_CMD_ID;

	/**
	 * This overload gives the controller an explicit priority. The two-argument form below leaves
	 * the priority to the implementation.
	 */
	public abstract void addRefactoringController(int commandID,
			Controller controller, double priority);

	public abstract void addRefactoringController(int commandID,
			Controller controller);

	/**
	 * Pass the same id and controller that were given when adding, so the right registration is
	 * removed.
	 */
	public abstract void removeRefactoringController(int commandID,
			Controller controller);

	/**
	 * Can tell whether a method can be made static
	 * 
	 * @param context
	 *            source code editor context
	 * @param method
	 *            method to check
	 * @return true iff it can be made static
	 */
	public abstract boolean canMakeStatic(Context context, SourceMethod method);

	/**
	 * Can make a method static
	 * 
	 * @param context
	 *            source code editor context
	 * @param method
	 *            method to make static
	 * @return true if it succeeded
	 */
	public abstract boolean initiateMakeStatic(Context context,
			SourceMethod method);

	/**
	 * Can tell whether a field can be made static
	 * 
	 * @param context
	 *            source code editor context
	 * @param field
	 *            field to check
	 * @return true if it can be made static
	 */
	public abstract boolean canMakeStatic(Context context,
			SourceFieldVariable field);

	/**
	 * Can make a field static
	 * 
	 * @param context
	 *            source code editor context
	 * @param field
	 *            field to make static
	 * @return true if it succeeded
	 */
	public abstract boolean initiateMakeStatic(Context context,
			SourceFieldVariable field);

	/**
	 * Can run duplicate class refactoring
	 * 
	 * @param context
	 *            source code editor context
	 * @param myClass
	 *            class to duplicate
	 * @return true iff it can be duplicated
	 */
	public abstract boolean canDuplicate(Context context, SourceClass myClass);

	/**
	 * Run duplicate class refactoring
	 * 
	 * @param context
	 *            source code editor context
	 * @param jclass
	 *            class to duplicate
	 * @return true if it succeeded
	 */
	public abstract boolean initiateDuplicate(Context context,
			SourceClass jclass);

	/**
	 * hasConfirmed carries whether the user has already confirmed, in the same sense as in
	 * initiateRenameFile.
	 */
	public abstract void runRefactoring(Context context, SearchCriteria crit,
			boolean hasConfirmed);

	public abstract void runFindUsages(Context context, SearchCriteria crit,
			boolean hasConfirmed);

	/**
	 * Unlike runRefactoring and runFindUsages, this returns a result. The action string is passed
	 * through uninterpreted here.
	 */
	public abstract boolean runSafeDelete(Context context, SearchCriteria crit,
			String action);

}
