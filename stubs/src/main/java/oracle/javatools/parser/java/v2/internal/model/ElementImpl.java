/* Stand-in for the host IDE's Java source model: the base of every source element. */
package oracle.javatools.parser.java.v2.internal.model;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.github.javaparser.ast.DataKey;
import com.github.javaparser.ast.Node;

import oracle.javatools.parser.java.v2.model.NodeBinding;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceFile;

/**
 * A node of the element tree built over a JavaParser tree. It holds its kind, its offsets (end
 * exclusive), its parent and children in source order, and the JavaParser node it wraps.
 */
public abstract class ElementImpl implements SourceElement
{
  /** The element that wraps a JavaParser node, kept on the node itself. */
  static final DataKey<ElementImpl> ELEMENT = new DataKey<ElementImpl>() { };

  private final int _kind;
  private Node _node;
  private ElementImpl _parent;
  private final List<ElementImpl> _children = new ArrayList<ElementImpl>();
  private int _start;
  private int _end;
  /** For the root of a detached tree: the text its offsets point into. */
  private String _ownText;
  /** For the root of a detached tree: the file it was made for, or null. */
  private SourceFileImpl _ownerFile;
  private Map<Integer, NodeBinding> _bindings;

  protected ElementImpl(int kind, Node node)
  {
    _kind = kind;
    setNode(node);
  }

  /** The element that wraps that node, or null. */
  public static ElementImpl forNode(Node node)
  {
    return node != null && node.containsData(ELEMENT) ? node.getData(ELEMENT) : null;
  }

  /** The JavaParser node this element wraps; null for elements with no node of their own. */
  public Node getNode()
  {
    return _node;
  }

  /** Makes this element the wrapper of the node (the tree builder sets the first one). */
  public void setNode(Node node)
  {
    _node = node;
    if (node != null && !(node.containsData(ELEMENT)))
      node.setData(ELEMENT, this);
  }

  public ElementImpl getParentImpl()
  {
    return _parent;
  }

  /** The live list of children, in source order. */
  public List<ElementImpl> getChildImpls()
  {
    return _children;
  }

  /** Appends a child and makes this element its parent. */
  public void addChildImpl(ElementImpl child)
  {
    child._parent = this;
    _children.add(child);
  }

  /** Inserts a child at the index and makes this element its parent. */
  public void addChildImpl(int index, ElementImpl child)
  {
    child._parent = this;
    _children.add(index, child);
  }

  /** Takes the child out of this element's children. */
  public void removeChildImpl(ElementImpl child)
  {
    if (_children.remove(child))
      child._parent = null;
  }

  /** The file of the tree this element is part of, or null when it is detached. */
  public SourceFileImpl getFileImpl()
  {
    ElementImpl element = this;
    while (element._parent != null)
      element = element._parent;
    return element instanceof SourceFileImpl ? (SourceFileImpl)element : null;
  }

  public int getStartOffset()
  {
    return _start;
  }

  public int getEndOffset()
  {
    return _end;
  }

  public void setOffsets(int start, int end)
  {
    _start = start;
    _end = end;
  }

  /** Makes this element the root of a detached tree whose offsets point into the text. */
  void setOwnText(String text)
  {
    _ownText = text;
  }

  /** The text the offsets of this element's tree point into, or null. */
  String getTreeText()
  {
    ElementImpl element = this;
    while (element._parent != null && element._ownText == null)
      element = element._parent;
    if (element._ownText != null)
      return element._ownText;
    return element instanceof SourceFileImpl ? ((SourceFileImpl)element).getParsedText() : null;
  }

  public String getText()
  {
    String text = getTreeText();
    if (text == null || _start < 0 || _end > text.length() || _start > _end)
      return "";
    return text.substring(_start, _end);
  }

  public int getSymbolKind()
  {
    return _kind;
  }

  public SourceElement getParent()
  {
    return _parent;
  }

  /**
   * The live list of children: adding or removing through it changes the source (through the
   * element mutators addSelf, addSelfBefore and removeSelf).
   */
  public List<SourceElement> getChildren()
  {
    return new LiveList<SourceElement>(this, SourceElement.class);
  }

  /**
   * The children; the stand-in keeps no element groups, so every filter gives them all (the code
   * only uses a filter that must reach statements, labels and expressions).
   */
  public List<SourceElement> getChildren(int filter)
  {
    return getChildren();
  }

  public SourceElement[] getContainedElements()
  {
    return _children.toArray(new SourceElement[_children.size()]);
  }

  public SourceFile getOwningSourceFile()
  {
    ElementImpl element = this;
    while (element._parent != null)
      element = element._parent;
    // A detached tree made for a file (cloneSelf(targetFile)) belongs to that file already.
    return element instanceof SourceFileImpl ? (SourceFileImpl)element : element._ownerFile;
  }

  /** Makes the detached tree rooted here belong to the file (before it is added into it). */
  void setOwnerFile(SourceFileImpl file)
  {
    _ownerFile = file;
  }

  /** The source element this element stands for: itself. */
  public SourceElement getSourceElement()
  {
    return this;
  }

  public NodeBinding getBinding(int bindingType)
  {
    return _bindings == null ? null : _bindings.get(bindingType);
  }

  public void setBinding(NodeBinding binding)
  {
    if (_bindings == null)
      _bindings = new HashMap<Integer, NodeBinding>();
    _bindings.put(binding.getBindingType(), binding);
  }

  public void clearBinding(int bindingType)
  {
    if (_bindings != null)
      _bindings.remove(bindingType);
  }

  public void addSelf(SourceElement parent)
  {
    Writer.addSelf(this, parent);
  }

  public void addSelfBefore(SourceElement sibling)
  {
    Writer.addSelfBefore(this, sibling);
  }

  public void removeSelf()
  {
    Writer.removeSelf(this);
  }

  public void replaceSelf(SourceElement replacement)
  {
    Writer.replaceSelf(this, replacement);
  }

  public SourceElement cloneSelf(SourceFile targetFile)
  {
    return Writer.cloneSelf(this, targetFile);
  }

  /** The first child of one of the classes, or null. */
  <T> T child(Class<T> type)
  {
    for (ElementImpl child : getChildImpls())
    {
      if (type.isInstance(child))
        return type.cast(child);
    }
    return null;
  }

  /** The children of the class, in order. */
  <T> List<T> children(Class<T> type)
  {
    List<T> list = new ArrayList<T>();
    for (ElementImpl child : getChildImpls())
    {
      if (type.isInstance(child))
        list.add(type.cast(child));
    }
    return list;
  }

  /** The first child with the kind, or null. */
  ElementImpl childOfKind(int kind)
  {
    for (ElementImpl child : getChildImpls())
    {
      if (child._kind == kind)
        return child;
    }
    return null;
  }

  /**
   * A live view of the children of one class under a container: reading follows the tree, add
   * inserts the element before the one at the index (or appends it to the container), remove
   * removes the element from the source.
   */
  static class LiveList<T extends SourceElement> extends AbstractList<T>
  {
    private final ElementImpl _container;
    private final Class<T> _type;

    LiveList(ElementImpl container, Class<T> type)
    {
      _container = container;
      _type = type;
    }

    @SuppressWarnings("unchecked")
    private List<T> current()
    {
      if (_type == SourceElement.class)
        return (List<T>)(List<?>)_container.getChildImpls();
      return _container.children(_type);
    }

    public T get(int index)
    {
      return current().get(index);
    }

    public int size()
    {
      return current().size();
    }

    public void add(int index, T element)
    {
      List<T> list = current();
      if (index < list.size())
        element.addSelfBefore(list.get(index));
      else
        element.addSelf(_container);
    }

    public T remove(int index)
    {
      T element = current().get(index);
      element.removeSelf();
      return element;
    }

    public T set(int index, T element)
    {
      T old = current().get(index);
      old.replaceSelf(element);
      return old;
    }
  }

  public String toString()
  {
    return getClass().getSimpleName() + "[" + _kind + " " + _start + ".." + _end + "]";
  }
}
