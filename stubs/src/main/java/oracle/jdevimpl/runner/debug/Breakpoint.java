/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdevimpl.runner.debug;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A debugger breakpoint: a plain record of where it stops. Its type says which fields are used:
 * 0 source line (package, file, line); 1 method "a.C.m" (method); 2 exception (exception class,
 * caught, uncaught); 4 class (class name); 5 URL and line; 6 watchpoint (class name, field name,
 * access, modify); 7 method by full signature, "void a.C.m(int)" (method, offset).
 */
public class Breakpoint {
  /** The key of the breakpoints that belong to no project or workspace. */
  public static final Object GlobalBreakpointsKey = "GlobalBreakpoints";

  /**
   * Every breakpoint list, keyed by the URL of its project or workspace, or by
   * GlobalBreakpointsKey. Synchronize on the map to use it.
   */
  private static final Map _allBreakpoints = Collections.synchronizedMap(new HashMap());

  private final int _type;
  private String _method;
  private int _offset;
  private String _className;
  private String _fieldName;
  private boolean _access;
  private boolean _modify;
  private String _exception;
  private boolean _caught;
  private boolean _uncaught;
  private String _package;
  private String _file;
  private int _line;
  private URL _url;

  public Breakpoint(int type) {
    _type = type;
  }

  /** The lists of breakpoints by project URL, workspace URL or GlobalBreakpointsKey. */
  public static Map allBreakpoints() {
    return _allBreakpoints;
  }

  public int getType() {
    return _type;
  }

  public String getMethod() {
    return _method;
  }

  public void setMethod(String method) {
    _method = method;
  }

  public int getOffset() {
    return _offset;
  }

  public void setMethodOffset(String method, int offset) {
    _method = method;
    _offset = offset;
  }

  public String getClassName() {
    return _className;
  }

  public void setClassName(String className) {
    _className = className;
  }

  public String getFieldName() {
    return _fieldName;
  }

  public boolean isAccess() {
    return _access;
  }

  public boolean isModify() {
    return _modify;
  }

  public void setWatchpoint(String className, String fieldName, boolean access, boolean modify) {
    _className = className;
    _fieldName = fieldName;
    _access = access;
    _modify = modify;
  }

  public String getException() {
    return _exception;
  }

  public boolean isCaught() {
    return _caught;
  }

  public boolean isUncaught() {
    return _uncaught;
  }

  public void setException(String exception, boolean caught, boolean uncaught) {
    _exception = exception;
    _caught = caught;
    _uncaught = uncaught;
  }

  public String getPackage() {
    return _package;
  }

  public String getFile() {
    return _file;
  }

  public int getLine() {
    return _line;
  }

  public void setPackageFileLine(String pkg, String file, int line) {
    _package = pkg;
    _file = file;
    _line = line;
  }

  public URL getURL() {
    return _url;
  }

  public void setURLLine(URL url, int line) {
    _url = url;
    _line = line;
  }

  /** Takes this breakpoint out of every list in allBreakpoints(). */
  public void removeBreakpoint() {
    synchronized (_allBreakpoints) {
      for (Iterator it = _allBreakpoints.values().iterator(); it.hasNext(); ) {
        List list = (List) it.next();
        list.remove(this);
      }
    }
  }
}
