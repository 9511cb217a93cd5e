/*
 * Performs the search and edit steps for a field rename and for a field-usage search, picking the
 * behaviour from the criteria's search type. For a rename, every step covers the field and, when
 * the criteria carry them, its getter and setter: the accessor parts are passed to
 * RenameMethodURLHandler and the results are merged. Data flows from included projects to
 * candidate URLs (files whose text contains the field name) to usages, which are found by walking
 * the name, doc-reference and doc-text elements of each parsed file. For a rename, findUsages
 * stores the field, getter and setter usage models on the search operation under the project's
 * long label, and doChanges reads them back, so findUsages must run for a project before
 * doChanges. doChanges makes every edit through one RefactoringCommandSupport and commits once.
 */
package oracle.jdevimpl.refactoring.oprs.rename.member;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.util.MultiMap;
import oracle.javatools.parser.java.v2.CallerContext;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceEnumConstant;
import oracle.javatools.parser.java.v2.model.SourceFieldVariable;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceMemberVariable;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.javatools.parser.java.v2.model.doc.SourceDocTextFragment;
import oracle.javatools.parser.java.v2.model.expression.SourceDotExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.SourceElementAsList;
import oracle.jdeveloper.java.util.SourceElementHandle;
import oracle.jdeveloper.refactoring.criteria.RenameFieldCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchFieldCriteria;
import oracle.jdeveloper.refactoring.model.FieldDescription;
import oracle.jdeveloper.refactoring.model.MethodDescription;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.URLRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.RefactoringCommandSupport;
import oracle.jdeveloper.refactoring.util.SourceElementEntry;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdeveloper.usage.UsageArb;
import oracle.jdevimpl.refactoring.handlers.JavaURLHelper;
import oracle.jdevimpl.refactoring.search.Scope;

////////////////////////////////////////////////////////////////////////////////
// Class: RenameFieldURLHandler
//
// Description:
/**
 * Handles rename field refactoring
 */
public class RenameFieldURLHandler
   extends URLRefactoringHandler
{
   // Overriden from URLRefactoringHandler

   public Project[] getIncludedProjects(
      SearchOperation searchOperation,
      ProgressIndicator progressIndicator )
   {
      // ret stays null for any search type other than the two handled below.
      Project[] ret = null;
      SearchCriteria searchCriteria = searchOperation.getCriteria();
      int searchType = searchCriteria.getSearchType();

      switch ( searchType )
      {
         case SearchCriteria.TYPE_RENAME_FIELD:	// rename field
         {
            // Merge projects from getters and setters as well

            RenameFieldCriteria criteria = ( RenameFieldCriteria ) searchCriteria;
            FieldDescription fieldDescription = criteria.getFieldDescription();
            MethodDescription getterDescription = criteria.getGetterDescription();
            MethodDescription setterDescription = criteria.getSetterDescription();
            ArrayList arrayList = new ArrayList();
            // The field's projects use a dummy scope rather than a user-chosen one; the getter's
            // and setter's projects are found the same way and appended.
            Project[] fieldProjects = getIncludedProjects(
               searchOperation,
               fieldDescription,
               Scope.createDummyScope() );

            arrayList.addAll( Arrays.asList( fieldProjects ) );

            if ( getterDescription != null )
            {
               Project[] gettersProjects = RenameMethodURLHandler.getIncludedProjects(
                  searchOperation,
                  getterDescription,
                  Scope.createDummyScope() );

               arrayList.addAll( Arrays.asList( gettersProjects ) );
            }
            if ( setterDescription != null )
            {
               Project[] settersProjects = RenameMethodURLHandler.getIncludedProjects(
                  searchOperation,
                  setterDescription,
                  Scope.createDummyScope() );

               arrayList.addAll( Arrays.asList( settersProjects ) );
            }
            // The list is turned into an array as it stands, so a project reached through both the
            // field and an accessor appears once per source.
            ret = ( Project[] ) ( Project[] ) arrayList.toArray( new Project[ arrayList.size() ] );
            break;
         }
         case SearchCriteria.TYPE_SEARCH_FIELD:	// search field
         {
            SearchFieldCriteria fieldCriteria = ( SearchFieldCriteria ) searchCriteria;
            FieldDescription fieldDescription = fieldCriteria.getFieldDescription();
            // A plain field search honours the scope chosen in its criteria.
            Scope scope = fieldCriteria.getScope();

            ret = getIncludedProjects( searchOperation, fieldDescription, scope );
            break;
         }
      }
      return ret;
   }

   private static Project[] getIncludedProjects(
      SearchOperation searchOperation,
      FieldDescription fieldDescription,
      Scope scope )
   {
      Context context = searchOperation.getContext();
      Project project = context.getProject();
      JavaManager javaManager = JavaManager.getJavaManager( project );
      // The field is resolved through the JavaManager of the operation's context project.
      JavaField javaField = fieldDescription.getJavaField( javaManager );
      Project[] ret;

      // With a search hint file only the context project is searched, and the field's owning class
      // is not consulted.
      if ( searchOperation.getSearchHintFile() != null )
      {
         ret = new Project[] { project };
      }
      else
      {
         JavaClass owningClass = javaField.getOwningClass();

         // A field with no owning class also limits the search to the context project.
         if ( owningClass == null )
         {
            return new Project[] { project };
         }
         String fqClassName = owningClass.getQualifiedName();

         // Otherwise the inherited lookup decides the projects from the owning class's qualified
         // name and the scope.
         ret = getIncludedProjects( searchOperation, scope, fqClassName );
      }
      return ret;
   }


   public HashSet chooseURLs(
      SearchOperation searchOperation,
      Project project,
      ProgressIndicator progressIndicator )
   {
      HashSet urls = null;
      SearchCriteria searchCriteria = searchOperation.getCriteria();
      int searchType = searchCriteria.getSearchType();

      switch ( searchType )
      {
         case SearchCriteria.TYPE_RENAME_FIELD:	// rename field
         {
            RenameFieldCriteria renameFieldCriteria = ( RenameFieldCriteria ) searchCriteria;
            MethodDescription getterDescription = renameFieldCriteria.getGetterDescription();
            MethodDescription setterDescription = renameFieldCriteria.getSetterDescription();
            String fqClassName = renameFieldCriteria.getFqClassName();
            String fieldName = renameFieldCriteria.getMemberNameBefore();
            // A rename uses a dummy scope and passes false for libraries, both for the field and
            // for the accessors.
            Scope scope = Scope.createDummyScope();
            // The field's URL set is the base, and the accessor URL sets are added to it when they
            // are non-null.
            urls = chooseURLs(
               searchOperation,
               project,
               progressIndicator,
               fqClassName,
               fieldName,
               false,
               scope );

            if ( getterDescription != null )
            {
               HashSet getterUrls = RenameMethodURLHandler.chooseUrls(
                  searchOperation,
                  project,
                  progressIndicator,
                  getterDescription,
                  false,
                  scope );

               if ( getterUrls != null )
               {
                  urls.addAll( getterUrls );
               }
            }
            if ( setterDescription != null )
            {
               HashSet setterUrls = RenameMethodURLHandler.chooseUrls(
                  searchOperation,
                  project,
                  progressIndicator,
                  setterDescription,
                  false,
                  scope );

               if ( setterUrls != null )
               {
                  urls.addAll( setterUrls );
               }
            }
            break;
         }
         case SearchCriteria.TYPE_SEARCH_FIELD:	// search field
         {
            SearchFieldCriteria fieldCriteria = ( SearchFieldCriteria ) searchCriteria;
            String fqClassName = fieldCriteria.getFqClassName();
            String fieldName = fieldCriteria.getFieldName();
            Scope scope = fieldCriteria.getScope();
            // A field search passes on the library flag and the scope from its criteria.
            urls = chooseURLs(
               searchOperation,
               project,
               progressIndicator,
               fqClassName,
               fieldName,
               fieldCriteria.isSearchInLibraries(),
               scope );
            break;
         }
      }
      return urls;
   }

   private static HashSet chooseURLs(
      SearchOperation searchOperation,
      Project project, ProgressIndicator progressIndicator,
      String fqClassName,
      String fieldName,
      boolean includeLibraries,
      Scope scope )
   {
      HashSet urls = null;

      // Files are chosen by the plain field name alone, so the set can include files that only
      // mention an unrelated symbol of that name; findUsages filters those out by resolution.
      urls = JavaURLHelper.getJavaURLsContaining(
         searchOperation,
         project,
         new String[] { fieldName },
         includeLibraries,
         false,
         scope,
         progressIndicator );

      return urls;
   }

   public UsageModel findUsages(
      SearchOperation searchOperation,
      Project project,
      URL[] urls,
      ProgressIndicator progressIndicator )
   {
      UsageModel usageModel = null;
      SearchCriteria searchCriteria = searchOperation.getCriteria();
      int searchType = searchCriteria.getSearchType();

      switch ( searchType )
      {
         case SearchCriteria.TYPE_RENAME_FIELD:	// rename field
         {
            RenameFieldCriteria criteria = ( RenameFieldCriteria ) searchOperation.getCriteria();
            FieldDescription fieldDescription = criteria.getFieldDescription();
            MethodDescription getterDescription = criteria.getGetterDescription();
            MethodDescription setterDescription = criteria.getSetterDescription();

            // usageModel gathers every entry for the result, while usageModels keeps each part
            // separate for doChanges.
            usageModel = new UsageModel();

            // Fixed slots: 0 holds the field, 1 the getter and 2 the setter; a slot stays null
            // when that accessor is absent.
            UsageModel[] usageModels = new UsageModel[ 3 ];

            // For a rename, comments are always searched for the field, while the accessor
            // searches follow the criteria's comment flag.
            UsageModel fieldUsages = findUsages(
               project,
               urls,
               progressIndicator,
               fieldDescription,
               true );

            usageModel.addAll( fieldUsages );
            usageModels[ 0 ] = fieldUsages;

            if ( getterDescription != null )
            {
               UsageModel getterUsages = RenameMethodURLHandler.findUsages(
                  project,
                  urls,
                  progressIndicator,
                  getterDescription,
                  true,
                  true,
                  criteria.isSearchInComments(),
                  false,
                  false,
                  true );

               usageModel.addAll( getterUsages );
               usageModels[ 1 ] = getterUsages;
            }
            if ( setterDescription != null )
            {
               UsageModel setterUsages = RenameMethodURLHandler.findUsages(
                  project,
                  urls,
                  progressIndicator,
                  setterDescription,
                  true,
                  true,
                  criteria.isSearchInComments(),
                  false,
                  false,
                  true );

               usageModel.addAll( setterUsages );
               usageModels[ 2 ] = setterUsages;
            }
            // The key is the project's long label; doChanges reads the array back with the same
            // key for the same project.
            searchOperation.setProperty( project.getLongLabel(), usageModels );
            break;
         }
         case SearchCriteria.TYPE_SEARCH_FIELD:	// search field
         {
            SearchFieldCriteria searchFieldCriteria = ( SearchFieldCriteria ) searchOperation.getCriteria();
            FieldDescription fieldDescription = searchFieldCriteria.getFieldDescription();

            // A plain field search takes its comment flag from the criteria and stores nothing on
            // the operation.
            usageModel = findUsages(
               project,
               urls,
               progressIndicator,
               fieldDescription,
               searchFieldCriteria.isSearchInComments() );
            break;
         }
      }
      return usageModel;
   }

   public static UsageModel findUsages(
      Project project,
      URL[] urls,
      ProgressIndicator progressIndicator,
      FieldDescription fieldDescription,
      boolean searchComments )
   {
      UsageModel usageModel = new UsageModel();

      // All files add to one shared model.
      for ( int i = 0; i < urls.length; i++ )
      {
         URL url = urls[ i ];
         // The progress text counts the remaining files down: with 3 URLs it is formatted with 3,
         // then 2, then 1.
         String step = UsageArb.format( 1, urls.length - i );

         progressIndicator.setProgressStepText( step );
         findUsages( project, url, fieldDescription, searchComments, usageModel );
      }
      return usageModel;
   }

   public static void findUsages(
      Project project,
      URL url,
      FieldDescription fieldDescription,
      boolean searchComments,
      UsageModel usageModel )
   {
      JavaManager javaManager = JavaManager.getJavaManager( project );
      // The field is resolved again for each URL, and its source element is compared with
      // declaration parents below.
      JavaField javaField = fieldDescription.getJavaField( javaManager );
      // sourceFieldVariable can be null, which the field-variable case allows for.
      SourceMemberVariable sourceFieldVariable = ( SourceMemberVariable ) javaField.getSourceElement();
      String fieldName = javaField.getName();
      Pattern pattern = null;
      // A URL with no source file adds nothing.
      SourceFile sourceFile = javaManager.getSourceFile( url );

      if ( sourceFile != null )
      {	
         // The file is flattened into the element kinds handled below: 20, 66 and 68. The list is
         // mutable because the doc-reference case removes entries from it.
         List elements = SourceElementAsList.asList( sourceFile, new int[] { 20, 66, 68 } );

         for ( int j = 0; j < elements.size(); j++ )
         {
            SourceElement sourceElement = ( SourceElement ) elements.get( j );

            switch ( sourceElement.getSymbolKind() )
            {
               case 20:	// name
               {
                  SourceName sourceName = ( SourceName ) sourceElement;

                  // Only names whose text equals the field name go on to have their parent
                  // examined.
                  if ( fieldName.equals( sourceName.getName() ) ) // pre-screen for efficiency
                  {
                     SourceElement parent = sourceName.getParent();

                     switch ( parent.getSymbolKind() )
                     {
                        // A declaration name counts only when its declaring element is the renamed
                        // field's source element, and it is recorded as a definition.
                        case 7:	// enum constant
                        {
                           SourceEnumConstant enumConstant = ( SourceEnumConstant ) parent;

                           if ( enumConstant != null )
                           {
                              boolean isSourceField = enumConstant.equals( sourceFieldVariable );

                              if ( isSourceField )
                              {
                                 SourceElementEntry entry = new SourceElementEntry(
                                    project,
                                    sourceName,
                                    USAGE_DEF );

                                 usageModel.addUsageEntry( entry );
                              }
                           }
                           break;
                        }
                        case 10:	// field variable
                        {
                           SourceFieldVariable field = ( SourceFieldVariable ) parent;

                           if ( field != null )
                           {
                              boolean isSourceField = sourceFieldVariable != null
                                                      && field.equals( sourceFieldVariable );

                              if ( isSourceField )
                              {
                                 SourceElementEntry entry = new SourceElementEntry(
                                    project,
                                    sourceName,
                                    USAGE_DEF );

                                 usageModel.addUsageEntry( entry );
                              }
                           }
                           break;
                        }
                        // Inside either expression kind, a name is an access only if it resolves
                        // to this very JavaField, so a local or another class's field with the
                        // same spelling is skipped.
                        case 49:
                        case 57:	// expressions
                        {
                           SourceExpression sourceExpression = ( SourceExpression ) parent;
                           JavaHasType resolvedObject = sourceExpression.getResolvedObject();

                           if ( resolvedObject != null )
                           {
                              if ( resolvedObject.equals( javaField ) )
                              {
                                 SourceElementEntry entry = new SourceElementEntry(
                                    project,
                                    sourceName,
                                    USAGE_ACCESS );

                                 usageModel.addUsageEntry( entry );
                              }
                           }
                           break;
                        }
                     }
                  }
                  break;
               }
               case 66:	// doc reference
               {
                  SourceDocReference sourceDocReference = ( SourceDocReference ) sourceElement;
                  String text = sourceDocReference.getDocText();

                  // Doc references are first screened by their text ending with the field name,
                  // then kept only when they resolve to the field itself.
                  if ( text != null && text.endsWith( fieldName ) )
                  {
                     JavaHasType resolvedObject = sourceDocReference.getResolvedObject();

                     if ( javaField.equals( resolvedObject ) )
                     {
                        SourceElementEntry entry = new SourceElementEntry(
                           project,
                           sourceDocReference,
                           USAGE_DOC_REF );

                        usageModel.addUsageEntry( entry );
                     }
                  }
                  // The reference's children are removed from the element list, so they are not
                  // visited as separate elements.
                  elements.removeAll( sourceDocReference.getChildren() );
                  break;
               }
               case 68:	// doc text fragment
               {
                  if ( searchComments )
                  {
                     SourceDocTextFragment sourceDocTextFragment = ( SourceDocTextFragment ) sourceElement;
                     String text = sourceDocTextFragment.getText();
                     // A plain substring test rules out most fragments before any regular
                     // expression is run.
                     if ( text.indexOf( fieldName ) != -1 )	// fast screen
                     {
                     		if ( pattern == null )
                     		{
                     			// The pattern is compiled once per file and reused; the word
                     			// boundaries mean that for a field "count", the text "the count
                     			// is" matches but "counter" and "account" do not.
                     			pattern = Pattern.compile( "\\b(" + fieldName + ")\\b" );
                     		}
                        Matcher matcher = pattern.matcher( text );

                        while ( matcher.find() )
                        {
                           // Group 1 gives the offsets of this occurrence within the fragment
                           // text, so a fragment that names the field twice produces two entries
                           // with different ranges.
                           int from = matcher.start( 1 );
                           int to = matcher.end( 1 );
                           SourceElementEntry usageEntry = new SourceElementEntry(
                              project,
                              sourceDocTextFragment,
                              USAGE_COMMENT );
                           // The fragment is stored through a handle together with its offsets;
                           // doChanges gets the element back from the handle and skips the entry
                           // when that yields null.
                           SourceElementHandle sourceElementHandle = new SourceElementHandle( sourceDocTextFragment );
                           Object[] userObject =
                              {
                                 sourceElementHandle, new Integer( from ), new Integer( to )
                              };

                           usageEntry.setUserObject( userObject );
                           usageModel.addUsageEntry( usageEntry );
                        }
                     }
                  }
                  break;
               }
            }
         }
      }
   }

   /**
    * Applies the included rename edits for one project. It expects RenameFieldCriteria and the
    * three-slot usage array stored by findUsages for this same project.
    */
   public boolean doChanges(
      SearchOperation searchOperation,
      UsageModel usageModel,
      Project project )
   {
      boolean ret = false;
      RefactoringCommandSupport refactoringCommandSupport = new RefactoringCommandSupport();

      refactoringCommandSupport.setSearchOperation( searchOperation );

      RenameFieldCriteria criteria = ( RenameFieldCriteria ) searchOperation.getCriteria();
      String newMemberName = criteria.getMemberNameAfter();
      String fqClassName = criteria.getFieldDescription().getFqClassName();
      // Slots 1 and 2 may be null; they are read only when the matching accessor description
      // exists.
      UsageModel[] usageModels = ( UsageModel[] ) ( UsageModel[] ) searchOperation.getProperty( project.getLongLabel() );
      UsageModel fieldUsages = usageModels[ 0 ];
      UsageModel getterUsages = usageModels[ 1 ];
      UsageModel setterUsages = usageModels[ 2 ];

      try
      {
         ArrayList usageEntries = fieldUsages.getUsageEntries();
         MultiMap docTextFragments = new MultiMap();

         for ( int i = 0; i < usageEntries.size(); i++ )
         {
            SourceElementEntry entry = ( SourceElementEntry ) usageEntries.get( i );

            // Entries the user has excluded are skipped entirely.
            if ( entry.isIncluded() )
            {
               // Elements that can no longer be obtained throw here, which drops out to the catch,
               // skipping the commit and returning false.
               SourceElement sourceElement = entry.getSourceElementOrThrow();

               switch ( entry.getUsageType() )
               {
                  case USAGE_DEF:
                  {
                     SourceName sourceName = ( SourceName ) sourceElement;

                     refactoringCommandSupport.beginTransaction( sourceName );
                     sourceName.setValue( newMemberName );
                     break;
                  }
                  case USAGE_DOC_REF:
                  {
                     SourceDocReference sourceDocReference = ( SourceDocReference ) sourceElement;

                     refactoringCommandSupport.beginTransaction( sourceDocReference );
                     SourceFile owningSourceFile = sourceDocReference.getOwningSourceFile();
                     SourceFactory factory = owningSourceFile.getFactory();
                     // A doc reference is not edited in place: it is replaced by a new member
                     // reference built from the field description's class name and the new name.
                     SourceDocReference newSourceDocReference = factory.createDocMemberReference(
                        fqClassName,
                        newMemberName );

                     sourceDocReference.replaceSelf( newSourceDocReference );
                     break;
                  }
                  case USAGE_ACCESS:
                  {
                     SourceName sourceName = ( SourceName ) sourceElement;
                     SourceFactory factory = sourceName.getOwningSourceFile().getFactory();
                     SourceElement parent = sourceName.getParent();

                     // Only a parent of kind 57 gets the shadowing check below; any other parent
                     // has the name changed in place.
                     if ( parent.getSymbolKind() == 57 )
                     {
                        FieldDescription description = criteria.getFieldDescription();
                        JavaField field = description.getJavaField();

                        CallerContext context = CallerContext.createContext( sourceElement );
                        // hasType is what the new name would bind to at this usage; if that is
                        // some other element, a bare rename would silently point at it.
                        JavaHasType hasType = context.resolveExpressionName( newMemberName );

                        // For a shadowed static field the access is qualified with the owning
                        // class's simple name; for example, a new name "max" hidden by a local
                        // becomes Owner.max.
                        if ( field.isStatic() )
                        {
                           if ( hasType != null && ( !field.equals( hasType ) ) )
                           {
                              SourceExpression lhs = factory.createSimpleNameExpression(
                                 field.getOwningClass().getName() );
                              SourceDotExpression dotExpr = factory.createDotReference( lhs, newMemberName );

                              refactoringCommandSupport.beginTransaction( parent );
                              parent.replaceSelf( dotExpr );
                           }
                           else
                           {
                              refactoringCommandSupport.beginTransaction( sourceName );
                              sourceName.setValue( newMemberName );
                           }
                        }
                        else
                        {
                           // For a shadowed instance field the access is qualified with this, for
                           // example this.max.
                           if ( hasType != null && ( !field.equals( hasType ) ) )
                           {
                              SourceExpression lhs = factory.createSimpleNameExpression( "this" );
                              SourceDotExpression dotExpr = factory.createDotReference( lhs, newMemberName );

                              refactoringCommandSupport.beginTransaction( parent );
                              parent.replaceSelf( dotExpr );
                           }
                           else
                           {
                              refactoringCommandSupport.beginTransaction( sourceName );
                              sourceName.setValue( newMemberName );
                           }
                        }
                     }
                     else
                     {
                        refactoringCommandSupport.beginTransaction( sourceName );
                        sourceName.setValue( newMemberName );
                     }
                     break;
                  }
                  case USAGE_COMMENT:
                  {
                     // The user object is the array built in findUsages: a fragment handle, then
                     // the start and end offsets.
                     Object[] userObjects = ( Object[] ) ( Object[] ) entry.getUserObject();
                     SourceElementHandle sourceElementHandle = ( SourceElementHandle ) userObjects[ 0 ];
                     SourceDocTextFragment sourceDocTextFragment = ( SourceDocTextFragment ) sourceElementHandle.getElement();

                     if ( sourceDocTextFragment != null )
                     {
                        refactoringCommandSupport.beginTransaction( sourceDocTextFragment );
                        // Fragments are grouped in a MultiMap keyed by fragment, so every
                        // occurrence in one fragment is rewritten together after the loop.
                        docTextFragments.add( sourceDocTextFragment, userObjects );
                     }
                     break;
                  }
               }
            }
         }
         // Comment text is rewritten only after all other field edits, in a single call that
         // covers every collected fragment.
         RenameMethodURLHandler.renameMemberInComments( docTextFragments, newMemberName );

         MethodDescription getterDescription = criteria.getGetterDescription();

         if ( getterDescription != null )
         {
            String newGetterName = criteria.getGetterNameAfter();

            // The getter's and setter's usages are edited through the same command support, so
            // they land in the same commit as the field edits.
            RenameMethodURLHandler.doChanges(
               getterUsages,
               refactoringCommandSupport,
               getterDescription,
               newGetterName );
         }

         MethodDescription setterDescription = criteria.getSetterDescription();

         if ( setterDescription != null )
         {
            String newSetterName = criteria.getSetterNameAfter();

            RenameMethodURLHandler.doChanges(
               setterUsages,
               refactoringCommandSupport,
               setterDescription,
               newSetterName );
         }

         // There is one commit for all edits; if an exception occurs before it, the error is
         // printed and the method returns false without committing.
         ret = refactoringCommandSupport.commit(
            searchOperation.getContext(),
            RefactoringArb.getString( 217 ) );
      }
      catch ( Exception e )
      {
         e.printStackTrace();
      }
      return ret;
   }

   // Public constants

   public static final int	USAGE_DEF = 201;
   /**
    * These usage codes are set on each SourceElementEntry by findUsages and select the edit in
    * doChanges; access entries are names inside expressions that resolve to the field.
    */
   public static final int	USAGE_ACCESS = 202;
   /**
    * Doc-reference entries are replaced whole, not renamed in place.
    */
   public static final int	USAGE_DOC_REF = 4;
   /**
    * Comment entries carry the fragment handle and offsets in their user object.
    */
   public static final int USAGE_COMMENT = 2000;
}
