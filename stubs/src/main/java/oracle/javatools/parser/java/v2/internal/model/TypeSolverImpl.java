/* Stand-in for the host IDE's Java source model: the type solver over a project's source files and the JDK. */
package oracle.javatools.parser.java.v2.internal.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.DataKey;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.resolution.declarations.ResolvedReferenceTypeDeclaration;
import com.github.javaparser.resolution.model.SymbolReference;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFacade;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ClassLoaderTypeSolver;

import oracle.jdeveloper.java.JavaManager;

/**
 * Finds types by qualified name: first among the classes the project's source files declare
 * (their current trees), then in the JDK by reflection. One solver per project (JavaManager);
 * files opened without one share a solver over every open file. refresh() brings the index of
 * source classes up to date with the files; the resolver calls it before it resolves.
 */
public final class TypeSolverImpl implements TypeSolver
{
  private static final Map<JavaManager, TypeSolverImpl> SOLVERS = new WeakHashMap<JavaManager, TypeSolverImpl>();
  private static TypeSolverImpl _noProjectSolver;
  /** How long a listing of the project's files is used before the folders are read again. */
  private static final long LISTING_MILLIS = 1000;

  private final JavaManager _manager;
  private final ClassLoaderTypeSolver _jdk;
  private final Map<String, SymbolReference<ResolvedReferenceTypeDeclaration>> _jdkTypes =
    new ConcurrentHashMap<String, SymbolReference<ResolvedReferenceTypeDeclaration>>();
  private final JavaSymbolSolver _symbolResolver;
  private TypeSolver _parent;

  private List<SourceFileImpl> _listedFiles = new ArrayList<SourceFileImpl>();
  private long _listedAt;
  /** The files indexed, each with the tree it had then. */
  private Map<SourceFileImpl, CompilationUnit> _indexedTrees = new HashMap<SourceFileImpl, CompilationUnit>();
  private Map<SourceFileImpl, String> _indexedTexts = new HashMap<SourceFileImpl, String>();
  private volatile Map<String, TypeDeclaration<?>> _index = new HashMap<String, TypeDeclaration<?>>();

  private TypeSolverImpl(JavaManager manager)
  {
    _manager = manager;
    _jdk = new ClassLoaderTypeSolver(ClassLoader.getPlatformClassLoader());
    _jdk.setParent(this);
    _symbolResolver = new JavaSymbolSolver(this);
  }

  /** The solver of the project the manager stands for (null: every open file). */
  public static synchronized TypeSolverImpl forManager(JavaManager manager)
  {
    if (manager == null)
    {
      if (_noProjectSolver == null)
        _noProjectSolver = new TypeSolverImpl(null);
      return _noProjectSolver;
    }
    TypeSolverImpl solver = SOLVERS.get(manager);
    if (solver == null)
    {
      solver = new TypeSolverImpl(manager);
      SOLVERS.put(manager, solver);
    }
    return solver;
  }

  /** The solver for the file's project. */
  public static TypeSolverImpl forFile(SourceFileImpl file)
  {
    return forManager(file == null ? null : file.getJavaManager());
  }

  public JavaManager getManager()
  {
    return _manager;
  }

  public JavaParserFacade getFacade()
  {
    return JavaParserFacade.get(this);
  }

  /** The files whose classes this solver finds. */
  public synchronized List<SourceFileImpl> getFiles()
  {
    long now = System.currentTimeMillis();
    if (_manager != null && (now - _listedAt > LISTING_MILLIS || now < _listedAt))
    {
      _listedFiles = new ArrayList<SourceFileImpl>(_manager.getSourceFiles());
      _listedAt = System.currentTimeMillis();
    }
    Set<SourceFileImpl> files = new LinkedHashSet<SourceFileImpl>(_listedFiles);
    for (SourceFileImpl file : SourceFileImpl.openFiles())
      if (file.getJavaManager() == _manager)
        files.add(file);
    return new ArrayList<SourceFileImpl>(files);
  }

  /**
   * Re-reads the project's files (reparsing the changed ones) and, when any tree changed, rebuilds
   * the index of source classes and drops what JavaParser cached about the old trees.
   */
  public synchronized void refresh()
  {
    Map<SourceFileImpl, CompilationUnit> trees = new HashMap<SourceFileImpl, CompilationUnit>();
    Map<SourceFileImpl, String> texts = new HashMap<SourceFileImpl, String>();
    List<SourceFileImpl> files = getFiles();
    boolean changed = false;
    for (SourceFileImpl file : files)
    {
      CompilationUnit unit = file.getCompilationUnit();
      String text = file.getParsedText();
      trees.put(file, unit);
      texts.put(file, text);
      // A tree edited in place (its text synced without a reparse) counts as changed too.
      if (!_indexedTrees.containsKey(file) || _indexedTrees.get(file) != unit || _indexedTexts.get(file) != text)
        changed = true;
    }
    if (!changed && trees.size() == _indexedTrees.size())
      return;
    Map<String, TypeDeclaration<?>> index = new HashMap<String, TypeDeclaration<?>>();
    for (SourceFileImpl file : files)
    {
      CompilationUnit unit = trees.get(file);
      if (unit == null)
        continue;
      attach(unit);
      for (TypeDeclaration<?> type : unit.findAll(TypeDeclaration.class))
      {
        String name = type.getFullyQualifiedName().orElse(null);
        if (name != null && !index.containsKey(name))
          index.put(name, type);
      }
    }
    _indexedTrees = trees;
    _indexedTexts = texts;
    _index = index;
    JavaParserFacade.clearInstances();
    for (CompilationUnit unit : trees.values())
      if (unit != null)
        forgetTypes(unit);
  }

  /** JavaParser's keys of the types it keeps on the nodes it typed. */
  private static final List<DataKey<?>> TYPE_KEYS = typeKeys();

  private static List<DataKey<?>> typeKeys()
  {
    List<DataKey<?>> keys = new ArrayList<DataKey<?>>();
    for (java.lang.reflect.Field field : JavaParserFacade.class.getDeclaredFields())
    {
      if (field.getType() == DataKey.class && java.lang.reflect.Modifier.isStatic(field.getModifiers()))
      {
        try
        {
          field.setAccessible(true);
          keys.add((DataKey<?>)field.get(null));
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
          // Without the key, types stay cached until the file reparses.
        }
      }
    }
    return keys;
  }

  /** Drops the types JavaParser cached on the tree's nodes (they may name declarations now gone). */
  private static void forgetTypes(CompilationUnit unit)
  {
    for (Node node : unit.findAll(Node.class))
      for (DataKey<?> key : TYPE_KEYS)
        if (node.containsData(key))
          node.removeData(key);
  }

  /** Lets the tree's nodes resolve through this solver (Node.resolve() and the like). */
  public void attach(CompilationUnit unit)
  {
    if (unit != null && !unit.containsData(Node.SYMBOL_RESOLVER_KEY))
      unit.setData(Node.SYMBOL_RESOLVER_KEY, _symbolResolver);
  }

  /** The source type declaration of that qualified name (nested names with dots), or null. */
  public TypeDeclaration<?> findSourceType(String qualifiedName)
  {
    return _index.get(qualifiedName);
  }

  /** Every source type declaration known, keyed by qualified name. */
  public Collection<TypeDeclaration<?>> getSourceTypes()
  {
    return _index.values();
  }

  public TypeSolver getParent()
  {
    return _parent;
  }

  public void setParent(TypeSolver parent)
  {
    _parent = parent;
  }

  public SymbolReference<ResolvedReferenceTypeDeclaration> tryToSolveType(String name)
  {
    TypeDeclaration<?> type = _index.get(name);
    if (type != null)
      return SymbolReference.solved(getFacade().getTypeDeclaration(type));
    SymbolReference<ResolvedReferenceTypeDeclaration> jdkType = _jdkTypes.get(name);
    if (jdkType == null)
    {
      try
      {
        jdkType = _jdk.tryToSolveType(name);
      }
      catch (RuntimeException | LinkageError e)
      {
        jdkType = SymbolReference.unsolved();
      }
      _jdkTypes.put(name, jdkType);
    }
    return jdkType;
  }

  public SymbolReference<ResolvedReferenceTypeDeclaration> tryToSolveTypeInModule(String moduleName, String name)
  {
    return tryToSolveType(name);
  }
}
