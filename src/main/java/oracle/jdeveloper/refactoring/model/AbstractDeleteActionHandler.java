package oracle.jdeveloper.refactoring.model;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeCellRenderer;

import oracle.ide.Context;
import oracle.ide.model.Node;
import oracle.ide.navigator.DeleteActionHandler;
import oracle.ide.resource.DeleteDialogArb;
import oracle.ide.util.IdeUtil;
import oracle.javatools.icons.OracleIcons;
import oracle.jdevimpl.refactoring.model.SearchOperationImpl;
import oracle.jdevimpl.refactoring.preview.BackgroundUsagesLogPage;
import oracle.jdevimpl.refactoring.preview.model.UsageNode;

/**
 * Extends DeleteActionHandler with Refactoring-specific features. In particular,
 * it collects all usages of the underlying nodes and displays them within
 * the dialog. If the usages are successfully collected (ie. the delete is
 * handled by the Refactoring subsystem) then deleting is done through the
 * refactoring operation.
 */
public abstract class AbstractDeleteActionHandler<T extends Node>
  extends DeleteActionHandler<T> {

    /**
     * Holds the usage tree.
     */
    private JScrollPane detailsPane = new JScrollPane();

    /**
     * Collects the usages and performs the refactoring.
     */
    private volatile SearchOperationImpl searchOperation;
    /**
     * Volatile because these fields are written from the usage-search callbacks and read by
     * deleteImpl and by the Runnables posted with invokeLater.
     */
    private volatile boolean searchComplete;
    private volatile int numUsages;
    /**
     * Result of the refactoring, set when it has run for the current nodes.
     */
    private Boolean refactoringResult;

    /**
     * Default constructor
     *
     * @param context the context.
     */
    public AbstractDeleteActionHandler(Context context) {
        super(context);
        // Every delete goes through deleteImpl. The choice between the refactoring and a plain
        // delete is made per node, at the moment of deletion.
        setDeleteStrategy(new DeleteStrategy<T>() {

            @Override
            public boolean delete(T node) {
                return deleteImpl(node);
            }
        });
    }

    /**
     * Gets the search criteria used to fetch all usages.
     * @return can be null
     */
    protected abstract SearchCriteria getSearchCriteria();

    /**
     * Deletes the node with the default delete strategy.
     * @param node node to delete
     * @return delete status
     */
    protected boolean delete(T node) {
        // deleteImpl falls back to this method, so it must use the default strategy rather than
        // the one set in the constructor, which calls deleteImpl.
        return getDefaultDeleteStrategy().delete(node);
    }

    /**
     * Set in {@link #addUsageNode}.
     * @return the panel that will display the details
     */
    protected Component createDeleteDetailsComponent() {
        // The same pane is always returned. Usage trees are shown by replacing its viewport view,
        // not the component.
        return detailsPane;
    }

    /**
     * Config for delete/usage dialog.
     * @return the details text config
     */
    protected DetailsTextConfig getDetailsTextConfig() {
        DetailsTextConfigBuilder builder =
            new DetailsTextConfigBuilder().title(DeleteDialogArb.getString(32)).
            showDetails(DeleteDialogArb.getString(33)).hideDetails(DeleteDialogArb.getString(34)).helpTopicId("f1_idedconfirmdelete_html"); // NOI18N

        // Add the description to the header.

        Collection<T> nodes = getNodes();

        int numNodes = nodes.size();
        // More than one node puts the count in the header. Exactly one node shows its labels. An
        // empty collection throws, so the dialog must not be built without nodes.
        if (numNodes > 1) {
            builder.header(DeleteDialogArb.format(41,
                                                  numNodes));
        } else if (numNodes == 1) {
            Node node = nodes.iterator().next();

            builder.description(node.getLongLabel()).header(DeleteDialogArb.format(35,
                                                                                  node.getShortLabel()));
        } else {
            throw new IllegalStateException("No nodes to delete"); // NOI18N
        }

        return builder.build();
    }

    /**
     * Invoked when the dialog is presented to the user.
     */
    protected void preLaunchDialog() {
        // Default is not to show the details.

        deleteDetailsAvailable(false);

        SearchCriteria criteria = getSearchCriteria();

        // With null criteria no search runs. searchOperation stays unset and searchComplete stays
        // false, so deleteImpl always takes the plain delete.
        if (criteria != null) {
            setStatus(DeleteDialogArb.getString(36),
                      OracleIcons.getIcon("throbber.gif")); // NOI18N

            searchOperation = new SearchOperationImpl(getContext(), criteria) {

                /**
                 * Clears the search results.
                 */
                @Override
                public void clear() {
                    // Clearing the operation also empties the results it collected.
                    getSearchResults().clear();
                    super.clear();
                }
            };

            BackgroundUsagesLogPage.UsageTreeBuildingListener usagesListener =
                new BackgroundUsagesLogPage.UsageTreeBuildingListener() {

                @Override
                public void usageNodeBuilt(UsageNode node,
                                           TreeCellRenderer renderer) {
                    addUsageNode(node, renderer);
                }

                @Override
                public void usageSearchComplete() {
                    searchComplete();
                }
            };

            // Starts the search. The listener receives each usage tree as it is built and a final
            // completion call.
            BackgroundUsagesLogPage.showUsages(searchOperation, true,
                                               usagesListener);
        }
    }

    /**
     * Deletes through the refactoring once the usage search has finished,
     * otherwise through {@link #delete}.
     *
     * @return the status of the delete operation
     */
    private boolean deleteImpl(T node) {
        // The refactoring is used only once the search has reported completion. It applies the
        // whole operation, and the node argument is not used on this path. Before completion the
        // node is deleted directly.
        if (searchComplete) {
            if (refactoringResult == null) {
                refactoringResult = searchOperation.doRefactoring();
            }
            return refactoringResult;
        }
        return delete(node);
    }

    /**
     * Invoked to indicate that all search operations has completed.
     */
    private void searchComplete() {
        searchComplete = true;

        // Dialog updates are posted to the event dispatch thread because this runs from the search
        // callback.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // numUsages is the hit count of the last tree built, or 0 if none arrived. The
                // details toggle is enabled only when it is positive.
                deleteDetailsAvailable(numUsages > 0);

                // Set the status message text.

                String message =
                    DeleteDialogArb.format(37,
                                           numUsages);

                setStatus(message, OracleIcons.getIcon("check.png")); // NOI18N
            }
        });
    }

    /**
     * Displays the usage tree
     *
     * @param usageNode the root of the usages
     * @param renderer the renderer for the tree
     */
    private void addUsageNode(UsageNode usageNode,
                              TreeCellRenderer renderer) {
        JTree tree = new JTree(usageNode);
        tree.setCellRenderer(renderer);
        IdeUtil.expandAllTreeRows(tree);

        // Set up appropriate tree properties...

        tree.setRootVisible(false);
        // Shows the top-level children plus two rows, never fewer than 10. For example, 3 children
        // give 10 rows and 15 give 17.
        tree.setVisibleRowCount(Math.max(usageNode.getChildCount() + 2,
                                         10));
        tree.setShowsRootHandles(true);

        // Replaced rather than added to, so the most recent tree defines the count.
        numUsages = usageNode.getHitCount();

        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                deleteDetailsAvailable(numUsages > 0);

                setStatus(DeleteDialogArb.format(37,
                                                 numUsages),
                          searchComplete ? OracleIcons.getIcon("check.png") : OracleIcons.getIcon("throbber.gif"));
                detailsPane.setViewportView(tree);
            }
        });
    }
}
