/* Stand-in for the host IDE's Java source model: doc comment elements. */
package oracle.javatools.parser.java.v2.internal.model;

import com.github.javaparser.ast.Node;

import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMember;
import oracle.javatools.parser.java.v2.model.SourceVariable;
import oracle.javatools.parser.java.v2.model.doc.SourceDocBlockTag;
import oracle.javatools.parser.java.v2.model.doc.SourceDocComment;
import oracle.javatools.parser.java.v2.model.doc.SourceDocReference;
import oracle.javatools.parser.java.v2.model.doc.SourceDocTextFragment;

/**
 * Doc comments: the comment (64) holds text fragments (68), inline references (66, the reference
 * of a {@link ...}) and block tags (65). A block tag holds the reference it names (for @param,
 * @see, @throws, @exception, @link) and the text fragments after it. A text fragment is the text
 * of one line, without the leading '*'.
 */
public final class Docs
{
  private Docs()
  {
  }

  /** A doc comment, from its "/**" to its end. */
  public static class CommentImpl extends ElementImpl implements SourceDocComment
  {
    public CommentImpl(Node node)
    {
      super(Kinds.DOC_COMMENT, node);
    }
  }

  /** A block tag, from its '@' to the end of its text. */
  public static class BlockTagImpl extends ElementImpl implements SourceDocBlockTag
  {
    public BlockTagImpl()
    {
      super(Kinds.DOC_BLOCK_TAG, null);
    }

    /** The tag with its '@', such as "@param". */
    public String getName()
    {
      String text = getText();
      int end = 1;
      while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end)))
        end++;
      return text.substring(0, end);
    }

    public SourceDocReference getReference()
    {
      return child(SourceDocReference.class);
    }
  }

  /** A reference: a class, member or parameter name as written. */
  public static class ReferenceImpl extends ElementImpl implements SourceDocReference
  {
    public ReferenceImpl()
    {
      super(Kinds.DOC_REFERENCE, null);
    }

    /** The reference's text, such as "Foo#bar(int)" or "count". */
    public String getDocText()
    {
      return getText();
    }

    public JavaHasType getResolvedObject()
    {
      return Resolver.getResolvedObject(this);
    }

    public JavaMember getResolvedMember()
    {
      return Resolver.getResolvedMember(this);
    }

    public SourceVariable getResolvedParameter()
    {
      return Resolver.getResolvedParameter(this);
    }
  }

  /** Text of one line of a doc comment. */
  public static class TextFragmentImpl extends ElementImpl implements SourceDocTextFragment
  {
    public TextFragmentImpl()
    {
      super(Kinds.DOC_TEXT_FRAGMENT, null);
    }
  }

  /** The tags whose first word is a reference. */
  private static boolean takesReference(String tag)
  {
    return tag.equals("@param") || tag.equals("@see") || tag.equals("@throws") ||
           tag.equals("@exception") || tag.equals("@link") || tag.equals("@linkplain");
  }

  /**
   * Builds the elements of a doc comment lying at [start, end) of the text.
   */
  static CommentImpl build(Node node, String text, int start, int end)
  {
    CommentImpl comment = new CommentImpl(node);
    comment.setOffsets(start, end);
    int contentStart = start + 3;
    int contentEnd = end - 2;
    if (contentEnd < contentStart)
      return comment;
    ElementImpl container = comment;
    int lineStart = contentStart;
    while (lineStart <= contentEnd)
    {
      int lineEnd = lineEnd(text, lineStart, contentEnd);
      int p = lineStart;
      while (p < lineEnd && Character.isWhitespace(text.charAt(p)))
        p++;
      if (lineStart != contentStart)
      {
        while (p < lineEnd && text.charAt(p) == '*')
          p++;
        while (p < lineEnd && Character.isWhitespace(text.charAt(p)))
          p++;
      }
      if (p < lineEnd && text.charAt(p) == '@')
      {
        BlockTagImpl tag = new BlockTagImpl();
        tag.setOffsets(p, lineEnd);
        comment.addChildImpl(tag);
        container = tag;
        int nameEnd = p + 1;
        while (nameEnd < lineEnd && Character.isJavaIdentifierPart(text.charAt(nameEnd)))
          nameEnd++;
        String name = text.substring(p, nameEnd);
        p = nameEnd;
        while (p < lineEnd && Character.isWhitespace(text.charAt(p)))
          p++;
        if (takesReference(name) && p < lineEnd)
          p = addReference(tag, text, p, lineEnd);
      }
      else if (container instanceof BlockTagImpl)
      {
        // A continuation line extends the block tag.
        container.setOffsets(container.getStartOffset(), Math.max(container.getEndOffset(), trimEnd(text, p, lineEnd)));
      }
      addText(container, text, p, lineEnd);
      lineStart = lineEnd + 1;
      if (lineEnd < contentEnd && text.charAt(lineEnd) == '\r' && lineEnd + 1 < text.length() && text.charAt(lineEnd + 1) == '\n')
        lineStart++;
    }
    return comment;
  }

  private static int lineEnd(String text, int from, int limit)
  {
    int p = from;
    while (p < limit && text.charAt(p) != '\n' && text.charAt(p) != '\r')
      p++;
    return p;
  }

  private static int trimEnd(String text, int from, int to)
  {
    while (to > from && Character.isWhitespace(text.charAt(to - 1)))
      to--;
    return to;
  }

  /** Adds a reference starting at p; returns the offset after it. */
  private static int addReference(ElementImpl parent, String text, int p, int limit)
  {
    int q = p;
    int depth = 0;
    while (q < limit)
    {
      char c = text.charAt(q);
      if (c == '(')
        depth++;
      else if (c == ')')
      {
        depth--;
        if (depth == 0)
        {
          q++;
          break;
        }
      }
      else if (depth == 0 && (Character.isWhitespace(c) || c == '}'))
        break;
      q++;
    }
    if (q > p)
    {
      ReferenceImpl reference = new ReferenceImpl();
      reference.setOffsets(p, q);
      parent.addChildImpl(reference);
    }
    return q;
  }

  /** Adds text fragments and inline references for [p, lineEnd). */
  private static void addText(ElementImpl parent, String text, int p, int lineEnd)
  {
    int end = trimEnd(text, p, lineEnd);
    int fragmentStart = p;
    int i = p;
    while (i < end)
    {
      if (text.startsWith("{@", i))
      {
        int nameEnd = i + 2;
        while (nameEnd < end && Character.isJavaIdentifierPart(text.charAt(nameEnd)))
          nameEnd++;
        String name = "@" + text.substring(i + 2, nameEnd);
        if (takesReference(name))
        {
          fragment(parent, fragmentStart, i);
          int r = nameEnd;
          while (r < end && Character.isWhitespace(text.charAt(r)))
            r++;
          int after = addReference(parent, text, r, end);
          int close = text.indexOf('}', after);
          i = close < 0 || close > end ? end : close + 1;
          fragmentStart = after < i ? after : i;
          fragment(parent, fragmentStart, i);
          fragmentStart = i;
          continue;
        }
      }
      i++;
    }
    fragment(parent, fragmentStart, end);
  }

  private static void fragment(ElementImpl parent, int start, int end)
  {
    if (end > start)
    {
      TextFragmentImpl fragment = new TextFragmentImpl();
      fragment.setOffsets(start, end);
      parent.addChildImpl(fragment);
    }
  }
}
