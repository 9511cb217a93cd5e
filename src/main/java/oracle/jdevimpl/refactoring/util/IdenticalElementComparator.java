package oracle.jdevimpl.refactoring.util;

import java.util.ArrayList;
import java.util.List;

import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.expression.SourceExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceInfixExpression;
import oracle.javatools.parser.java.v2.model.expression.SourceLiteralExpression;

/**
 * compare two source elements and return true if they are the same.
 */
public class IdenticalElementComparator 
{
  /**
   * return all elements in 'elementToSearch' that are "identical" to 
   * 'elementToFind'.
   * top level call
   */
  public static SourceElement[] find(SourceElement elementToFind, SourceElement elementToSearch)
  {
    // Matches are collected in pre-order, and elementToSearch itself is tested first.
    ArrayList found = new ArrayList();
    
    find(elementToFind, elementToSearch, found);
    
    return (SourceElement[])found.toArray(new SourceElement[found.size()]);
  }

  /**
   * see 'find(SourceElement elementToFind, SourceElement elementToSearch)'
   */ 
  private static void find(SourceElement elementToFind, SourceElement elementToSearch, 
    ArrayList found)
  {
    // Once an element matches, its subtree is not searched, so a match nested inside another match
    // is never reported.
    if (compare(elementToFind, elementToSearch))
      found.add(elementToSearch);
    else
    {
      // An element with no children adds nothing, which is where the recursion stops.
      List children = elementToSearch.getChildren();
      
      for (int i = 0; i < children.size(); i++)
      {
        SourceElement childElement = (SourceElement)children.get(i);
        
        find(elementToFind, childElement, found);
      }
      
    }
    
  }

    /**
     * return true if the two sourceElement are "identical"
     */
    public static boolean compare(SourceElement first, SourceElement second)
    {
      // Stays false when either argument is null or the two kinds differ.
      boolean ret = false;
      
      // check for null
      if ( first != null && second != null)
      {
        int kind = first.getSymbolKind();
        int otherKind = second.getSymbolKind();
                  
        // first test if the two sourceElements are of the same kind
        if (kind == otherKind)
        {
          // now look at the various different kind available and use 
          // specific tests for them
          switch (kind)
          {
            // Kinds 53 and 55 need both the same resolved object and identical children.
            case 53 :
            case 55 :
            {
              SourceExpression firstExpression = (SourceExpression)first;
              SourceExpression secondExpression = (SourceExpression)second; 
          
              // if the sourceExpression relates to a resolvable object then we need
              // to check that they both point to the same object
              ret = compareResolvableExpressions(firstExpression, secondExpression);
              
              if (ret)
                // not only should the expressions reference the same object, but
                // the expressions should be the same e.g. this.foo and foo both
                // reference the same object but they are not the same expression 
                ret = compareChildren(first, second);
              
              break;
            }
            // Kinds 49 and 57 are equal on the resolved object alone; their children are never
            // compared.
            case 49 :
            case 57 :
            {
              SourceExpression firstExpression = (SourceExpression)first;
              SourceExpression secondExpression = (SourceExpression)second; 
          
              // if the sourceExpression relates to a resolvable object then we need
              // to check that they both point to the same object
              ret = compareResolvableExpressions(firstExpression, secondExpression);
              
              break;
            }
            case 52 :
            {
              SourceLiteralExpression firstLiteral = (SourceLiteralExpression)first;
              SourceLiteralExpression secondLiteral = (SourceLiteralExpression)second;
              
              // Literals are compared by source text, so 0x10 and 16 do not match even though they
              // have the same value.
              ret = compareLiteralExpressions(firstLiteral, secondLiteral);
              
              break;
            }
            case 50 :
            {
              // An infix expression matches only with the same operator code and pairwise
              // identical operands, so a + b and b + a differ.
              SourceInfixExpression firstInfix = (SourceInfixExpression)first;
              SourceInfixExpression secondInfix = (SourceInfixExpression)second;
              
              // only compare children if the infix operator is the same
              if (firstInfix.getOperatorCode() == secondInfix.getOperatorCode())
                ret = compareChildren(firstInfix, secondInfix);
              
              break;
            }
            // Two childless elements of the same kind always compare equal here, whatever their
            // text.
            default :
              // for everything else just compare children. The assumption being
              // that this means that if the two elements are of the same type and
              // they all their children are the same then these two elements must
              // be identical.
              ret = compareChildren(first, second);
          }
          
        } // END if (kind == otherKind) 
        
      }
      
      return ret;
    }
      
    /**
     * compare string representation of SourceLiteralExpressions
     */
    private static boolean compareLiteralExpressions(SourceLiteralExpression firstLiteral, 
      SourceLiteralExpression secondLiteral)
    {
      String firstText = firstLiteral.getText();
      String secondText = secondLiteral.getText();
       
      return firstText.equals(secondText);
    }
    
    /**
     * recurse through two SourceElements testing for
     * equality
     */
    private static boolean compareChildren(SourceElement first, SourceElement second)
    {
      boolean ret = false;
      
      List firstChildren = first.getChildren();
      List secondChildren = second.getChildren();
      
      // Children are paired by position, so the same children in another order do not match. Two
      // empty child lists count as equal.
      int size = firstChildren.size();
      
      // first condition is that they must both have the same number of children
      if (size == secondChildren.size())
      {
        ret = true;
        
        // recurse through children comparing each pair, when we find a pair of children
        // that don't match, we set ret to false, which in turn will cause the for loop
        // to terminate.
        for (int i = 0; ret && i < size; i++)
        {
          SourceElement firstChild = (SourceElement)firstChildren.get(i);
          SourceElement secondChild = (SourceElement)secondChildren.get(i);
          
          ret = compare(firstChild, secondChild);
        }
      }
      
      return ret;
    }
    
  /**
   * compare two resolvable java object,
   * <code>firstExpression</code> and <code>secondExpression</code> are
   * expected to represent sourceExpressions with the same kind.
   * <p>
   * Returns true only if both expressions resolve and resolve to the
   * same object.
   */
  private static boolean compareResolvableExpressions(SourceExpression firstExpression,
    SourceExpression secondExpression)
  {
    // Two expressions that both fail to resolve are not identical, even when their text is the
    // same.
    boolean ret = false;
    
    // can we resolve the first expression
    JavaHasType firstObject = firstExpression.getResolvedObject();
    
    if (firstObject != null)
    {
      // can we resolve the second
      JavaHasType secondObject =  secondExpression.getResolvedObject();
    
      // compare the two resolvable objects
      if (secondObject != null)
      {
        // Identity here depends entirely on JavaHasType.equals.
        if (firstObject.equals(secondObject))
          ret = true; 

      } // if (secondObject != null)

    } // if (firstObject != null)
    
    return ret;
  }
    
}
