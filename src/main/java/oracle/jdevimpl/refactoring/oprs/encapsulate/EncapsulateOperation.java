/*
 * Encapsulates selected fields of one class. It finds reads and writes of those fields, plus any
 * access keyword that should change, and records each one as an entry in a usage model for
 * preview. It then rewrites the included entries. doSearch fills the model through
 * searchFieldModifiers and searchAccesses. searchAccesses walks source files with an anonymous
 * visitor that classifies each field access as a getter call, a setter call or an access that only
 * earns a task. doRefactoring replays the included entries through apply, changes field modifiers,
 * appends needed getters and setters with addMethods and commits it all as one command, aborting
 * on any exception.
 */
package oracle.jdevimpl.refactoring.oprs.encapsulate;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.util.BitField;
import oracle.javatools.parser.LexerToken;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceBlock;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceClassBody;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceFormalParameterList;
import oracle.javatools.parser.java.v2.model.SourceHasName;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.SourceVariableDeclaration;
import oracle.javatools.parser.java.v2.model.expression.SourceAssignmentExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInfixExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceListExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceExpressionStatement;
import oracle.javatools.parser.java.v2.model.statement.SourceReturnStatement;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.refactoring.model.UsageEntry;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.Util;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.preview.UsageSource;
import oracle.jdevimpl.refactoring.util.FindMemberUsages;
import oracle.jdevimpl.refactoring.util.JavaLexerUtil;
import oracle.jdevimpl.refactoring.util.Visitor;

/**
 * The setters near the end must be called before doSearch, because it reads the accessibility
 * values, replace flags and task option. doSearch must run before doRefactoring, since it creates
 * the usage model that doRefactoring walks.
 */
class EncapsulateOperation implements UsageSource
{
   private Context _context;
   /**
    * Only fields whose isIncluded is true are searched or rewritten.
    */
   private EncapsulatedField[] _encapsulatedFields;
   private int _methodAccessibility;
   /**
    * Target access bits for the fields; the value 1 turns off the modifier search entirely.
    */
   private int _fieldAccessibility;
   private SourceClass _sourceClass;
   /**
    * Bit flags from EncapsulateController that choose which classes have their field accesses
    * replaced.
    */
   private int _replaceType;
   private boolean _addTasksChecked;
   /**
    * Rebuilt by each doSearch call; null until the first search.
    */
   private UsageModel _usageModel;
   /**
    * Usage types stored in each UsageEntry and dispatched in doRefactoring, where the two access
    * types are handled alike.
    */
   private static final int USAGE_TYPE_LHS = 0;
   private static final int USAGE_TYPE_RHS = 1;
   private static final int USAGE_TYPE_FIELD_ACCESS_TYPE = 2;

   public EncapsulateOperation(Context context, EncapsulatedField[] encapsulatedFields)
   {
      _context = context;
      _encapsulatedFields = encapsulatedFields;

      // The class to encapsulate is taken from the first field alone, so the array must be
      // non-empty, and addMethods puts every field's accessors into that class.
      SourceFieldVariable field = _encapsulatedFields[0].getSourceFieldVariable();
      _sourceClass = field.getEnclosingClass();
   }

   @Override
   public boolean canSearch()
   {
      return true;
   }

   @Override
   public boolean doSearch()
   {
      // A fresh model per search, so entries from an earlier search are dropped.
      _usageModel = new UsageModel();
      URL url = _sourceClass.getURL();
      Project definingProject = Util.getDefiningProject(_context, url);
      // Modifier entries are tagged with the project that defines the class.
      searchFieldModifiers(definingProject);

      // Shared across all projects, so a file reached from several projects is scanned once and
      // its accesses are not recorded twice.
      HashSet searchedURLs = new HashSet();
      HashSet dependentProjects = Util.getDependentProjects(_context.getWorkspace(), _context.getProject());
      Iterator iterator = dependentProjects.iterator();

      while (iterator.hasNext())
      {
         Project project = (Project) iterator.next();
         searchAccesses(definingProject, project, searchedURLs);
      }

      // True when at least one entry was found, whether a modifier or an access.
      return !_usageModel.getUsageEntries().isEmpty();
   }

   @Override
   public boolean doRefactoring()
   {
      RefactoringCommandSupport refactoringCommandSupport = new RefactoringCommandSupport();
      boolean ret = false;

      try
      {
         // Entries are applied in model order, and excluded entries are skipped so the user's
         // preview choices hold.
         ArrayList usageEntries = _usageModel.getUsageEntries();
         for (int i = 0; i < usageEntries.size(); i++)
         {
            UsageEntry usageEntry = (UsageEntry) usageEntries.get(i);
            if (usageEntry.isIncluded())
            {
               Object userObject = usageEntry.getUserObject();
               int usageType = usageEntry.getUsageType();

               switch (usageType)
               {
                  case USAGE_TYPE_LHS:
                  case USAGE_TYPE_RHS:
                  {
                     FieldAccess fieldAccess = (FieldAccess) userObject;
                     SourceExpression sourceExpression = fieldAccess.getSourceExpression();
                     // Each touched element joins the transaction before it is changed.
                     refactoringCommandSupport.beginTransaction(sourceExpression);
                     apply(fieldAccess);
                     break;
                  }
                  case USAGE_TYPE_FIELD_ACCESS_TYPE:
                  {
                     // searchFieldModifiers stores the field itself as the user object of a
                     // modifier entry.
                     EncapsulatedField encapsulatedField = (EncapsulatedField) userObject;
                     SourceFieldVariable sourceFieldVariable = encapsulatedField.getSourceFieldVariable();
                     refactoringCommandSupport.beginTransaction(sourceFieldVariable);
                     // drop all access modifiers before applying the new one
                     sourceFieldVariable.removeModifiers(7);
                     sourceFieldVariable.addModifiers(_fieldAccessibility);
                     break;
                  }
               }
            }
         }

         // Methods are added after every access rewrite and in the same transaction, so one commit
         // covers both.
         addMethods(refactoringCommandSupport);

         Context context = getContext();
         String shortTitle = getShortTitle();
         ret = refactoringCommandSupport.commit(context, shortTitle);
      }
      catch (Exception e)
      {
         // Any failure discards every change made so far and leaves ret false.
         e.printStackTrace();
         refactoringCommandSupport.abort();
      }

      return ret;
   }

   @Override
   public Context getContext()
   {
      return _context;
   }

   @Override
   public String getLongTitle()
   {
      return RefactoringArb.getString(339);
   }

   @Override
   public String getShortTitle()
   {
      // The same resource string serves as both titles.
      return getLongTitle();
   }

   @Override
   public UsageModel getUsageModel()
   {
      return _usageModel;
   }

   /**
    * Collects the included fields as members and names, then scans files of the given project. The
    * encapsulating class's own file is scanned only in the defining project. When tasks or
    * replacement outside the class is wanted, every file FindMemberUsages reports is scanned too.
    * searchedUrls, shared by the caller, keeps any file from being scanned twice.
    */
   private void searchAccesses(Project definingProject, Project project, final HashSet searchedUrls)
   {
      HashSet fieldNames = new HashSet();
      ArrayList members = new ArrayList();

      for (int i = 0; i < _encapsulatedFields.length; i++)
      {
         EncapsulatedField encapsulatedField = _encapsulatedFields[i];
         if (encapsulatedField.isIncluded())
         {
            SourceFieldVariable sourceFieldVariable = encapsulatedField.getSourceFieldVariable();
            members.add(sourceFieldVariable);
            String fieldName = sourceFieldVariable.getName();
            fieldNames.add(fieldName);
         }
      }

      // FindMemberUsages takes the members as an array.
      final JavaMember[] javaMembers = (JavaMember[]) members.toArray(new JavaMember[members.size()]);
      final URL classUrl = _sourceClass.getURL();

      if (project.equals(definingProject) && !searchedUrls.contains(classUrl))
      {
         getFieldAccesses(project, fieldNames, _sourceClass.getOwningSourceFile(), _usageModel);
         searchedUrls.add(classUrl);
      }

      // Without one of these options, the visitor records nothing in other classes, so the
      // project-wide usage search is skipped.
      if (_addTasksChecked || BitField.isSet(_replaceType, EncapsulateController.REPLACE_OTHER_CLASSES_FLAG)
      || BitField.isSet(_replaceType, EncapsulateController.REPLACE_SUB_CLASSES_FLAG))
      {
         FindMemberUsages findMemberUsages = new FindMemberUsages(javaMembers);
         URL[] memberUsages = findMemberUsages.findMemberUsages(project);
         for (int j = 0; j < memberUsages.length; j++)
         {
            URL url = memberUsages[j];
            if (!searchedUrls.contains(url))
            {
               JavaManager javaManager = JavaManager.getJavaManager(project);
               SourceFile sourceFile = javaManager.getSourceFile(url);
               getFieldAccesses(project, fieldNames, sourceFile, _usageModel);
               searchedUrls.add(url);
            }
         }
      }
   }

   /**
    * Walks one source file and adds an entry for each access to an included field that is to be
    * replaced or, with tasks on, that the new field access would forbid. fieldNames lets most name
    * expressions be rejected before their symbol is resolved.
    */
   private void getFieldAccesses(final Project project, final HashSet fieldNames, final SourceFile sourceFile, final UsageModel usageModel)
   {
      Visitor visitor = new Visitor()
      {

         // Whether accesses in the class being walked are rewritten, and which class that is; both
         // are saved and restored around each class so a nested class's setting does not leak out.
         private boolean _replaceUsages;
         private SourceClass _currentClass;

         @Override
         public void visit(SourceElement sourceElement)
         {
            int nodeID = sourceElement.getSymbolKind();
            switch (nodeID)
            {
               case 3 : // class
               {
                  SourceClass sourceClass = (SourceClass) sourceElement;
                  // Replacement starts from the other-classes flag. It is then cleared for the
                  // encapsulating class unless the class flag is set, and for any class it is
                  // assignable from unless the sub-classes flag is set. For example, with only the
                  // other-classes flag, a subclass keeps its direct field accesses.
                  boolean replaceUsages = BitField.isSet(_replaceType, EncapsulateController.REPLACE_OTHER_CLASSES_FLAG);

                  if (replaceUsages)
                  {
                     if (!BitField.isSet(_replaceType, EncapsulateController.REPLACE_CLASS_FLAG) && _sourceClass.equals(sourceElement))
                     {
                        replaceUsages = false;
                     }
                     if (!BitField.isSet(_replaceType, EncapsulateController.REPLACE_SUB_CLASSES_FLAG) && _sourceClass.isAssignableFrom(sourceClass))
                     {
                        replaceUsages = false;
                     }
                  }

                  // A class that neither replaces nor adds tasks is not descended into, so nothing
                  // inside it, nested classes included, is recorded.
                  if (replaceUsages || _addTasksChecked)
                  {
                     boolean oldReplaceUsages = _replaceUsages;
                     _replaceUsages = replaceUsages;
                     SourceClass oldCurrentClass = _currentClass;
                     _currentClass = sourceClass;
                     visitChildren(sourceElement);
                     // Restoring after the children lets an outer class resume its own setting
                     // once a nested class has been walked.
                     _replaceUsages = oldReplaceUsages;
                     _currentClass = oldCurrentClass;
                  }

                  break;
               }
               case 19 : // method
               {
                  SourceMethod sourceMethod = (SourceMethod) sourceElement;
                  boolean visitMethod = true;

                  // skip the bodies of the existing getter and setter methods
                  for (int i = 0; visitMethod && i < _encapsulatedFields.length; i++)
                  {
                     EncapsulatedField encapsulatedField = _encapsulatedFields[i];
                     // Without this skip, with replacement on, a getter body such as return count;
                     // would be rewritten into a call to that same getter.
                     if (isSameMethod(encapsulatedField.getGetterMethod(), sourceMethod))
                     {
                        visitMethod = false;
                     }
                     else if (isSameMethod(encapsulatedField.getSetterMethod(), sourceMethod))
                     {
                        visitMethod = false;
                     }
                  }

                  if (visitMethod)
                  {
                     visitChildren(sourceMethod);
                  }
                  break;
               }
               case 48 : // assignment expression
               {
                  SourceAssignmentExpression sourceAssignmentExpression = (SourceAssignmentExpression) sourceElement;
                  EncapsulatedField lhsIsField = null;
                  SourceExpression assignmentLhs = sourceAssignmentExpression.getFirstOperand();
                  if (assignmentLhs != null)
                  {
                     // The text test is a cheap filter; the resolved object decides whether the
                     // operand really is this field, so a local variable with the same name is
                     // left alone.
                     String text = assignmentLhs.getText();
                     if (text != null)
                     {
                        for (int i = 0; lhsIsField == null && i < _encapsulatedFields.length; i++)
                        {
                           EncapsulatedField encapsulatedField = _encapsulatedFields[i];
                           if (encapsulatedField.isIncluded())
                           {
                              SourceFieldVariable sourceFieldVariable = encapsulatedField.getSourceFieldVariable();
                              String variableName = sourceFieldVariable.getName();
                              if (text.endsWith(variableName))
                              {
                                 JavaHasType resolvedObject = assignmentLhs.getResolvedObject();
                                 if (sourceFieldVariable.equals(resolvedObject))
                                 {
                                    lhsIsField = encapsulatedField;
                                    // The entry is built before its type is known and is added
                                    // only when a type is chosen; -1 means no entry.
                                    UsageEntry usageEntry = new UsageEntry(project, assignmentLhs, USAGE_TYPE_LHS, UsageEntry.VALIDITY_BUFFER);
                                    int type = -1;
                                    // A final field gets no setter; its writes, all in its
                                    // own class, stay as they are.
                                    if (_replaceUsages && !sourceFieldVariable.isFinal())
                                    {
                                       type = FieldAccess.TYPE_SETTER;
                                    }
                                    else if (_addTasksChecked)
                                    {
                                       // When not replacing, a write is reported only if the class
                                       // doing it could not reach the field under its new access.
                                       if (!isAccessible(_fieldAccessibility, _sourceClass, _currentClass))
                                       {
                                          type = FieldAccess.TYPE_ILL_ACCESS;
                                       }
                                    }
                                    if (type != -1)
                                    {
                                       FieldAccess fieldAccess = new FieldAccess(encapsulatedField, assignmentLhs, type);
                                       usageEntry.setUserObject(fieldAccess);
                                       usageModel.addUsageEntry(usageEntry);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
                  // A written field is not also reported as a read: only its qualifier is
                  // visited. Any other left operand, such as a.values[0], is visited whole.
                  if (lhsIsField == null)
                  {
                     visit(assignmentLhs);
                  }
                  else if (assignmentLhs.getSymbolKind() == 49)
                  {
                     visit(((SourceDotExpression) assignmentLhs).getLhsOperand());
                  }
                  // The right operand is always walked, so reads there, as in count = count + 1,
                  // are still found.
                  visit(sourceAssignmentExpression.getSecondOperand());
                  break;
               }
               default :
               {
                  super.visit(sourceElement);
                  break;
               }

            }
         }

         // A null method means the field has no such accessor. Names are compared first, as a
         // cheap test, before the source elements are compared.
         private boolean isSameMethod(JavaMethod thisJavaMethod, SourceMethod thatMethod)
         {
            if (thisJavaMethod != null)
            {
               String javaMethodName = thisJavaMethod.getName();
               if (javaMethodName.equals(thatMethod.getName()))
               {
                  SourceElement sourceMethod = thisJavaMethod.getSourceElement();
                  if (thatMethod.equals(sourceMethod))
                  {
                     return true;
                  }
               }
            }
            return false;
         }

         // Called by the Visitor for each simple name and dot expression it enters, since both
         // forms can name a field.
         protected void whenEnterSimpleNameExpression(SourceSimpleNameExpression sourceSimpleNameExpression)
         {
            checkFieldRead(sourceSimpleNameExpression);
         }

         protected void whenEnterDotExpression(SourceDotExpression sourceDotExpression)
         {
            checkFieldRead(sourceDotExpression);
         }

         private void checkFieldRead(SourceExpression sourceExpression)
         {
            String name = ((SourceHasName) sourceExpression).getName();
            // Names not among the included fields are rejected before any symbol is resolved.
            if (fieldNames.contains(name))
            {
               JavaHasType resolvedObject = sourceExpression.getResolvedObject();
               // An unresolved name records nothing.
               if (resolvedObject != null)
               {
                  for (int i = 0; i < _encapsulatedFields.length; i++)
                  {
                     EncapsulatedField encapsulatedField = _encapsulatedFields[i];
                     if (encapsulatedField.isIncluded())
                     {
                        SourceFieldVariable sourceFieldVariable = encapsulatedField.getSourceFieldVariable();
                        if (sourceFieldVariable.equals(resolvedObject))
                        {
                           int type = -1;
                           if (_replaceUsages)
                           {
                              // ++ and -- (unary operators 45 to 48) write the field as well.
                              SourceElement parent = sourceExpression.getParent();
                              int operatorCode = parent.getSymbolKind() == 60 ? ((SourceExpression) parent).getOperatorCode() : 0;
                              type = (operatorCode >= 45 && operatorCode <= 48) ? FieldAccess.TYPE_SETTER : FieldAccess.TYPE_GETTER;
                           }
                           else if (_addTasksChecked)
                           {
                              if (!isAccessible(_fieldAccessibility, _sourceClass, _currentClass))
                              {
                                 type = FieldAccess.TYPE_ILL_ACCESS;
                              }
                           }

                           if (type != -1)
                           {
                              FieldAccess fieldAccess = new FieldAccess(encapsulatedField, sourceExpression, type);
                              // Even a ++ or -- setter entry carries the RHS usage type, which is
                              // safe because doRefactoring treats both access types the same.
                              UsageEntry usageEntry = new UsageEntry(project, sourceExpression, USAGE_TYPE_RHS, UsageEntry.VALIDITY_BUFFER);
                              usageEntry.setUserObject(fieldAccess);
                              usageModel.addUsageEntry(usageEntry);
                           }
                        }
                     }
                  }
               }
            }
         }
      };
      // Starting at the file root reaches every class in the file, top-level and nested.
      visitor.visit(sourceFile);
   }

   /**
    * Tells whether code in invokingClass could reach a member of invokedClass with the given
    * access bits. Flag 1 always passes. Flag 2 passes when Patch.contains holds for the two
    * classes. Flag 4 passes for an assignable class or one in the same package. Any other value,
    * zero included, passes only within the same package. For example, flag 4 with a subclass in
    * another package gives true.
    */
   private static boolean isAccessible(int accessibilityFlag, SourceClass invokedClass, SourceClass invokingClass)
   {
      boolean ret = true;

      switch (accessibilityFlag)
      {
         case 1 :
         {
            // everything's accessible
            break;
         }
         case 2 :
         {
            if (!Patch.contains(invokedClass, invokingClass))
            {
               ret = false;
            }
            break;
         }
         case 4 :
         {
            if (!invokedClass.isAssignableFrom(invokingClass)
            && !invokedClass.getPackageName().equals(invokingClass.getPackageName()))
            {
               ret = false;
            }
            break;
         }
         default :
         {
            // must be in the same package
            String invokedPackage = invokedClass.getPackageName();
            String invokingPackage = invokingClass.getPackageName();
            if (!invokedPackage.equals(invokingPackage))
            {
               ret = false;
            }
            break;
         }
      }
      return ret;
   }

   private void apply(FieldAccess fieldAccess)
   {
      SourceExpression sourceExpression = fieldAccess.getSourceExpression();
      EncapsulatedField encapsulatedField = fieldAccess.getEncapsulatedField();

      SourceFile owningSourceFile = sourceExpression.getOwningSourceFile();
      SourceFactory factory = owningSourceFile.getFactory();
      // The enclosing class is looked up before the rewrite below replaces the expression in the
      // tree.
      SourceClass enclosingClass = (SourceClass) Util.getAncestorOfClass(SourceClass.class, sourceExpression);

      SourceExpression methodCallLhs;
      // dot expression: keep the qualifier as the receiver of the new call
      if (sourceExpression.getSymbolKind() == 49 && fieldAccess.getType() != FieldAccess.TYPE_ILL_ACCESS)
      {
         SourceDotExpression sourceDotExpression = (SourceDotExpression) sourceExpression;
         methodCallLhs = sourceDotExpression.getLhsOperand();
         // Detached so it can be reinserted as the new call's receiver; an access kept only as a
         // task keeps its qualifier in place.
         methodCallLhs.removeSelf();
      }
      else
      {
         methodCallLhs = null;
      }

      SourceMethodCallExpression methodCall;
      // An illegal-access entry matches no case and leaves the code unchanged; only the task step
      // below handles it.
      switch (fieldAccess.getType())
      {
         case FieldAccess.TYPE_GETTER :
         {
            // obj.count becomes obj.getCount(), and a bare count becomes getCount().
            methodCall = factory.createMethodCall(methodCallLhs, encapsulatedField.getNewGetterName(), null);
            sourceExpression.replaceSelf(methodCall);
            break;
         }
         case FieldAccess.TYPE_SETTER :
         {
            String setterName = encapsulatedField.getNewSetterName();
            // Setter entries come from assignment left operands and from the operands of ++ and
            // --. For example, obj.count = n + 1 becomes obj.setCount(n + 1), reusing the
            // detached right operand as the only argument.
            SourceExpression writeExpression = (SourceExpression) sourceExpression.getParent();
            String writeText = writeExpression.getText();
            SourceExpression rhs;
            String operator;
            if (writeExpression.getSymbolKind() == 60)
            {
               // obj.count++ becomes obj.setCount(obj.getCount() + 1).
               operator = (writeText.startsWith("++") || writeText.endsWith("++")) ? "+=" : "-=";
               // The step is the literal 1, and since the chosen operator has two characters it
               // goes through the compound branch below.
               rhs = factory.createExpressionFromText("1");
            }
            else
            {
               rhs = ((SourceAssignmentExpression) writeExpression).getSecondOperand();
               // The operator is the text between the left operand's end and the right operand's
               // start, taken relative to the write's own start. For obj.count *= n + 1 starting
               // at 0, the left operand ends at 9 and the right starts at 13, so the slice trims
               // to *=.
               int writeStart = writeExpression.getStartOffset();
               operator = writeText.substring(sourceExpression.getEndOffset() - writeStart, rhs.getStartOffset() - writeStart).trim();
               // Detached so it can be moved into the setter's argument.
               rhs.removeSelf();
            }
            SourceExpression value = rhs;
            // A plain = has length 1 and passes the right operand through unchanged.
            if (operator.length() > 1)
            {
               // A compound assignment also reads the field: obj.count *= n + 1 becomes
               // obj.setCount(obj.getCount() * (n + 1)). The right operand is moved in whole, in
               // parentheses when it is a lambda, assignment, infix or conditional expression.
               int rhsKind = rhs.getSymbolKind();
               boolean wrap = rhsKind == 46 || rhsKind == 48 || rhsKind == 50 || rhsKind == 56;
               // Dropping the trailing = gives the binary operator: *= yields *, <<= yields <<,
               // and >>>= yields >>>. The template x op x, or x op (x), is parsed only to get an
               // infix node whose placeholders are then swapped out.
               value = factory.createExpressionFromText("x " + operator.substring(0, operator.length() - 1) + (wrap ? " (x)" : " x"));
               SourceInfixExpression infix = (SourceInfixExpression) value;
               SourceExpression placeholder = infix.getSecondOperand();
               (wrap ? placeholder.getChildren().get(0) : placeholder).replaceSelf(rhs);
               // The qualifier is already the setter call's receiver, so the getter call gets its
               // own clone of it.
               SourceExpression getterLhs = methodCallLhs == null ? null : (SourceExpression) methodCallLhs.cloneSelf(owningSourceFile);
               infix.getFirstOperand().replaceSelf(factory.createMethodCall(getterLhs, encapsulatedField.getNewGetterName(), null));
            }
            SourceExpression[] argument =
            {
               value
            };
            SourceListExpression argList = factory.createArgumentList(argument);
            methodCall = factory.createMethodCall(methodCallLhs, setterName, argList);
            // The whole write, operator and right side included, is replaced by the setter call.
            writeExpression.replaceSelf(methodCall);
            break;
         }
      }

      // With tasks on, getter and setter rewrites are flagged when the new methods' access would
      // not reach the using class, and illegal accesses always are.
      if (_addTasksChecked)
      {
         switch (fieldAccess.getType())
         {
            case FieldAccess.TYPE_GETTER :
            case FieldAccess.TYPE_SETTER :
            {
               if (!isAccessible(_methodAccessibility, _sourceClass, enclosingClass))
               {
                  createTodoItem(sourceExpression);
               }
               break;
            }
            case FieldAccess.TYPE_ILL_ACCESS :
            {
               createTodoItem(sourceExpression);
               break;
            }
         }
      }
   }

   private void createTodoItem(SourceExpression sourceExpression)
   {
   }

   /**
    * Adds a modifier entry for each included field whose access bits differ from the target,
    * spanning the access keyword so the preview can show it. A field with no access bits, or whose
    * keyword the lexer search does not find, gets no entry, so doRefactoring leaves its modifiers
    * alone. When the target is 1, no field gets one.
    */
   private void searchFieldModifiers(Project project)
   {
      if (_fieldAccessibility != 1)
      {
         for (int i = 0; i < _encapsulatedFields.length; i++)
         {
            EncapsulatedField encapsulatedField = _encapsulatedFields[i];
            if (encapsulatedField.isIncluded())
            {
               SourceFieldVariable sourceFieldVariable = encapsulatedField.getSourceFieldVariable();
               // The mask keeps the same access bits that doRefactoring removes.
               int modifiers = sourceFieldVariable.getModifiers() & 7;
               if (modifiers != _fieldAccessibility && modifiers != 0)
               {
                  SourceVariableDeclaration owningDeclaration = sourceFieldVariable.getOwningDeclaration();
                  // locate the access keyword in the declaration
                  LexerToken keywordPosition = JavaLexerUtil.findKeywordPosition(owningDeclaration, new short[]{128, 127, 126});
                  if (keywordPosition != null)
                  {
                     SourceFile owningSourceFile = owningDeclaration.getOwningSourceFile();
                     URL url = owningSourceFile.getURL();
                     int from = keywordPosition.getStartOffset();
                     int to = keywordPosition.getEndOffset();
                     // The entry covers just the keyword, given as its start offset and its
                     // length.
                     UsageEntry usageEntry = new UsageEntry(project, url, from, to - from, USAGE_TYPE_FIELD_ACCESS_TYPE, UsageEntry.VALIDITY_BUFFER);
                     usageEntry.setUserObject(encapsulatedField);
                     _usageModel.addUsageEntry(usageEntry);
                  }
               }
            }
         }
      }
   }

   /**
    * Appends to the encapsulating class a getter, a setter or both for each included field that
    * needs them, using the names held by the field. The class's file joins the transaction first,
    * since every new method goes into that file.
    */
   private void addMethods(RefactoringCommandSupport refactoringCommandSupport)
   {
      SourceFile owningSourceFile = _sourceClass.getOwningSourceFile();
      refactoringCommandSupport.beginTransaction(owningSourceFile);

      SourceFactory factory = owningSourceFile.getFactory();
      SourceClassBody sourceClassBody = _sourceClass.getSourceBody();

      for (int i = 0; i < _encapsulatedFields.length; i++)
      {
         EncapsulatedField encapsulatedField = _encapsulatedFields[i];
         String baseFieldName = encapsulatedField.getBaseFieldName();
         
         if (encapsulatedField.isIncluded())
         {
            SourceFieldVariable sourceFieldVariable = encapsulatedField.getSourceFieldVariable();
            String fieldName = sourceFieldVariable.getName();
            SourceTypeReference fieldSourceType = sourceFieldVariable.getSourceType();

            if (encapsulatedField.isNeedsNewGetter())
            {
               // The getter body is return field;, and the return type is a clone of the field's
               // declared type, so the field's own type node stays in place.
               SourceExpression sourceExpression = factory.createSimpleNameExpression(fieldName);
               SourceReturnStatement returnStatement = factory.createReturnStatement(sourceExpression);
               SourceBlock block = factory.createBlock(new SourceElement[]{returnStatement});
               SourceTypeReference returnType = (SourceTypeReference)fieldSourceType.cloneSelf(owningSourceFile);
               SourceMethod getter = factory.createMethod(returnType, encapsulatedField.getNewGetterName(), factory.createFormalParameterList(), null, block);
               getter.addModifiers(_methodAccessibility);
               if (sourceFieldVariable.isStatic())
               {
                  // static
                  getter.addModifiers(8);
               }
               // Each field's getter is added before its setter.
               getter.addSelf(sourceClassBody);
            }

            if (encapsulatedField.isNeedsNewSetter())
            {
               // The parameter takes the base field name, or just its first letter when that name
               // is a Java keyword; a base name of class would give the parameter c.
               String parameterName = baseFieldName;
               if (NamingUtil.isJavaKeyword(baseFieldName))
               {
                  parameterName = parameterName.substring(0, 1);
               }

               String fieldExpression;
               // When the parameter has the field's own name it shadows the field, so the
               // assignment target is qualified: ClassName.count for a static field, this.count
               // otherwise. With a field _count and base name count, a plain _count is used.
               if (fieldName.equals(baseFieldName))
               {
                  if (sourceFieldVariable.isStatic())
                  {
                     fieldExpression = _sourceClass.getName() + "." + fieldName;
                  }
                  else
                  {
                     fieldExpression = "this." + fieldName;
                  }
               }
               else
               {
                  fieldExpression = fieldName;
               }

               // void return type
               SourceTypeReference returnType = factory.createType((byte) 9);
               SourceExpression lhs = factory.createExpression(fieldExpression);
               SourceSimpleNameExpression rhs = factory.createSimpleNameExpression(parameterName);
               SourceAssignmentExpression assignment = factory.createAssignment(6, lhs, rhs);
               SourceExpressionStatement expressionStatement = factory.createExpressionStatement(assignment);
               SourceBlock block = factory.createBlock(new SourceElement[]{expressionStatement});
               SourceFormalParameterList formalParameterList = factory.createFormalParameterList();
               SourceTypeReference paramType = (SourceTypeReference) fieldSourceType.cloneSelf(owningSourceFile);
               SourceVariable param = factory.createLocalVariable(paramType, parameterName);
               param.addSelf(formalParameterList);
               SourceMethod setter = factory.createMethod(returnType, encapsulatedField.getNewSetterName(), formalParameterList, null, block);
               // Setting rather than adding makes the chosen access bits the method's only
               // modifiers before static is added.
               setter.setModifiers(_methodAccessibility);
               if (sourceFieldVariable.isStatic())
               {
                  // static
                  setter.addModifiers(8);
               }
               setter.addSelf(sourceClassBody);
            }
         }
      }
   }

   /**
    * Also used, when tasks are on, to decide whether a rewritten access still reaches the new
    * methods.
    */
   public void setMethodAccessibility(int methodAccessibility)
   {
      _methodAccessibility = methodAccessibility;
   }

   /**
    * doRefactoring replaces each flagged field's access modifiers with these bits.
    */
   public void setFieldAcceessibility(int fieldAccessibility)
   {
      _fieldAccessibility = fieldAccessibility;
   }

   /**
    * Tested with BitField against EncapsulateController's REPLACE flags.
    */
   public void setReplaceType(int replaceType)
   {
      _replaceType = replaceType;
   }

   /**
    * Turns on task entries for accesses the new access levels would forbid, and makes the search
    * enter classes even when nothing in them is replaced.
    */
   public void setAddTasks(boolean addTasksChecked)
   {
      _addTasksChecked = addTasksChecked;
   }

   /**
    * Ties one found access expression to its field and to what apply does with it. The types are
    * distinct bits, and the search uses -1 for no entry.
    */
   private static class FieldAccess
   {
      public static final int TYPE_GETTER = 1;
      public static final int TYPE_SETTER = 2;
      public static final int TYPE_ILL_ACCESS = 4;

      private EncapsulatedField _encapsulatedField;
      private SourceExpression _sourceExpression;
      private int _type;

      public FieldAccess(EncapsulatedField encapsulatedField, SourceExpression sourceExpression, int type)
      {
         _encapsulatedField = encapsulatedField;
         _type = type;
         _sourceExpression = sourceExpression;
      }

      public EncapsulatedField getEncapsulatedField()
      {
         return _encapsulatedField;
      }

      public int getType()
      {
         return _type;
      }

      public SourceExpression getSourceExpression()
      {
         return _sourceExpression;
      }
   }

}
