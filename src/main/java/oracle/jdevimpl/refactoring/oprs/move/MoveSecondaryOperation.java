package oracle.jdevimpl.refactoring.oprs.move;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.resource.RefactoringArb;

/**
 * Moves a secondary top-level class (one that is not the file's main class) into a
 * file of its own in the same directory and package, copying the imports of the old
 * file. Only a class keeping its name is safe: a new name is not carried to the class's
 * usages.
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

  private String getName()
  {
    return RefactoringArb.getString(257);
  }
}
