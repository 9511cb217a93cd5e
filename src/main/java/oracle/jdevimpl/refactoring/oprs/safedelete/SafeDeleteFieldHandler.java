/*
 * Finds and removes a field or enum constant together with the assignments that write to it.
 * findUsages reuses the rename field search, drops each usage that is the whole left side of an
 * assignment, and stores those assignments per project in a map kept as a property of the
 * SearchOperation. getChanges then builds text edits that delete the declaration and, for plain
 * fields, rewrite each stored assignment. findUsages must therefore run for a project before
 * getChanges if that project's assignments are to be removed.
 */
package oracle.jdevimpl.refactoring.oprs.safedelete;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.TextNode;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceEnumConstant;
import oracle.javatools.parser.java.v2.model.SourceFieldDeclaration;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInfixExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceMethodCallExpression;
import oracle.javatools.parser.java.v2.model.statement.SourceStatement;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.refactoring.changes.RefactoringChange;
import oracle.jdeveloper.refactoring.changes.TextChange;
import oracle.jdeveloper.refactoring.criteria.SafeDeleteFieldCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchFieldCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.TextChangeBasedRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdevimpl.refactoring.handlers.MemberURLHelperJot;
import oracle.jdevimpl.refactoring.jotpatch.Patch;
import oracle.jdevimpl.refactoring.oprs.rename.member.RenameFieldURLHandler;
import oracle.jdevimpl.refactoring.util.Visitor;

	public class SafeDeleteFieldHandler extends TextChangeBasedRefactoringHandler
	{

		/**
		 * Key of the SearchOperation property that holds a HashMap from Project to that project's
		 * list of assignment expressions.
		 */
		private static final String KEY_WRITE_USAGES = "WRITE_USAGES";

		public SafeDeleteFieldHandler()
		{
		}

		private boolean isMyType(SearchOperation searchOperation)
		{
			SearchCriteria criteria = searchOperation.getCriteria();
			int searchType = criteria.getSearchType();
			return (searchType == SearchCriteria.TYPE_SAFEDELETE_FIELD);
		}
		
		/**
		 * Returns null for any criteria other than safe delete field. Otherwise the projects are
		 * chosen by the fully qualified name of the field's class.
		 */
		public Project[] getIncludedProjects(SearchOperation searchOperation, ProgressIndicator progressIndicator)
		{
			Project[] ret = null;
			SearchCriteria searchCriteria = searchOperation.getCriteria();
			int searchType = searchCriteria.getSearchType();

			if (searchType == SearchCriteria.TYPE_SAFEDELETE_FIELD) {
			      SafeDeleteFieldCriteria criteria = (SafeDeleteFieldCriteria) searchCriteria;
		          String fqClassName = criteria.getClassName();
				  ret = getIncludedProjects(searchOperation, fqClassName);
			}
			return ret;
		}

		/**
		 * Resolves the field in the given project's Java model and lets MemberURLHelperJot pick
		 * the files to search. Returns null for other search types.
		 */
		public HashSet chooseURLs(SearchOperation searchOperation, Project project, ProgressIndicator progressIndicator)
		{
			HashSet urls = null;
			if (isMyType(searchOperation))
			{
				SafeDeleteFieldCriteria criteria = (SafeDeleteFieldCriteria)searchOperation.getCriteria();
				FieldDescription fieldDescription = criteria.getFieldDescription();
				JavaManager javaManager = JavaManager.getJavaManager(project);
				JavaField javaField = fieldDescription.getJavaField(javaManager);
				urls = MemberURLHelperJot.chooseURLs(searchOperation, project, progressIndicator, javaField,
				                                    false, false);
			}
			return urls;
		}

		public UsageModel findUsages(SearchOperation searchOperation, Project project, URL[] urls,
		                             ProgressIndicator progressIndicator)
		{
			// A model is always returned. It stays empty when the search type differs.
			UsageModel ret = new UsageModel();

			if (isMyType(searchOperation))
			{
				/*
				 * Get the FIELD_DESCRIPTION search options
				 */
				SafeDeleteFieldCriteria criteria = (SafeDeleteFieldCriteria)searchOperation.getCriteria();
				FieldDescription fieldDescription = criteria.getFieldDescription();

				/*
				 * REUSE RENAME !
				 */
				SearchFieldCriteria searchFieldCriteria = new SearchFieldCriteria(fieldDescription, false);
				
				JavaManager javaManager = JavaManager.getJavaManager(project);
				// Delegates the search to the rename handler's field usage search, using the
				// description and comment setting held by the new criteria.
				UsageModel usageModel = RenameFieldURLHandler.findUsages(project, urls, progressIndicator, searchFieldCriteria.getFieldDescription(), searchFieldCriteria.isSearchInComments());
				
				/*
				 * We need to reduce write usages similar to the getChanges algorithm:
				 * an assignment to the field is not kept as a usage but recorded as a
				 * write usage to be removed together with the field.
				 */
				ArrayList usageEntries = usageModel.getUsageEntries();
				// Starts from any assignments already stored for this project, so repeated calls
				// for the same project append to the same list.
				ArrayList writeUsages = getWriteUsages(searchOperation, project);
				for (int i = 0; i < usageEntries.size(); i++)
				{
					BaseUsageEntry usageEntry = (BaseUsageEntry)usageEntries.get(i);
					int usageType = usageEntry.getUsageType();
					switch (usageType)
					{
						/*
						 * Usages of this type are considered removable.
						 */
					case 201:
						break;
					// For every other usage, the element at its offset is looked up, and its
					// parent is tested as the left side of the nearest enclosing assignment.
					default:
						URL url = usageEntry.getURL();
						SourceFile sourceFile = javaManager.getSourceFile(url);
						int offset = usageEntry.getOffset();
						boolean isDiscardableUsage = false;
						SourceElement elementAt = sourceFile.getElementAt(offset);
						if (elementAt != null)
						{
							SourceElement parent = elementAt.getParent();
							if (parent != null)
							{
								SourceInfixExpression sourceInfixExpression = getParentAssignment(parent);
								if (sourceInfixExpression != null)
								{
									SourceExpression lhs = sourceInfixExpression.getFirstOperand();
									// Only a usage whose expression is the whole first operand counts as
									// a write. A usage elsewhere in the assignment, for example on the
									// right side or as an index, is kept.
									if (lhs == parent)
									{
										writeUsages.add(sourceInfixExpression);
										isDiscardableUsage = true;
									}
								}
							}
						}
						// A usage not recognised as a write is kept in the returned model. This
						// includes a usage whose element or parent is missing.
						if (!isDiscardableUsage) ret.addUsageEntry(usageEntry);
					}
				}
				// The list is stored even when empty, so getChanges can read this project's list
				// later.
				setWriteUsages(searchOperation, project, writeUsages);
			}
			return ret;
		}

		/**
		 * Walks up from the given element, starting with that element itself, to the nearest
		 * ancestor that is an infix expression with an assignment operator. Returns null when the
		 * walk reaches the root without finding one.
		 */
		private SourceInfixExpression getParentAssignment(SourceElement parent)
		{
			for (; parent != null; parent = parent.getParent())
			{
				int nodeID = parent.getSymbolKind();
				// infix expression
				if (nodeID == 50)
				{
					SourceInfixExpression sourceInfixExpression = (SourceInfixExpression)parent;
					int operatorCode = sourceInfixExpression.getOperatorCode();
					if (Patch.isAssignment(operatorCode)) { return sourceInfixExpression; }
				}
			}

			return null;
		}

		private void setWriteUsages(SearchOperation searchOperation, Project project, ArrayList writeUsages)
		{
			// Created on the first store and shared by all projects of the same search operation.
			HashMap allWriteUsages = (HashMap)searchOperation.getProperty(KEY_WRITE_USAGES);
			if (allWriteUsages == null)
			{
				allWriteUsages = new HashMap();
				searchOperation.setProperty(KEY_WRITE_USAGES, allWriteUsages);
			}
			allWriteUsages.put(project, writeUsages);
		}

		private ArrayList getWriteUsages(SearchOperation searchOperation, Project project)
		{
			ArrayList ret = null;
			HashMap allWriteUsages = (HashMap)searchOperation.getProperty(KEY_WRITE_USAGES);
			if (allWriteUsages != null)
			{
				ret = (ArrayList)allWriteUsages.get(project);
			}
			// Never returns null. A project with nothing stored gets a fresh empty list, and that
			// list is not stored.
			return ret == null ? new ArrayList() : ret;
		}

		/**
		 * Edits the file that declares the field and the files holding its recorded assignments,
		 * and only when the project contains the declaring file; otherwise an empty array is returned.
		 */
		public RefactoringChange[] getChanges(SearchOperation searchOperation, UsageModel usageModel, Project project)
		{
			RefactoringChange[] refChanges = new RefactoringChange[0];
			if (isMyType(searchOperation))
			{
				ArrayList changes = new ArrayList();
				SafeDeleteFieldCriteria criteria = (SafeDeleteFieldCriteria)searchOperation.getCriteria();
				FieldDescription fieldDescription = criteria.getFieldDescription();
				JavaManager javaManager = JavaManager.getJavaManager(project);
				JavaField javaField = fieldDescription.getJavaField(javaManager);
				// A plain field is resolved to its source element. A field that matches neither
				// branch yields no changes.
				if (javaField instanceof SourceFieldVariable)
				{
					SourceFieldVariable sourceFieldVariable = (SourceFieldVariable)javaField.getSourceElement();
					if (sourceFieldVariable != null)
					{
						SourceFile owningSourceFile = sourceFieldVariable.getOwningSourceFile();
						URL url = owningSourceFile.getURL();
						try
						{
							TextNode textNode = (TextNode)NodeFactory.findOrCreate(url);
							/*
							 * If the node is part of the project, otherwise it
							 * is not "safe" to remove occurrence from another
							 * project
							 */
							if (project.containsChild(textNode))
							{
								removeDeclarations(sourceFieldVariable, textNode, changes);
								// Recorded assignments are edited in the file nodes that contain
								// them.
								removeAssignments(searchOperation, project, textNode, changes);
								refChanges = (RefactoringChange[])changes.toArray(new RefactoringChange[changes.size()]);
							}
						}
						catch (Exception e)
						{
							// A failure before the array is filled leaves refChanges empty, so no
							// edit is made for this project.
							e.printStackTrace();
						}
					}
				}
				else if (javaField instanceof SourceEnumConstant)
				{
					// Enum constants only lose their declaration. Stored assignments are not
					// processed in this branch.
					SourceEnumConstant enumConstant = (SourceEnumConstant)javaField;
					URL url = enumConstant.getOwningSourceFile().getURL();
					try
					{
						TextNode textNode = (TextNode)NodeFactory.findOrCreate(url);
						if (project.containsChild(textNode))
						{
							removeDeclarations(enumConstant, textNode, changes);
							refChanges = (RefactoringChange[])changes.toArray(new RefactoringChange[changes.size()]);
						}
					}
					catch (IllegalAccessException e)
					{
					}
					catch (InstantiationException e)
					{
					}
				}
			}
			return refChanges;
		}

		/**
		 * When the second operand has no method call or nested assignment, the whole enclosing
		 * statement is removed. Otherwise only the text from the assignment's start to the start
		 * of its second operand is removed.
		 */
		private void removeAssignments(SearchOperation searchOperation, Project project, TextNode textNode,
		                               ArrayList changes)
		{
			// Reads the assignments that findUsages stored for this project. Each edit targets the
			// node of the file that holds the assignment, found by its URL.
			ArrayList writeUsages = getWriteUsages(searchOperation, project);
			for (int i = 0; i < writeUsages.size(); i++)
			{
				SourceInfixExpression sourceInfixExpression = (SourceInfixExpression)writeUsages.get(i);
				SourceExpression assignmentExpression = sourceInfixExpression.getSecondOperand();
				TextNode usageNode;
				try
				{
					usageNode = (TextNode)NodeFactory.findOrCreate(sourceInfixExpression.getOwningSourceFile().getURL());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A file whose node cannot be found or created is skipped, and the remaining
					// assignments are still processed.
					continue;
				}
				int left, right;
				boolean extend;
				// ASSIGNMENT EXPRESSION :
				if (isConstExpression(assignmentExpression))
				{
					// Remove any assignment with constant values.
					SourceElement parent = sourceInfixExpression.getParent();
					// The statement is removed only when the assignment is its direct child. An
					// assignment nested in another expression, such as a call argument, falls back
					// to the partial removal below.
					if (parent instanceof SourceStatement)
					{
						SourceStatement sourceStatement = (SourceStatement)parent;
						left = sourceStatement.getStartOffset();
						right = sourceStatement.getEndOffset();
						extend = true;
					}
					else
					{
						left = sourceInfixExpression.getStartOffset();
						right = assignmentExpression.getStartOffset();
						extend = false;
					}
				}
				else
				{
					// We call it write but it may contain Read operations and
					// many other things!
					left = sourceInfixExpression.getStartOffset();
					// Deleting from the start of the assignment to the start of its right side
					// keeps that side's code. For example, 'x = next();' becomes 'next();', so the
					// call still runs.
					right = assignmentExpression.getStartOffset();
					extend = false;
				}
				// Only the whole-statement case passes true for extend.
				TextChange textChange = new TextChange(usageNode, left, right, "", extend);
				changes.add(textChange);
			}
		}

		/*
		 * Removes the whole declaration, or only the variable when the
		 * declaration holds several variables.
		 */
		private void removeDeclarations(SourceFieldVariable sourceFieldVariable, TextNode textNode, ArrayList changes)
		{
			// Expects the field's parent to be a field declaration. The array keeps the
			// declaration's variable order, which the neighbour lookups below rely on.
			SourceFieldDeclaration declaration = (SourceFieldDeclaration)sourceFieldVariable.getParent();
			Collection variablesCo = declaration.getVariables();
			SourceVariable[] variables = (SourceVariable[])variablesCo.toArray(new SourceVariable[variablesCo.size()]);
			int endOffset, startOffset;
			boolean extend;

			if (variablesCo.size() == 1)
			{
				/*
				 * we should delete the entire block.
				 */
				endOffset = declaration.getEndOffset();
				SourceElement javaDoc = null;
				startOffset = (javaDoc != null) ? javaDoc.getStartOffset() : declaration.getStartOffset();
				extend = true;
			}
			else
			{
				// The span takes one comma with the variable. In 'int a, b, c;' removing a deletes
				// from the start of a to the start of b, leaving 'int b, c;'. Removing c deletes
				// from the end of b to the end of c, leaving 'int a, b;'.
				if (variables[0] == sourceFieldVariable)
				{
					startOffset = variables[0].getStartOffset();
					endOffset = variables[1].getStartOffset();
				}
				else
				{
					int pos = Arrays.asList(variables).indexOf(sourceFieldVariable);
					startOffset = variables[pos - 1].getEndOffset();
					endOffset = variables[pos].getEndOffset();
				}
				extend = false;
			}
			TextChange textChange = new TextChange(textNode, startOffset, endOffset, "", extend);
			changes.add(textChange);

		}

		/**
		 * Check if an expression contains no method calls and no
		 * assignments.
		 */
		private boolean isConstExpression(SourceExpression sourceExpression)
		{

			// The visitor's user data starts as TRUE and is set to FALSE at the first method call
			// or assignment, skipping that node's children. For 'y + 1' the result stays TRUE; for
			// 'compute()' it becomes FALSE.
			Visitor visitor = new Visitor()
			{
				{
					setUserData(Boolean.TRUE);
				}

				protected void whenEnterMethodCallExpression(SourceMethodCallExpression sourceMethodCallExpression)
				{
					setNotConst();
				}

				protected void whenEnterInfixExpression(SourceInfixExpression sourceInfixExpression)
				{
					int operatorCode = sourceInfixExpression.getOperatorCode();
					if (Patch.isAssignment(operatorCode))
					{
						setNotConst();
					}

				}

				private void setNotConst()
				{
					setUserData(Boolean.FALSE);
					skipChildren();
				}
			};
			visitor.visit(sourceExpression);
			// Identity comparison holds because only the Boolean.TRUE and Boolean.FALSE constants
			// are ever stored.
			return visitor.getUserData() == Boolean.TRUE;
		}

		/*
		 * Remove enum constants (i.e. only remove the current field)
		 */
		private void removeDeclarations(SourceEnumConstant enumConstant, TextNode textNode, ArrayList changes)
		{
			// The constant goes with one separating comma, as a variable does above: the one after
			// it when it is first, else the one before it. A lone constant takes only its own span.
			ArrayList<SourceElement> constants = new ArrayList<SourceElement>();
			// Only enum-constant children are collected, so other members of the enclosing type do
			// not shift the neighbour positions.
			for (SourceElement child : enumConstant.getParent().getChildren())
			{
				if (child instanceof SourceEnumConstant)
				{
					constants.add(child);
				}
			}
			int pos = constants.indexOf(enumConstant);
			// In 'A, B, C', removing A spans from A's start to B's start, removing B spans from
			// A's end to B's end, and removing C spans from B's end to C's end.
			int startOffset = (pos > 0) ? constants.get(pos - 1).getEndOffset() : enumConstant.getStartOffset();
			int endOffset = (pos == 0 && constants.size() > 1) ? constants.get(1).getStartOffset() : enumConstant.getEndOffset();
			TextChange textChange = new TextChange(textNode, startOffset, endOffset, "", false);
			changes.add(textChange);
		}

	}
