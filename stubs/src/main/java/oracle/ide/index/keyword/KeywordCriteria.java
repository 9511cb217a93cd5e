/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.ide.index.keyword;

import java.util.Arrays;
import java.util.List;

import oracle.ide.index.QueryCriteria;

/**
 * Matches the files whose text holds one of the keywords as a whole word (a run of Java
 * identifier characters).
 */
public class KeywordCriteria extends QueryCriteria
{
  private final List<String> _keywords;

  private KeywordCriteria(List<String> keywords)
  {
    _keywords = keywords;
  }

  public static KeywordCriteria get(String keyword)
  {
    return new KeywordCriteria(Arrays.asList(keyword));
  }

  public static KeywordCriteria get(String[] keywords)
  {
    return new KeywordCriteria(Arrays.asList(keywords.clone()));
  }

  @Override
  public boolean matches(CharSequence text)
  {
    String string = text.toString();
    for (String keyword : _keywords)
    {
      if (containsWord(string, keyword))
        return true;
    }
    return false;
  }

  private static boolean containsWord(String text, String word)
  {
    if (word.isEmpty())
      return false;
    for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + 1))
    {
      int end = at + word.length();
      boolean startsWord = at == 0 || !Character.isJavaIdentifierPart(text.charAt(at - 1));
      boolean endsWord = end == text.length() || !Character.isJavaIdentifierPart(text.charAt(end));
      if (startsWord && endsWord)
        return true;
    }
    return false;
  }
}
