/* Stand-in for the host IDE's Java source model: the mutators, as edits of the source text. */
package oracle.javatools.parser.java.v2.internal.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.UndoableEdit;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.BodyDeclaration;
import com.github.javaparser.ast.body.CallableDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.Name;
import com.github.javaparser.ast.expr.SimpleName;
import com.github.javaparser.ast.nodeTypes.NodeWithArguments;
import com.github.javaparser.ast.nodeTypes.NodeWithModifiers;
import com.github.javaparser.ast.nodeTypes.NodeWithName;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;

import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.parser.java.v2.SourceFactory;
import oracle.javatools.parser.java.v2.model.doc.SourceDocComment;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.write.SourceTransaction;

/**
 * The mutators of the model. Each change is made at once as an edit of the text: the file's
 * TextBuffer for an element of a file (recorded by the file's open transaction), or the own text
 * of a detached tree. The offsets of the tree are then shifted so that every element keeps
 * pointing at its own text; added elements are attached under their parent, removed ones become
 * detached trees of their own. Nothing reparses until the transaction ends. Text outside an edit
 * stays as it was.
 */
public final class Writer
{
  /** One indentation step for new code. */
  static final String INDENT = "    ";

  /** Detached copies made by cloneSelf for another file, with the file they were copied from. */
  private static final Map<ElementImpl, SourceFileImpl> CLONED_FROM =
    new java.util.WeakHashMap<ElementImpl, SourceFileImpl>();

  /** The innermost open transaction of each file. */
  private static final Map<SourceFileImpl, SourceTransactionImpl> TRANSACTIONS =
    new IdentityHashMap<SourceFileImpl, SourceTransactionImpl>();

  /** Modifier bits (java.lang.reflect.Modifier) and their keywords, in the usual Java order. */
  private static final int[] MODIFIER_BITS = {
    java.lang.reflect.Modifier.PUBLIC, java.lang.reflect.Modifier.PROTECTED,
    java.lang.reflect.Modifier.PRIVATE, java.lang.reflect.Modifier.ABSTRACT,
    java.lang.reflect.Modifier.STATIC, java.lang.reflect.Modifier.FINAL,
    java.lang.reflect.Modifier.TRANSIENT, java.lang.reflect.Modifier.VOLATILE,
    java.lang.reflect.Modifier.SYNCHRONIZED, java.lang.reflect.Modifier.NATIVE,
    java.lang.reflect.Modifier.STRICT
  };
  private static final String[] MODIFIER_WORDS = {
    "public", "protected", "private", "abstract", "static", "final", "transient", "volatile",
    "synchronized", "native", "strictfp"
  };
  /** Modifiers that have no bit; they are kept as written. */
  private static final List<String> OTHER_MODIFIER_WORDS =
    Arrays.asList("default", "sealed", "non-sealed");

  private Writer()
  {
  }

  // ---------------------------------------------------------------- transactions and factory

  public static SourceTransaction beginTransaction(SourceFile file)
  {
    SourceFileImpl fileImpl = (SourceFileImpl)file;
    fileImpl.ensureParsed();
    synchronized (TRANSACTIONS)
    {
      SourceTransactionImpl transaction =
        new SourceTransactionImpl(fileImpl, TRANSACTIONS.get(fileImpl));
      TRANSACTIONS.put(fileImpl, transaction);
      return transaction;
    }
  }

  /** Called by a transaction when it commits or aborts. */
  static void endTransaction(SourceTransactionImpl transaction)
  {
    synchronized (TRANSACTIONS)
    {
      if (TRANSACTIONS.get(transaction.getFile()) != transaction)
        return;
      SourceTransactionImpl outer = transaction.getOuter();
      while (outer != null && outer.isEnded())
        outer = outer.getOuter();
      if (outer == null)
        TRANSACTIONS.remove(transaction.getFile());
      else
        TRANSACTIONS.put(transaction.getFile(), outer);
    }
  }

  private static SourceTransactionImpl transactionOf(SourceFileImpl file)
  {
    synchronized (TRANSACTIONS)
    {
      return TRANSACTIONS.get(file);
    }
  }

  public static SourceFactory getFactory(SourceFile file)
  {
    return new SourceFactoryImpl((SourceFileImpl)file);
  }

  // ---------------------------------------------------------------- the text engine

  /** The root of the element's tree: its file, or the top of a detached tree. */
  static ElementImpl root(ElementImpl element)
  {
    while (element.getParentImpl() != null)
      element = element.getParentImpl();
    return element;
  }

  /** The text the offsets of the element's tree point into. */
  static String treeText(ElementImpl element)
  {
    String text = root(element).getTreeText();
    return text == null ? "" : text;
  }

  /**
   * Replaces the text between start and end (exclusive) of the element's tree with the text and
   * shifts the offsets of the tree to match. The element owns the new text: text inserted at its
   * start (or an ancestor's) becomes part of it instead of pushing it back.
   */
  static void replace(ElementImpl inTree, int start, int end, String text)
  {
    if (start == end && text.isEmpty())
      return;
    List<ElementImpl> owners = new ArrayList<ElementImpl>();
    for (ElementImpl up = inTree; start == end && up != null && !(up instanceof SourceFileImpl);
         up = up.getParentImpl())
    {
      if (up.getStartOffset() == start)
        owners.add(up);
    }
    ElementImpl root = root(inTree);
    if (root instanceof SourceFileImpl)
    {
      SourceFileImpl file = (SourceFileImpl)root;
      file.ensureParsed();
      TextBuffer buffer = file.getTextBuffer();
      SourceTransactionImpl transaction = transactionOf(file);
      if (end > start)
        record(transaction, buffer.remove(start, end - start));
      if (!text.isEmpty())
        record(transaction, buffer.insert(start, text.toCharArray()));
      file.syncParsedText();
    }
    else
    {
      String old = root.getTreeText();
      if (old == null)
        old = "";
      root.setOwnText(old.substring(0, start) + text + old.substring(end));
    }
    shift(root, start, end, text.length());
    for (ElementImpl owner : owners)
      owner.setOffsets(start, owner.getEndOffset());
  }

  /** Replaces text of the file within its transaction, keeping the tree's offsets in step. */
  public static void replaceText(SourceFile file, int start, int end, String text)
  {
    replace((SourceFileImpl)file, start, end, text);
  }

  private static void record(SourceTransactionImpl transaction, UndoableEdit edit)
  {
    if (transaction != null)
      transaction.record(edit);
  }

  /** Moves the offsets of the subtree for the replacement of start..end by length characters. */
  private static void shift(ElementImpl element, int start, int end, int length)
  {
    if (!(element instanceof SourceFileImpl))
    {
      int a = element.getStartOffset();
      int b = element.getEndOffset();
      if (b < start)
        return;
      int delta = length - (end - start);
      int newA;
      int newB;
      if (start == end)
      {
        newA = a >= start ? a + delta : a;
        newB = b > start || (b == start && a >= start) ? b + delta : b;
      }
      else
      {
        newA = a <= start ? a : a >= end ? a + delta : start;
        newB = b <= start ? b : b >= end ? b + delta : start + length;
      }
      element.setOffsets(newA, Math.max(newA, newB));
    }
    for (ElementImpl child : element.getChildImpls())
      shift(child, start, end, length);
  }

  /** Adds delta to every offset of the subtree. */
  private static void move(ElementImpl element, int delta)
  {
    element.setOffsets(element.getStartOffset() + delta, element.getEndOffset() + delta);
    for (ElementImpl child : element.getChildImpls())
      move(child, delta);
  }

  /**
   * Takes the element out of its tree (the text stays where it is) and makes it the root of a
   * detached tree over its own text, with offsets from 0. Its lines lose the indentation of the
   * line it started on.
   */
  private static void detach(ElementImpl element)
  {
    String tree = treeText(element);
    int[] span = { element.getStartOffset(), element.getEndOffset() };
    span(element, span);
    String indent = indentAt(tree, element.getStartOffset());
    ElementImpl parent = element.getParentImpl();
    if (parent != null)
      parent.removeChildImpl(element);
    move(element, -span[0]);
    element.setOwnText(tree.substring(span[0], Math.min(span[1], tree.length())));
    reindent(element, indent, "");
  }

  /** Widens the span to hold the whole subtree (a doc comment may stand before its owner). */
  private static void span(ElementImpl element, int[] span)
  {
    span[0] = Math.min(span[0], element.getStartOffset());
    span[1] = Math.max(span[1], element.getEndOffset());
    for (ElementImpl child : element.getChildImpls())
      span(child, span);
  }

  /**
   * Puts the detached element's text into the parent's tree at the offset, between the prefix
   * and the suffix, and attaches it as the parent's child before the given sibling (or last).
   * Lines after the first take the indentation.
   */
  private static void insert(ElementImpl parent, ElementImpl child, ElementImpl beforeSibling,
                             int offset, String prefix, String suffix, String indent)
  {
    reindent(child, "", indent);
    String text = child.getText();
    replace(parent, offset, offset, prefix + text + suffix);
    move(child, offset + prefix.length() - child.getStartOffset());
    child.setOwnText(null);
    int index = beforeSibling == null ? -1 : parent.getChildImpls().indexOf(beforeSibling);
    if (index < 0)
      parent.addChildImpl(child);
    else
      parent.addChildImpl(index, child);
    for (ElementImpl up = parent; up != null && !(up instanceof SourceFileImpl);
         up = up.getParentImpl())
    {
      up.setOffsets(Math.min(up.getStartOffset(), child.getStartOffset()),
                    Math.max(up.getEndOffset(), child.getEndOffset()));
    }
    linkNode(parent, child, beforeSibling);
  }

  /**
   * Re-indents the lines of the element's text after its first: a line that starts with the old
   * indentation gets the new one instead (blank lines get none).
   */
  private static void reindent(ElementImpl element, String oldIndent, String newIndent)
  {
    if (oldIndent.equals(newIndent))
      return;
    int start = element.getStartOffset();
    // Only line breaks before the last character start lines of the element.
    int pos = element.getEndOffset() - 1;
    String text = treeText(element);
    // From the last line to the first, so earlier offsets stay valid.
    while (true)
    {
      int newline = text.lastIndexOf('\n', pos - 1);
      if (newline < start)
        break;
      int lineStart = newline + 1;
      int lineEnd = text.indexOf('\n', lineStart);
      if (lineEnd < 0)
        lineEnd = text.length();
      String line = text.substring(lineStart, lineEnd);
      if (line.trim().isEmpty())
      {
        if (!line.isEmpty() && lineEnd <= element.getEndOffset())
          replace(element, lineStart, lineEnd, "");
      }
      else if (line.startsWith(oldIndent))
      {
        replace(element, lineStart, lineStart + oldIndent.length(), newIndent);
      }
      text = treeText(element);
      pos = newline;
    }
  }

  // ---------------------------------------------------------------- text helpers

  static int lineStart(String text, int pos)
  {
    return text.lastIndexOf('\n', Math.max(pos - 1, -1)) + 1;
  }

  /** The whitespace that begins the line holding the offset. */
  static String indentAt(String text, int pos)
  {
    int start = lineStart(text, Math.min(pos, text.length()));
    int i = start;
    while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '\t'))
      i++;
    return text.substring(start, i);
  }

  /** Whether only spaces and tabs stand between the start of the line and the offset. */
  static boolean firstOnLine(String text, int pos)
  {
    for (int i = pos - 1; i >= 0 && text.charAt(i) != '\n'; i--)
    {
      if (!Character.isWhitespace(text.charAt(i)))
        return false;
    }
    return true;
  }

  /** The offset after the line end when only whitespace follows the offset on its line, else -1. */
  static int restOfLineBlank(String text, int pos)
  {
    for (int i = pos; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\n')
        return i + 1;
      if (!Character.isWhitespace(c))
        return -1;
    }
    return text.length();
  }

  private static boolean blankLine(String text, int lineStart)
  {
    return lineStart < text.length() && restOfLineBlank(text, lineStart) >= 0;
  }

  /** The element's start, moved back over the comments (javadoc too) that stand before it. */
  static int leadingStart(String text, int start)
  {
    int result = start;
    while (true)
    {
      int i = result;
      while (i > 0 && Character.isWhitespace(text.charAt(i - 1)))
        i--;
      if (i >= 2 && text.startsWith("*/", i - 2))
      {
        int open = text.lastIndexOf("/*", i - 2);
        if (open < 0 || !firstOnLine(text, open))
          return result;
        result = open;
        continue;
      }
      int ls = lineStart(text, i);
      if (i > 0 && i > ls)
      {
        String line = text.substring(ls, i).trim();
        if (line.startsWith("//"))
        {
          result = ls + text.substring(ls, i).indexOf("//");
          continue;
        }
      }
      return result;
    }
  }

  private static boolean isIdentifier(String text)
  {
    if (text == null || text.isEmpty() || !Character.isJavaIdentifierStart(text.charAt(0)))
      return false;
    for (int i = 1; i < text.length(); i++)
    {
      if (!Character.isJavaIdentifierPart(text.charAt(i)))
        return false;
    }
    return true;
  }

  // ---------------------------------------------------------------- names

  /** Renames a declaration or a reference: the text of its name, and its JavaParser node. */
  public static void setName(SourceElement self, String name)
  {
    ElementImpl element = (ElementImpl)self;
    ElementImpl nameElement = nameOf(element);
    if (nameElement == null)
    {
      replace(element, element.getStartOffset(), element.getEndOffset(), name);
      renameNode(element.getNode(), name);
      return;
    }
    replace(nameElement, nameElement.getStartOffset(), nameElement.getEndOffset(), name);
    renameNode(nameElement.getNode(), name);
    if (nameElement != element)
      renameNode(element.getNode(), name);
  }

  /** Sets the text of a name element (SourceName.setText). */
  public static void setText(SourceElement self, String text)
  {
    setName(self, text);
  }

  /** Sets the value of a name element (SourceName.setValue). */
  public static void setValue(SourceElement self, String value)
  {
    setName(self, value);
  }

  /** The name element of a declaration or reference: the element itself for a name. */
  private static ElementImpl nameOf(ElementImpl element)
  {
    if (element.getSymbolKind() == Kinds.NAME)
      return element;
    ElementImpl found = null;
    for (ElementImpl child : element.getChildImpls())
    {
      if (child.getSymbolKind() == Kinds.NAME)
        found = child;
    }
    return found;
  }

  private static void renameNode(Node node, String text)
  {
    if (node == null)
      return;
    try
    {
      if (node instanceof SimpleName)
      {
        if (isIdentifier(text))
          ((SimpleName)node).setIdentifier(text);
      }
      else if (node instanceof Name)
      {
        Name name = (Name)node;
        int dot = text.lastIndexOf('.');
        name.setIdentifier(text.substring(dot + 1));
        name.setQualifier(dot < 0 ? null : StaticJavaParser.parseName(text.substring(0, dot)));
      }
      else if (node instanceof NodeWithSimpleName && isIdentifier(text))
      {
        ((NodeWithSimpleName<?>)node).setName(text);
      }
      else if (node instanceof NodeWithName)
      {
        ((NodeWithName<?>)node).setName(text);
      }
    }
    catch (RuntimeException e)
    {
      // The node keeps its old name until the file reparses.
    }
  }

  // ---------------------------------------------------------------- modifiers

  public static void setModifiers(SourceElement self, int modifiers)
  {
    ElementImpl target = modifierHolder((ElementImpl)self);
    String text = treeText(target);
    List<int[]> tokens = new ArrayList<int[]>();
    int insertAt = scanModifiers(text, target.getStartOffset(), target.getEndOffset(), tokens);
    List<String> oldWords = new ArrayList<String>();
    List<String> newWords = new ArrayList<String>();
    for (int[] token : tokens)
      oldWords.add(text.substring(token[0], token[1]));
    for (int i = 0; i < MODIFIER_BITS.length; i++)
    {
      if ((modifiers & MODIFIER_BITS[i]) != 0)
        newWords.add(MODIFIER_WORDS[i]);
    }
    for (String word : oldWords)
    {
      if (OTHER_MODIFIER_WORDS.contains(word))
        newWords.add(word);
    }
    if (oldWords.equals(newWords))
      return;
    for (int i = tokens.size() - 1; i >= 0; i--)
    {
      int[] token = tokens.get(i);
      int end = token[1];
      while (end < text.length() && Character.isWhitespace(text.charAt(end)))
        end++;
      replace(target, token[0], end, "");
    }
    if (!newWords.isEmpty())
    {
      int at = tokens.isEmpty() ? insertAt : tokens.get(0)[0];
      replace(target, at, at, String.join(" ", newWords) + " ");
    }
    setNodeModifiers(target.getNode(), newWords);
  }

  public static void addModifiers(SourceElement self, int modifiers)
  {
    setModifiers(self, currentModifiers((ElementImpl)self) | modifiers);
  }

  public static void removeModifiers(SourceElement self, int modifiers)
  {
    setModifiers(self, currentModifiers((ElementImpl)self) & ~modifiers);
  }

  /** The modifier bits written in the element's text. */
  static int currentModifiers(ElementImpl self)
  {
    ElementImpl target = modifierHolder(self);
    String text = treeText(target);
    List<int[]> tokens = new ArrayList<int[]>();
    scanModifiers(text, target.getStartOffset(), target.getEndOffset(), tokens);
    int bits = 0;
    for (int[] token : tokens)
    {
      int index = Arrays.asList(MODIFIER_WORDS).indexOf(text.substring(token[0], token[1]));
      if (index >= 0)
        bits |= MODIFIER_BITS[index];
    }
    return bits;
  }

  /** The keywords of the bits, in the usual Java order ("interface" left out). */
  static String modifierText(int modifiers)
  {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < MODIFIER_BITS.length; i++)
    {
      if ((modifiers & MODIFIER_BITS[i]) != 0)
        text.append(MODIFIER_WORDS[i]).append(' ');
    }
    return text.toString();
  }

  /** A variable's modifiers are written on its declaration. */
  private static ElementImpl modifierHolder(ElementImpl element)
  {
    int kind = element.getSymbolKind();
    ElementImpl parent = element.getParentImpl();
    if ((kind == Kinds.FIELD_VARIABLE || kind == Kinds.LOCAL_VARIABLE) && parent != null &&
        (parent.getSymbolKind() == Kinds.FIELD_DECLARATION ||
         parent.getSymbolKind() == Kinds.LOCAL_VARIABLE_DECLARATION))
      return parent;
    return element;
  }

  /**
   * Collects the modifier keywords at the start of a declaration (start and end of each, skipping
   * comments and annotations) and returns the offset where the declaration proper begins.
   */
  private static int scanModifiers(String text, int from, int to, List<int[]> tokens)
  {
    int i = from;
    to = Math.min(to, text.length());
    while (i < to)
    {
      char c = text.charAt(i);
      if (Character.isWhitespace(c))
      {
        i++;
      }
      else if (text.startsWith("/*", i))
      {
        int close = text.indexOf("*/", i + 2);
        i = close < 0 ? to : close + 2;
      }
      else if (text.startsWith("//", i))
      {
        int newline = text.indexOf('\n', i);
        i = newline < 0 ? to : newline + 1;
      }
      else if (c == '@' && !text.startsWith("@interface", i))
      {
        i++;
        while (i < to && (Character.isJavaIdentifierPart(text.charAt(i)) || text.charAt(i) == '.'))
          i++;
        int afterName = i;
        while (i < to && Character.isWhitespace(text.charAt(i)))
          i++;
        if (i < to && text.charAt(i) == '(')
          i = skipParentheses(text, i);
        else
          i = afterName;
      }
      else
      {
        int end = i;
        while (end < to && (Character.isJavaIdentifierPart(text.charAt(end)) ||
                            (text.charAt(end) == '-' && text.startsWith("non-sealed", i))))
          end++;
        String word = text.substring(i, end);
        if (end == i ||
            !(Arrays.asList(MODIFIER_WORDS).contains(word) || OTHER_MODIFIER_WORDS.contains(word)))
          return i;
        tokens.add(new int[] { i, end });
        i = end;
      }
    }
    return i;
  }

  /** The offset after the parenthesis that closes the one at the offset. */
  private static int skipParentheses(String text, int open)
  {
    int depth = 0;
    for (int i = open; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '"' || c == '\'')
      {
        for (i++; i < text.length() && text.charAt(i) != c; i++)
        {
          if (text.charAt(i) == '\\')
            i++;
        }
      }
      else if (c == '(')
        depth++;
      else if (c == ')' && --depth == 0)
        return i + 1;
    }
    return text.length();
  }

  private static void setNodeModifiers(Node node, List<String> words)
  {
    if (!(node instanceof NodeWithModifiers))
      return;
    try
    {
      List<Modifier.Keyword> keywords = new ArrayList<Modifier.Keyword>();
      for (String word : words)
        keywords.add(Modifier.Keyword.valueOf(word.toUpperCase().replace('-', '_')));
      ((NodeWithModifiers<?>)node).setModifiers(keywords.toArray(new Modifier.Keyword[0]));
    }
    catch (RuntimeException e)
    {
      // The node keeps its old modifiers until the file reparses.
    }
  }

  // ---------------------------------------------------------------- adding

  /** Appends the element to the parent (a member at the end of a class body, and so on). */
  public static void addSelf(SourceElement self, SourceElement parent)
  {
    add((ElementImpl)self, (ElementImpl)parent, null);
  }

  /** Inserts the element before the sibling, under the sibling's parent. */
  public static void addSelfBefore(SourceElement self, SourceElement sibling)
  {
    ElementImpl siblingImpl = (ElementImpl)sibling;
    add((ElementImpl)self, siblingImpl.getParentImpl(), siblingImpl);
  }

  private static void add(ElementImpl child, ElementImpl parent, ElementImpl before)
  {
    ElementImpl root = child;
    while (root.getParentImpl() != null)
      root = root.getParentImpl();
    SourceFileImpl origin = CLONED_FROM.remove(root);
    addHere(child, parent, before);
    if (origin != null)
      importFrom(origin, child);
  }

  /** A new element built from the text of a clone (a class body of cloned members) keeps its origin. */
  static <T> T carryOrigin(Object from, T to)
  {
    if (from instanceof ElementImpl && to instanceof ElementImpl)
    {
      SourceFileImpl origin = CLONED_FROM.get(root((ElementImpl)from));
      if (origin != null)
        CLONED_FROM.put(root((ElementImpl)to), origin);
    }
    return to;
  }

  /**
   * A member cloned from another file (cloneSelf) takes along the imports of that file it uses,
   * and imports the classes of that file's package when it goes into another package.
   */
  private static void importFrom(SourceFileImpl origin, ElementImpl member)
  {
    SourceFileImpl target = member.getFileImpl();
    if (target == null || target == origin)
      return;
    java.util.Set<String> words = new java.util.HashSet<String>(
      Arrays.asList(member.getText().split("[^\\p{javaJavaIdentifierPart}]+")));
    String targetPackage = target.getPackageName() == null ? "" : target.getPackageName();
    String originPackage = origin.getPackageName() == null ? "" : origin.getPackageName();
    List<String> have = new ArrayList<String>();
    for (oracle.javatools.parser.java.v2.model.SourceImport sourceImport : target.getSourceImports())
      have.add(sourceImport.getName());
    List<String> wanted = new ArrayList<String>();
    for (oracle.javatools.parser.java.v2.model.SourceImport sourceImport : origin.getSourceImports())
    {
      String name = sourceImport.getName();
      String simple = name.substring(name.lastIndexOf('.') + 1);
      if (!sourceImport.isStatic() && (simple.equals("*") || words.contains(simple)) &&
          !name.equals(targetPackage + "." + simple))
        wanted.add(name);
    }
    oracle.jdeveloper.java.JavaManager manager = origin.getJavaManager();
    if (!originPackage.equals(targetPackage) && !originPackage.isEmpty() && manager != null)
    {
      for (String word : words)
      {
        if (!word.isEmpty() && Character.isUpperCase(word.charAt(0)) &&
            manager.getSourceClass(originPackage + "." + word) != null)
          wanted.add(originPackage + "." + word);
      }
    }
    SourceFactory factory = target.getFactory();
    for (String name : wanted)
    {
      if (!have.contains(name))
      {
        have.add(name);
        addSelf(factory.createImportDeclaration(0, name), target);
      }
    }
  }

  private static void addHere(ElementImpl child, ElementImpl parent, ElementImpl before)
  {
    if (parent == null)
      throw new IllegalArgumentException("no parent to add " + child + " to");
    child = standAlone(child);
    if (child.getParentImpl() != null)
      removeSelf(child);
    int parentKind = parent.getSymbolKind();
    int childKind = child.getSymbolKind();
    if (parentKind == Kinds.CLASS && childKind == Kinds.TYPE_REFERENCE)
    {
      addSourceInterface(parent, (SourceTypeReference)child);
      return;
    }
    if (parentKind == Kinds.CLASS)
    {
      ElementImpl body = parent.childOfKind(Kinds.CLASS_BODY);
      if (body != null)
        parent = body;
      parentKind = parent.getSymbolKind();
    }
    if (childKind == Kinds.CONSTRUCTOR && parentKind == Kinds.CLASS_BODY &&
        parent.getParentImpl() != null)
    {
      // A constructor takes the name of the class it goes into.
      ElementImpl className = nameOf(parent.getParentImpl());
      if (className != null && parent.getParentImpl().getSymbolKind() == Kinds.CLASS)
        setName(child, className.getText());
    }
    String text = treeText(parent);
    if (parentKind == Kinds.FILE)
      addToFile((SourceFileImpl)parent, child, before, text);
    else if (isBody(parentKind))
      addToBody(parent, child, before, text);
    else if (isList(parentKind))
      addToList(parent, child, before, text);
    else if (before != null && before.getSymbolKind() == Kinds.NAME &&
             (parentKind == Kinds.METHOD_CALL || parentKind == Kinds.DOT))
      insert(parent, child, before, before.getStartOffset(), "", ".", "");
    else if (before != null && isStatement(childKind) && isStatement(before.getSymbolKind()))
      addToBody(braced(parent, before), child, before, treeText(parent));
    else if (before != null && firstOnLine(text, before.getStartOffset()))
      addToBody(parent, child, before, text);
    else if (before != null)
      insert(parent, child, before, before.getStartOffset(), "", " ", "");
    else
      throw new UnsupportedOperationException("cannot add " + child + " to " + parent);
  }

  /**
   * Adds a type to the implemented (for an interface: extended) types of a class, making the
   * clause when there is none.
   */
  public static void addSourceInterface(SourceElement sourceClass, SourceTypeReference type)
  {
    ElementImpl classImpl = (ElementImpl)sourceClass;
    ElementImpl typeImpl = standAlone((ElementImpl)type);
    ElementImpl clause = classImpl.childOfKind(Kinds.INTERFACES_CLAUSE);
    if (clause != null)
    {
      add(typeImpl, clause, null);
      return;
    }
    String text = treeText(classImpl);
    List<int[]> tokens = new ArrayList<int[]>();
    int keyword = scanModifiers(text, classImpl.getStartOffset(), classImpl.getEndOffset(), tokens);
    boolean isInterface = text.startsWith("interface", keyword) || text.startsWith("@interface", keyword);
    addClause(classImpl, Kinds.INTERFACES_CLAUSE, isInterface ? "interface" : "class",
              isInterface ? "extends" : "implements", typeImpl);
  }

  /**
   * Makes a clause (extends or implements) holding the type and puts it after the name and type
   * parameters (and the extends clause) of the class.
   */
  private static void addClause(ElementImpl classImpl, int kind, String classKeyword,
                                String keyword, ElementImpl type)
  {
    ElementImpl clause = SourceFactoryImpl.parse(keyword + " X", TreeBuilder.Snippet.CLASS_MEMBER,
                                                 classKeyword + " C ", " {}", kind);
    String text = treeText(classImpl);
    int at = classImpl.getStartOffset();
    ElementImpl before = null;
    for (ElementImpl child : classImpl.getChildImpls())
    {
      int childKind = child.getSymbolKind();
      if (childKind == Kinds.NAME || childKind == Kinds.TYPE_PARAMETER ||
          (childKind == Kinds.SUPERCLASS_CLAUSE && kind == Kinds.INTERFACES_CLAUSE))
        at = Math.max(at, child.getEndOffset());
      else if (at > classImpl.getStartOffset() && before == null)
        before = child;
    }
    while (at < text.length() && text.charAt(at) == ' ' && text.startsWith(">", at + 1))
      at++;
    if (text.startsWith(">", at))
      at++;
    insert(classImpl, clause, before, at, " ", "", "");
    ElementImpl placeholder = clause.childOfKind(Kinds.TYPE_REFERENCE);
    if (placeholder != null)
      replaceSelf(placeholder, type);
  }

  /**
   * A variable made by the factory or by cloneSelf sits in a detached declaration of its own;
   * that declaration is what goes into the source.
   */
  private static ElementImpl standAlone(ElementImpl child)
  {
    ElementImpl parent = child.getParentImpl();
    int kind = child.getSymbolKind();
    if (parent != null && parent.getFileImpl() == null && parent.getParentImpl() == null &&
        (kind == Kinds.FIELD_VARIABLE || kind == Kinds.LOCAL_VARIABLE) &&
        (parent.getSymbolKind() == Kinds.FIELD_DECLARATION ||
         parent.getSymbolKind() == Kinds.LOCAL_VARIABLE_DECLARATION))
      return parent;
    // A declaration or an expression built inside a statement of its own (a wrapper).
    return child;
  }

  static boolean isStatement(int kind)
  {
    return kind == Kinds.LOCAL_VARIABLE_DECLARATION || kind == Kinds.LABELED_STATEMENT ||
           kind == Kinds.OTHER_STATEMENT ||
           (kind >= Kinds.ASSERT_STATEMENT && kind <= Kinds.WHILE_STATEMENT &&
            kind != Kinds.CATCH_CLAUSE && kind != Kinds.ELSE_CLAUSE && kind != Kinds.FINALLY_CLAUSE);
  }

  /**
   * Puts braces around a statement that is the body of another one (if, for, while, ...) without
   * them, so that a statement can go before it; returns the new block.
   */
  private static ElementImpl braced(ElementImpl parent, ElementImpl statement)
  {
    String text = treeText(parent);
    String indent = indentAt(text, parent.getStartOffset());
    int start = statement.getStartOffset();
    ElementImpl block = SourceFactoryImpl.parse("{}", TreeBuilder.Snippet.BLOCK, "", "",
                                                Kinds.BLOCK);
    int index = parent.getChildImpls().indexOf(statement);
    if (firstOnLine(text, start))
    {
      // "if (c)\n    a();" becomes "if (c) {\n    a();": the brace goes up to the end of the line.
      int after = start;
      while (after > parent.getStartOffset() && Character.isWhitespace(text.charAt(after - 1)))
        after--;
      replace(parent, after, start, " {\n" + indent + INDENT);
      start = after + 1;
    }
    else
    {
      replace(parent, start, start, "{\n" + indent + INDENT);
      reindent(statement, "", INDENT);
    }
    String close = "\n" + indent + "}";
    int end = statement.getEndOffset();
    replace(parent, end, end, close);
    // The statements that ended with the body now end with the brace.
    for (ElementImpl up = parent; up != null && !(up instanceof SourceFileImpl) &&
                                  up.getEndOffset() == end; up = up.getParentImpl())
      up.setOffsets(up.getStartOffset(), end + close.length());
    parent.removeChildImpl(statement);
    block.setOwnText(null);
    block.setOffsets(start, statement.getEndOffset() + close.length());
    block.addChildImpl(statement);
    parent.addChildImpl(index, block);
    return block;
  }

  static boolean isBody(int kind)
  {
    return kind == Kinds.CLASS_BODY || kind == Kinds.BLOCK || kind == Kinds.BLOCK_STATEMENT;
  }

  static boolean isList(int kind)
  {
    return kind == Kinds.FORMAL_PARAMETER_LIST || kind == Kinds.LIST ||
           kind == Kinds.THROWS_CLAUSE || kind == Kinds.INTERFACES_CLAUSE ||
           kind == Kinds.SUPERCLASS_CLAUSE;
  }

  private static boolean isMemberWithBody(int kind)
  {
    return kind == Kinds.METHOD || kind == Kinds.CONSTRUCTOR || kind == Kinds.CLASS ||
           kind == Kinds.CLASS_INITIALIZER;
  }

  /** The children that are items of the list (names and the like left out). */
  private static List<ElementImpl> items(ElementImpl parent)
  {
    List<ElementImpl> items = new ArrayList<ElementImpl>();
    for (ElementImpl child : parent.getChildImpls())
    {
      if (child.getSymbolKind() != Kinds.NAME && child.getSymbolKind() != Kinds.DOC_COMMENT)
        items.add(child);
    }
    return items;
  }

  private static void addToFile(SourceFileImpl file, ElementImpl child, ElementImpl before,
                                String text)
  {
    List<ElementImpl> children = file.getChildImpls();
    if (before != null)
    {
      int at = lineStart(text, leadingStart(text, before.getStartOffset()));
      boolean blank = child.getSymbolKind() == Kinds.CLASS;
      insert(file, child, before, at, "", blank ? "\n\n" : "\n", "");
      return;
    }
    if (child.getSymbolKind() == Kinds.IMPORT)
    {
      ElementImpl lastImport = null;
      ElementImpl packageDecl = null;
      ElementImpl firstOther = null;
      for (ElementImpl element : children)
      {
        if (element.getSymbolKind() == Kinds.IMPORT)
          lastImport = element;
        else if (element.getSymbolKind() == Kinds.PACKAGE)
          packageDecl = element;
        else if (firstOther == null)
          firstOther = element;
      }
      if (lastImport != null)
        insert(file, child, next(file, lastImport), lastImport.getEndOffset(), "\n", "", "");
      else if (packageDecl != null)
        insert(file, child, next(file, packageDecl), packageDecl.getEndOffset(), "\n\n", "", "");
      else if (firstOther != null)
        insert(file, child, firstOther,
               lineStart(text, leadingStart(text, firstOther.getStartOffset())), "", "\n\n", "");
      else
        insert(file, child, null, text.length(), text.isEmpty() ? "" : "\n", "\n", "");
      return;
    }
    // A class (or anything else) goes at the end of the file.
    int end = text.length();
    while (end > 0 && Character.isWhitespace(text.charAt(end - 1)))
      end--;
    insert(file, child, null, end, end == 0 ? "" : "\n\n", end == text.length() ? "\n" : "", "");
  }

  /** The child after the given one, or null. */
  private static ElementImpl next(ElementImpl parent, ElementImpl child)
  {
    List<ElementImpl> children = parent.getChildImpls();
    int index = children.indexOf(child);
    return index >= 0 && index + 1 < children.size() ? children.get(index + 1) : null;
  }

  /** A member into a class body or a statement into a block, on a line of its own. */
  private static void addToBody(ElementImpl body, ElementImpl child, ElementImpl before,
                                String text)
  {
    List<ElementImpl> members = items(body);
    int open = body.getStartOffset();
    while (open < body.getEndOffset() && text.charAt(open) != '{')
      open++;
    String bodyIndent = indentAt(text, open);
    String indent = bodyIndent + INDENT;
    for (ElementImpl member : members)
    {
      if (firstOnLine(text, member.getStartOffset()))
      {
        indent = indentAt(text, member.getStartOffset());
        break;
      }
    }
    boolean spaced = isMemberWithBody(child.getSymbolKind()) &&
                     body.getSymbolKind() == Kinds.CLASS_BODY;
    if (before != null)
    {
      spaced = body.getSymbolKind() == Kinds.CLASS_BODY &&
               (spaced || isMemberWithBody(before.getSymbolKind()));
      int start = leadingStart(text, before.getStartOffset());
      if (firstOnLine(text, start))
      {
        insert(body, child, before, lineStart(text, start), indent,
               spaced ? "\n\n" : "\n", indent);
      }
      else
      {
        insert(body, child, before, start, "", "\n" + indent, indent);
      }
      return;
    }
    int close = body.getEndOffset() - 1;
    while (close > open && text.charAt(close) != '}')
      close--;
    if (close <= open)
      throw new UnsupportedOperationException("no closing brace in " + body);
    boolean blankBefore = spaced && !members.isEmpty();
    if (firstOnLine(text, close))
    {
      int at = lineStart(text, close);
      String prefix = indent;
      if (blankBefore && !blankLine(text, lineStart(text, at - 1)))
        prefix = "\n" + indent;
      insert(body, child, null, at, prefix, "\n", indent);
    }
    else
    {
      int at = close;
      while (at > open + 1 && Character.isWhitespace(text.charAt(at - 1)))
        at--;
      replace(body, at, close, "");
      insert(body, child, null, at, (blankBefore ? "\n\n" : "\n") + indent, "\n" + bodyIndent,
             indent);
    }
  }

  /** An item into a comma-separated list: parameters, arguments, thrown or implemented types. */
  private static void addToList(ElementImpl list, ElementImpl child, ElementImpl before,
                                String text)
  {
    if (before != null)
    {
      insert(list, child, before, before.getStartOffset(), "", ", ", "");
      return;
    }
    List<ElementImpl> items = items(list);
    if (!items.isEmpty())
    {
      insert(list, child, null, items.get(items.size() - 1).getEndOffset(), ", ", "", "");
      return;
    }
    int start = list.getStartOffset();
    int end = list.getEndOffset();
    if (start < end && text.charAt(start) == '(')
    {
      insert(list, child, null, start + 1, "", "", "");
    }
    else if (start < end && text.substring(start, end).trim().matches("[a-z]+"))
    {
      insert(list, child, null, end, " ", "", "");
    }
    else
    {
      insert(list, child, null, start, "", "", "");
    }
  }

  // ---------------------------------------------------------------- removing

  /** Deletes the element's text, with the line, comma or dot it leaves behind. */
  public static void removeSelf(SourceElement self)
  {
    ElementImpl element = (ElementImpl)self;
    ElementImpl parent = element.getParentImpl();
    if (parent == null)
      return;
    int kind = element.getSymbolKind();
    int parentKind = parent.getSymbolKind();
    // The only variable of a declaration takes the declaration with it.
    if ((kind == Kinds.FIELD_VARIABLE || kind == Kinds.LOCAL_VARIABLE) &&
        (parentKind == Kinds.FIELD_DECLARATION || parentKind == Kinds.LOCAL_VARIABLE_DECLARATION))
    {
      List<ElementImpl> variables = new ArrayList<ElementImpl>();
      for (ElementImpl child : parent.getChildImpls())
      {
        if (child.getSymbolKind() == kind)
          variables.add(child);
      }
      if (variables.size() <= 1 && parent.getParentImpl() != null)
      {
        removeSelf(parent);
        return;
      }
      removeListItem(element, variables);
      return;
    }
    String text = treeText(element);
    if (kind == Kinds.BLOCK && (parentKind == Kinds.METHOD || parentKind == Kinds.CONSTRUCTOR))
    {
      // A method without its body ends with a semicolon.
      int start = element.getStartOffset();
      while (start > parent.getStartOffset() && Character.isWhitespace(text.charAt(start - 1)))
        start--;
      int end = element.getEndOffset();
      detach(element);
      removeNode(element.getNode());
      replace(parent, start, end, ";");
      return;
    }
    if (parentKind == Kinds.FILE || isBody(parentKind) || kind == Kinds.IMPORT ||
        kind == Kinds.PACKAGE)
    {
      int start = leadingStart(text, element.getStartOffset());
      int end = element.getEndOffset();
      if (firstOnLine(text, start))
      {
        int after = restOfLineBlank(text, end);
        if (after >= 0)
        {
          start = lineStart(text, start);
          end = after;
          // Do not leave two blank lines (or a blank line before a closing brace) behind.
          boolean blankBefore = start > 0 && blankLine(text, lineStart(text, start - 1));
          if (blankBefore && (end >= text.length() || blankLine(text, end) ||
                              text.substring(end).trim().startsWith("}")))
          {
            if (end < text.length() && blankLine(text, end))
              end = restOfLineBlank(text, end);
            else
              start = lineStart(text, start - 1);
          }
          // Nor a blank line after an opening brace.
          else if (end < text.length() && blankLine(text, end) &&
                   text.substring(0, start).trim().endsWith("{"))
            end = restOfLineBlank(text, end);
        }
      }
      removeRange(element, start, end);
      return;
    }
    if (isList(parentKind))
    {
      List<ElementImpl> items = items(parent);
      if (items.size() == 1 && parentKind != Kinds.FORMAL_PARAMETER_LIST &&
          parentKind != Kinds.LIST && parent.getParentImpl() != null)
      {
        // An implements, extends or throws clause goes away with its last type.
        int start = parent.getStartOffset();
        while (start > 0 && Character.isWhitespace(text.charAt(start - 1)))
          start--;
        for (String keyword : new String[] { "extends", "implements", "throws" })
        {
          if (!text.startsWith(keyword, parent.getStartOffset()) &&
              text.startsWith(keyword, start - keyword.length()))
          {
            start -= keyword.length();
            while (start > 0 && Character.isWhitespace(text.charAt(start - 1)))
              start--;
          }
        }
        detach(element);
        ElementImpl clause = parent;
        ElementImpl owner = clause.getParentImpl();
        removeNode(clause.getNode());
        owner.removeChildImpl(clause);
        replace(owner, start, clause.getEndOffset(), "");
        return;
      }
      removeListItem(element, items);
      return;
    }
    // The qualifier of a call or field access takes its dot along.
    if (parentKind == Kinds.METHOD_CALL || parentKind == Kinds.DOT)
    {
      ElementImpl name = nameOf(parent);
      if (name != null && name != element && name.getStartOffset() >= element.getEndOffset() &&
          parent.getChildImpls().indexOf(element) < parent.getChildImpls().indexOf(name))
      {
        removeRange(element, element.getStartOffset(), name.getStartOffset());
        return;
      }
    }
    // The qualifier of a qualified creation (outer.new Inner()) takes its dot along.
    if (parentKind == Kinds.NEW_CLASS && element.getStartOffset() == parent.getStartOffset())
    {
      removeRange(element, element.getStartOffset(), text.indexOf("new", element.getEndOffset()));
      return;
    }
    removeRange(element, element.getStartOffset(), element.getEndOffset());
  }

  private static void removeListItem(ElementImpl element, List<ElementImpl> items)
  {
    int index = items.indexOf(element);
    if (index + 1 < items.size())
      removeRange(element, element.getStartOffset(), items.get(index + 1).getStartOffset());
    else if (index > 0)
      removeRange(element, items.get(index - 1).getEndOffset(), element.getEndOffset());
    else
      removeRange(element, element.getStartOffset(), element.getEndOffset());
  }

  /** Detaches the element and deletes the text between start and end (which holds it). */
  private static void removeRange(ElementImpl element, int start, int end)
  {
    ElementImpl parent = element.getParentImpl();
    detach(element);
    removeNode(element.getNode());
    replace(parent, start, end, "");
  }

  private static void removeNode(Node node)
  {
    if (node == null || !node.getParentNode().isPresent())
      return;
    try
    {
      node.remove();
    }
    catch (RuntimeException e)
    {
      // The JavaParser tree keeps it until the file reparses.
    }
  }

  // ---------------------------------------------------------------- replacing and cloning

  /** Puts the replacement (detached, or taken from where it is) in place of this element. */
  public static void replaceSelf(SourceElement self, SourceElement replacement)
  {
    ElementImpl element = (ElementImpl)self;
    ElementImpl newElement = standAlone((ElementImpl)replacement);
    ElementImpl parent = element.getParentImpl();
    if (parent == null || newElement == element)
      return;
    if (newElement.getParentImpl() != null)
    {
      if (isInside(newElement, element))
        detach(newElement);
      else
        removeSelf(newElement);
    }
    String indent = indentAt(treeText(element), element.getStartOffset());
    int start = element.getStartOffset();
    int end = element.getEndOffset();
    ElementImpl next = next(parent, element);
    Node oldNode = element.getNode();
    detach(element);
    replace(parent, start, end, "");
    insert(parent, newElement, next, start, "", "", indent);
    if (oldNode != null && newElement.getNode() != null && oldNode.getParentNode().isPresent())
    {
      try
      {
        oldNode.replace(newElement.getNode());
      }
      catch (RuntimeException e)
      {
        // The JavaParser tree catches up when the file reparses.
      }
    }
  }

  private static boolean isInside(ElementImpl element, ElementImpl container)
  {
    for (ElementImpl up = element; up != null; up = up.getParentImpl())
    {
      if (up == container)
        return true;
    }
    return false;
  }

  /** A detached copy of the element, parsed from its text. */
  public static SourceElement cloneSelf(SourceElement self, SourceFile targetFile)
  {
    ElementImpl element = (ElementImpl)self;
    ElementImpl copy = SourceFactoryImpl.copy(element);
    if (copy != null && targetFile instanceof SourceFileImpl)
    {
      ElementImpl root = copy;
      while (root.getParentImpl() != null)
        root = root.getParentImpl();
      root.setOwnerFile((SourceFileImpl)targetFile);
      if (element.getFileImpl() != null && element.getFileImpl() != targetFile)
        CLONED_FROM.put(root, element.getFileImpl());
    }
    return copy;
  }

  /** The element's text as it would stand with no indentation before its first line. */
  static String plainText(ElementImpl element)
  {
    String text = element.getText();
    String indent = element.getFileImpl() == null && element.getParentImpl() == null ? "" :
                    indentAt(treeText(element), element.getStartOffset());
    return unindent(text, indent);
  }

  /** The text with the indentation taken off the lines after the first (where they have it). */
  static String unindent(String text, String indent)
  {
    if (indent.isEmpty() || text.indexOf('\n') < 0)
      return text;
    StringBuilder result = new StringBuilder();
    for (String line : text.split("\n", -1))
    {
      if (result.length() > 0)
      {
        result.append('\n');
        line = line.startsWith(indent) ? line.substring(indent.length()) : line;
      }
      result.append(line);
    }
    return result.toString();
  }

  // ---------------------------------------------------------------- particular setters

  /** Sets or replaces (or, with null, removes) the superclass of a class. */
  public static void setSourceSuperclass(SourceElement self, SourceTypeReference superclass)
  {
    ElementImpl sourceClass = (ElementImpl)self;
    ElementImpl clause = sourceClass.childOfKind(Kinds.SUPERCLASS_CLAUSE);
    ElementImpl current = clause == null ? null : clause.childOfKind(Kinds.TYPE_REFERENCE);
    if (superclass == null)
    {
      if (current != null)
        removeSelf(current);
      return;
    }
    if (current != null)
    {
      replaceSelf(current, superclass);
      return;
    }
    // No extends clause yet: it goes after the name and type parameters, before the rest.
    addClause(sourceClass, Kinds.SUPERCLASS_CLAUSE, "class", "extends",
              standAlone((ElementImpl)superclass));
  }

  /** Replaces the return type of a method. */
  public static void setSourceReturnType(SourceElement self, SourceTypeReference returnType)
  {
    ElementImpl method = (ElementImpl)self;
    ElementImpl current = method.childOfKind(Kinds.TYPE_REFERENCE);
    if (current != null)
      replaceSelf(current, returnType);
  }

  /** Replaces the type of a variable (written on its declaration when it has one). */
  public static void setSourceType(SourceElement self, SourceTypeReference type)
  {
    ElementImpl holder = modifierHolder((ElementImpl)self);
    ElementImpl current = holder.childOfKind(Kinds.TYPE_REFERENCE);
    if (current != null)
      replaceSelf(current, type);
  }

  /** Sets, replaces or (with null) removes the qualifier of a call or class creation. */
  public static void setLhsOperand(SourceElement self, SourceExpression lhs)
  {
    ElementImpl call = (ElementImpl)self;
    ElementImpl name = nameOf(call);
    ElementImpl current = null;
    // The qualifier is the expression the call starts with.
    for (ElementImpl child : call.getChildImpls())
    {
      if (child != name && child.getStartOffset() == call.getStartOffset() &&
          Kinds.isExpression(child.getSymbolKind()) && child.getSymbolKind() != Kinds.LIST)
        current = child;
    }
    if (lhs == null)
    {
      if (current != null)
        removeSelf(current);
      return;
    }
    if (current != null)
    {
      replaceSelf(current, lhs);
      return;
    }
    ElementImpl lhsImpl = standAlone((ElementImpl)lhs);
    if (lhsImpl.getParentImpl() != null)
      removeSelf(lhsImpl);
    ElementImpl first = call.getChildImpls().isEmpty() ? null : call.getChildImpls().get(0);
    insert(call, lhsImpl, first, call.getStartOffset(), "", ".", "");
  }

  /** Sets, replaces or (with an empty name) removes the package declaration of a file. */
  public static void setPackageName(SourceElement self, String packageName)
  {
    SourceFileImpl file = (SourceFileImpl)self;
    file.ensureParsed();
    ElementImpl packageDecl = file.childOfKind(Kinds.PACKAGE);
    String text = file.getText();
    if (packageDecl == null)
    {
      // One written in this transaction has no element until the file reparses.
      int[] written = writtenPackage(text);
      if (written != null)
      {
        if (packageName == null || packageName.isEmpty())
          replace(file, written[0], written[3], "");
        else
          replace(file, written[1], written[2], packageName);
        setNodePackage(file, packageName);
        return;
      }
    }
    if (packageName == null || packageName.isEmpty())
    {
      if (packageDecl != null)
      {
        int end = packageDecl.getEndOffset();
        while (end < text.length() && Character.isWhitespace(text.charAt(end)))
          end++;
        removeRange(packageDecl, packageDecl.getStartOffset(), end);
      }
      return;
    }
    if (packageDecl != null)
    {
      ElementImpl name = nameOf(packageDecl);
      if (name != null)
      {
        setName(name, packageName);
        return;
      }
      replace(packageDecl, packageDecl.getStartOffset(), packageDecl.getEndOffset(),
              "package " + packageName + ";");
      return;
    }
    List<ElementImpl> children = file.getChildImpls();
    ElementImpl first = children.isEmpty() ? null : children.get(0);
    int at = first == null ? 0 : lineStart(text, leadingStart(text, first.getStartOffset()));
    replace(file, at, at, "package " + packageName + ";" + (first == null ? "\n" : "\n\n"));
    // The element for it comes with the next parse; the JavaParser tree knows it now.
    setNodePackage(file, packageName);
  }

  private static void setNodePackage(SourceFileImpl file, String packageName)
  {
    CompilationUnit unit = file.getCompilationUnit();
    if (unit == null)
      return;
    try
    {
      if (packageName == null || packageName.isEmpty())
        unit.removePackageDeclaration();
      else
        unit.setPackageDeclaration(packageName);
    }
    catch (RuntimeException e)
    {
      // The file reparses when the transaction ends.
    }
  }

  /**
   * The package declaration at the top of the text (after comments): its start, the start and
   * end of its name, and the end of the blank space after it; null when there is none.
   */
  private static int[] writtenPackage(String text)
  {
    int i = 0;
    while (i < text.length())
    {
      if (Character.isWhitespace(text.charAt(i)))
        i++;
      else if (text.startsWith("/*", i))
        i = text.indexOf("*/", i + 2) < 0 ? text.length() : text.indexOf("*/", i + 2) + 2;
      else if (text.startsWith("//", i))
        i = text.indexOf('\n', i) < 0 ? text.length() : text.indexOf('\n', i) + 1;
      else
        break;
    }
    if (!text.startsWith("package", i) || i + 7 >= text.length() ||
        Character.isJavaIdentifierPart(text.charAt(i + 7)))
      return null;
    int semicolon = text.indexOf(';', i);
    if (semicolon < 0)
      return null;
    int nameStart = i + 7;
    while (nameStart < semicolon && Character.isWhitespace(text.charAt(nameStart)))
      nameStart++;
    int nameEnd = semicolon;
    while (nameEnd > nameStart && Character.isWhitespace(text.charAt(nameEnd - 1)))
      nameEnd--;
    int end = semicolon + 1;
    while (end < text.length() && Character.isWhitespace(text.charAt(end)))
      end++;
    return new int[] { i, nameStart, nameEnd, end };
  }

  /** Sets or replaces the doc comment before a declaration. */
  public static void setDocComment(SourceElement self, SourceDocComment docComment)
  {
    ElementImpl declaration = (ElementImpl)self;
    ElementImpl current = declaration.childOfKind(Kinds.DOC_COMMENT);
    if (current != null)
    {
      if (docComment == null)
        removeSelf(current);
      else
        replaceSelf(current, docComment);
      return;
    }
    if (docComment == null)
      return;
    ElementImpl doc = (ElementImpl)docComment;
    if (doc.getParentImpl() != null)
      removeSelf(doc);
    String text = treeText(declaration);
    int start = declaration.getStartOffset();
    String indent = firstOnLine(text, start) ? indentAt(text, start) : "";
    insert(declaration, doc, declaration.getChildImpls().isEmpty() ? null :
                              declaration.getChildImpls().get(0), start, "", "\n" + indent, indent);
  }

  // ---------------------------------------------------------------- JavaParser nodes

  /** Puts the child's node into the parent's JavaParser node, where it fits (best effort). */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static void linkNode(ElementImpl parent, ElementImpl child, ElementImpl before)
  {
    Node node = child.getNode();
    Node owner = null;
    for (ElementImpl up = parent; up != null && owner == null; up = up.getParentImpl())
      owner = up.getNode();
    if (node == null || owner == null)
      return;
    if (node instanceof com.github.javaparser.ast.expr.VariableDeclarationExpr &&
        node.getParentNode().isPresent() && node.getParentNode().get() instanceof Statement)
      node = node.getParentNode().get();
    NodeList list = null;
    if (owner instanceof CompilationUnit && node instanceof ImportDeclaration)
      list = ((CompilationUnit)owner).getImports();
    else if (owner instanceof CompilationUnit && node instanceof TypeDeclaration)
      list = ((CompilationUnit)owner).getTypes();
    else if (owner instanceof TypeDeclaration && node instanceof BodyDeclaration)
      list = ((TypeDeclaration<?>)owner).getMembers();
    else if (owner instanceof BlockStmt && node instanceof Statement)
      list = ((BlockStmt)owner).getStatements();
    else if (owner instanceof CallableDeclaration && node instanceof Parameter)
      list = ((CallableDeclaration<?>)owner).getParameters();
    else if (owner instanceof NodeWithArguments && node instanceof Expression)
      list = ((NodeWithArguments<?>)owner).getArguments();
    if (list == null)
      return;
    try
    {
      Node beforeNode = before == null ? null : before.getNode();
      if (beforeNode != null && list.contains(beforeNode))
        list.addBefore(node, beforeNode);
      else
        list.add(node);
    }
    catch (RuntimeException e)
    {
      // The JavaParser tree catches up when the file reparses.
    }
  }
}
