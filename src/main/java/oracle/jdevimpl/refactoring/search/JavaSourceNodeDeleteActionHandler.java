/*
 * Deletes Java source nodes with a safe-delete check. getSearchCriteria gathers every node's URL
 * and a description of each class its parsed source declares, so that usages can be looked for.
 * Each node's compiled output file is removed before the node itself is deleted. Output files that
 * exist but cannot be deleted are recorded with the delete strategy as nondeleted.
 */
package oracle.jdevimpl.refactoring.search;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Pattern;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLPath;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceFile;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JavaProject;
import oracle.jdeveloper.model.JavaSourceNode;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.refactoring.criteria.SafeDeleteClassesCriteria;
import oracle.jdeveloper.refactoring.model.AbstractDeleteActionHandler;
import oracle.jdeveloper.refactoring.model.ClassDescription;
import oracle.jdeveloper.refactoring.model.SearchCriteria;

/**
 * Extension of {@link AbstractDeleteActionHandler} for Java nodes.
 *
 * @see AbstractDeleteActionHandler
 */
public final class JavaSourceNodeDeleteActionHandler extends AbstractDeleteActionHandler<JavaSourceNode> {
    /**
     * Creates a new instance of <code>JavaSourceNodeDeleteActionHandler</code>
     * in the passed execution context.
     *
     * @param context Execution context.
     * @pre context != null
     */
    public JavaSourceNodeDeleteActionHandler(final Context context) {
        super(context);
    }

    // ----------------------------------------------
    // [OVERIDDEN METHODS] AbstractDeleteActionHandler
    // ----------------------------------------------
    @Override
    protected SearchCriteria getSearchCriteria() {
        // Returns null when the context has no project, or when either no URLs or no class
        // descriptions were collected.
        Project project = getContext().getProject();

        if (null != project) {
            JavaManager jmgr = JavaManager.getJavaManager(project);
            Collection<URL> file_sources = new ArrayList<URL>();
            Collection<ClassDescription> cls_descriptions = new ArrayList<ClassDescription>();

            for (JavaSourceNode node : getNodes()) {
                if (node instanceof JavaSourceNode) {
                    URL url = node.getURL();

                    // A file that does not parse still contributes its URL, but no class
                    // descriptions.
                    SourceFile jfile = jmgr.getSourceFile(url);
                    if (null != jfile) {
                        for (Object jclass : jfile.getSourceClasses()) {
                            cls_descriptions.add(ClassDescription.createClassDescription((SourceClass) jclass));
                        }
                    }
                    file_sources.add(url);
                }
            }

            if (!(file_sources.isEmpty() || cls_descriptions.isEmpty())) {
                return new SafeDeleteClassesCriteria(file_sources.toArray(new URL[file_sources.size()]),
                                                     cls_descriptions.toArray(new ClassDescription[cls_descriptions.size()]));
            }
        }

        return null;
    }

    @Override
    protected boolean delete(final JavaSourceNode node) {
        // Removes the compiled output first, then lets the base class delete the source node and
        // return its result.
        deleteOutputFile(getContext().getProject(), node.getURL());
        return super.delete(node);
    }


    /**
     * Finds the source root that prefixes the file path, then maps the remaining relative path
     * onto the output directory with the extension swapped. Nothing happens when the output
     * directory does not exist.
     */
    private void deleteOutputFile(final Project project,
                                  final URL srcFile) {
        URL outUrl = JavaProject.getInstance(project).getOutputDirectory();

        if (URLFileSystem.exists(outUrl)) {
            String outPath = URLFileSystem.getPath(outUrl);
            URLPath source = PathsConfiguration.getInstance(project).getProjectSourcePath();

            String filePath = URLFileSystem.getPath(srcFile);

            for (URL srcRoot : source) {
                // Splitting on the quoted root makes path characters such as dots literal. For
                // example, filePath /p/src/a/B.java with root /p/src gives ["", "/a/B.java"]:
                // exactly two parts with an empty first part, so the root is a prefix.
                String src = URLFileSystem.getPath(srcRoot);
                // See if any source root is prefix of filePath
                String[] sub = filePath.split(Pattern.quote(src));

                if ((sub != null) && (sub.length == 2)) {
                    // Swap the extension and determine the equivalent
                    // in output.
                    if (("".equals(sub[0]))) {
                        // Continuing the example, /a/B.java becomes /a/B.class and resolves under
                        // the output path.
                        String toSwap = sub[1];
                        toSwap = swapJavaExtension(toSwap);
                        File classFile = new File(outPath, toSwap);
                        URL classFileUrl = URLFactory.newFileURL(classFile);

                        if (URLFileSystem.exists(classFileUrl)) {
                            if (!URLFileSystem.delete(classFileUrl)) {
                                getDeleteStrategy().addToNondeleted(classFileUrl);
                            }
                        }
                        // Stops at the first root that matches, whether or not a class file was
                        // found there.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Replaces everything after the last dot, so a/B.java becomes a/B.class.
     */
    private static String swapJavaExtension(final String sourceString) {
        StringBuilder sb = new StringBuilder();
        sb.append(sourceString.substring(0, sourceString.lastIndexOf(".")));
        sb.append(".class");
        return sb.toString();
    }
}
