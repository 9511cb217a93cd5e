/*
 * Implements the refactoring manager. The constructor registers URL handlers, a rename controller
 * and delete handlers. Each request is then served by handing it to a per-operation controller, or
 * by building criteria and running a SearchOperationImpl. The name-based entry points
 * (renameClasses, renameMethod, renameField) first resolve names through the project's
 * JavaManager, return false when a lookup fails, and only then start the operation. The inner
 * IdeActionsController uses the current view and selection to decide whether rename is enabled and
 * which rename dialog to open.
 */
package oracle.jdevimpl.refactoring;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.GuardedBy;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.ceditor.CodeEditor;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.IdeActions;
import oracle.ide.dialogs.WizardLauncher;
import oracle.ide.model.Attributes;
import oracle.ide.model.ContentSetProvider;
import oracle.ide.model.Element;
import oracle.ide.model.ElementAttributes;
import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.RelativeDirectoryContextFolder;
import oracle.ide.model.Workspace;
import oracle.ide.navigator.DeleteHandlerService;
import oracle.ide.navigator.NavigatorWindow;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLPath;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaPackage;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMember;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.util.ModelUtil;
import oracle.javatools.util.MultiMap;
import oracle.javatools.util.WeightedList;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.refactoring.RefactoringManager;
import oracle.jdeveloper.refactoring.criteria.ChangeMethodCriteria;
import oracle.jdeveloper.refactoring.criteria.MoveClassesCriteria;
import oracle.jdeveloper.refactoring.criteria.RenameMethodCriteria;
import oracle.jdeveloper.refactoring.dialogs.SafeDeleteFailedDialog;
import oracle.jdeveloper.refactoring.events.RefactoringEvent;
import oracle.jdeveloper.refactoring.events.RefactoringListener;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchResults;
import oracle.jdeveloper.refactoring.model.URLHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdevimpl.refactoring.dialogs.AskSafeRenameDlg;
import oracle.jdevimpl.refactoring.handlers.TextURLHandler;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.oprs.duplicate.DuplicateClassController;
import oracle.jdevimpl.refactoring.oprs.extractinterface.ExtractInterfaceController;
import oracle.jdevimpl.refactoring.oprs.extractinterface.ExtractInterfaceURLHandler;
import oracle.jdevimpl.refactoring.oprs.makestatic.MakeStaticController;
import oracle.jdevimpl.refactoring.oprs.metsig.MetSigController;
import oracle.jdevimpl.refactoring.oprs.metsig.MetSigUrlHandler;
import oracle.jdevimpl.refactoring.oprs.move.MoveClassesOperation;
import oracle.jdevimpl.refactoring.oprs.move.MoveController;
import oracle.jdevimpl.refactoring.oprs.move.MoveFilesURLHandler;
import oracle.jdevimpl.refactoring.oprs.moveclasses.MoveClassesURLHandler;
import oracle.jdevimpl.refactoring.oprs.movemember.extractsuperclass.ExtractSuperclassController;
import oracle.jdevimpl.refactoring.oprs.movemember.pullup.PullUpController;
import oracle.jdevimpl.refactoring.oprs.movemember.pushdown.PushDownController;
import oracle.jdevimpl.refactoring.oprs.rename.RenameController;
import oracle.jdevimpl.refactoring.oprs.rename.RenameFileDialog;
import oracle.jdevimpl.refactoring.oprs.rename.member.RenameFieldURLHandler;
import oracle.jdevimpl.refactoring.oprs.rename.member.RenameMethodURLHandler;
import oracle.jdevimpl.refactoring.oprs.rename.variable.FindRenameVariableURLHandler;
import oracle.jdevimpl.refactoring.oprs.safedelete.IdeSafeDeleteCommand;
import oracle.jdevimpl.refactoring.oprs.safedelete.JavaSafeDeleteController;
import oracle.jdevimpl.refactoring.oprs.safedelete.SafeDeleteClassHandler;
import oracle.jdevimpl.refactoring.oprs.safedelete.SafeDeleteFieldHandler;
import oracle.jdevimpl.refactoring.oprs.safedelete.SafeDeleteFileHandler;
import oracle.jdevimpl.refactoring.oprs.safedelete.SafeDeleteMethodHandler;
import oracle.jdevimpl.refactoring.oprs.usersupertype.UseSupertypeController;
import oracle.jdevimpl.refactoring.oprs.usersupertype.UseSupertypeURLHandler;
import oracle.jdevimpl.refactoring.preview.UsagesLogPage;
import oracle.jdevimpl.refactoring.search.DefaultDeleteActionHandler;
import oracle.jdevimpl.refactoring.search.FindClassURLHandler;
import oracle.jdevimpl.refactoring.search.FindConstructorURLHandler;
import oracle.jdevimpl.refactoring.search.JavaSourceNodeDeleteActionHandler;
import oracle.jdevimpl.refactoring.search.UsageController;

public class RefManagerImpl extends RefactoringManager {

  /**
   * Stores the new manager in the inherited INSTANCE field before returning it, so later calls to
   * getImplInstance can cast the shared manager back to this class.
   */
  static RefManagerImpl createInstance() {
    INSTANCE = new RefManagerImpl();
    return (RefManagerImpl)INSTANCE;
  }

  /**
   * Private so that instances come only from createInstance. Every Java-specific handler is
   * registered with the same weight of 0.5, while TextURLHandler gets 1.0, so it sits at a
   * different position in the weighted list. Java source nodes get their own delete handler, and
   * every other Node falls back to DefaultDeleteActionHandler.
   */
  private RefManagerImpl() {
    registerUrlHandler(new FindClassURLHandler(), 0.5);
    registerUrlHandler(new FindConstructorURLHandler(), 0.5);
    registerUrlHandler(new FindRenameVariableURLHandler(), 0.5);
    registerUrlHandler(new RenameMethodURLHandler(), 0.5);
    registerUrlHandler(new RenameFieldURLHandler(), 0.5);

    registerUrlHandler(new SafeDeleteFileHandler(), 0.5);
    registerUrlHandler(new SafeDeleteClassHandler(), 0.5);
    registerUrlHandler(new SafeDeleteMethodHandler(), 0.5);
    registerUrlHandler(new SafeDeleteFieldHandler(), 0.5);

    registerUrlHandler(new UseSupertypeURLHandler(), 0.5);
    registerUrlHandler(new MoveClassesURLHandler(), 0.5);
    registerUrlHandler(new MoveFilesURLHandler(), 0.5);
    registerUrlHandler(new ExtractInterfaceURLHandler(), 0.5);
    registerUrlHandler(new MetSigUrlHandler(), 0.5);

    registerUrlHandler(new TextURLHandler(), 1.0);

    // One controller instance is attached to the file rename action, so both its enabled state and
    // its execution are decided by IdeActionsController.update and handleEvent.
    IdeActionsController controller = new IdeActionsController();
    IdeActions.getFileRenameAction().addController(controller);

    DeleteHandlerService.registerDeleteActionHandler(JavaSourceNode.class, JavaSourceNodeDeleteActionHandler.class);
    DeleteHandlerService.registerDeleteActionHandler(Node.class, DefaultDeleteActionHandler.class);
  }

  /**
   * Every read and write of the list locks on the list object itself, so handlers can be
   * registered and removed from different threads.
   */
  @GuardedBy("itself")
  private WeightedList<URLHandler> _weightedUrlHandlers = new WeightedList<URLHandler>();

  /**
   * A null handler is ignored silently rather than stored, so iterators over the list never yield
   * null.
   */
  public void registerUrlHandler(URLHandler handler, double weight) {
    if (handler != null) {
      synchronized(_weightedUrlHandlers) {
        _weightedUrlHandlers.add(handler, weight);
      }
    }
  } // registerUrlHandler

  public void unregisterUrlHandler(URLHandler handler) {
    synchronized(_weightedUrlHandlers) {
      _weightedUrlHandlers.remove(handler);
    }
  } // unregisterUrlHandler

  /**
   * The iterator is created while the list lock is held and returned to the caller as is.
   */
  public Iterator getRegisteredUrlHandlers() {
    synchronized(_weightedUrlHandlers) {
      return _weightedUrlHandlers.iterator();
    }
  } // getRegisteredUrlHandlers

  /**
   * Copy-on-write lets listeners add or remove themselves while an event is being dispatched: each
   * dispatch walks a snapshot, without ConcurrentModificationException.
   */
  private List<RefactoringListener> _refListeners = new CopyOnWriteArrayList<RefactoringListener>();

  public void addRefactoringListener(RefactoringListener listener) {
    _refListeners.add(listener);
  }

  public void removeRefactoringListener(RefactoringListener listener) {
    _refListeners.remove(listener);
  }

  /**
   * Dispatches to every listener in registration order, picking the callback from the event id. An
   * unknown id throws IllegalStateException inside the loop, where it is caught and printed, so
   * one trace is printed per listener and dispatch carries on. An IllegalStateException thrown by
   * a listener is handled the same way. Any other exception from a listener stops the loop and
   * reaches the caller.
   */
  public void fireRefEvent(RefactoringEvent e) {
    int eventID = e.getId();
    for (RefactoringListener refListener : _refListeners) {
      try {
        switch(eventID) {
        case RefactoringEvent.REF_BEFORE_REFACTOR:
          refListener.beforeRefactor(e);
          break;
        case RefactoringEvent.REF_NODES_POPULATED:
          refListener.nodesPopulated(e);
          break;
        case RefactoringEvent.REF_USAGES_POPULATED:
          refListener.usagesPopulated(e);
          break;
        case RefactoringEvent.REF_BEFORE_DO:
          refListener.beforeDo(e);
          break;
        case RefactoringEvent.REF_AFTER_DO:
          refListener.afterDo(e);
          break;
        case RefactoringEvent.REF_BEFORE_UNDO:
          refListener.beforeUndo(e);
          break;
        case RefactoringEvent.REF_AFTER_UNDO:
          refListener.afterUndo(e);
          break;
        default:
          throw new IllegalStateException();
        }
      } catch(IllegalStateException ex) {
        ex.printStackTrace();
      }
    }
  } // fireRefEvent

  /**
   * The controller list itself is kept by RefactorAddin. This overload passes the weight through,
   * and the next one leaves the weight to RefactorAddin.
   */
  public void addRefactoringController(int commandId,
                                       Controller controller,
                                       double weight) {
    RefactorAddin.getInstance().addRefactoringController(commandId,
                                                         controller, weight);
  } // addRefactoringController

  public void addRefactoringController(int commandId,
                                       Controller controller) {
    RefactorAddin.getInstance().addRefactoringController(commandId, controller);
  } // addRefactoringController

  public void removeRefactoringController(int commandId, Controller controller) {
    RefactorAddin.getInstance().removeRefactoringController(commandId,
                                                            controller);
  } // removeRefactoringController

  public boolean canMoveClasses(Context context, SourceClass[] sourceClasses) {
    return MoveController.canMoveClasses(context, sourceClasses);
  }

  public void initiateMoveClasses(Context context, SourceClass[] sourceClasses) {
    MoveController.whenMoveClasses(context, sourceClasses);
  }

  /**
   * Builds the move operation first, then checks whether each old class name resolves in the
   * project. The first name that does not resolve marks the move as involving misplaced files.
   * Each old URL whose node is a JavaSourceNode is then passed to hintMisplacedFile with its
   * SourceFile, and the break ensures these hints are added only once. For example, with names
   * [a.A, b.B] where only b.B is missing, every URL is hinted once, after b.B is checked.
   */
  public boolean moveClasses(Context context,
                             MoveClassesCriteria moveClassesCriteria,
                             boolean preview) {
    SearchOperationImpl searchOperation = new MoveClassesOperation(context, moveClassesCriteria);

    URL[] urls = moveClassesCriteria.getOldUrls();
    String[] clsNames = moveClassesCriteria.getFqOldClassesNames();
    JavaManager manager = JavaManager.getJavaManager(context.getProject());
    for (int i = 0; i < clsNames.length; i++) {
      if ((manager.getSourceClass(clsNames[i])) == null) {
        for (int j = 0; j < urls.length; j++) {
          Node node = NodeFactory.find(urls[j]);
          if (node instanceof JavaSourceNode) {
            moveClassesCriteria.hintMisplacedFile(manager.getSourceFile(urls[j]));
          }
        }
        break;
      }
    }
    // The preview flag decides whether the change is shown first or applied at once, and its
    // result is returned as is.
    return searchOperation.runRefactoring(preview);
  }

  public void initiateRenameFile(Context context, URL url, boolean preview) {
    RenameController.whenRenameUrl(context, url, preview);
  }

  public void initiateRenameClass(Context context, SourceClass sourceClass) {
    RenameController.whenRenameClass(context, sourceClass);
  }

  /**
   * Keys and values of classMap must be fully qualified old and new class names as Strings. The
   * loop stops at the first entry that cannot be turned into a class move, and nothing is changed
   * in that case. The collected moves are applied in one moveClasses call without preview only if
   * every entry succeeded. An empty map yields true after running an empty move.
   */
  public boolean renameClasses(Context context, Map classMap) {
    boolean ret = true;
    MoveClassesCriteria criteria = new MoveClassesCriteria(false, false, null, null);
    JavaManager javaManager = JavaManager.getJavaManager(context.getProject());
    for (Iterator i = classMap.keySet().iterator();
         ret && i.hasNext();) {
      String fqOldClassName = (String)i.next();
      SourceClass sourceClass = javaManager.getSourceClass(fqOldClassName);
      // A class name the project cannot resolve fails the whole batch.
      if (sourceClass != null) {
        String oldPackageName = sourceClass.getPackageName();
        String fqNewClassName = (String)classMap.get(fqOldClassName);
        JavaClass owningClass = sourceClass.getOwningClass();
        // Top-level class: the new name is split at its last dot. "com.acme.Foo" gives package
        // "com.acme" and class "Foo". A name without a dot, such as "Foo", gives dotPos -1, so the
        // package is "" and substring(0) keeps "Foo".
        if (owningClass == null) {
          String className = sourceClass.getName();
          String newPackageName;
          int dotPos = fqNewClassName.lastIndexOf('.');
          if (dotPos == -1) {
            newPackageName = "";
          } else {
            newPackageName = fqNewClassName.substring(0, dotPos);
          }
          String newClassName = fqNewClassName.substring(dotPos + 1);
          criteria.addClassMove(javaManager,
                                oldPackageName, className,
                                newPackageName, newClassName);
        } else {
          // Nested class: the rename must stay inside the same owning class and may only change
          // the simple name. With owner "p.Outer", old "p.Outer.In" and new "p.Outer.Inner", the
          // suffixes are "In" and "Inner". The move then records "Outer.In" to "Outer.Inner" in
          // the unchanged package.
          String qualifiedOwningClassName = owningClass.getQualifiedName();
          if (fqNewClassName.startsWith(qualifiedOwningClassName + '.')) {
            String oldSuffix = fqOldClassName.substring(qualifiedOwningClassName.length() + 1); // +1 => "."
            String newSuffix = fqNewClassName.substring(qualifiedOwningClassName.length() + 1); // +1 => "."
            // A new suffix that still contains a dot would move the class to a different nesting
            // level, which this method refuses.
            if (newSuffix.indexOf('.')== -1) {
              String prefix = owningClass.getName();
              criteria.addClassMove(javaManager,
                                    oldPackageName, prefix + '.' + oldSuffix,
                                    oldPackageName, prefix + '.' + newSuffix);
            } else {
              ret = false;
            }
          } else {
            ret = false;
          }
        }
      } else {
        ret = false;
      }
    } // for

    if (ret) {
      ret = moveClasses(context, criteria, false);
    }

    return ret;
  }

  /**
   * Both arguments are ignored, so the answer is the same for every package.
   */
  public boolean canRenamePackage(Context context, JavaPackage javaPackage) {
    return RenameController.canRenamePackage();
  }

  public void initiateRenamePackage(Context context, JavaPackage javaPackage) {
    RenameController.whenRenamePackage(context, javaPackage);
  }

  public boolean canRenameMethod(Context context, SourceMethod sourceMethod) {
    return RenameController.canRenameMethod(context, sourceMethod);
  }

  public void initiateRenameMethod(Context context, SourceMethod sourceMethod) {
    RenameController.whenRenameMethod(context, sourceMethod);
  }

  /**
   * Every parameter type must resolve through JavaManager.getClass, and a single unresolved name
   * makes the method return false without searching. An empty fqParamTypes array looks up the
   * overload with no parameters. The rename runs without preview, and both flags passed to
   * RenameMethodCriteria are false.
   */
  public boolean renameMethod(Context context, String fqClassName, String methodName,
                              String newMethodName, String[] fqParamTypes) {
    boolean ret = false;
    Project project = context.getProject();
    JavaManager javaManager = JavaManager.getJavaManager(project);
    SourceClass sourceClass = javaManager.getSourceClass(fqClassName);
    if (sourceClass != null) {
      boolean failedParam = false;
      JavaType[] parameters = new JavaType[fqParamTypes.length];
      for (int i = 0; i < fqParamTypes.length; i++) {
        String fqParamType = fqParamTypes[i];
        parameters[i] = javaManager.getClass(fqParamType);
        if (parameters[i] == null) {
          failedParam = true;
        }
      }
      if (!failedParam) {
        // The method is matched on name and resolved parameter types. Its source element is cast
        // to SourceMethod, so this assumes the class given by fqClassName is in source form.
        JavaMethod javaMethod = sourceClass.getMethod(methodName, parameters);
        if (javaMethod != null) {
          SourceMethod sourceMethod = (SourceMethod)javaMethod.getSourceElement();
          MethodDescription methodDescription = new MethodDescription(sourceMethod);
          RenameMethodCriteria criteria = new RenameMethodCriteria(methodDescription, newMethodName, false, false);
          SearchOperationImpl searchOperation = new SearchOperationImpl(context, criteria);
          ret = searchOperation.runRefactoring(false);
        }
      }
    }
    return ret;
  }

  public boolean canRenameField(Context context, SourceFieldVariable sourceFieldVariable) {
    return RenameController.canRenameField(context, sourceFieldVariable);
  }

  public void initiateRenameField(Context context, SourceFieldVariable sourceFieldVariable) {
    RenameController.whenRenameField(context, sourceFieldVariable);
  }

  /**
   * Convenience overload: no search in comments or non-Java files, no accessor renaming and no
   * preview.
   */
  public boolean renameField(Context context, String fqClassName, String fqFieldType, String fieldName, String newFieldName) {
    return renameField(context, fqClassName, fqFieldType, fieldName, newFieldName, false, false, false, false);
  }

  /**
   * The field is found by name alone on the class given by fqClassName. Returns false if the class
   * or field cannot be resolved, or if the field has no source element; otherwise returns the
   * result of RenameController.renameField.
   */
  public boolean renameField(Context context, String fqClassName, String fqFieldType, String fieldName, String newFieldName,
                             boolean searchInComments, boolean searchNonJavaFiles, boolean renameAccessors, boolean preview) {
    boolean ret = false;
    Project project = context.getProject();
    JavaManager javaManager = JavaManager.getJavaManager(project);
    SourceClass sourceClass = javaManager.getSourceClass(fqClassName);
    if (sourceClass != null) {
      JavaField javaField = sourceClass.getField(fieldName);
      SourceFieldVariable sourceFieldVariable =
        javaField != null ? (SourceFieldVariable)javaField.getSourceElement() : null;
      if (sourceFieldVariable != null) {
        ret = RenameController.renameField(context, sourceFieldVariable, newFieldName,
                                           searchInComments, searchNonJavaFiles, renameAccessors, preview);
      }
    }
    return ret;
  }

  /**
   * Every URL must be accepted by at least one IdeSafeDeleteCommand registered for the safe-delete
   * action, and controllers of other types are skipped. The first URL that no command accepts
   * returns false at once. An empty URL array returns true.
   */
  public boolean canSafeDelete(Context context, URL[] urls) {
    RefactorAddin refactorAddin = RefactorAddin.getInstance();
    IdeAction action = IdeAction.find(SAFE_DELETE_CMD_ID);
    List<Controller> controllers = refactorAddin.getControllersByIdeAction(action);
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      boolean canDelete = false;
      for (int j = 0; j < controllers.size(); j++) {
        Controller controller = controllers.get(j);
        if (controller instanceof IdeSafeDeleteCommand) {
          if (((IdeSafeDeleteCommand)controller).canSafeDelete(context, url)) {
            canDelete = true;
            break;
          }
        }
      }
      if (!canDelete) {
        return false;
      }
    }
    return true;
  }

  /**
   * URLs are grouped per accepting command, so each command receives its whole batch in one
   * safeDeleteFiles call. A URL accepted by two commands is passed to both, and a URL no command
   * accepts is skipped without affecting the result.
   */
  public boolean safeDeleteFiles(Context context, URL[] urls) {
    RefactorAddin refactorAddin = RefactorAddin.getInstance();
    IdeAction action = IdeAction.find(SAFE_DELETE_CMD_ID);
    List<Controller> controllers = refactorAddin.getControllersByIdeAction(action);
    MultiMap<IdeSafeDeleteCommand, URL> map = new MultiMap();
    for (URL url : urls) {
      for (Controller controller : controllers) {
        if (controller instanceof IdeSafeDeleteCommand) {
          IdeSafeDeleteCommand command = (IdeSafeDeleteCommand)controller;
          if (command.canSafeDelete(context, url)) {
            map.add(command, url);
          }
        }
      }
    }

    // Every group is processed even after one fails. The result is true only if no command
    // reported failure, including when there was nothing to delete.
    boolean ret = true;
    for (Map.Entry<IdeSafeDeleteCommand, Collection<URL>> entry: map.entrySet()) {
      IdeSafeDeleteCommand command = entry.getKey();
      if (!command.safeDeleteFiles(context, entry.getValue())) {
        ret = false;
      }
    }
    return ret;
  }

  public boolean safeDeleteClasses(Context context, SourceClass[] sourceClasses) {
    return JavaSafeDeleteController.safeDeleteClasses(context, sourceClasses);
  }

  public boolean safeDeleteMethod(Context context, SourceMethod sourceMethod) {
    return JavaSafeDeleteController.whenSafeDeleteMethod(context, sourceMethod);
  }

  public boolean safeDeleteField(Context context, SourceFieldVariable sourceFieldVariable) {
    return JavaSafeDeleteController.whenSafeDeleteField(context, sourceFieldVariable);
  }

  /**
   * The cast requires the shared manager to be this class, as it is when it was set up through
   * createInstance.
   */
  public static RefManagerImpl getImplInstance() {
    return (RefManagerImpl)getRefactoringManager();
  } // getImplInstance

  public boolean canMoveMember(Context context, SourceMember sourceMember) {
    return MoveController.canMoveStaticMember(context, sourceMember);
  }

  public void initiateMoveMember(Context context, SourceMember sourceMember) {
    MoveController.whenMoveStaticMembers(context, sourceMember);
  }

  /**
   * Class and method usage searches are always reported as available, whatever the arguments.
   */
  public boolean canFindClassUsages(Context context, JavaClass javaClass) {
    return true;
  }

  public void initiateFindClassUsages(Context context, JavaClass javaClass) {
    UsageController.whenFindClassUsages(context, javaClass);
  }

  public boolean canFindMethodUsages(JavaMethod javaMethod) {
    return true;
  }

  public void initiateFindMethodUsages(Context context, JavaMethod javaMethod) {
    UsageController.whenFindMethodUsages(context, javaMethod);
  }

  public boolean canExtractInterface(Context context, SourceClass sourceClass) {
    return ExtractInterfaceController.canExtract(context, sourceClass);
  }

  public void initiateExtractInterface(Context context, SourceClass sourceClass) {
    ExtractInterfaceController.whenExtract(context, sourceClass);
  }

  public boolean extractInterface(Context context, SourceClass sourceClass, String pkgName, String interfaceName,
                                  JavaType[] selectedInterfaces, SourceMethod[] selectedMethods, SourceFieldVariable[] selectedFields) {
    return ExtractInterfaceController.extractInterface
                  (context, sourceClass, pkgName, interfaceName, selectedInterfaces, selectedMethods, selectedFields);
  }

  public boolean canExtractSuperclass(Context context, SourceClass sourceClass) {
    return ExtractSuperclassController.canExtract(context, sourceClass);
  }

  public void initiateExtractSuperclass(Context context, SourceClass sourceClass) {
    ExtractSuperclassController.whenExtract(context, sourceClass);
  }

  public boolean canChangeMethod(Context context, SourceMethod sourceMethod) {
    return MetSigController.canHandle(context, sourceMethod);
  }

  public void initiateChangeMethod(Context context, SourceMethod sourceMethod) {
    MetSigController.whenHandle(context, sourceMethod);
  }

  public boolean changeMethod(Context context, ChangeMethodCriteria criteria) {
    return MetSigController.changeMethod(context, criteria);
  }

  public boolean canUseSupertype(Context context, SourceClass sourceClass) {
    return UseSupertypeController.canUseSupertype(context, sourceClass);
  }

  public void initiateUseSupertype(Context context, SourceClass sourceClass) {
    UseSupertypeController.whenUseSupertype(context, sourceClass);
  }

  public boolean canPullUp(SourceClass sourceFrom) {
    return PullUpController.canPullUp(sourceFrom);
  }

  public void initiatePullUp(Context context, SourceClass sourceFrom, SourceMember preselectedMember) {
    PullUpController.whenPullUp(context, sourceFrom, preselectedMember);
  }

  public boolean canPushDown(SourceClass sourceFrom) {
    return PushDownController.canPushDown(sourceFrom);
  }

  public void initiatePushDown(Context context, SourceClass sourceClass, SourceMember preselectedMember) {
    PushDownController.whenPushDown(context, sourceClass, preselectedMember);
  }

  /**
   * Default prefix for field names; getDefaultFieldPrefix exposes it as the String "_".
   */
  private static final String FIELD_PREFIX = "_";

  public static String getDefaultFieldPrefix() {
    return FIELD_PREFIX;
  } // getDefaultFieldPrefix

  /**
   * Resolves a URL to the source element of its file's primary class. Returns null if the context
   * has no project, the project has no JavaManager, the URL is not a known source file, or the
   * file has no primary class.
   */
  private SourceClass getSourceClass(Context context, URL url) {
    SourceClass sourceClass = null;
    Project project = context.getProject();
    if (project != null) {
      JavaManager javaManager = JavaManager.getJavaManager(project);
      if (javaManager != null) {
        SourceFile sourceFile = javaManager.getSourceFile(url);
        if (sourceFile != null) {
          JavaClass primaryClass = sourceFile.getPrimaryClass();
          if (primaryClass != null) {
            sourceClass = (SourceClass)primaryClass.getSourceElement();
          }
        }
      }
    }
    return sourceClass;
  } // getSourceClass

  /**
   * A URL whose file has a primary class starts a class rename, and the preview flag is not used
   * on that path. Any other URL goes through the file rename. The result is true in both cases,
   * since only the dialog is started here.
   */
  public boolean doSafeRename(Context context, URL url, boolean preview) {
    SourceClass sourceClass = getSourceClass(context, url);
    if (sourceClass != null) { // A Java class
      initiateRenameClass(context, sourceClass);
    } else {
      initiateRenameFile(context, url, preview);
    }
    return true;
  } // doSafeRename

  /**
   * MakeStaticController.handle is called with false to only test whether the member qualifies,
   * and with true (in initiateMakeStatic) to carry out the operation. The same pattern covers
   * methods and fields.
   */
  public boolean canMakeStatic(Context context, SourceMethod sourceMethod) {
    return MakeStaticController.handle(context, sourceMethod, false);
  } // canMakeStatic

  public boolean initiateMakeStatic(Context context, SourceMethod sourceMethod) {
    return MakeStaticController.handle(context, sourceMethod, true);
  } // initiateMakeStatic

  public boolean canMakeStatic(Context context, SourceFieldVariable sourceFieldVariable) {
    return MakeStaticController.handle(context, sourceFieldVariable, false);
  } // canMakeStatic

  public boolean initiateMakeStatic(Context context, SourceFieldVariable sourceFieldVariable) {
    return MakeStaticController.handle(context, sourceFieldVariable, true);
  } // initiateMakeStatic

  /**
   * The availability check goes through handle with false, while starting the operation uses a
   * separate entry point.
   */
  public boolean canDuplicate(Context context, SourceClass sourceClass) {
    return DuplicateClassController.handle(context, sourceClass, false);
  } // canDuplicate

  public boolean initiateDuplicate(Context context, SourceClass sourceClass) {
    return DuplicateClassController.whenDuplicateClass(context, sourceClass);
  } // initiateDuplicate

  /**
   * The result of runRefactoring is not returned to the caller.
   */
  public void runRefactoring(Context context, SearchCriteria criteria, boolean preview) {
    SearchOperationImpl searchOperation = new SearchOperationImpl(context, criteria);
    searchOperation.runRefactoring(preview);
  }

  /**
   * Usages are shown only when doSearch reports success; otherwise nothing is displayed.
   */
  public void runFindUsages(Context context, SearchCriteria criteria, boolean useNewTab) {
    SearchOperationImpl searchOperation = new SearchOperationImpl(context, criteria);
    if (searchOperation.doSearch()) {
      UsagesLogPage.showUsages(searchOperation, useNewTab);
    }
  } // runFindUsages

  /**
   * Searches for usages of the element being deleted. With no usages the deletion runs directly
   * and its result is returned. With usages and no UI, the method returns false. Otherwise a
   * dialog asks the user: Ignore deletes anyway, cancelling returns false, and any other confirmed
   * choice shows the usages in the existing tab and returns false. A null search result also
   * returns false.
   */
  public boolean runSafeDelete(Context context, SearchCriteria criteria, String helpTopic) {
    SearchOperationImpl searchOperation = new SearchOperationImpl(context, criteria);
    SearchResults searchResults = searchOperation.search();
    if (searchResults != null) {
      UsageModel usageModel = searchResults.getUsageModel();
      ArrayList usageEntries = usageModel.getUsageEntries();
      if (usageEntries.isEmpty()) {
        return searchOperation.doRefactoring();
      } else {
        if (!Ide.getIdeArgs().getCreateUI()) {
          return false;
        }
        String title = criteria.getLongTitle();
        SafeDeleteFailedDialog dialog = new SafeDeleteFailedDialog(title, helpTopic);
        if (WizardLauncher.runDialog(dialog)) {
          if (dialog.isIgnorePressed()) {
            return searchOperation.doRefactoring();
          }
          UsagesLogPage.showUsages(searchOperation, false);
        } else {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * Controller attached to the file rename action. update only checks (doit false) and handleEvent
   * performs the rename (doit true), so both share the decision logic in whenRename.
   */
  private class IdeActionsController implements Controller {

    /**
     * For the one command id it handles, the action is enabled or disabled from whenRename and
     * true is returned to claim the command. Any other id returns false and leaves the action
     * unchanged.
     */
    public boolean update(IdeAction action, Context context) {
      int commandId = action.getCommandId();
      if (commandId == 14) {
        boolean canDo = whenRename(context, false);
        action.setEnabled(canDo);
        return true;
      } else {
        return false;
      }
    }

    /**
     * Returns false when the rename could not proceed, for example when the user answers No in the
     * safe-rename prompt, and true otherwise.
     */
    public boolean handleEvent(IdeAction action, Context context) {
      int commandId = action.getCommandId();
      if (commandId == 14) {
        boolean canDo = whenRename(context, true);
        if (!canDo) {
          return false;
        }
        return true;
      } else {
        return false;
      }
    } // handleEvent

    /**
     * The code editor branch looks at the node being edited, while the navigator branch requires
     * exactly one non-null selected element. In both, the element must carry the RENAMEABLE
     * attribute. Any other view, or a failed check, leaves the result false.
     */
    private boolean whenRename(Context context, boolean doit) {
      boolean ret = false;
      if (context.getView() instanceof CodeEditor) {
        Node node = context.getNode();
        if (node instanceof JavaSourceNode) {
          ret = node.getAttributes().isSet(ElementAttributes.RENAMEABLE) &&
                whenRenameJavaSource(context, (JavaSourceNode)node, doit);
        } else {
          ret = node.getAttributes().isSet(ElementAttributes.RENAMEABLE) &&
                whenRenameFile(context, node, doit);
        }
      } else if (context.getView() instanceof NavigatorWindow) {
        Element[] selection = context.getSelection();
        if ((selection != null) && (selection.length == 1) && (selection[0] != null)) {
          Element selected = selection[0];
          Attributes elementAttributes = selected.getAttributes();
          if ((elementAttributes != null) && elementAttributes.isSet(ElementAttributes.RENAMEABLE)) {
            // JavaSourceNode is tested before the generic Node branch, so Java sources always get
            // the class rename. In check mode a renameable Java source counts as renameable
            // without further lookup.
            if (selected instanceof JavaSourceNode) {
              ret = true;
              if (doit) {
                JavaSourceNode javaSourceNode = (JavaSourceNode)selected;
                ret = whenRenameJavaSource(context, javaSourceNode, doit);
              }
            } else if (selected instanceof Node) {
              Node node = (Node)selected;
              ret = whenRenameFile(context, node, doit);
            } else if (selected instanceof RelativeDirectoryContextFolder) {
              RelativeDirectoryContextFolder contextFolder = (RelativeDirectoryContextFolder)selected;
              // Check to see if this is a package
              if (canContainJavaSources(contextFolder)) {
                String relativePath = contextFolder.getRelativePath();
                if (ModelUtil.hasLength(relativePath)) {
                  Project project = context.getProject();
                  JavaManager javaManager = JavaManager.getJavaManager(project);
                  JavaPackage javaPackage = javaManager.getPackage(relativePath.replace('/', '.'));
                  ret = whenRenamePackage(context, javaPackage, doit);
                }
              } else {
                ret = whenRenameDirectory(context, contextFolder, doit);
              }
            }
          }
        }
      }

      return ret;
    } // whenRename

    /**
     * Enabled only when the folder maps to exactly one root directory, since the directory URL is
     * built from that single root plus the folder's relative path. The result stays true even if
     * the user cancels the rename dialog.
     */
    private boolean whenRenameDirectory(Context context,
                                        RelativeDirectoryContextFolder contextFolder,
                                        boolean doit) {
      boolean ret = false;
      URLPath rootDirectories = contextFolder.getRootDirectories();
      URL[] roots = rootDirectories.getEntries();
      if (roots.length == 1) {
        ret = true;
        if (doit) {
          String relativePath = contextFolder.getRelativePath();
          URL root = roots[0];
          URL url = URLFactory.newURL(root, relativePath);
          RenameFileDialog renameFileDialog = new RenameFileDialog(context, url);
          boolean answer = renameFileDialog.run();
          if (answer) {
            String newName = renameFileDialog.getNewName();
            // The name entered in the dialog is turned into a file URL before being handed to
            // RenameController together with the preview choice.
            URL newUrl = URLFactory.newFileURL(newName);
            boolean preview = renameFileDialog.isPreview();
            RenameController.doRenameUrl(context, url, newUrl, preview);
          }
        }
      }
      return ret;
    } // whenRenameDirectory

    /**
     * Enabled whenever RenameController allows package renames in general. The package itself is
     * only used when doit is set.
     */
    private boolean whenRenamePackage(Context context, JavaPackage javaPackage, boolean doit) {
      boolean ret = false;
      if (RenameController.canRenamePackage()) {
        ret = true;
        if (doit) {
          RenameController.whenRenamePackage(context, javaPackage);
        }
      }
      return ret;
    } // whenRenamePackage

    /**
     * In check mode every file node counts as renameable. The Workspace and Project refusals apply
     * only when doit is set, returning false before any dialog opens.
     */
    private boolean whenRenameFile(Context context, Node node, boolean doit) {
      if (doit) {
        URL url = node.getURL();

        if (node instanceof Workspace) {
          return false;
        }

        if (node instanceof Project) {
          return false;
        }

        AskSafeRenameDlg dlg = new AskSafeRenameDlg(url);
        int answer = dlg.run();
        // Yes opens the rename dialog, No reports failure, and any other answer returns true
        // with nothing renamed.
        switch(answer) {
          case AskSafeRenameDlg.SAFE_RENAME_YES: {
            RenameFileDialog renameFileDialog = new RenameFileDialog(context, url);
            boolean ret = renameFileDialog.run();
            if (ret) {
              boolean preview = renameFileDialog.isPreview();
              String newName = renameFileDialog.getNewName();
              URL newUrl = URLFactory.newFileURL(newName);
              RenameController.doRenameUrl(context, url, newUrl, preview);
            }
            break;
          }
          case AskSafeRenameDlg.SAFE_RENAME_NO:
            return false;
          default:
            break;
        }
      }
      return true;
    } // whenRenameFile

    /**
     * In check mode every Java source counts as renameable. When doit is set, the user is first
     * asked through AskSafeRenameDlg, and a Yes answer looks up the file's primary class from its
     * URL.
     */
    private boolean whenRenameJavaSource(Context context, JavaSourceNode javaSourceNode, boolean doit) {
      if (doit) {
        URL url = javaSourceNode.getURL();

        AskSafeRenameDlg dlg = new AskSafeRenameDlg(url);
        int answer = dlg.run();
        // Yes starts a class rename for the file's primary class, No reports failure, and any
        // other answer returns true with nothing renamed.
        switch(answer) {
          case AskSafeRenameDlg.SAFE_RENAME_YES: {
            SourceClass sourceClass = getSourceClass(context, url);
            initiateRenameClass(context, sourceClass);
            break;
          }
          case AskSafeRenameDlg.SAFE_RENAME_NO:
            return false;
          default:
            break;
        }
      }
      return true;
    } // whenRenameJavaSource

    /**
     * A folder can hold Java sources if any of its content set keys matches the key of a provider
     * that can contain Java sources. The first match returns true; a folder with no matching key
     * returns false.
     */
    private boolean canContainJavaSources(RelativeDirectoryContextFolder contextFolder) {
      List<String> contentSetKeys = contextFolder.getContentSetKeys();
      ContentSetProvider[] providers = ProjectContent.getContentSetProviders();
      for (ContentSetProvider contentSetProvider : providers) {
        if (contentSetProvider.canContainJavaSources()) {
          String contentSetKey = contentSetProvider.getKey();
          if (contentSetKeys.contains(contentSetKey)) {
            return true;
          }
        }
      }
      return false;
    } // canContainJavaSources

  } // IdeActionsController

} // RefManagerImpl
