package oracle.jdevimpl.refactoring.handlers;

import java.net.URL;
import java.util.HashSet;

import oracle.ide.model.Project;
import oracle.javatools.parser.java.v2.model.JavaClass;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.jdeveloper.refactoring.model.ProgressIndicator;
import oracle.jdeveloper.refactoring.model.SearchOperation;

/**
 * Picks the files that may use a member, using what the Java model knows about it: a
 * private member can only be used in the file that declares it, and the declaring file
 * is always included so the declaration itself is found.
 */
public final class MemberURLHelperJot
{
  private MemberURLHelperJot()
  {
  }

  /**
   * The files that may use the member.
   *
   * @param member a field, method or constructor.
   * @param includeLibraries whether library sources are searched too.
   * @param matchAll passed on to the keyword search.
   * @return the candidate files; null when the member is null.
   */
  public static HashSet chooseURLs(SearchOperation searchOperation,
                                   Project project,
                                   ProgressIndicator progressIndicator,
                                   JavaMember member,
                                   boolean includeLibraries,
                                   boolean matchAll)
  {
    if (member == null)
    {
      return null;
    }

    HashSet ret = new HashSet();
    URL declaringUrl = getDeclaringURL(member);

    if (member.isPrivate() && declaringUrl != null)
    {
      // Private members are only visible within their top-level class, so only in its file.
      ret.add(declaringUrl);
      return ret;
    }

    ret.addAll(JavaURLHelper.getJavaURLsContaining(searchOperation, project,
                                                   getSearchName(member),
                                                   includeLibraries, matchAll,
                                                   progressIndicator));
    if (declaringUrl != null)
    {
      ret.add(declaringUrl);
    }
    return ret;
  }

  /**
   * A constructor is written with the name of its class.
   */
  private static String getSearchName(JavaMember member)
  {
    if (member instanceof JavaMethod && ((JavaMethod) member).isConstructor())
    {
      JavaClass owningClass = member.getOwningClass();
      if (owningClass != null)
      {
        return owningClass.getName();
      }
    }
    return member.getName();
  }

  private static URL getDeclaringURL(JavaMember member)
  {
    SourceElement sourceElement = member.getSourceElement();
    if (sourceElement != null)
    {
      SourceFile sourceFile = sourceElement.getOwningSourceFile();
      if (sourceFile != null)
      {
        return sourceFile.getURL();
      }
    }
    return null;
  }
}
