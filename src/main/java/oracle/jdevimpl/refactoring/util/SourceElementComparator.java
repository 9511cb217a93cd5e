/*
 * Collects every subtree under a scope that structurally matches a given expression, for reading
 * back through getDuplicates. findDuplicates walks the scope tree depth-first and asks equals to
 * compare each node with the expression. equals first requires the same symbol kind, then decides
 * by text, resolved type or resolved object, or falls back to comparing children. For some
 * operator codes, children may match in any order, which comparePermutationsOfChildren finds by
 * backtracking. Matches accumulate in _duplicates across all findDuplicates calls on one instance.
 */
package oracle.jdevimpl.refactoring.util;

import java.util.ArrayList;
import java.util.List;

import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceName;
import oracle.javatools.parser.java.v2.model.SourceTypeReference;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceLiteralExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceSimpleNameExpression;

public class SourceElementComparator 
{
    /**
     * Nothing here clears this list, so one instance used for two searches returns the matches of
     * both.
     */
    private ArrayList _duplicates;

    public SourceElementComparator() 
    {
      _duplicates =  new ArrayList(0);
    }   
    
    public SourceExpression[] getDuplicates() 
    {
	// Builds a new array in discovery order, which is the depth-first preorder of the walk.
	return (SourceExpression[])_duplicates.toArray(new SourceExpression[_duplicates.size()]);
    }   
    
    public void findDuplicates(SourceExpression sourceExpression, SourceElement scope ) 
    {
	// The identity check in equals makes the searched expression match itself, so it is reported
	// too when it lies inside scope.
	if ( equals( sourceExpression, scope ) ) 
	{
	    _duplicates.add(scope);
	    // A matched subtree is not searched further, so a match nested inside another match is not
	    // reported.
	    return;
	} 
	else 
	{
	    List children = scope.getChildren();
	    for( int i=0; i < children.size();i++ )
	    {
		SourceElement child = (SourceElement)children.get(i); 
		findDuplicates( sourceExpression, child);
	    }
        }
    }
  
    /**
     * Each kind case either returns a result outright or breaks to the ordered child comparison at
     * the end. The default case also reaches that comparison after printing.
     */
    private boolean equals( SourceElement thisElement, SourceElement thatElement ) 
    {
	if ( thisElement == thatElement ) 
	{
	    return true;
	} 
	else 
	{
	    int thisSymbolKind = thisElement.getSymbolKind();
	    int thatSymbolKind = thatElement.getSymbolKind();
	    if( thisSymbolKind!=thatSymbolKind ) 
	    {
		return false;
	    }

	    switch( thisSymbolKind ) 
	    {
		case 20:
		{
		    SourceName thisName = (SourceName)thisElement;
		    SourceName thatName = (SourceName)thatElement;
		    String thisText = thisName.getText();
		    String thatText = thatName.getText();
		    if ( !thisText.equals( thatText ) ) return false;
		    return true;
		}
		case 27:
		{
		    SourceTypeReference thisType = (SourceTypeReference)thisElement;
		    SourceTypeReference thatType = (SourceTypeReference)thatElement;
		    JavaType thisJavaType =  thisType.getResolvedType();
		    // An unresolved type on this side counts as unequal, so two unresolved references
		    // never match each other.
		    if ( thisJavaType == null ) return false;
		    JavaType thatJavaType =  thatType.getResolvedType();
		    if ( !thisJavaType.equals( thatJavaType ) ) return false;
		    return true;
		}
		// kinds compared by their children only
		case 47:
		case 49:
		case 51:
		case 53:
		case 54:
		case 56:
		case 58:
		case 59:
		case 61:
		{
		    break;
		}
		case 55:
		{
		    return false;
		}
		case 57:
		{
		    SourceSimpleNameExpression thisSimpleNameExpression = (SourceSimpleNameExpression)thisElement;
		    SourceSimpleNameExpression thatSimpleNameExpression = (SourceSimpleNameExpression)thatElement;
		    String thisName =  thisSimpleNameExpression.getName();
		    String thatName =  thatSimpleNameExpression.getName();
		    if ( !thisName.equals( thatName ) ) return false;
		    JavaHasType thisResolvedObject =  thisSimpleNameExpression.getResolvedObject();
		    // Equal names are not enough, because both must resolve to the same object. A missing
		    // resolution on this side means no match.
		    if ( thisResolvedObject == null ) return false;
		    JavaHasType thatResolvedObject =  thatSimpleNameExpression.getResolvedObject();
		    if ( !thisResolvedObject.equals( thatResolvedObject ) ) return false;
		    return true;
		}
		case 48:
		case 50:
		case 60:
		{
		    SourceExpression thisExpression = (SourceExpression)thisElement;
		    SourceExpression thatExpression = (SourceExpression)thatElement;
		    int thisOperatorCode = thisExpression.getOperatorCode();
		    int thatOperatorCode = thatExpression.getOperatorCode();
		    if ( thisOperatorCode != thatOperatorCode ) return false;
		    // For codes 1, 20 and 35, children [a, b] match [b, a]. Every other code breaks out to
		    // the in-order comparison.
		    switch ( thisOperatorCode ) 
		    {
		       // operators whose operands may be matched in any order
		       case 1:
		       case 20:
		       case 35:
			return comparePermutationsOfChildren( thisExpression, thatExpression );
		       default:
			break;
		    }
		    break;
		}
		case 52:
		{
		    SourceLiteralExpression thisLiteralExpression = (SourceLiteralExpression)thisElement;
		    SourceLiteralExpression thatLiteralExpression = (SourceLiteralExpression)thatElement;
		    String thisText = thisLiteralExpression.getText();
		    String thatText = thatLiteralExpression.getText();
		    if ( !thisText.equals( thatText ) ) return false;
		    return true;
		}
		default:
		{
		    System.out.println("Unknown symbol "+thisSymbolKind+" from "+thisElement.getStartOffset()+" to "+thisElement.getEndOffset() );
		}
	    }
	    if ( areChildrenEqual( thisElement, thatElement ) ) return true;
	}
	return false;	
    }
    
    private boolean comparePermutationsOfChildren( SourceExpression thisExpression, SourceExpression thatExpression ) 
    {
	java.util.List thisChildren =  thisExpression.getChildren();
	java.util.List thatChildren =  thatExpression.getChildren();
	int thisSize = thisChildren.size();	
	int thatSize = thatChildren.size();	
	if ( thisSize != thatSize ) return false;
	SourceElement thisElementArray[] =  (SourceElement[])thisChildren.toArray(new SourceElement[thisSize]);
        SourceElement thatElementArray[] =  (SourceElement[])thatChildren.toArray(new SourceElement[thatSize]);
	return comparePermutationsOfChildren( thisElementArray, thatElementArray, 0 );
    }
    
    /**
     * Backtracking search. Position n of this array is tried against every that-slot from n
     * upward, and after a match the search recurses to n+1. For example, with [a, b] against [b,
     * a] at n=0, slot 0 (b) fails, slot 1 (a) matches and is swapped in, giving [a, b]. Then n=1
     * matches b, and n=2 returns true.
     */
    private boolean comparePermutationsOfChildren( SourceElement thisElementArray[], SourceElement thatElementArray[], int n ) 
    {
	if ( n < thisElementArray.length ) 
	{
 	    SourceElement thisElement = thisElementArray[n];
 	    for ( int i=n; i<thatElementArray.length; i++ ) 
	     {
		SourceElement thatElement = thatElementArray[i];
		if ( equals( thisElement, thatElement ) ) 
		{
                    // Moving the matched element into slot n leaves the slots above n as
                    // candidates for later positions. Swaps are not undone on failure, but those
                    // slots remain a permutation of the unused elements.
                    swap( thatElementArray, i, n);
		    if ( comparePermutationsOfChildren( thisElementArray, thatElementArray, n + 1) )
		       return true;
                }
	    } 
	    return false;
	}    
	else 
	{
	    return true;
	}
    }
    
    private static void swap( SourceElement array[], int i, int j) 
    {
        SourceElement swapped = array[i];
        array[i] = array[j];
        array[j] = swapped;
    }
    
    private boolean areChildrenEqual( SourceElement thisElement, SourceElement thatElement ) 
    {
	java.util.List thisChildren =  thisElement.getChildren();
	java.util.List thatChildren =  thatElement.getChildren();
	int thisSize = thisChildren.size();	
	int thatSize = thatChildren.size();	

	// A different child count fails at once. Otherwise children are compared pairwise in order, so
	// [a, b] does not match [b, a] here.
	if ( thisSize != thatSize ) return false;
	for ( int i=0; i<thisSize; i++ ) 
	{
	    SourceElement thisChild = (SourceElement)thisChildren.get(i);
	    SourceElement thatChild = (SourceElement)thatChildren.get(i);
	    if ( !equals( thisChild, thatChild ) ) return false;
	}
	return true;	
    }
}
