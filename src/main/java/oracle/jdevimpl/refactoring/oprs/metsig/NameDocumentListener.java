package oracle.jdevimpl.refactoring.oprs.metsig;

import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.java.util.NamingUtil;

/**
 * A document listener for the method parameter names..
 * @see CellDocumentListener
 */
class NameDocumentListener
  extends CellDocumentListener
{
  /**
   * Constructor.
   * @param sourceMethod the target method signature.
   */
  public NameDocumentListener (SourceMethod sourceMethod)
  {
    super (sourceMethod);
  }

  /**
   * Returns <code>true</code> if the provided string
   * is a valid java identifier.
   * @param paramName the parameter name.
   * @return <code>true</code> if the provided string
   * is a valid java identifier.
   */
  protected boolean isValid (String paramName)
  {
    boolean isValid = false;
    // Validity depends only on NamingUtil's identifier check; the method is not consulted.
    if (NamingUtil.isJavaIdentifier (paramName))
    {
      isValid = true;
    }
    return isValid;
  }
}
