/*
 * Finds the files of a project that use a set of Java fields, methods or constructors, then
 * reports each matching declaration, call and field access in those files. searchKeywords first
 * asks the project's keyword index for candidate URLs per search name. verifyHits then confirms
 * them, either through UsageManager queries or, for members of classes whose qualified name ends
 * in a dot, by scanning each file's names and doc references. MyUsageListener keeps the confirmed
 * URLs, and findMemberUsages(Project, JotUsageListener) parses each of them with a Visitor,
 * calling the listener for every hit. _keywordHits must be filled by searchKeywords before
 * verifyHits reads it, an order that findMemberUsages(Project) keeps.
 */
package oracle.jdevimpl.refactoring.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;

import oracle.ide.index.Index;
import oracle.ide.index.IndexManager;
import oracle.ide.index.LockFailedException;
import oracle.ide.index.QueryCriteria;
import oracle.ide.index.keyword.KeywordCriteria;
import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.util.IdeUtil;
import oracle.ide.util.MultiMap;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInvokeExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceNewClassExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.usage.UsageManager;
import oracle.jdeveloper.usage.UsageQueryTask;
import oracle.jdeveloper.usage.event.ConstructorUsageEvent;
import oracle.jdeveloper.usage.event.ConstructorUsageListener;
import oracle.jdeveloper.usage.event.FieldUsageEvent;
import oracle.jdeveloper.usage.event.FieldUsageListener;
import oracle.jdeveloper.usage.event.MethodUsageEvent;
import oracle.jdeveloper.usage.event.MethodUsageListener;
import oracle.jdeveloper.usage.event.UsageEvent;

/**
 * Each call to findMemberUsages(Project) overwrites _keywordHits, so concurrent searches on one
 * instance share that field.
 */
public class FindMemberUsages {
  /**
   * Raw list whose entries are cast to JavaMember on every read; duplicates are allowed, and
   * getSearchKeywords collapses repeated names.
   */
  public ArrayList _members;
  /**
   * Maps a search name (the member name, or the simple class name for a constructor) to the URLs
   * the index returned for it; null until searchKeywords has run.
   */
  private MultiMap<String, URL> _keywordHits;

  public FindMemberUsages(JavaMember member) {
    // Sized for exactly the one member added below.
    _members = new ArrayList(1);
    _members.add(member);
  }

  public FindMemberUsages(JavaMember[] members) {
    // Copied into a new ArrayList so the list does not share or depend on the caller's array.
    _members = new ArrayList(Arrays.asList(members));
  }

  /**
   * Runs the index search and verification through findMemberUsages(project), then parses each
   * confirmed file and walks it with a Visitor. memberSet grows while files are visited, as
   * overriding methods are found. Because of that, which calls match can depend on the order of
   * the returned URLs.
   */
  public void findMemberUsages(Project project,
                               JotUsageListener usageListener) {
    // Resolved elements that count as targets; starts with _members and gains overridden methods
    // discovered during the walk.
    final HashSet memberSet = new HashSet(_members.size());
    // Cache of methods already checked and rejected, so their overridden-method lists are not
    // walked again.
    final HashSet notMembersSet = new HashSet();
    // Cheap text filter: only expressions whose name is in this set are resolved, which keeps
    // resolution off most nodes.
    final HashSet memberNames = new HashSet();
    int i;
    for (i = 0; i < _members.size(); i++) {
      JavaMember member = (JavaMember)_members.get(i);
      memberSet.add(member);
      // For the kind the code casts to JavaMethod, a constructor can appear in source as its class
      // name, this(...) or super(...). For a constructor of class Foo the set gets "Foo", "this"
      // and "super".
      if (member.getElementKind() == 8) {
        JavaMethod javaMethod = (JavaMethod)member;
        if (javaMethod.isConstructor()) {
          JavaClass owningClass = member.getOwningClass();
          String className = owningClass.getName();
          memberNames.add(className);
          memberNames.add("this");
          memberNames.add("super");
        } else {
          memberNames.add(member.getName());
        }
      } else {
        memberNames.add(member.getName());
      }
    }
    // Only files with a confirmed usage are parsed; a URL whose SourceFile is null is skipped
    // silently.
    URL[] urls = findMemberUsages(project);
    JavaManager javaManager = JavaManager.getJavaManager(project);
    for (i = 0; i < urls.length; i++) {
      URL url = urls[i];
      SourceFile sourceFile = javaManager.getSourceFile(url);
      if (sourceFile != null) {
        Visitor visitor =
          new Visitor() {
            // New-class expressions are resolved without a name check, because the resolved
            // constructor alone decides the match.
            protected void whenEnterClassCreatorExpression(SourceNewClassExpression sourceClassCreatorExpression) {
              JavaMethod resolvedMethod =
                sourceClassCreatorExpression.getResolvedMethod();
              if (memberSet.contains(resolvedMethod))
                usageListener.whenMethodUsage(sourceClassCreatorExpression);
            }

            protected void whenEnterMethodCallExpression(SourceMethodCallExpression sourceMethodCallExpression) {
              String methodName = sourceMethodCallExpression.getName();
              // The name check comes before getResolvedMethod so that unrelated calls are never
              // resolved.
              if (memberNames.contains(methodName)) {
                JavaMethod resolvedMethod =
                  sourceMethodCallExpression.getResolvedMethod();
                if (resolvedMethod != null) {
                  if (memberSet.contains(resolvedMethod)) {
                    usageListener.whenMethodUsage(sourceMethodCallExpression);
                  } else if (!notMembersSet.contains(resolvedMethod)) {
                    // A static method cannot override, so a static method missing from memberSet
                    // is rejected directly.
                    if (!resolvedMethod.isStatic()) {
                      boolean isSub = false;
                      // A call resolving to an override of a target still counts as a usage, which
                      // is found by checking every method the resolved one overrides.
                      Collection overriddenMethods =
                        resolvedMethod.getOverriddenMethods();
                      for (Iterator iterator = overriddenMethods.iterator();
                           !isSub && iterator.hasNext(); ) {
                        JavaMethod javaMethod =
                          (JavaMethod)iterator.next();
                        if (memberSet.contains(javaMethod))
                          isSub = true;
                      }
                      if (isSub) {
                        usageListener.whenMethodUsage(sourceMethodCallExpression);
                        // Treat the overridden methods up to the resolved one as members too
                        Iterator iterator;
                        // Adds overridden methods in iteration order and stops after
                        // resolvedMethod if the collection holds it; otherwise all of them are
                        // added. Later calls resolving to any of these then match memberSet on the
                        // first check.
                        for (iterator =
                             overriddenMethods.iterator(); iterator.hasNext(); ) {
                          JavaMethod javaMethod =
                            (JavaMethod)iterator.next();
                          memberSet.add(javaMethod);
                          if (resolvedMethod == javaMethod)
                            break;
                        }
                        // Returning here keeps the accepted overridden methods out of
                        // notMembersSet below.
                        return;
                      }
                      // No overridden method is a target, so all of them are cached as rejected
                      // and later calls resolving to them are skipped.
                      notMembersSet.addAll(overriddenMethods);
                    } else {
                      notMembersSet.add(resolvedMethod);
                    }
                  }
                }
              }
            }

            // Handles qualified access such as obj.name, reported as a field usage only when the
            // resolved object is a target.
            protected void whenEnterDotExpression(SourceDotExpression sourceDotExpression) {
              String name = sourceDotExpression.getName();
              if (memberNames.contains(name)) {
                JavaHasType resolvedObject =
                  sourceDotExpression.getResolvedObject();
                if (memberSet.contains(resolvedObject))
                  usageListener.whenFieldUsage(sourceDotExpression);
              }
            }

            // Handles an unqualified name, such as a bare field reference, with the same
            // name-then-resolve check.
            protected void whenEnterSimpleNameExpression(SourceSimpleNameExpression sourceSimpleNameExpression) {
              String name = sourceSimpleNameExpression.getName();
              if (memberNames.contains(name)) {
                JavaHasType resolvedObject =
                  sourceSimpleNameExpression.getResolvedObject();
                if (memberSet.contains(resolvedObject))
                  usageListener.whenFieldUsage(sourceSimpleNameExpression);
              }
            }

            // A constructor declaration is reported if it is a target. Otherwise, when its class
            // name is a search name and it is still not a target, it is cached as rejected.
            protected void whenEnterConstructorDeclaration(SourceMethod sourceMethod) {
              if (memberSet.contains(sourceMethod))
                usageListener.whenMethodDeclaration(sourceMethod);
              else if (!notMembersSet.contains(sourceMethod)) {
                JavaClass owningClass = sourceMethod.getOwningClass();
                String className = owningClass.getName();
                if (memberNames.contains(className))
                  if (memberSet.contains(sourceMethod)) {
                    usageListener.whenMethodDeclaration(sourceMethod);
                  } else
                    notMembersSet.add(sourceMethod);                
              }
            }

            // A method declaration is also reported when it overrides a target. All of its
            // overridden methods then join memberSet, so calls resolving to them elsewhere match
            // directly.
            protected void whenEnterMethodDeclaration(SourceMethod sourceMethod) {
              if (memberSet.contains(sourceMethod))
                usageListener.whenMethodDeclaration(sourceMethod);
              else if (!notMembersSet.contains(sourceMethod)) {
                String methodName = sourceMethod.getName();
                if (memberNames.contains(methodName)) {
                  Collection overriddenMethods =
                    sourceMethod.getOverriddenMethods();
                  if (IdeUtil.containsAny(memberSet, overriddenMethods)) {
                    memberSet.addAll(overriddenMethods);
                    usageListener.whenMethodDeclaration(sourceMethod);
                  } else {
                    notMembersSet.addAll(overriddenMethods);
                  }
                }
              }
            }
          };
        // Walks the whole source tree, invoking the callbacks above for each matching node kind.
        visitor.visit(sourceFile);
      }
    }
  }

  /**
   * For each member, takes the keyword hits for its search name and confirms them, feeding every
   * confirmed URL to usageListener. One UsageManager and one JavaManager are created lazily and
   * shared across members.
   */
  private void verifyHits(Project project,
                          MyUsageListener usageListener) {
    UsageManager usageManager = null;
    JavaManager javaManager = null;
    for (int i = 0; i < _members.size(); i++) {
      JavaMember member = (JavaMember)_members.get(i);
      String memberName = getMemberName(member);
      // Looked up through getMemberName so that constructors use the class-name key that
      // searchKeywords stored.
      List<URL> urlList = _keywordHits.get(memberName);
      URL[] urls = urlList.toArray(new URL[urlList.size()]);
      JavaClass owningClass = member.getOwningClass();
      String fqClassName = owningClass.getQualifiedName();
      // A qualified name ending in "." is treated as anonymous, and such members go to the local
      // scanners below instead of UsageManager.
      boolean isAnonymous = fqClassName.endsWith(".");
      boolean useHitVerifier = !isAnonymous;
      if (useHitVerifier) {
        if (usageManager == null)
          usageManager = new UsageManager(project);
        UsageQueryTask usageQueryTask = null;
        if (member instanceof JavaMethod) {
          JavaMethod javaMethod = (JavaMethod)member;
          // Fully qualified parameter types let the query tell overloads apart.
          String[] fqParamTypes = Util.getFqParamTypes(javaMethod);
          if (javaMethod.isConstructor())
            usageQueryTask =
                usageManager.findConstructorUsages(fqClassName, fqParamTypes,
                                                   usageListener,urls);
            else
            usageQueryTask =
                usageManager.findMethodUsages(fqClassName, memberName,
                                              fqParamTypes, usageListener,urls);
        } else if (member instanceof JavaField) {
          JavaField javaField = (JavaField)member;
          JavaType resolvedType = javaField.getResolvedType();
          // A field whose type does not resolve gets no query, so none of its keyword hits are
          // confirmed.
          if (resolvedType != null) {
            String fqTypeName = resolvedType.getQualifiedName();
            usageQueryTask =
                usageManager.findFieldUsages(fqClassName, fqTypeName,
                                             memberName, usageListener, urls);
          }
        }
        // Blocks until the query finishes, so every URL is in the listener before the next member
        // is processed or getUrls is called.
        if (usageQueryTask != null)
          Util.waitUntilFinished(usageQueryTask);
      }
      else {
          if (javaManager == null)
              javaManager = JavaManager.getJavaManager(project);
          // Kind 5 is cast to JavaField and kind 8 to JavaMethod; any other kind gets no scan.
          switch (member.getElementKind()) 
          {
            case 5 :
              JavaField javaField=(JavaField) member;
              findFieldUsages(javaManager, javaField, urls, usageListener);
              break;
            case 8:
              JavaMethod javaMethod=(JavaMethod) member;
              if (javaMethod.isConstructor())
                findConstructorUsages(javaManager, javaMethod, urls, usageListener);
              else
                findMethodUsages(javaManager, javaMethod, urls, usageListener);
            default:
              break;
          }
          // Sent after each local scan; MyUsageListener ignores it.
          usageListener.notifyFinished(new UsageEvent(null, 0));
      }
    } 
  }
  
  /**
   * Scans every name element in each file. A name equal to the class's simple name counts when its
   * parent is a new-class expression or a declaration that resolves to this constructor; a this or
   * super name counts when its parent is a call resolving to it. Each event carries the start and
   * end offsets of the name, and a file that yields no SourceFile is reported through
   * notifySkipped.
   */
  private void findConstructorUsages(JavaManager javaManager, JavaMethod javaMethod,URL[] urls, ConstructorUsageListener usageListener) {
    JavaClass owningClass = javaMethod.getOwningClass();
    String className = owningClass.getName();
    for (int i = 0; i < urls.length; i++) {
        URL url = urls[i];
        SourceFile sourceFile = javaManager.getSourceFile(url);
        if (sourceFile != null) {
            List sourceElements =
                SourceElementAsList.asList(sourceFile,new int[]{20,66});
            for (int j = 0; j < sourceElements.size(); j++) {
                SourceElement sourceElement = (SourceElement)sourceElements.get(j);
                switch (sourceElement.getSymbolKind())
                {
                    case 20:
                        SourceName sourceName = (SourceName) sourceElement;
                        String name = sourceName.getName();
                        // For a constructor of Foo, this branch sees the name in new Foo(...) and
                        // in the Foo(...) declaration.
                        if (className.equals(name))
                        {
                            SourceElement parent = sourceName.getParent();
                            switch (parent.getSymbolKind())
                            {
                                case 55:
                                    SourceNewClassExpression sourceClassCreatorExpression = (SourceNewClassExpression) parent;
                                    // Resolving the creation expression keeps matches to this
                                    // overload only, not to every constructor of the class.
                                    if (javaMethod.equals(sourceClassCreatorExpression.getResolvedMethod()))
                                    {
                                        ConstructorUsageEvent event = new ConstructorUsageEvent(null, 304, url, sourceName.getStartOffset(), sourceName.getEndOffset());
                                        usageListener.notifyConstructorUsage(event);
                                    }
                                    break;
                                case 6:
                                    SourceMethod sourceMethod=(SourceMethod) parent;
                                    if ( javaMethod.equals(sourceMethod))
                                    {
                                            ConstructorUsageEvent event = new ConstructorUsageEvent(null, 301, url, sourceName.getStartOffset(), sourceName.getEndOffset());
                                            usageListener.notifyConstructorUsage(event);
                                    }
                                    break; 
                            }
                        }
                        else if ("this".equals(name) || "super".equals(name))
                        {
                            SourceElement parent = sourceName.getParent();
                            if (parent.getSymbolKind() == 53)
                            {
                                SourceMethodCallExpression sourceMethodCallExpression = (SourceMethodCallExpression)parent;
                                if (javaMethod.equals(sourceMethodCallExpression.getResolvedMethod()))
                                {
                                    // The event code depends on which keyword was written, so
                                    // callers can tell this(...) from super(...).
                                    ConstructorUsageEvent event = new ConstructorUsageEvent(null, ("this".equals(name) ? 302 : 303), url, sourceName.getStartOffset(), sourceName.getEndOffset());
                                    usageListener.notifyConstructorUsage(event);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } 
        else
            usageListener.notifySkipped(new UsageEvent(null,3,url));
    }
  }
  
  
  
  /**
   * Works like findConstructorUsages, but uses the method name and also checks doc references that
   * resolve to the method.
   */
  private void findMethodUsages(JavaManager javaManager, JavaMethod javaMethod,URL[] urls, MethodUsageListener usageListener) {
    String methodName = javaMethod.getName();
    for (int i = 0; i < urls.length; i++) {
        URL url = urls[i];
        SourceFile sourceFile = javaManager.getSourceFile(url);
        if (sourceFile != null) {
          List sourceElements =
            SourceElementAsList.asList(sourceFile,
                                       new int[] {20,66
            });
          for (int j = 0; j < sourceElements.size(); j++) {
            SourceElement sourceElement =
              (SourceElement)sourceElements.get(j);
    
            switch (sourceElement.getSymbolKind()) {
            case 20:
              SourceName sourceName = (SourceName)sourceElement;
              String name = sourceName.getName();
              // The string compare comes first, so only names spelled like the method are
              // resolved.
              if (methodName.equals(name)) {
                SourceElement parent = sourceName.getParent();
                switch (parent.getSymbolKind()) {
                case 53:
                  SourceMethodCallExpression sourceMethodCallExpression =
                    (SourceMethodCallExpression)parent;
                  JavaMethod resolvedMethod =
                    sourceMethodCallExpression.getResolvedMethod();
                  // equals on the resolved method rejects same-named overloads and methods of
                  // other classes.
                  if (javaMethod.equals(resolvedMethod)) {
                    MethodUsageEvent event =
                      new MethodUsageEvent(null,
                                         402,
                                         url,
                                         sourceName.getStartOffset(),
                                         sourceName.getEndOffset());
                    usageListener.
                      notifyMethodUsage(event);
                  }
                  break;
                case 19:
                  SourceMethod sourceMethod =
                    (SourceMethod)parent;
                  if (javaMethod.equals(sourceMethod)) {
                    MethodUsageEvent event =
                      new MethodUsageEvent(null,
                                         401,
                                         url,
                                         sourceName.getStartOffset(),
                                         sourceName.getEndOffset());
                    usageListener.
                      notifyMethodUsage(event);
                  }
                  break;
                default:
                  break;
                }
              }
              break;
            case 66:
              SourceDocReference sourceDocReference =
                (SourceDocReference)sourceElement;
              String text = sourceDocReference.getText();
              // Substring match, so doc text such as "#run()" passes for a method named run before
              // resolution confirms it.
              if (text.indexOf(methodName)!=-1) {
                JavaMember resolvedMember =
                  sourceDocReference.getResolvedMember();
                if (javaMethod.equals(resolvedMember)) {
                  MethodUsageEvent event =
                    new MethodUsageEvent(null, 4, url,
                                         sourceDocReference.getStartOffset(),
                                         sourceDocReference.getEndOffset());
                  usageListener.notifyMethodUsage(event);
                }
              }
              break;
            default:
              break;
            }
          }
        } else
          usageListener.notifySkipped(new UsageEvent(null,
                                                   3,
                                                   url));
      }
  
  }
  
  /**
   * Reports names equal to the field's name whose parent is one of two expression kinds resolving
   * to the field, or its field variable declaration, plus doc references ending in the name.
   * MyUsageListener keeps only code 202, so the declaration and doc-reference events do not add
   * their URL.
   */
  private void findFieldUsages(JavaManager javaManager, JavaField javaField,URL[] urls, FieldUsageListener usageListener) {
    String fieldName = javaField.getName();
    for (int i = 0; i < urls.length; i++) {
      URL url = urls[i];
      SourceFile sourceFile = javaManager.getSourceFile(url);
      if (sourceFile != null) {
        List sourceElements =
          SourceElementAsList.asList(sourceFile,
                                     new int[] {20,66
          });
        for (int j = 0; j < sourceElements.size(); j++) {
          SourceElement sourceElement =
            (SourceElement)sourceElements.get(j);
          switch (sourceElement.getSymbolKind()) {
          case 20:
            SourceName sourceName = (SourceName)sourceElement;
            String name = sourceName.getName();
            if (fieldName.equals(name)) {
              SourceElement parent = sourceName.getParent();
              switch (parent.getSymbolKind()) {
              // Both parent kinds are handled as SourceExpression, and getResolvedObject decides
              // whether the name means this field.
              case 49:
              case 57:
                SourceExpression sourceExpression =
                  (SourceExpression)parent;
                JavaHasType resolvedObject =
                  sourceExpression.getResolvedObject();
                if (javaField.equals(resolvedObject)) {
                  FieldUsageEvent event =
                    new FieldUsageEvent(null,
                                        202,
                                        url,
                                        sourceName.getStartOffset(),
                                        sourceName.getEndOffset());
                  usageListener.
                    notifyFieldUsage(event);
                }
                break;
              // The declaring variable itself is compared, so a same-named field in another class
              // does not match.
              case 10:
                SourceFieldVariable sourceFieldVariable =
                  (SourceFieldVariable)parent;
                if (javaField.equals(sourceFieldVariable)) {
                  FieldUsageEvent event =
                    new FieldUsageEvent(null,
                                        201,
                                        url, sourceName.getStartOffset(),
                                        sourceName.getEndOffset());
                  usageListener.
                    notifyFieldUsage(event);
                }
              }
            }
            break;
          case 66:
            SourceDocReference sourceDocReference =
              (SourceDocReference)sourceElement;
            String text = sourceDocReference.getText();
            // Suffix match, so doc text such as "Foo#count" passes for a field named count before
            // resolution confirms it.
            if (text.endsWith(fieldName)) {
              JavaMember resolvedMember =
                sourceDocReference.getResolvedMember();
              if (javaField.equals(resolvedMember)) {
                FieldUsageEvent event =
                  new FieldUsageEvent(null,
                                      201,
                                      url, sourceDocReference.getStartOffset(),
                                      sourceDocReference.getEndOffset());
                usageListener.notifyFieldUsage(event);
              }
            }
            break;
          default:
            break;
          }
        }
      } else
        usageListener.notifySkipped(new UsageEvent(null,
                                                 3,
                                                 url));
    }
  }
      

  /**
   * Holds the index lock across every keyword query and releases it in the inner finally. The
   * outer finally releases the index even if locking failed.
   */
  private MultiMap<String, URL> searchKeywords(Project project) {
    String[] keywords = getSearchKeywords();

    // Keys are search names, and each key gathers the URLs returned for it.
    final MultiMap<String, URL> keywordHits = new MultiMap<String, URL>();
    
    ContentSet content =
      PathsConfiguration.getInstance(project).getJavaContentSet();
    IndexManager manager = IndexManager.getIndexManager();
    Index index = manager.getIndex(project, content);
    try {
      index.lock();
      try {
        for (String keyword : keywords) {
          QueryCriteria criteria =
            KeywordCriteria.get(keyword);
          // query returns a future, and get blocks until that query completes.
          URL[] urls = (URL[])index.query(criteria).get();
          keywordHits.addAll(keyword, Arrays.asList(urls));
        }
      } finally {
        index.unlock();
      }
    } catch (InterruptedException ie) {
      // Restores the interrupt flag so callers can see it; the keywords already queried stay in
      // the returned map.
      Thread.currentThread().interrupt();
    } catch (RejectedExecutionException ree) {

    } catch (ExecutionException ee) {

    } catch (LockFailedException lfe) {

    } finally {
      index.release();
    }
    // After any caught exception this map holds only the keywords queried before it, so later
    // members may have no entry.
    return keywordHits;
  }

  /**
   * Deduplicates search names so each is queried once. Two overloads of run, or two constructors
   * of one class, give a single keyword.
   */
  private String[] getSearchKeywords() {
    HashSet nameSet = new HashSet();
    for (int i = 0; i < _members.size(); i++) {
      JavaMember member = (JavaMember) _members.get(i);
      String name = getMemberName(member);
      nameSet.add(name);
    }
    String[] keywords = new String[nameSet.size()];
    keywords = (String[])nameSet.toArray(keywords);
    return keywords;
  }
    
  /**
   * Constructors are keyed by their class's simple name because that is the token that appears in
   * source; every other member uses its own name.
   */
  private static String getMemberName(JavaMember member)
  {
    String memberName;
    if (member.getElementKind() == 8) {
      JavaMethod javaMethod = (JavaMethod)member;
      if (javaMethod.isConstructor()) {
        JavaClass owningClass = member.getOwningClass();
        return owningClass.getName();
      }
    }
    memberName = member.getName();
    return memberName;
  }


  /**
   * Returns the distinct URLs with a confirmed usage, in no set order because they come from a
   * HashSet.
   */
  public URL[] findMemberUsages(Project project) {
    _keywordHits = searchKeywords(project);
    MyUsageListener myUsageListener = new MyUsageListener(project);
    verifyHits(project, myUsageListener);
    return myUsageListener.getUrls();
  }
    
  /**
   * No-op base so subclasses override only the callbacks they need.
   */
  public static class JotUsageListener {
    public void whenMethodDeclaration(SourceMethod sourceMethod) { }
    public void whenMethodUsage(SourceInvokeExpression sourceInvokeExpression) { }
    public void whenFieldUsage(SourceExpression sourceExpression) { }
  }

  /**
   * Gathers each URL for which a qualifying usage event arrives. A URL is kept only if the
   * project's full content set can contain it.
   */
  private static class MyUsageListener implements MethodUsageListener, 
    FieldUsageListener, ConstructorUsageListener {
    private HashSet _verifiedUrls = new HashSet();
    private ContentSet _allContents;

    public MyUsageListener(Project project) {
      // Captured once at construction, so every later event is checked against the same content
      // set.
      _allContents = ProjectContent.getInstance(project).getAllContents();
    }

    public void notifyMethodUsage(MethodUsageEvent event) {
      URL url = event.getURL();
      if (_allContents.canHaveMember(url)) {
        _verifiedUrls.add(url);
      }
    }

    public void notifyConstructorUsage(ConstructorUsageEvent event) {
      URL url = event.getURL();
      if (_allContents.canHaveMember(url)) {
        _verifiedUrls.add(url);
      }
    }

    /**
     * Only usage code 202 counts, so field events sent with any other code, such as
     * findFieldUsages' declarations and doc references, never add a URL.
     */
    public void notifyFieldUsage(FieldUsageEvent event) {
      int usageCode = event.getUsageCode();
      if (usageCode == 202) {
        URL url = event.getURL();
        if (_allContents.canHaveMember(url)) {
          _verifiedUrls.add(url);
        }
      }
    }
    
    
    /**
     * Completion needs no handling, because verifyHits waits on each query itself.
     */
    public void notifyFinished(UsageEvent event) {
    }

    /**
     * A skipped file is simply left out of the result.
     */
    public void notifySkipped(UsageEvent event) {
    }

    /**
     * A fresh array built from the set on each call.
     */
    public URL[] getUrls() {
      return (URL[])_verifiedUrls.toArray(new URL[_verifiedUrls.size()]);
    }
  }
  
  /**
   * Appends each reported element to caller-supplied lists held by reference, so the caller sees
   * the additions and the getters return those same lists. A null list turns off that category.
   */
  public static class FillListsUsageListener extends JotUsageListener {
      private final List _methodDeclarations;
      private final List _sourceInvokeExpressions;
      private final List _sourceExpressions;
      /**
       * Parameter order is declarations, calls, then field accesses, matching the three fields
       * below.
       */
      public FillListsUsageListener(List methodDeclarations,
                                    List methodCalls,
        List fieldAccesses) {
        this._methodDeclarations = methodDeclarations;
          this._sourceInvokeExpressions=methodCalls;
          this._sourceExpressions=fieldAccesses;
        }
      
    public List getSourceExpressions() {
      return _sourceExpressions;
    }

    public List getSourceInvokeExpressions() {
      return _sourceInvokeExpressions;
    }

    public List getSourceMethods() {
        return _methodDeclarations;
      }

      public void whenMethodDeclaration(SourceMethod sourceMethod) {
        if (_methodDeclarations != null)
          _methodDeclarations.add(sourceMethod);
      }
      
      public void whenMethodUsage(SourceInvokeExpression
        sourceInvokeExpression) {
        if (_sourceInvokeExpressions != null)
          _sourceInvokeExpressions.add(sourceInvokeExpression);
      }
      
      public void whenFieldUsage(SourceExpression sourceExpression) {
        if (_sourceExpressions != null)
          _sourceExpressions.add(sourceExpression);
      }
  }
}
