package oracle.jdeveloper.refactoring.changes;

import oracle.ide.model.Node;

/**
 * Orders changes by kind first, then by hash code. The kind difference lands in bits 28 and up of
 * the result.
 */
public abstract class  RefactoringChange implements Comparable
{
    /**
     * Clears bits 28-30 and keeps the sign bit and bits 0-27. A tie-breaking result therefore
     * stays below the kind steps while keeping its sign.
     */
    protected static final int COMPARE_TYPE_MASK   = 0x8fffffff;

    public RefactoringChange( Node node)
    {
        _node = node;
    }

    public Node getNode()
    {
        return _node;
    }

    protected void setNode( Node node)
    {
        _node = node;
    }

    public abstract boolean doit() throws Exception;
    public abstract boolean undo() throws Exception;

    public int compareTo( Object that)
    {
        int ret = compareChangeTypes( this, that);
        if (ret == 0)
        {
            // The tie-break yields -1, 0 or 1, which the mask leaves with its sign.
            ret = this.hashCode() < that.hashCode() ? -1 : (this.hashCode() == that.hashCode() ? 0 : 1);
            ret = ret &  COMPARE_TYPE_MASK;
        }
        return ret;
    }

    public static int compareChangeTypes( RefactoringChange refChange,
                                          Object that)
    {
        Class thisClass = refChange.getClass();
        Class thatClass = that.getClass();

        int thisPriority = getChangePriority( thisClass);
        int thatPriority = getChangePriority( thatClass);
        // Shift binds looser than minus, so this is (thisPriority - thatPriority) << 28. For
        // CreateNode (1) against TextChange (2), -1 << 28 gives 0xF0000000, which is negative. For
        // RenameNode (3) against an unlisted class (0), it gives 0x30000000.
        return thisPriority - thatPriority << 28;
    }

    /**
     * Matches exact classes only. DeleteNode, and any subclass of the listed classes, gets 0 and
     * sorts before CreateNode.
     */
    private static int getChangePriority( Class clazz)
    {
        int ret = 0;
        if (clazz == CreateNode.class)
        {
            ret = 1;
        }
        else if (clazz == TextChange.class)
        {
            ret = 2;
        }
        else if (clazz == RenameNode.class)
        {
            ret = 3;
        }
        return ret;
    }

    private Node _node;
}
