package sengine.utils;

import bsh.EvalError;
import bsh.Primitive;
import bsh.This;

import sengine.File;

/** Base for scripting interfaces that invoke Beanshell methods. */
public class BSHHandlerBase
{
   This bshThis;
   public BSHHandlerBase( This bsh )
   {
      this.bshThis = bsh;
   }
   public BSHHandlerBase()
   {
   }
   
   @SuppressWarnings( "unchecked" )
   public <T> T invoke( String method, Object... args )
   {
      try
      {
         // declaringInterpreter is package-private in bsh 2.0b6, so it is reached by reflection.
         java.lang.reflect.Field declaringInterpreter = This.class.getDeclaredField( "declaringInterpreter" );
         declaringInterpreter.setAccessible( true );
         if( declaringInterpreter.get( bshThis ) == null )
         {
            // Fall back to the default interpreter
            declaringInterpreter.set( bshThis, File.defaultInterpreter );
         }
         return (T) Primitive.unwrap( bshThis.invokeMethod( method, args ) );
      }
      catch( EvalError | ReflectiveOperationException e )
      {
         throw new RuntimeException( "Eval error when invoking + " + method + ": " + e, e );
      }
   }
}
