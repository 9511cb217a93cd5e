package oracle.jdevimpl.refactoring.util;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.ide.model.Project;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.ide.util.BitField;
import oracle.javatools.parser.java.v2.CallerContext;
import oracle.javatools.parser.java.v2.common.CommonUtilities;
import oracle.javatools.parser.java.v2.model.JavaHasType;
import oracle.javatools.parser.java.v2.model.JavaMethod;
import oracle.javatools.parser.java.v2.model.JavaType;
import oracle.javatools.parser.java.v2.model.SourceClass;
import oracle.javatools.parser.java.v2.model.SourceElement;
import oracle.javatools.parser.java.v2.model.SourceMethod;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.java.util.NamingUtil;
import oracle.jdeveloper.java.util.VariableNaming;
import oracle.jdeveloper.resource.RefactoringArb;
import oracle.jdevimpl.refactoring.jotpatch.Patch;

public class NameValidation 
{
    private boolean _valid;
    private String _message;

    private NameValidation()
    {
    }

    private NameValidation(boolean valid, String message)
    {
	_valid = valid;
	_message = message;
    }
    
    /**
     * Conflicts are only looked for once the name itself passes; a warning-only result still
     * counts as valid and is returned unchanged.
     */
    public static NameValidation validateMethodForRename(SourceMethod sourceMethod, String newMethodName)
    {
        NameValidation validation = validateMethodName(newMethodName, true);
        if (validation.isValid())
        {
            // Check for conflicts by seeing if we already have a matching
            // method in the enclosing class.
            SourceClass enclosingClass = sourceMethod.getEnclosingClass();
            Collection<JavaMethod> methods = enclosingClass.getMethods(newMethodName);
            JavaType[] sourceParameterTypes = sourceMethod.getParameterTypes();
            // Only same-named methods whose parameter types match the renamed method's parameter
            // types can clash; overloads with other types are ignored.
            for (JavaMethod method : methods)
            {
                if (CommonUtilities.matchMethod(method, sourceParameterTypes))
                {
                    JavaType methodOwningClass = method.getOwningClass();
                    // A match in the same class is always an error. A match in a supertype is only
                    // refused below when it is final and neither method is private.
                    if (enclosingClass.equals(methodOwningClass))
                    {
                        // We are defining a second method that matches the first.
                        // FIXME: We don't (yet) check if we are already handling this *other* method.
                        validation.setMessage(RefactoringArb.getString(78));
                        validation.setValid(false);
                        return validation;
                    }
                    int modifiers = method.getModifiers();
                    // 2 = private, 16 = final: a non-private final method cannot be overridden
                    if (!(BitField.isSet(sourceMethod.getModifiers(), 2) || 
                        BitField.isSet(modifiers, 2)) && BitField.isSet(modifiers, 16))
                    {
                        validation.setMessage("Cannot override final method " + method.getName() +
                            " declared in " + method.getOwningClass().getName() + ".");
                        validation.setValid(false);
                        return validation;
                    }
                }
            }
        }
        return validation;
    }
    
    
    public static NameValidation validateMethod(SourceMethod sourceMethod, String methodName)
    {
	// Empty names are refused without a message, so callers get isValid() false with a null
	// message.
	NameValidation ret = validateMethodName( methodName, true); //silentlyRefuseEmptyNames

	if (ret.isValid()) {
	    if ( isMethodAlreadyPresent(sourceMethod, methodName) ) {
		ret.setMessage(RefactoringArb.getString(78));
		ret.setValid(false);
	    }
	}

	return ret;
    }
    
    /**
     * Validate a method name
     * @param methodName the new name of the method
     * @param silentlyRefuseEmptyNames if true refuse empty names but do not return an error
     */
    public static NameValidation validateMethodName(String methodName, boolean silentlyRefuseEmptyNames)
    {
        // The checks run in this order: empty, not an identifier, reserved word, then style. The
        // empty check must come first because the style check reads charAt(0).
        NameValidation ret = new NameValidation();
        String message = null;
        boolean isValid = true;
        if (methodName.length() == 0)
        {
	    isValid = false;
	    if (!silentlyRefuseEmptyNames) {
		message = RefactoringArb.getString(190);
	    }
	}
        else if (!NamingUtil.isJavaIdentifier(methodName))
        {
            message = RefactoringArb.getString(77);
	    isValid = false;
        }
        else if (NamingUtil.isJavaReservedWord(methodName))
        {
            message = RefactoringArb.getString(77);
	    isValid = false;
        }
        else if (Character.isUpperCase(methodName.charAt(0)))
        {
            message = RefactoringArb.getString(79);
        }
	ret.setMessage( message );
	ret.setValid( isValid );
	return ret;
    }

    /**
     * Validate a class rename
     * @param oldSourceClass the old class to rename
     * @param project the project for oldSourceClass
     * @param packageName the package name of oldSourceClass
     * @param newClassName the new name of the class
     * @param checkExistence if true refuse names of classes that already exist in the package
     */
    public static NameValidation validateClassName(SourceClass oldSourceClass, Project project, String packageName, String newClassName, boolean checkExistence)
    {
	// The file clash is only checked for the file's primary class, since renaming it renames the
	// file. A case-only rename skips the check: on a case-insensitive file system the new name
	// resolves to the class's own file.
	if ( oldSourceClass.equals( oldSourceClass.getOwningSourceFile().getPrimaryClass() ) && !isCaseChange( oldSourceClass.getName(), newClassName ) ) 
	{
	    URL oldURL = oldSourceClass.getURL();
	    URL dirURL = URLFileSystem.getParent(oldURL);
	    String newFileName = newClassName + ".java";
	    URL newURL = URLFileSystem.canonicalize( URLFactory.newFileURL( dirURL.getPath() + newFileName ) );
	    if ( URLFileSystem.exists( newURL ) ) 
	    {
		NameValidation ret = new NameValidation();
		ret.setMessage( newFileName +" already exists in the same directory." );
		ret.setValid( false );
		return (ret);
	    }
	}
	return (validateClassName( project, packageName, newClassName, checkExistence ));
    }

    /**
     * Returns invalid with an empty message for an empty name. A '$' is refused even though Java
     * identifiers allow it. A lower-case first letter only warns.
     */
    public static NameValidation validateClassName(Project project, String packageName, String className, boolean checkExistence)
    {
        NameValidation ret = new NameValidation();
	String message = "";
	boolean isValid = true;
        if (className.length() == 0)
        {
	    isValid = false;
        }
        else if (!NamingUtil.isJavaIdentifier(className))
        {
            message = RefactoringArb.getString(109);
	    isValid = false;
        }
        else if (className.lastIndexOf('$') >= 0)
        {
            message = RefactoringArb.getString(109);
	    isValid = false;
        }
        else if (NamingUtil.isJavaReservedWord(className))
        {
            message = RefactoringArb.getString(109);
	    isValid = false;
        }
	else if (checkExistence && isClassAlreadyPresent(project, packageName, className))
        {
            message = MessageFormat.format(RefactoringArb.getString(41), className);
	    isValid = false;
        }
        else if (!Character.isUpperCase(className.charAt(0)))
        {
            message = RefactoringArb.getString(110);
        }
	ret.setMessage(message);
	ret.setValid(isValid);
	return (ret);
    }
    
    public static NameValidation validateFieldName(String fieldName, 
                                                   boolean isConstant, 
                                                   SourceElement sourceElement)
    {
        // An empty name gives invalid with an empty message. An error from canIntroduceField wins
        // over the case warnings, which leave isValid true.
        String message = "";
        boolean isValid = true;
        if ((fieldName != null) && fieldName.length() == 0)
            isValid = false;
        else {
          String errMsg = VariableNaming.canIntroduceField(sourceElement, fieldName);
          if (errMsg != null) {
            message = errMsg;
            isValid = false;
          }
          else if (!isConstant) {
            if (Character.isUpperCase(fieldName.charAt(0)))
              message = RefactoringArb.getString(69);
          }
          else {
            if (!isGoodConstantName(fieldName))
              message = RefactoringArb.getString(70);
          }
        }
	NameValidation ret = new NameValidation(isValid, message);
        return (ret);
    }
    
    /**
     * Only lower-case letters fail. Digits, underscores and other characters pass, and "" returns
     * true. For example, "MAX_2" is true and "Max" is false.
     */
    public static boolean isGoodConstantName(String fieldName)
    {
        int length = fieldName.length();
        for (int i = 0; i < length; i++)
        {
            char c = fieldName.charAt(i);
            if (Character.isLetter(c) && Character.isLowerCase(c))
                return false;
        }
        return true;
    }

    private static boolean isClassAlreadyPresent(Project project, String packageName, String className)
    {
        JavaManager javaManager = JavaManager.getJavaManager(project);
        // The default package has an empty name. So ("", "Foo") looks up "Foo", and ("a.b", "Foo")
        // looks up "a.b.Foo".
        String fqName = packageName.length() == 0 ? className : (packageName + "." + className);
        SourceClass newClass = javaManager.getSourceClass(fqName);
        return newClass != null;
    }

    private void setValid(boolean valid)
    {
	_valid = valid;
    }

    public boolean isValid()
    {
        return _valid;
    }

    private void setMessage(String message)
    {
	_message = message;
    }

    public String getMessage()
    {
        return _message;
    }

    private static boolean isMethodAlreadyPresent(SourceMethod sourceMethod, String newMethodName)
    {
        SourceClass sourceClass = sourceMethod.getEnclosingClass();
        Collection parameterTypes = sourceMethod.getParameters();
        // The parameters are copied into an array so the type-based overload below can resolve or
        // match them.
        JavaHasType[] javaHasTypes = (JavaHasType[])parameterTypes.toArray(new JavaHasType[parameterTypes.size()]);
        return isMethodAlreadyPresent(sourceClass, newMethodName, javaHasTypes);
    }

     /*
     *  Tells whether a method with the given name and parameter types is visible from 'fromClass':
     *  it first tries to resolve the method from within the class, then looks for it
     *  in the class itself, its superclasses and the interfaces they implement.
     */
  public static boolean isMethodAlreadyPresent(SourceClass fromClass,String methodName, JavaHasType[] javaHasTypes )
  {
   JavaType parsedClass = fromClass;
   	
   // Resolving needs a context element inside the class, taken from its first source method. A
   // class with no source methods skips this step and relies only on the hierarchy walk.
   List methods=fromClass.getSourceMethods();	
   if(methods.size()!=0)
   {
       CallerContext callerContext=CallerContext.createContext((SourceElement)(methods.get(0)));
       JavaType[] tps = new JavaType[javaHasTypes.length];
       for(int i=0; i < tps.length; i++){
	  tps[i]  = javaHasTypes[i].getResolvedType();
       }
       // A null receiver resolves the name as an unqualified call made from inside fromClass.
       JavaMethod meth = callerContext.resolveMethod(null, methodName, tps);
       if(meth!=null)
	     return true;
   }
   
   // Walks the superclass chain until it returns null. At each level the class's own methods are
   // checked, then its interface hierarchy.
   while( parsedClass!=null)
    {
        //the method might be declared in parsedClass
	if(isMethodAlreadyPresent(fromClass, parsedClass, methodName, javaHasTypes)) 
	    return true;

	//the method might be declared in one of the interfaces
	if(recIsMethodPresentInItface(fromClass, parsedClass, methodName, javaHasTypes))
	    return true;

        //then next the super class
	parsedClass=parsedClass.getSuperclass();
    }
    return false;

  }

  /* search in the interfaces hierarchy, whether at least one defines methodname(javaHasTypes )
   */
  private static boolean recIsMethodPresentInItface(JavaType fromClass,  JavaType inClass,  String methodName, JavaHasType[] javaHasTypes )
  {
   // All direct interfaces are checked before any super-interface. A match one level up is
   // therefore found without descending further.
   Collection interfaces = inClass.getInterfaces();
   for (Iterator iterator = interfaces.iterator(); iterator.hasNext();) 
   {
       JavaType javaType = (JavaType)iterator.next();
       if(isMethodAlreadyPresent(fromClass, javaType,methodName,javaHasTypes))
	   return true;
   }

   //now visit the interface hierarchy recursively
   for (Iterator iterator = interfaces.iterator(); iterator.hasNext();) 
    {
 	JavaType javaType = (JavaType)iterator.next();
	if(recIsMethodPresentInItface(fromClass,  javaType,methodName,javaHasTypes))
	    return true;
    }
     return false;
  }

  /*
   * Tells whether inClass declares methodName(javaHasTypes) and that method is visible from fromClass.
   */
  private static boolean isMethodAlreadyPresent(JavaType fromClass,  JavaType inClass,  String methodName, JavaHasType[] javaHasTypes )
  {
      JavaType[] javaTypes = Patch.javaHasTypes2JavaTypes(Arrays.asList(javaHasTypes));
      JavaMethod existingMethod= inClass.getMethod(methodName,javaTypes);
      if(existingMethod!=null )
      {
	  int modifiers=existingMethod.getModifiers();
	  //1 = public, 4 = protected: always visible
	  if(BitField.isSet(modifiers,1 ) || BitField.isSet(modifiers,4))
	      return true;
	  if(BitField.isSet(modifiers,2))	   
	  {
	      //a private method is only visible from its own class
	      return fromClass==inClass;
	  }
	  else 
	  {
	      //a package private method is only visible from the same package
	      if(!fromClass.getPackageName().equals( inClass.getPackageName()))
	      {
		  return false;  
	      }	  
	  }
	  return true;
      }
      return false;
}


    /**
     * True only for a change in case: "Foo" to "FOO" is true, "Foo" to "Foo" is false, and "Foo"
     * to "Bar" is false.
     */
    private static boolean isCaseChange( String oldName, String newName ) {
	return !oldName.equals( newName ) && oldName.equalsIgnoreCase( newName ) ;
    }
}
