package oracle.jdeveloper.refactoring.model;

/**
 * Describes the search details for a search. The search criteria
 * describes in simple data form the details of what the criteria
 * will search for.
 *
 * @see oracle.ide.refactoring.SearchCriteria
 */
public interface SearchCriteria extends oracle.ide.refactoring.SearchCriteria{
    /**
     * Flag set in all refactor search operation types.
     */
    public static final int TYPE_REFACTORING_FLAG             = 0x80000000;

    /**
     * Identifies a search for class instances.
     */
    public static final int TYPE_SEARCH_CLASS                 = 1;

    /**
     * Identifies a search for method instances.
     */
    public static final int TYPE_SEARCH_METHOD                = 2;

    /**
     * Identifies a search for field instances.
     */
    public static final int TYPE_SEARCH_FIELD                 = 3;

    /**
     * Identifies a search for constructors instances.
     */
    public static final int TYPE_SEARCH_CONSTRUCTOR           = 4;

    /**
     * Identifies a search for local variable usages.
     */
    public static final int TYPE_SEARCH_VARIABLE              = 6;

    /**
     * Identifies a search for file entries that contain a particular search
     * keywords.
     */
    public static final int TYPE_SEARCH_FILES                 = 7;

    /**
     * Identifies a refactor to rename a method.
     */
    public static final int TYPE_RENAME_METHOD                = TYPE_REFACTORING_FLAG | 0x66;

    /**
     * Identifies a refactor to rename a field.
     */
    public static final int TYPE_RENAME_FIELD                 = TYPE_REFACTORING_FLAG | 0x67;

    /**
     * Identifies a refactor to rename a variable.
     */
    public static final int TYPE_RENAME_VARIABLE              = TYPE_REFACTORING_FLAG | 0x6A;

    /**
     * Identifies a refactor to replace a supertype.
     */
    public static final int TYPE_USE_SUPERTYPE                = TYPE_REFACTORING_FLAG | 0x6B;


    /**
     * Identifies a refactor to replace a text instance.
     */
    public static final int TYPE_REPLACE_TEXT                = TYPE_REFACTORING_FLAG | 0x6C;

    /**
     * Identifies a safe delete of a file.
     */
    public static final int TYPE_SAFEDELETE_FILE              = TYPE_REFACTORING_FLAG | 0x6D;


    /**
     * Identifies a safe delete of a class.
     */
    public static final int TYPE_SAFEDELETE_CLASS              = TYPE_REFACTORING_FLAG | 0x6E;

    /**
     * Identifies a safe delete of a method.
     */
    public static final int TYPE_SAFEDELETE_METHOD             = TYPE_REFACTORING_FLAG | 0x6F;

    /**
     * Identifies a safe delete of a field.
     */
    public static final int TYPE_SAFEDELETE_FIELD              = TYPE_REFACTORING_FLAG | 0x70;

    /**
     * Identifies a move.
     */
    public static final int TYPE_MOVE_CLASSES              = TYPE_REFACTORING_FLAG | 0x71;

    /**
     * Identifies a extract interface.
     */
    public static final int TYPE_EXTRACT_INTERFACE              = TYPE_REFACTORING_FLAG | 0x72;

    /**
     * Identifies a extract super class.
     */
    public static final int TYPE_EXTRACT_SUPERCLASS              = TYPE_REFACTORING_FLAG | 0x73;

    /**
     * Identifies a change method signature instance.
     */
    public static final int TYPE_CHANGE_METHOD              = TYPE_REFACTORING_FLAG | 0x74;

    /**
     * Identifies a push down.
     */
    public static final int TYPE_PUSH_DOWN                = TYPE_REFACTORING_FLAG | 0x75;

    /**
     * Identifies a move file instance.
     */
    public static final int TYPE_MOVE_FILES                = TYPE_REFACTORING_FLAG | 0x76;

}
