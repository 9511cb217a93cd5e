/*
 * Base for move dialogs that offer the source class's declared fields, source methods and
 * interfaces as move candidates, leaving out enum constants.
 */
package oracle.jdevimpl.refactoring.oprs.movemember;

import java.util.ArrayList;
import java.util.Collection;

import oracle.ide.Context;
import oracle.javatools.parser.java.v2.model.JavaField;
import oracle.javatools.parser.java.v2.model.SourceClass;

public abstract class MoveUpDownDialog
  extends MoveMemberDialog
{
  protected MoveUpDownDialog(
    String preferenceKey, Context context, SourceClass sourceClass)
  {
    super(preferenceKey, context, sourceClass);
  }
  
  protected Collection getMoveableFields()
  {
    // Don't move enum constants
    SourceClass sourceSourceClass = getSourceSourceClass();
    Collection declaredFields = sourceSourceClass.getDeclaredFields();
    // Copying into a new list leaves the class's own field collection untouched when constants are
    // removed.
    ArrayList arrayList = new ArrayList (declaredFields);
    // Walking from the end keeps indexes valid after each removal: with [A, B] both constants,
    // removing index 1 and then index 0 drops both, whereas a forward walk would skip B.
    for (int i = arrayList.size()-1; i>=0; i--)
    {
      JavaField javaField = (JavaField)arrayList.get(i);
      if (javaField.isEnumConstant())
        arrayList.remove(i); 
    }
    return arrayList;
  }

  protected Collection getMoveableMethods()
  {
    SourceClass sourceSourceClass = getSourceSourceClass();
    return sourceSourceClass.getSourceMethods();
  }
  
  protected Collection getMoveableInterfaces()
  {
    SourceClass sourceSourceClass = getSourceSourceClass();
    return sourceSourceClass.getInterfaces();
  }
}
