/*
 * Describes a safe delete of one or more files by URL. The constructor rejects a null or empty
 * array, so the title methods can read urls[0]. Both titles go through getTitle, which names the
 * first file and adds ", ..." when there are more.
 */
package oracle.jdeveloper.refactoring.criteria;

import java.net.URL;
import java.text.MessageFormat;

import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.refactoring.model.AbstractSearchCriteria;
import oracle.jdeveloper.refactoring.model.SearchCriteria;
import oracle.jdeveloper.resource.RefactoringArb;

public class SafeDeleteFilesCriteria extends AbstractSearchCriteria implements oracle.ide.refactoring.SafeDeleteFilesCriteria {
    private URL[] urls;

    public SafeDeleteFilesCriteria( URL[] urls ) {
        if(urls == null || urls.length == 0)
            throw new IllegalArgumentException("urls must not be null or emtpy");

        this.urls = urls;
    }

    public int getSearchType() {
        return SearchCriteria.TYPE_SAFEDELETE_FILE;
    }

    public String getShortTitle() {
        // The short title uses only the file name; the long title uses the platform path of the
        // same first URL.
        return getTitle(URLFileSystem.getFileName(urls[0]));
    }

    public String getLongTitle()
    {
        return getTitle(URLFileSystem.getPlatformPathName(urls[0]));
    }

    private final String getTitle(String filename)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(filename);

        // Example: the URLs a.txt, b.txt and c.txt give "a.txt, ..." in the short title.
        if(urls.length > 1)
           buffer.append(", ...");

        return MessageFormat.format( RefactoringArb.getString( 131 ), buffer.toString() );
    }

    /**
     * Returns the same array reference that was passed to the constructor.
     */
    public URL[] getUrls() {
        return urls;
    }
}
