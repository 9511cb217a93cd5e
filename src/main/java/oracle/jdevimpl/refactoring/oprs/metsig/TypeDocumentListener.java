package oracle.jdevimpl.refactoring.oprs.metsig;

import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceMethod;

/**
 * Type cell editor document listener
 */
class TypeDocumentListener extends CellDocumentListener
{
  public TypeDocumentListener(SourceMethod method)
  {
    super(method);
  }

  /**
   * Validate the type
   * @param type
   * @return true is valid
   */
  protected boolean isValid(final String type)
  {
    boolean isValid = false;
    // A type is valid only if its name is well formed and it also resolves in the caller's
    // context.
    if (MetSigDialog.isValidTypeName(type, getOwningFile()))
    {
      final JavaType typeObj = MetSigDialog.resolveType(getProvider(), getCallerContext(), type);
      if (typeObj != null)
        isValid = true;
    }
    return isValid;
  }
}
