package oracle.jdevimpl.refactoring.oprs.move;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * Moves a secondary top-level class (one that is not the file's main class) into a
 * file of its own in the same directory and package, copying the imports of the old
 * file. A new name is carried to the constructors and to the references in the class's
 * directory.
 */
class MoveSecondaryOperation
{
  private final Context _context;
  private final SourceClass _sourceClass;
  private final String _className;
  private final URL _newURL;

  public MoveSecondaryOperation(Context context, SourceClass sourceClass, String className)
  {
    _context = context;
    _sourceClass = sourceClass;
    _className = className;
    URL url = _sourceClass.getOwningSourceFile().getURL();
    URL directory = URLFileSystem.getParent(url);
    _newURL = URLFactory.newURL(directory, _className + ".java"); // NOI18N
  }

  public Context getContext()
  {
    return _context;
  }

  /**
   * Creates the new file and moves the class into it.
   *
   * @return true if the change was committed.
   */
  public boolean doRefactoring()
  {
    boolean ret = false;
    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    try
    {
      commandSupport.setOpenCreatedFiles(true);
      Project project = _context.getProject();
      SourceFile oldFile = _sourceClass.getOwningSourceFile();
      SourceFile newFile = commandSupport.createSourceFile(project, _newURL);
      if (newFile != null)
      {
        commandSupport.beginTransaction(oldFile);
        commandSupport.beginTransaction(newFile);

        newFile.setPackageName(oldFile.getPackageName());
        List<SourceImport> imports = oldFile.getSourceImports();
        for (SourceImport sourceImport : imports)
        {
          sourceImport.cloneSelf(newFile).addSelf(newFile);
        }

        if (!_className.equals(_sourceClass.getName()))
        {
          renameUsages(commandSupport, project);
        }
        SourceClass newClass = (SourceClass) _sourceClass.cloneSelf(newFile);
        newClass.addSelf(newFile);
        newClass.removeModifiers(Modifier.PRIVATE | Modifier.STATIC | Modifier.PROTECTED);
        if (!_className.equals(_sourceClass.getName()))
        {
          newClass.setName(_className);
        }
        _sourceClass.removeSelf();

        ret = commandSupport.commit(_context, getName());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (!ret)
      {
        commandSupport.abort();
      }
    }
    return ret;
  }

  /**
   * Gives the new name to the type references and qualifying names in the files of the class's
   * directory, where a package-private class is used, and to the class's constructors. This runs
   * before the class is cloned, while the references still resolve to it.
   */
  private void renameUsages(RefactoringCommandSupport commandSupport, Project project)
  {
    JavaManager javaManager = JavaManager.getJavaManager(project);
    for (URL url : URLFileSystem.list(URLFileSystem.getParent(_newURL)))
    {
      SourceFile sourceFile = url.getPath().endsWith(".java") ? javaManager.getSourceFile(url) : null; // NOI18N
      if (sourceFile != null)
      {
        commandSupport.beginTransaction(sourceFile);
        new Visitor()
        {
          protected void whenEnterTypeRef(SourceTypeReference sourceType)
          {
            JavaType type = sourceType.getResolvedType();
            if (type != null && type.isArray())
            {
              type = type.getBaseComponentType();
            }
            if (_sourceClass.equals(type))
            {
              sourceType.setName(_className);
            }
          }

          protected void whenEnterSimpleNameExpression(SourceSimpleNameExpression name)
          {
            // The class name as a qualifier, as in D.N.
            if (_sourceClass.equals(name.getResolvedObject()))
            {
              name.replaceSelf(name.getOwningSourceFile().getFactory().createSimpleNameExpression(_className));
            }
          }

          protected void whenEnterConstructorDeclaration(SourceMethod constructor)
          {
            // Constructors carry the class name too.
            if (_sourceClass.equals(constructor.getOwningClass()))
            {
              constructor.setName(_className);
            }
          }
        }.visit(sourceFile);
      }
    }
  }

  private String getName()
  {
    return RefactoringArb.getString(257);
  }
}
