/* Stand-in for the host IDE's class of this name: a plain replacement with only the members this project calls. */
package oracle.jdeveloper.usage;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.jdeveloper.usage.event.ClassUsageListener;
import oracle.jdeveloper.usage.event.ConstructorUsageListener;
import oracle.jdeveloper.usage.event.FieldUsageListener;
import oracle.jdeveloper.usage.event.MethodUsageListener;

/**
 * Finds the usages of a class or member in the given files of a project, sending one event per
 * usage to the listener (codes in UsageEvent) and notifyFinished at the end.
 */
public class UsageManager
{
  private final Project _project;

  public UsageManager(Project project)
  {
    _project = project;
  }

  public UsageQueryTask findClassUsages(String fqClassName, ClassUsageListener listener,
                                        URL[] urls)
  {
    throw new UnsupportedOperationException("usage search is not implemented yet");
  }

  public UsageQueryTask findConstructorUsages(String fqClassName, String[] fqParamTypes,
                                              ConstructorUsageListener listener, URL[] urls)
  {
    throw new UnsupportedOperationException("usage search is not implemented yet");
  }

  public UsageQueryTask findMethodUsages(String fqClassName, String methodName,
                                         String[] fqParamTypes, MethodUsageListener listener,
                                         URL[] urls)
  {
    throw new UnsupportedOperationException("usage search is not implemented yet");
  }

  public UsageQueryTask findFieldUsages(String fqClassName, String fqTypeName, String fieldName,
                                        FieldUsageListener listener, URL[] urls)
  {
    throw new UnsupportedOperationException("usage search is not implemented yet");
  }
}
