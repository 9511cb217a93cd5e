package oracle.jdeveloper.refactoring.criteria;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.ModelUtil;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Search for references to moved classes.
 *
 * This class can be used for moving classes and packages and files.
 * It keeps a list of package prefixes with a preferred destination URL,
 * so that classes moved into such a package (or a subpackage of it) are
 * placed below that URL. Inner classes are moved along with their
 * enclosing class.
 */
public class MoveClassesCriteria extends MoveFilesCriteria {

    /**
     * Hold an entry in the input map: each package prefix is encoded
     * as an Object [] of size two. The first element is the String
     * which is the package name prefix, and the second element
     * is the URL of the destination directory for that package.
     */
    private ArrayList _packagePrefixes = new ArrayList();
    private boolean _searchInComments;
    private boolean _searchInNonJavaFiles;

    /**
     * List of SingleMove objects. The entries are also indexed by two
     * HashMaps, one mapping fully-qualified old class names to the
     * corresponding entry, and another by fully-qualified new class names.
     */
    private ArrayList _movedClasses;

    /// old class name to SingleMove entry
    private HashMap _mapClasses;

    /// new class name to SingleMove entry
    private HashMap _mapNewClasses;

    /// The old package names of all moved classes
    private HashSet _mapOldPackages;

    /**
     * These title fields are separate from the protected ones of the same name in
     * MoveFilesCriteria. The title methods of this class read only these.
     */
    private String _longTitle;

    private String _shortTitle;

    /**
     * Map from raw class name to SourceClass for classes hinted through
     * hintMisplacedFile, used when the JavaManager cannot find a class
     * by its name.
     */
    private final HashMap _misplacedClasses = new HashMap();

    /**
     * Simple data structure, records source/target class/package names.
     */
    class SingleMove {
        private String _oldPackageName;
        private String _oldClsName;
        private String _newClsName;
        private String _newPackageName;

        SingleMove(String oldPackageName, String oldClsName, String newPackageName,
                   String newClsName) {
            _oldPackageName = oldPackageName;
            _oldClsName = oldClsName;
            _newPackageName = newPackageName;
            _newClsName = newClsName;
        }

        public String getOldPackageName() {
            return _oldPackageName;
        }

        public String getNewPackageName() {
            return _newPackageName;
        }

        public String getOldClsName() {
            return _oldClsName;
        }

        public String getNewClsName() {
            return _newClsName;
        }

        public String getFqOldClassName() {
            // A null or empty package gives the bare name, e.g. "Foo" rather than ".Foo".
            // Otherwise "java.lang" and "String" give "java.lang.String". An inner class name
            // already holds its dot, so "a.b" and "Outer.Inner" give "a.b.Outer.Inner".
            if (!ModelUtil.hasLength(_oldPackageName)) {
                return _oldClsName;
            }
            return _oldPackageName + "." + _oldClsName;
        }

        public String getFqNewClassName() {
            // Same rule as getFqOldClassName, applied to the target package and name.
            if (!ModelUtil.hasLength(_newPackageName)) {
                return _newClsName;
            }
            return _newPackageName + "." + _newClsName;
        }
    }

    /**
     * Simple constructor.
     *
     * @param searchInComments whether to search comments.
     * @param searchInNonJavaFiles whether to search non-java files.
     */
    public MoveClassesCriteria(boolean searchInComments, boolean searchInNonJavaFiles,
                               String longTitle, String shortTitle) {
        super(longTitle, shortTitle);
        _longTitle = longTitle;
        _shortTitle = shortTitle;
        _movedClasses = new ArrayList();
        _mapClasses = new HashMap();
        _mapNewClasses = new HashMap();
        _mapOldPackages = new HashSet();
        _searchInComments = searchInComments;
        _searchInNonJavaFiles = searchInNonJavaFiles;
    }


    public int getSearchType() {
        return SearchCriteria.TYPE_MOVE_CLASSES;
    }

    // the title counts the classes added so far.
    public String getShortTitle() {
        // With no title given, the text is rebuilt on every call and not cached, so the count
        // reflects the moves registered so far. Three entries pass "3 classes" as the single
        // format argument.
        if (_shortTitle == null) {
            String msg = RefactoringArb.getString(113);
            Object[] objs = new Object[1];
            objs[0] = Integer.toString(_movedClasses.size()) + " classes";
            return MessageFormat.format(msg, objs);
        }
        return _shortTitle;
    }

    /**
     * Returns a longer, more descriptive title.
     * @return the criteria title.
     */
    public String getLongTitle() {
        // With no long title given, this falls back to the short title, including its running
        // count.
        if (_longTitle == null) {
            return getShortTitle();
        }
        return _longTitle;
    }


    /**
     * Set the root URL of a package. This is used for per-package destinations.
     * Subpackages of the given package are placed below this URL as well.
     */
    public void setPreferredPackageUrl(String pkgName, URL preferredUrl) {
        // A trailing dot is dropped so "a.b." and "a.b" register the same prefix, and the prefix +
        // '.' test in getPreferredUrl never sees a double dot.
        if (pkgName.endsWith(".")) {
            pkgName = pkgName.substring(0, pkgName.length() - 1);
        }
        // Nothing changes when the package already resolves through itself or an ancestor prefix,
        // so the earlier broader registration wins. A broader package replaces its registered
        // subpackages, so the list never holds both a package and one of its subpackages.
        if (getPreferredUrl(pkgName) == null) {
            removePackagePrefix(pkgName);
            Object[] prefix = { pkgName, preferredUrl };
            _packagePrefixes.add(prefix);
        }
    }

    // Removes the registered prefixes for the given package and its subpackages.
    private void removePackagePrefix(String pkgName) {
        // Walks backwards so removing by index does not skip the entry that shifts into the freed
        // slot. The test matches the package and its subpackages: for "a.b" it matches "a.b.c" but not "a.bc".
        for (int i = _packagePrefixes.size() - 1; i >= 0; i--) {
            final Object[] prefix = (Object[]) _packagePrefixes.get(i);
            final String prefixName = (String) prefix[0];
            if (prefixName.equals(pkgName) || prefixName.startsWith(pkgName + '.')) {
                _packagePrefixes.remove(i);
            }
        }
    }

    /**
     * Return the preferred URL for a package name.
     * If no URL is registered, null is returned.
     */
    public URL getPreferredUrl(String pkgName) {
        // Entries are tried in registration order, and the first exact or ancestor match decides.
        for (int i = 0; i < _packagePrefixes.size(); i++) {
            final Object[] prefix = (Object[]) _packagePrefixes.get(i);
            final String prefixName = (String) prefix[0];
            if (pkgName.equals(prefixName)) {
                return (URL) prefix[1];
            }
            /// subpackage of a registered prefix, e.g. "oracle.jdeveloper" -> "oracle.jdeveloper.sr.svr":
            /// append the remaining package path to the registered URL
            else if (pkgName.startsWith(prefixName + '.')) {
                URL url = (URL) prefix[1];
                // The + 1 skips the dot that follows the prefix.
                String pkgSuffix = pkgName.substring(prefixName.length() + 1);
                String urlSuffix = pkgSuffix.replace('.', '/') + '/';
                return URLFactory.newURL(url, urlSuffix);
            }
        }

        // Also reached when no prefix is registered at all.
        return null;
    }


    /**
     *
     * @param oldPackageName old package name; indepedent of its directory location; e.g. java.lang
     * @param oldClsName old class name
     * @param newPackageName new package name; indepedent of its directory location
     * @param newClsName new class name.
     * The selected class is moved to newPackageName + "." + newClsName.
     */
    private SingleMove addSingleMove(String oldPackageName, String oldClsName,
                                     String newPackageName, String newClsName) {
        // The list keeps every call, while the maps hold one entry per fully-qualified name. A
        // second move of the same old name replaces its map entry, but both stay in the list. Old
        // packages are a set, so each is kept once.
        SingleMove entry = new SingleMove(oldPackageName, oldClsName, newPackageName, newClsName);
        _movedClasses.add(entry);

        _mapClasses.put(entry.getFqOldClassName(), entry);
        _mapNewClasses.put(entry.getFqNewClassName(), entry);
        _mapOldPackages.add(entry.getOldPackageName());

        return entry;
    }

    /**
     * Add a class with a new name, together with its inner classes.
     * If a top level class is the primary class of its file, the
     * containing file is moved as well.
     */
    public void addClassMove(JavaManager javaManager, String oldPackageName, String oldClsName,
                             String newPackageName, String newClsName) {
        final String oldFqClsName = Util.getFqClassName(oldPackageName, oldClsName);
        // When the class is found neither through the JavaManager nor through hintMisplacedFile,
        // nothing is registered and no error is raised.
        final SourceClass sourceClass = findSourceClass(javaManager, oldFqClsName);
        if (sourceClass != null) {
            final SingleMove entry = addClassMove(sourceClass, newPackageName, newClsName);
            // check if the primary class is moved
            if (oldClsName.indexOf('.') == -1) // means at least a top level class is moved
            {
                final String fqOldClassName = entry.getFqOldClassName();
                final SourceClass sc = findSourceClass(javaManager, fqOldClassName);
                final SourceFile sourceFile = sc.getOwningSourceFile();
                final JavaClass primaryClass = sourceFile.getPrimaryClass();
                // A top-level class that is not its file's primary class moves without its file.
                if (fqOldClassName.equals(primaryClass.getQualifiedName())) {
                    // primary class is moved - move the containing file, too
                    final URL urlBefore = sourceFile.getURL();

                    // 1. is there a preferred URL for the newPackage?
                    // 2. get the old directory (ok, that's hairy)
                    final String path = urlBefore.getPath();
                    final int dotPos = path.lastIndexOf('.');
                    // Keeps the extension with its dot. "/base/oracle/jdeveloper/Tester.java"
                    // gives ".java", so a rename to LegacyTester yields "LegacyTester.java". The
                    // path must contain a dot for this.
                    final String extension = path.substring(dotPos);
                    final URL preferredUrl = getPreferredUrl(newPackageName);
                    final String fileName = newClsName + extension;

                    final URL urlAfter;
                    if (preferredUrl == null) {
                        final URL oldPackageURL = URLFileSystem.getParent(urlBefore);
                        final String oldPackagePath = URLFileSystem.getPath(oldPackageURL);
                        // The directory path is cut by the package name's length, which relies on
                        // the directory layout mirroring the package. Example: parent
                        // "/base/oracle/jdeveloper/" (24 chars) and package "oracle.jdeveloper"
                        // (17): 24 - 17 - 1 = 6 keeps "/base/". The default package uses -1, so
                        // nothing is cut.
                        final int oldPackageNameLength = (oldPackageName != null && !oldPackageName.equals("")) ? oldPackageName.length()
                                                                                                               : -1;
                        // strip path..
                        final int oldPackagePathLength = oldPackagePath.length();
                        // strip package subdir structure
                        final String packagePrefix = oldPackagePath.substring(0, oldPackagePathLength -
                            oldPackageNameLength - 1);
                        // create path to newPackageName...
                        String newPackageSuffix = newPackageName.replace('.', '/');
                        // The default package adds no separator, so the file lands directly under
                        // the root: "/base/" + "Foo.java".
                        if (!newPackageSuffix.equals("")) {
                            newPackageSuffix += '/';
                        }
                        urlAfter = URLFactory.newFileURL(packagePrefix + newPackageSuffix +
                                                         fileName);
                    }
                    else { // preferred/defined directory exists..
                        // A registered prefix overrides the directory derived from the old
                        // location.
                        urlAfter = URLFactory.newURL(preferredUrl, fileName);
                    }
                    // When the location is unchanged, no file move is registered.
                    if (!urlBefore.equals(urlAfter)) {
                        super.moveUrl(urlBefore, urlAfter);
                    }
                }
            }
        }
    }


    /**
     * "Move" a directory tree.
     * @param targetEntry destination root directory; may exist
     * @param targetSuffix destination subdirectories; e.g. Java/Sales/
     * @param sourceEntry source root directory; must exist
     * @param sourceSuffix source subdirectories; e.g. Java/Sales/
     */
    public void addDirectoryMove(JavaManager javaManager, URL sourceEntry, String sourceSuffix,
                                 Project targetProject, URL targetEntry, String targetSuffix) {
        // Both suffixes are made to end in '/' because _addDirectoryMove appends child names to
        // them and turns them into package names.
        if (!sourceSuffix.endsWith("/")) {
            sourceSuffix += '/';
        }

        if (!targetSuffix.endsWith("/")) {
            targetSuffix += '/';
        }

        final URL sourceUrl = URLFactory.newDirURL(sourceEntry, sourceSuffix);
        final URL targetUrl = URLFactory.newDirURL(targetEntry, targetSuffix);

        // The whole tree is registered as URL moves first. If any URL in it was already moved,
        // moveUrl throws and no class moves are added.
        super.moveUrl(sourceUrl, targetUrl);

        // The source suffix doubles as the package path below sourceEntry: "oracle/jdeveloper/" is
        // read as package "oracle.jdeveloper".
        _addDirectoryMove(javaManager, sourceEntry, sourceSuffix, targetSuffix);
    }

    /**
     * @param sourceEntry source root directory
     * @param sourceSuffix source subdirectories; e.g. Java/Sales/
     */
    private void _addDirectoryMove(JavaManager javaManager, URL sourceEntry, String sourceSuffix,
                                   String targetSuffix) {
        final URL sourceUrl = URLFactory.newURL(sourceEntry, sourceSuffix);

        // Version control entries are skipped together with everything below them.
        if (Util.isVersionControlElement(sourceUrl.getPath())) {
            return;
        }

        final URL[] urls = URLFileSystem.list(sourceUrl);

        // A null listing is treated as a file.
        if (urls != null) {
            String oldPackage = sourceSuffix.replace('/', '.');
            if (oldPackage.endsWith(".")) {
                oldPackage = oldPackage.substring(0, oldPackage.length() - 1);
            }
            // The package is recorded as changed even when the directory holds no Java source.
            _mapOldPackages.add(oldPackage);

            final String sourcePath = URLFileSystem.getPath(sourceUrl);
            for (int i = 0; i < urls.length; i++) {
                final URL childUrl = urls[i];
                final String childPath = URLFileSystem.getPath(childUrl);
                // This is the child's path relative to this directory. It is appended to both
                // suffixes, so source and target keep the same names.
                final String childSuffix = childPath.substring(sourcePath.length());

                _addDirectoryMove(javaManager, sourceEntry, sourceSuffix + childSuffix,
                                  targetSuffix + childSuffix);
            }
        }
        else {
// at the leaf: a file

            if (Util.isJavaSource(sourceUrl)) {
                final String fileName = URLFileSystem.getFileName(sourceUrl);

                // cut off the file name and the '/' before it
                final String targetPath = targetSuffix.substring(0,
                                                                 targetSuffix.length() - fileName.length() -
                                                                 1);

                final String targetPackage = targetPath.replace('/', '.');
                final SourceFile sourceFile = javaManager.getSourceFile(sourceUrl);

                if (sourceFile != null) {
                    // Hints the file's classes so findSourceClass can resolve them later even if
                    // the JavaManager does not find them by name.
                    hintMisplacedFile(sourceFile);
                    // move every class of the file
                    Collection classes = sourceFile.getClasses();
                    Iterator iterator = classes.iterator();
                    while (iterator.hasNext()) {
                        SourceClass sourceClass = (SourceClass) iterator.next();
                        // Only the package changes; each class keeps its simple name.
                        addClassMove(sourceClass, targetPackage, sourceClass.getName());
                    }
                }
            }
        }
    } // end of _addDirectoryMove

    /**
     * Add any file URL to move. Either a single file or a directory with
     * all contents under the directory recursively moved.
     */
    public void addFileMove(Context context, URL oldFileUrl, URL newFileUrl) {
        // Only a URL move is registered. No class entries are added, so isMovedClass and
        // convertClassName do not reflect it.
        super.moveUrl(oldFileUrl, newFileUrl);
    }


    /**
     * Add a selected class. <base>/oracle/jdeveloper/Tester.java [newPackage
     * =
     * oracle.jdeveloper.legacy, newClassName = LegacyTester] will result
     * in <base>/oracle/jdeveloper/legacy/LegacyTester.java.
     *
     * The selected class + all named inner classes are moved to newPackage. All
     * inner classes are "renamed" accordingly.
     *
     * newClassName is the class name of the selected class without
     * package prefix.
     */
    private SingleMove addClassMove(SourceClass sourceClass, String newPackage,
                                    String newClassName) // not fq, not with package prefix
    {
        String sourcePackage = sourceClass.getPackageName();
        // This is the length of the package plus its dot, or 0 for the default package.
        int pkgLen = (sourcePackage.length() == 0) ? 0 : (sourcePackage.length() + 1);
        // Example: package "a.b" with qualified name "a.b.Outer.Inner" gives pkgLen 4, which
        // leaves "Outer.Inner".
        final String qualifiedName = sourceClass.getQualifiedName();
        // 1. determine the class name without package prefix.
        final String className = qualifiedName.substring(pkgLen);

        // The enclosing class is entered before its inner classes, so it comes first in
        // registration order.
        SingleMove singleMove = addSingleMove(sourcePackage, className, newPackage, newClassName);

        // enumerate all inner classes along to be renamed. Be sure to maintain
        // the prefix.

        final Collection declaredClasses = sourceClass.getDeclaredClasses();

        Iterator iterator = declaredClasses.iterator();
        while (iterator.hasNext()) {
            JavaClass javaClass = (JavaClass) iterator.next();
            // anonymous classes have no name; they are skipped
            if (javaClass.getName() != null) {
                // Inner classes without a source element are not moved.
                SourceClass innerClass = (SourceClass) javaClass.getSourceElement();
                if (innerClass != null) {
                    String innerName = innerClass.getName();
                    // Inner names follow the new outer name: moving Outer as New renames
                    // Outer.Inner to "New.Inner". The recursion reaches deeper levels too.
                    addClassMove(innerClass, newPackage, newClassName + '.' + innerName);
                }
            }
        }

        return singleMove;
    }

    /**
     * Call this method prior to calling addClassMove.
     */
    public void hintMisplacedFile(SourceFile sourceFile) {
        // Must run before addClassMove for files whose classes the JavaManager cannot find by
        // name; otherwise that addClassMove registers nothing.
        List sourceClasses = sourceFile.getSourceClasses();
        hintMisplacedClasses(sourceClasses);
    }

    /**
     * See _misplacedClasses field for description.
     */
    private void hintMisplacedClasses(Collection sourceClasses) {
        Iterator iterator = sourceClasses.iterator();
        while (iterator.hasNext()) {
            SourceClass sourceClass = (SourceClass) iterator.next();
            String rawName = sourceClass.getRawName();
            // Keyed by raw name, so a later class with the same raw name replaces the earlier one.
            // Declared classes are added recursively.
            _misplacedClasses.put(rawName, sourceClass);
            Collection declaredClasses = sourceClass.getDeclaredClasses();
            hintMisplacedClasses(declaredClasses);
        }
    }

    /**
     * Find a SourceClass by its fully qualified name through the JavaManager,
     * falling back to the classes hinted through hintMisplacedFile.
     */
    public SourceClass findSourceClass(JavaManager javaManager, String fqClassName) {
        // The JavaManager result wins. Hinted classes are consulted only when it returns null, and
        // null comes back when neither knows the name.
        SourceClass sourceClass = javaManager.getSourceClass(fqClassName);
        final SourceClass ret;
        if (sourceClass != null) {
            ret = sourceClass;
        }
        else {
            ret = (SourceClass) _misplacedClasses.get(fqClassName);
        }

        return ret;
    }


    /**
     * Whether the criteria should search comments.
     * @return whether to search comments.
     */
    public boolean isSearchInComments() {
        return _searchInComments;
    }


    /**
     * Whether to search non-java files for hits.
     * @return whether to search non-java files.
     */
    public boolean isSearchInNonJavaFiles() {
        return _searchInNonJavaFiles;
    }


    /**
     * API to return list of moved classes (fully qualified classes names).
     */
    public String[] getFqOldClassesNames() {
        // The arrays from the four name methods are parallel. Index i refers to the same move in
        // each, in registration order, duplicates included.
        String[] res = new String[_movedClasses.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] =
                ((SingleMove) _movedClasses.get(i)).getFqOldClassName();
        }
        return res;
    }

    /**
     * API to return list of moved classes (fully qualified with their
     * new location - package name).
     */
    public String[] getFqNewClassesNames() {
        String[] res = new String[_movedClasses.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] =
                ((SingleMove) _movedClasses.get(i)).getFqNewClassName();
        }
        return res;
    }

    /**
     * Returns an array with all simple class names (new)
     * of all moved classes.
     */
    public String[] getNewClsNames() {
        String[] res = new String[_movedClasses.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = ((SingleMove) _movedClasses.get(i)).getNewClsName();
        }
        return res;
    }

    /**
     * Returns an array with all simple class names (old)
     * of all moved classes.
     */
    public String[] getOldClsNames() {
        String[] res = new String[_movedClasses.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = ((SingleMove) _movedClasses.get(i)).getOldClsName();
        }
        return res;
    }

    /**
     * API to return list of old package names affected.
     */
    public String[] getOldPackageNames() {
        // Unordered; it also holds the packages of directories added through addDirectoryMove.
        String[] res = new String[_mapOldPackages.size()];
        res = (String[]) _mapOldPackages.toArray(res);
        return res;
    }

    public String[] getNewPackageNames() {
        // Distinct new packages, unordered.
        HashSet packageNames = new HashSet();
        for (int i = 0; i < _movedClasses.size(); i++) {
            String pname = ((SingleMove) _movedClasses.get(i)).getNewPackageName();
            packageNames.add(pname);
        }
        String[] res = new String[packageNames.size()];
        res = (String[]) packageNames.toArray(res);
        return res;
    }

    public boolean isMovedClass(String fqOldName) {
        // Needs the exact fully-qualified old name; inner classes use a dot, e.g.
        // "a.b.Outer.Inner".
        Object existing = _mapClasses.get(fqOldName);
        return existing != null;
    }

    public boolean isChangedPackage(String pname) {
        return _mapOldPackages.contains(pname);
    }

    public String convertClassName(String fqOldName) {
        SingleMove sm = (SingleMove) _mapClasses.get(fqOldName);
        // Names that are not moved come back unchanged, unlike the lookups below, which return
        // null.
        if (sm != null) {
            return sm.getFqNewClassName();
        }
        else {
            return fqOldName;
        }
    }

    public String getPackageFromFqClassName(String fqOldName) {
        SingleMove sm = (SingleMove) _mapClasses.get(fqOldName);
        if (sm != null) {
            return sm.getNewPackageName();
        }
        else {
            return null;
        }
    }

    public String getNewPackageFromFqNewClassName(String fqNewName) {
        SingleMove sm = (SingleMove) _mapNewClasses.get(fqNewName);
        if (sm != null) {
            return sm.getNewPackageName();
        }
        else {
            return null;
        }
    }

    public String getNewClsNameFromFqClassName(String fqOldName) {
        SingleMove sm = (SingleMove) _mapClasses.get(fqOldName);
        if (sm != null) {
            return sm.getNewClsName();
        }
        else {
            return null;
        }
    }

    public String getOldClsNameFromFqClassName(String fqOldName) {
        SingleMove sm = (SingleMove) _mapClasses.get(fqOldName);
        if (sm != null) {
            return sm.getOldClsName();
        }
        else {
            return null;
        }
    }

    public String getNewClsNameFromFqNewClassName(String fqNewName) {
        SingleMove sm = (SingleMove) _mapNewClasses.get(fqNewName);
        if (sm != null) {
            return sm.getNewClsName();
        }
        else {
            return null;
        }
    }

    public String getNewFqClsNameFromFqOldClassName(String fqOldName) {
        SingleMove sm = (SingleMove) _mapClasses.get(fqOldName);
        if (sm != null) {
            return sm.getFqNewClassName();
        }
        else {
            return null;
        }
    }


    public String getOldPackageNameAtIndex(int i) {
        // Indexes follow registration order, as in getFqOldClassesNames. An index outside the list
        // throws IndexOutOfBoundsException.
        return ((SingleMove) _movedClasses.get(i)).getOldPackageName();
    }

    public String getNewPackageNameAtIndex(int i) {
        return ((SingleMove) _movedClasses.get(i)).getNewPackageName();
    }

    public String getNewClsNameAtIndex(int i) {
        return ((SingleMove) _movedClasses.get(i)).getNewClsName();
    }

    /**
     * Return an array of old and new urls pointing to directories.
     */
    public URL[][] getMovedDirectories() {
        final ArrayList ret = new ArrayList();
        final URL[] oldUrls = getOldUrls();
        for (URL oldUrl : oldUrls) {
            // Checks the current file system, so an old URL counts only while it exists as a
            // directory. Nested directories each appear, since moveUrl registers every
            // subdirectory.
            if (URLFileSystem.isDirectory(oldUrl)) {
                final URL newUrl = getNewUrlFor(oldUrl);
                final URL[] urls = { oldUrl, newUrl };
                ret.add(urls);
            }
        }

        URL [][] array = new URL[ret.size()] [];
        ret.toArray(array);
        return array;
    }

    public void updateClassMap(String fqOldName, String fqNewName) {
        // Adds the new name as a further key to the same entry. The old key stays, and
        // _mapNewClasses and the list are unchanged. If fqOldName has no entry, null is stored and
        // isMovedClass still reports false for fqNewName.
        SingleMove sm = (SingleMove) _mapClasses.get(fqOldName);
        _mapClasses.put(fqNewName, sm);
    }
}
