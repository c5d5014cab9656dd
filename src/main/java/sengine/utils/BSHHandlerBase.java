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
         if( bshThis.declaringInterpreter == null )
         {
            // Fall back to the default interpreter
            bshThis.declaringInterpreter = File.defaultInterpreter;
         }
         return (T) Primitive.unwrap( bshThis.invokeMethod( method, args ) );
      }
      catch( EvalError e )
      {
         throw new RuntimeException( "Eval error when invoking + " + method + ": " + e, e );
      }
   }
}
