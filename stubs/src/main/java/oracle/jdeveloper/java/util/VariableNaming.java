/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.java.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceHasName;

/**
 * Suggests names for new variables, parameters, fields and constants from a type name, and checks
 * whether a name is free where it would be declared.
 */
public final class VariableNaming
{
  /** Turns a base name into a field name. */
  public static final NameFormatter FIELD_FORMATER = new NameFormatter();

  /** Turns a base name into a local variable or parameter name. */
  public static final NameFormatter VARIABLE_FORMATER = new NameFormatter();

  // Symbol kinds, see the Java model's table.
  private static final int CLASS = 3;
  private static final int INITIALIZER = 5;
  private static final int CONSTRUCTOR = 6;
  private static final int ENUM_CONSTANT = 7;
  private static final int FIELD_VARIABLE = 10;
  private static final int PARAMETER = 13;
  private static final int LOCAL_VARIABLE = 17;
  private static final int METHOD = 19;

  private VariableNaming()
  {
  }

  /**
   * Formats base names (as suggestNamesFromCamelWord gives them) for one kind of name.
   */
  public static class NameFormatter
  {
    public String toString(String name)
    {
      return decapitalize(name);
    }
  }

  /**
   * For "HTMLParserUtil": htmlParserUtil, parserUtil, util. Package, type arguments and array
   * brackets are ignored. Words that are reserved are left out; when none is left, the first
   * letter is used ("int" gives "i").
   */
  public static List<String> suggestNamesFromCamelWord(String typeName)
  {
    List<String> names = new ArrayList<String>();
    if (typeName == null)
      return names;
    List<String> words = splitCamelWord(simpleName(typeName));
    for (int i = 0; i < words.size(); i++)
    {
      StringBuilder name = new StringBuilder(words.get(i).toLowerCase(Locale.ENGLISH));
      for (int j = i + 1; j < words.size(); j++)
        name.append(capitalize(words.get(j)));
      String candidate = name.toString();
      if (NamingUtil.isJavaIdentifier(candidate) && !NamingUtil.isJavaReservedWord(candidate) &&
          !names.contains(candidate))
        names.add(candidate);
    }
    if (names.isEmpty() && !words.isEmpty())
    {
      String first = words.get(0).substring(0, 1).toLowerCase(Locale.ENGLISH);
      if (NamingUtil.isJavaIdentifier(first))
        names.add(first);
    }
    return names;
  }

  public static List<String> suggestVariableNames(SourceElement element, String typeName)
  {
    List<String> names = new ArrayList<String>();
    for (String name : suggestNamesFromCamelWord(typeName))
    {
      if (canIntroduceVariable(element, name))
        names.add(name);
      else if (names.isEmpty())
        names.add(numbered(name, candidate -> canIntroduceVariable(element, candidate)));
    }
    return names;
  }

  public static List<String> suggestParameterNames(SourceElement element, String typeName)
  {
    return suggestVariableNames(element, typeName);
  }

  public static List<String> suggestFieldNames(SourceElement element, String typeName)
  {
    List<String> names = new ArrayList<String>();
    for (String name : suggestNamesFromCamelWord(typeName))
    {
      if (canIntroduceField(element, name) == null)
        names.add(name);
      else if (names.isEmpty())
        names.add(numbered(name, candidate -> canIntroduceField(element, candidate) == null));
    }
    return names;
  }

  /**
   * The field names in constant form: for "HTMLParser", HTML_PARSER and PARSER.
   */
  public static List<String> suggestConstantNames(SourceElement element, String typeName)
  {
    List<String> names = new ArrayList<String>();
    if (typeName == null)
      return names;
    List<String> words = splitCamelWord(simpleName(typeName));
    for (int i = 0; i < words.size(); i++)
    {
      String name = String.join("_", words.subList(i, words.size())).toUpperCase(Locale.ENGLISH);
      if (!NamingUtil.isJavaIdentifier(name) || names.contains(name))
        continue;
      if (canIntroduceField(element, name) == null)
        names.add(name);
      else if (names.isEmpty())
        names.add(numbered(name, candidate -> canIntroduceField(element, candidate) == null));
    }
    return names;
  }

  /**
   * True when the name is a legal identifier and no other local variable or parameter of the
   * member holding the element has it.
   */
  public static boolean canIntroduceVariable(SourceElement element, String name)
  {
    if (!NamingUtil.isJavaIdentifier(name) || NamingUtil.isJavaReservedWord(name))
      return false;
    return !localNames(element).contains(name);
  }

  /**
   * Null when a field of that name can be added to the class holding the element; otherwise
   * why not.
   */
  public static String canIntroduceField(SourceElement element, String name)
  {
    if (!NamingUtil.isJavaIdentifier(name))
      return "\"" + name + "\" is not a valid identifier.";
    if (NamingUtil.isJavaReservedWord(name))
      return "\"" + name + "\" is a reserved word.";
    SourceElement owningClass = enclosing(element, CLASS);
    if (owningClass != null && fieldNames(owningClass).contains(name))
      return "A field named \"" + name + "\" already exists.";
    if (localNames(element).contains(name))
      return "A local variable named \"" + name + "\" would hide the field.";
    return null;
  }

  private interface NameCheck
  {
    boolean isFree(String name);
  }

  private static String numbered(String name, NameCheck check)
  {
    for (int i = 1; ; i++)
    {
      if (check.isFree(name + i))
        return name + i;
    }
  }

  /**
   * The names of the variables and parameters declared in the method, constructor or
   * initializer holding the element, the element itself left out.
   */
  private static Set<String> localNames(SourceElement element)
  {
    Set<String> names = new HashSet<String>();
    SourceElement member = enclosing(element, METHOD, CONSTRUCTOR, INITIALIZER);
    if (member != null)
    {
      for (SourceElement variable :
           SourceElementAsList.asList(member, PARAMETER, LOCAL_VARIABLE))
      {
        if (variable != element)
          names.add(((SourceHasName)variable).getName());
      }
    }
    return names;
  }

  /**
   * The names of the fields and enum constants the class itself declares.
   */
  private static Set<String> fieldNames(SourceElement sourceClass)
  {
    Set<String> names = new HashSet<String>();
    collectFieldNames(sourceClass, names);
    return names;
  }

  private static void collectFieldNames(SourceElement parent, Set<String> names)
  {
    for (SourceElement child : parent.getChildren())
    {
      int kind = child.getSymbolKind();
      if (kind == FIELD_VARIABLE || kind == ENUM_CONSTANT)
        names.add(((SourceHasName)child).getName());
      if (kind != CLASS && kind != METHOD && kind != CONSTRUCTOR && kind != INITIALIZER)
        collectFieldNames(child, names);
    }
  }

  /**
   * The element or its nearest ancestor with one of the kinds, or null.
   */
  private static SourceElement enclosing(SourceElement element, int... kinds)
  {
    for (SourceElement e = element; e != null; e = e.getParent())
    {
      for (int kind : kinds)
      {
        if (e.getSymbolKind() == kind)
          return e;
      }
    }
    return null;
  }

  private static String simpleName(String typeName)
  {
    String name = typeName.trim();
    int generic = name.indexOf('<');
    if (generic >= 0)
      name = name.substring(0, generic);
    int array = name.indexOf('[');
    if (array >= 0)
      name = name.substring(0, array);
    name = name.trim();
    int dot = Math.max(name.lastIndexOf('.'), name.lastIndexOf('$'));
    return name.substring(dot + 1);
  }

  /**
   * "HTMLParser_util2" gives HTML, Parser, util2.
   */
  private static List<String> splitCamelWord(String word)
  {
    List<String> words = new ArrayList<String>();
    int start = -1;
    for (int i = 0; i < word.length(); i++)
    {
      char c = word.charAt(i);
      if (!Character.isLetterOrDigit(c))
      {
        if (start >= 0)
          words.add(word.substring(start, i));
        start = -1;
        continue;
      }
      if (start < 0)
      {
        start = i;
        continue;
      }
      char previous = word.charAt(i - 1);
      boolean next = i + 1 < word.length() && Character.isLowerCase(word.charAt(i + 1));
      if (Character.isUpperCase(c) &&
          (!Character.isUpperCase(previous) || next))
      {
        words.add(word.substring(start, i));
        start = i;
      }
    }
    if (start >= 0)
      words.add(word.substring(start));
    return words;
  }

  private static String capitalize(String word)
  {
    if (word.isEmpty())
      return word;
    return Character.toUpperCase(word.charAt(0)) + word.substring(1);
  }

  private static String decapitalize(String name)
  {
    if (name == null || name.isEmpty())
      return name;
    return Character.toLowerCase(name.charAt(0)) + name.substring(1);
  }
}
