/*
 * Holds one handler's results: the handler, project and URLs set at construction, plus a usage
 * model attached later through setUsageModel, which stays null until then. Only code in this
 * package can change the first three.
 */
package oracle.jdeveloper.refactoring.model;

import java.net.URL;

import oracle.ide.model.Project;

public class SearchResultsPerHandler {

    private URLHandler _handler;
    private Project _project;
    private URL[] _urls;
    private UsageModel _usageModel;

    public SearchResultsPerHandler(URLHandler handler, Project project,
                                   URL[] urls) {
        super();
        setHandler(handler);
        setProject(project);
        setUrls(urls);
    }

    public URLHandler getHandler() {
        return _handler;
    }

    void setHandler(URLHandler handler) {
        this._handler = handler;
    }

    public Project getProject() {
        return _project;
    }

    void setProject(Project project) {
        this._project = project;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public URL[] getUrls() {
        return _urls;
    }

    void setUrls(URL[] urls) {
        this._urls = urls;
    }

    public UsageModel getUsageModel() {
        return _usageModel;
    }

    public void setUsageModel(UsageModel usageModel) {
        this._usageModel = usageModel;
    }
}
