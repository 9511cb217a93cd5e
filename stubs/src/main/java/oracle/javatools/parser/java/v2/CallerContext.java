/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.javatools.parser.java.v2;

import oracle.javatools.parser.java.v2.internal.model.Resolver;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;

/**
 * Resolves names as code written at a given place in source would see them.
 */
public class CallerContext {
  /** The place names are resolved from. */
  protected final SourceElement _scope;

  protected CallerContext(SourceElement scope) {
    _scope = scope;
  }

  public static CallerContext createContext(SourceElement scope) {
    return new CallerContext(scope);
  }

  /** The variable, field or class a name refers to at this place, or null. */
  public JavaHasType resolveExpressionName(String name) {
    return Resolver.resolveExpressionName(_scope, name);
  }

  /** The type a type name refers to at this place, or null. */
  public JavaType resolveTypeName(String name) {
    return Resolver.resolveTypeName(_scope, name);
  }

  /**
   * The method a call would bind to, or null. A null receiver means an unqualified call made
   * from this place.
   */
  public JavaMethod resolveMethod(JavaType receiver, String name, JavaType[] argumentTypes) {
    return Resolver.resolveMethod(_scope, receiver, name, argumentTypes);
  }
}
