package oracle.jdevimpl.refactoring.handlers;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import oracle.ide.model.ContentSet;
import oracle.ide.model.Project;
import oracle.ide.model.ProjectContent;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLFileSystem;
import oracle.javatools.buffer.TextBuffer;
import oracle.jdeveloper.refactoring.changes.RefactoringChange;
import oracle.jdeveloper.refactoring.changes.TextChange;
import oracle.jdeveloper.refactoring.criteria.MoveClassesCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchClassCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchFieldCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchFilesCriteria;
import oracle.jdeveloper.refactoring.criteria.SearchMethodCriteria;
import oracle.jdeveloper.refactoring.model.BaseUsageEntry;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchOperation;
import oracle.jdeveloper.refactoring.model.TextChangeBasedRefactoringHandler;
import oracle.jdeveloper.refactoring.model.UsageEntry;
import oracle.jdeveloper.refactoring.model.UsageModel;
import oracle.jdeveloper.refactoring.util.Util;

/**
 * Plain text search in the files that are not Java sources (XML, properties, ...):
 * names of classes, methods and fields when the search asks for non-Java files, and the
 * names of files for a files search. For a move of classes with non-Java files
 * included, the old qualified class names found are replaced by the new ones.
 * <p>
 * Every file may be searched as text beside its specific handler, so the search
 * operation does not report conflicts with this handler.
 */
public class TextURLHandler extends TextChangeBasedRefactoringHandler
{
  public TextURLHandler()
  {
    super();
  }

  /**
   * The words searched for, or null when this search does not look into non-Java files.
   */
  private static String[] getSearchTexts(SearchCriteria criteria)
  {
    if (criteria == null)
    {
      return null;
    }
    switch (criteria.getSearchType())
    {
      case SearchCriteria.TYPE_SEARCH_CLASS:
        {
          SearchClassCriteria classCriteria = (SearchClassCriteria) criteria;
          return classCriteria.isSearchInNonJavaFiles()
                 ? new String[] { classCriteria.getFqClassName() } : null;
        }
      case SearchCriteria.TYPE_SEARCH_METHOD:
        {
          SearchMethodCriteria methodCriteria = (SearchMethodCriteria) criteria;
          return methodCriteria.isSearchInNonJavaFiles()
                 ? new String[] { methodCriteria.getMethodDescription().getMemberName() } : null;
        }
      case SearchCriteria.TYPE_SEARCH_FIELD:
        {
          SearchFieldCriteria fieldCriteria = (SearchFieldCriteria) criteria;
          return fieldCriteria.isSearchInNonJavaFiles()
                 ? new String[] { fieldCriteria.getFieldDescription().getMemberName() } : null;
        }
      case SearchCriteria.TYPE_SEARCH_FILES:
        {
          Collection<URL> urls = ((SearchFilesCriteria) criteria).getUrls();
          List<String> names = new ArrayList<String>();
          for (URL url : urls)
          {
            names.add(URLFileSystem.getFileName(url));
          }
          return names.toArray(new String[names.size()]);
        }
      case SearchCriteria.TYPE_MOVE_CLASSES:
        {
          MoveClassesCriteria moveCriteria = (MoveClassesCriteria) criteria;
          return moveCriteria.isSearchInNonJavaFiles() ? moveCriteria.getFqOldClassesNames()
                                                       : null;
        }
      default:
        return null;
    }
  }

  public Project[] getIncludedProjects(SearchOperation searchOperation,
                                       ProgressIndicator progressIndicator)
  {
    // The specific handlers pick the projects; a files search has none but this one.
    SearchCriteria criteria = searchOperation.getCriteria();
    if (criteria != null && criteria.getSearchType() == SearchCriteria.TYPE_SEARCH_FILES)
    {
      return new Project[] { searchOperation.getContext().getProject() };
    }
    return null;
  }

  public HashSet chooseURLs(SearchOperation searchOperation, Project project,
                            ProgressIndicator progressIndicator)
  {
    String[] texts = getSearchTexts(searchOperation.getCriteria());
    if (texts == null || texts.length == 0)
    {
      return null;
    }

    // The index holds words: query the last identifier of each text, then check the text.
    boolean fileNames = searchOperation.getCriteria().getSearchType() == SearchCriteria.TYPE_SEARCH_FILES;
    String[] keywords = new String[texts.length];
    for (int i = 0; i < texts.length; i++)
    {
      keywords[i] = getKeyword(texts[i], fileNames);
    }

    ContentSet contents = ProjectContent.getInstance(project).getAllContents();
    HashSet hits = searchOperation.getKeywordHits(contents, keywords, progressIndicator);
    if (hits == null)
    {
      return null;
    }

    HashSet urls = new HashSet();
    for (Iterator iterator = hits.iterator(); iterator.hasNext(); )
    {
      URL url = (URL) iterator.next();
      if (!Util.isJavaSource(url))
      {
        urls.add(url);
      }
    }
    return urls.isEmpty() ? null : urls;
  }

  public UsageModel findUsages(SearchOperation searchOperation, Project project, URL[] urls,
                               ProgressIndicator progressIndicator)
  {
    UsageModel usageModel = new UsageModel();
    String[] texts = getSearchTexts(searchOperation.getCriteria());
    if (texts == null)
    {
      return usageModel;
    }

    for (int i = 0; i < urls.length && !progressIndicator.isUserCancelled(); i++)
    {
      URL url = urls[i];
      TextBuffer textBuffer = Util.getTextBuffer(url);
      if (textBuffer == null)
      {
        continue;
      }
      String content = textBuffer.getString(0, textBuffer.getLength());
      for (int j = 0; j < texts.length; j++)
      {
        String text = texts[j];
        int from = 0;
        int offset;
        while ((offset = content.indexOf(text, from)) >= 0)
        {
          if (isWholeWord(content, offset, text.length()))
          {
            UsageEntry entry = UsageEntry.createEntry(project, url, offset, text.length(),
                                                      BaseUsageEntry.TYPE_USAGE);
            if (entry != null)
            {
              entry.setUserObject(text);
              usageModel.addUsageEntry(entry);
            }
          }
          from = offset + text.length();
        }
      }
    }
    return usageModel;
  }

  /**
   * For a move of classes, each included occurrence of an old qualified name is replaced
   * by the new name; other searches change nothing.
   */
  protected RefactoringChange[] getChanges(SearchOperation searchOperation,
                                           UsageModel usageModel, Project project)
  {
    SearchCriteria criteria = searchOperation.getCriteria();
    if (criteria == null || criteria.getSearchType() != SearchCriteria.TYPE_MOVE_CLASSES)
    {
      return new RefactoringChange[0];
    }
    MoveClassesCriteria moveCriteria = (MoveClassesCriteria) criteria;

    List<RefactoringChange> changes = new ArrayList<RefactoringChange>();
    ArrayList entries = usageModel.getUsageEntries();
    for (int i = 0; i < entries.size(); i++)
    {
      BaseUsageEntry entry = (BaseUsageEntry) entries.get(i);
      if (!entry.isIncluded() || !(entry.getUserObject() instanceof String))
      {
        continue;
      }
      String oldName = (String) entry.getUserObject();
      String newName = moveCriteria.getNewFqClsNameFromFqOldClassName(oldName);
      TextNode textNode = Util.getTextNode(entry.getURL());
      if (newName != null && textNode != null)
      {
        changes.add(new TextChange(textNode, entry.getOffset(),
                                   entry.getOffset() + entry.getLength(), newName));
      }
    }
    return changes.toArray(new RefactoringChange[changes.size()]);
  }

  /**
   * The word the index is asked for: the last identifier of a dotted name ("a.b.C" gives
   * "C"), or a file name without its extension ("config.xml" gives "config").
   */
  private static String getKeyword(String text, boolean fileName)
  {
    String keyword = text;
    int lastDot = keyword.lastIndexOf('.');
    if (fileName)
    {
      return lastDot > 0 ? keyword.substring(0, lastDot) : keyword;
    }
    if (lastDot >= 0 && lastDot < keyword.length() - 1)
    {
      keyword = keyword.substring(lastDot + 1);
    }
    return keyword;
  }

  private static boolean isWholeWord(String content, int offset, int length)
  {
    if (offset > 0 && Character.isJavaIdentifierPart(content.charAt(offset - 1)))
    {
      return false;
    }
    int end = offset + length;
    return end >= content.length() || !Character.isJavaIdentifierPart(content.charAt(end));
  }
}
