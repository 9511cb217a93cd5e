/*
 * Extract Interface as a refactoring handler: the search stage names one project and one file, the
 * class's own, and records the class and its selected members as usages. doChanges then writes the
 * new interface file and edits the class. Each entry point resolves the class from the criteria
 * through getSourceClass rather than keeping state between calls. The class file and the interface
 * file are changed inside one command transaction, which is committed at the end or aborted on any
 * failure.
 */
package oracle.jdevimpl.refactoring.oprs.extractinterface;

import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Node;
import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceImport;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.criteria.ExtractInterfaceCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.SourceElementEntry;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdevimpl.refactoring.jotpatch.Patch;

/**
 * Carries out Extract Interface: creates the new interface file with the selected
 * methods (as abstract declarations), the selected constant fields (moved from the
 * class) and the selected interfaces (moved from the class's implements clause to the
 * new interface's extends clause), and makes the class implement the new interface.
 * Only the class's own file is searched; the usages are the class and the members that
 * move.
 */
public class ExtractInterfaceURLHandler extends URLRefactoringHandler
{
  /**
   * Null criteria counts as another refactoring's operation, so every public entry point except
   * getAffectedNodes returns its neutral value for it.
   */
  private static boolean isMyType(SearchOperation searchOperation)
  {
    return searchOperation.getCriteria() != null &&
           searchOperation.getCriteria().getSearchType() == SearchCriteria.TYPE_EXTRACT_INTERFACE;
  }

  public Project[] getIncludedProjects(SearchOperation searchOperation,
                                       ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    Project project = searchOperation.getContext().getProject();
    // A context without a project gives null rather than an empty array.
    return project != null ? new Project[] { project } : null;
  }

  public HashSet chooseURLs(SearchOperation searchOperation, Project project,
                            ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    SourceClass sourceClass = getSourceClass(searchOperation, project);
    if (sourceClass == null)
    {
      return null;
    }
    HashSet urls = new HashSet();
    // The only URL searched is the file owning the class, since no other file is edited before the
    // new one is created.
    urls.add(sourceClass.getOwningSourceFile().getURL());
    return urls;
  }

  public UsageModel findUsages(SearchOperation searchOperation, Project project, URL[] urls,
                               ProgressIndicator progressIndicator)
  {
    if (!isMyType(searchOperation))
    {
      return null;
    }
    UsageModel usageModel = new UsageModel();
    SourceClass sourceClass = getSourceClass(searchOperation, project);
    if (sourceClass == null)
    {
      // Unlike an operation of another type, an unresolvable class yields an empty model, not
      // null.
      return usageModel;
    }
    ExtractInterfaceCriteria criteria = (ExtractInterfaceCriteria) searchOperation.getCriteria();
    JavaManager javaManager = JavaManager.getJavaManager(project);

    // The class name is entered as the definition and each moving method or field name as a usage;
    // null selections and null name elements are skipped here and in add.
    add(usageModel, project, sourceClass.getNameElement(), BaseUsageEntry.TYPE_DEFINITION);
    SourceMethod[] methods = criteria.getSelectedMethods(javaManager);
    for (int i = 0; i < methods.length; i++)
    {
      if (methods[i] != null)
      {
        add(usageModel, project, methods[i].getNameElement(), BaseUsageEntry.TYPE_USAGE);
      }
    }
    SourceFieldVariable[] fields = criteria.getSelectedFields(javaManager);
    for (int i = 0; i < fields.length; i++)
    {
      if (fields[i] != null)
      {
        add(usageModel, project, fields[i].getNameElement(), BaseUsageEntry.TYPE_USAGE);
      }
    }
    return usageModel;
  }

  /**
   * The class's file, and the new interface's file once it exists.
   */
  public Node[] getAffectedNodes(SearchOperation searchOperation, UsageModel usages,
                                 Project project)
  {
    // Unlike the other entry points, this does not check the search type and reads the nodes
    // straight from the usage model.
    return usages.getDistinctNodes();
  }

  public boolean doChanges(SearchOperation searchOperation, UsageModel usageModel,
                           Project project)
  {
    if (!isMyType(searchOperation))
    {
      // An operation of another type is left alone and reported as succeeded.
      return true;
    }
    ExtractInterfaceCriteria criteria = (ExtractInterfaceCriteria) searchOperation.getCriteria();
    Context context = searchOperation.getContext();
    JavaManager javaManager = JavaManager.getJavaManager(project);
    SourceClass sourceClass = getSourceClass(searchOperation, project);
    if (sourceClass == null)
    {
      // This return comes before the try, so no transaction has begun and none needs aborting.
      return false;
    }

    RefactoringCommandSupport commandSupport = new RefactoringCommandSupport();
    commandSupport.setOpenCreatedFiles(true);
    commandSupport.setSearchOperation(searchOperation);
    // ret becomes true only through a successful commit; the finally block aborts in every other
    // case, including the early return for a missing interface file and any exception.
    boolean ret = false;
    try
    {
      SourceFile classFile = sourceClass.getOwningSourceFile();
      // The class file's transaction begins first, so a failure while creating the interface file
      // is rolled back by the same abort.
      commandSupport.beginTransaction(classFile);

      // A null package becomes the empty string, which the package comparisons below rely on to
      // avoid null checks.
      String pkgName = criteria.getPkgName() != null ? criteria.getPkgName() : "";
      String interfaceName = criteria.getInterfaceName();
      URL interfaceUrl = Util.createTypeURL(context, pkgName, interfaceName);
      SourceFile interfaceFile = commandSupport.createSourceFile(project, interfaceUrl);
      if (interfaceFile == null)
      {
        return false;
      }
      commandSupport.beginTransaction(interfaceFile);
      SourceFactory factory = interfaceFile.getFactory();
      interfaceFile.setPackageName(pkgName);

      // The declarations keep the types they name, so the imports of the class's file go
      // along.
      List<SourceImport> imports = classFile.getSourceImports();
      for (SourceImport sourceImport : imports)
      {
        // Each import of the class file is copied into the new file and attached there.
        sourceImport.cloneSelf(interfaceFile).addSelf(interfaceFile);
      }
      String classPackage = classFile.getPackageName();
      if (classPackage != null && classPackage.length() > 0 && !classPackage.equals(pkgName))
      {
        // When the packages differ, the interface also imports the class's whole package, for
        // example "import a.b.*" for a class in a.b and an interface in a.c; a class in the
        // default package adds nothing.
        Patch.add(interfaceFile, factory.createImportDeclaration(0, classPackage + ".*"));
      }

      // As in Extract Superclass, field declarations go into the member array.
      List members = new ArrayList();
      SourceFieldVariable[] fields = criteria.getSelectedFields(javaManager);
      for (int i = 0; i < fields.length; i++)
      {
        if (fields[i] != null)
        {
          // Copies are taken now; the original fields are removed from the class only after the
          // interface is built.
          SourceFieldVariable copy = (SourceFieldVariable) fields[i].cloneSelf(interfaceFile);
          members.add(factory.createFieldDeclaration(copy));
        }
      }
      SourceMethod[] methods = criteria.getSelectedMethods(javaManager);
      for (int i = 0; i < methods.length; i++)
      {
        if (methods[i] != null)
        {
          SourceMethod copy = (SourceMethod) methods[i].cloneSelf(interfaceFile);
          // Interface methods are implicitly public and abstract and have no body.
          copy.setModifiers(0);
          SourceBlock block = copy.getBlock();
          if (block != null)
          {
            block.removeSelf();
          }
          members.add(copy);
        }
      }

      // Fields come before methods in the new body, each group in selection order.
      SourceClassBody body = factory.createClassBody((SourceMember[]) members.toArray(new SourceMember[members.size()]));
      SourceClass newInterface =
        factory.createClass(Modifier.PUBLIC | Modifier.INTERFACE, interfaceName, null, null, null,
                            body);
      JavaType[] selectedInterfaces = criteria.getSelectedInterfaces(javaManager);
      for (int i = 0; i < selectedInterfaces.length; i++)
      {
        // Each selected interface goes into the new interface's extends clause by its qualified
        // name.
        newInterface.getSourceInterfaces().add(
          factory.createType(selectedInterfaces[i].getQualifiedName()));
      }
      Patch.add(interfaceFile, newInterface);

      // The class: moved fields and interfaces go, the new interface comes.
      for (int i = 0; i < fields.length; i++)
      {
        if (fields[i] != null)
        {
          fields[i].removeSelf();
        }
      }
      List sourceInterfaces = sourceClass.getSourceInterfaces();
      // Walked from the end so that, if removeSelf shortens this list, indexes still to visit are
      // unchanged.
      for (int i = sourceInterfaces.size() - 1; i >= 0; i--)
      {
        SourceTypeReference sourceInterface = (SourceTypeReference) sourceInterfaces.get(i);
        JavaType resolvedType = sourceInterface.getResolvedType();
        for (int j = 0; j < selectedInterfaces.length; j++)
        {
          // An implements entry that does not resolve never matches and stays on the class.
          if (resolvedType != null && resolvedType.equals(selectedInterfaces[j]))
          {
            sourceInterface.removeSelf();
            break;
          }
        }
      }
      String fqInterfaceName = Util.getFqClassName(pkgName, interfaceName);
      SourceFactory classFactory = classFile.getFactory();
      // The class names the interface plainly, importing it from another package unless
      // that simple name is imported already.
      String typeName = interfaceName;
      // Only when the interface lives in another package does the class need an import or a
      // qualified name.
      if (!pkgName.equals(classPackage != null ? classPackage : ""))
      {
        for (SourceImport sourceImport : imports)
        {
          // An existing import ending in ".Name", such as java.lang.Runnable for a new interface
          // Runnable, would make the simple name mean that type, so the qualified name is used
          // instead.
          if (sourceImport.getName().endsWith("." + interfaceName))
          {
            typeName = fqInterfaceName;
          }
        }
        // typeName still refers to interfaceName only when no import matched, and only then is the
        // new import added.
        if (typeName == interfaceName)
        {
          Patch.add(classFile, classFactory.createImportDeclaration(0, fqInterfaceName));
        }
      }
      sourceClass.getSourceInterfaces().add(classFactory.createType(typeName));

      // The commit is titled with the criteria's short title, and its result becomes the method's
      // result.
      ret = commandSupport.commit(context, criteria.getShortTitle());
    }
    catch (Exception e)
    {
      // The exception is printed and ret stays false, so the finally block aborts both files.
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

  private static void add(UsageModel usageModel, Project project, SourceElement element,
                          int usageType)
  {
    if (element != null)
    {
      usageModel.addUsageEntry(new SourceElementEntry(project, element, usageType));
    }
  }

  /**
   * The class is looked up from the criteria's description through the project's JavaManager; null
   * comes back when it is not found or its source element is not a SourceClass.
   */
  private static SourceClass getSourceClass(SearchOperation searchOperation, Project project)
  {
    ExtractInterfaceCriteria criteria = (ExtractInterfaceCriteria) searchOperation.getCriteria();
    JavaManager javaManager = JavaManager.getJavaManager(project);
    JavaClass javaClass = criteria.getSourceClassDescription().getJavaClass(javaManager);
    if (javaClass == null || !(javaClass.getSourceElement() instanceof SourceClass))
    {
      return null;
    }
    return (SourceClass) javaClass.getSourceElement();
  }
}
