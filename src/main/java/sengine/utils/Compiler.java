/*
 * Walks a directory tree under the external override path and hands each file to a handler chosen
 * by its filename suffix, then saves the filesystem to the given asset. compile optionally flushes
 * the filesystem first. It then calls prepare on every handler, recurses through the tree, calls
 * postProcess on every handler, and finally saves. Paths listed in forbidden, and the optimized
 * cache directory itself, are skipped. Files that match no handler are copied unchanged into the
 * cache directory under the same relative path.
 */
package sengine.utils;

import bsh.BshMethod;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import sengine.File;
import sengine.Sys;
import sengine.graphics2d.Texture;

public class Compiler
{
   final static String TAG = "Compiler";
   /** A list of forbidden or ignored files, and directories, this is relative to the External override path. */
   public final ArrayList<String> forbidden = new ArrayList<String>();
   
   /**
    * Keys are filename suffixes. HashMap iteration order is unspecified, so if two keys both end a
    * name, which of them is chosen is not fixed.
    */
   public final HashMap<String, Handler> handlers = new HashMap<String, Handler>();
   
   public void compile( String startingPath, String asset, boolean flush )
   {
      // A null start means walking from the external override path itself.
      if( startingPath == null )
         startingPath = "";
      if( flush )
         File.flushFS();
         
      for( Handler h: handlers.values() )
         h.prepare();
      
      // Every prepare runs before any file is compiled, and every postProcess runs after the whole
      // walk, so per-run state such as ScriptHandler's list covers all files.
      compileDirectory( Gdx.files.external( File.externalOverridePath + startingPath ) );
      
      for( Handler h: handlers.values() )
         h.postProcess();
      
      File.saveFS( asset );
   }
   
   private void compileDirectory( FileHandle dir )
   {
      // Keeps the output directory from being walked and fed back through the handlers when it
      // lies inside the tree.
      if( dir.path().contentEquals( File.optimizedCacheDir.path() ) )
         return;
      // Strips the override prefix to get the relative form used in forbidden. The root, whose
      // path is no longer than the prefix, keeps its full path.
      String dirPath = ( dir.path().length() > File.externalOverridePath.length() ) ? dir.path().substring( File.externalOverridePath.length() ) : dir.path();
      // As for files below, "/sprites" becomes "sprites".
      if( dirPath.startsWith( "/" ) && dirPath.length() > 1 )
         dirPath = dirPath.substring( 1 );
      
      if( forbidden.contains( dirPath ) )
      {
         Sys.debug( TAG, "Skipping forbidden directory: " + dirPath );
         return;
      }
      
      for( FileHandle child: dir.list() )
      {
         if( child.isDirectory() )
            compileDirectory( child );
         else
         {
            String fullPath = child.path();
            // With prefix "data", the file "data/sprites/a.png" gives "/sprites/a.png" here and
            // then "sprites/a.png". That name is the forbidden key, the handler argument and the
            // cache path.
            String filename = fullPath.substring( File.externalOverridePath.length() );
            if( filename.startsWith( "/" ) && filename.length() > 1 )
               filename = filename.substring( 1 );
            
            if( forbidden.contains( filename ) )
            {
               Sys.debug( TAG, "Skipping forbidden file: " + filename );
               continue;
            }
            
            Map.Entry<String,Handler> h = null;
            // The first entry whose key ends the filename wins; later matches are ignored.
            for( Map.Entry<String, Handler> e: handlers.entrySet() )
            {
               if( filename.endsWith( e.getKey() ) )
               {
                  h = e;
                  break;
               }
            }
            
            if( h == null )
            {
               // Unknown extension, just copy to the optimized filesystem
               Sys.debug( TAG, "Unhandled extension, copying: " + filename );
               FileHandle file = File.optimizedCacheDir.child( filename );
               child.copyTo( file );
            }
            else
            {
               Sys.debug( TAG, "Compiling: " + filename );
               h.getValue().compile( child, filename );
            }
         }
      }
   }
   
   public interface Handler
   {
      void prepare();
      void compile( FileHandle f, String filename );
      void postProcess();
   }
   
   public static class ScriptHandler implements Handler
   {
      /**
       * List passed to File.registerScript for each script. After the walk, BshMethod hints are
       * removed for every name in it. It is cleared in both prepare and postProcess, so separate
       * runs do not share entries.
       */
      final ArrayList<String> inlined = new ArrayList<String>();
      @Override public void prepare()
      {
         inlined.clear();
      }
      @Override public void compile( FileHandle f, String filename )
      {
         File.registerScript( filename, inlined );
      }
      @Override public void postProcess()
      {
         for( String f: inlined )
            File.removeHints( f, BshMethod.class );
         inlined.clear();
      }
   }
   
   public static class HintsHandler implements Handler
   {
      @Override public void prepare() { }
      @Override public void compile( FileHandle f, String filename )
      {
         File.run( filename, true, false );
      }
      @Override public void postProcess() { }
   }
   
   public static class TextureHandler implements Handler
   {
      @Override public void prepare() { }
      @Override public void compile( FileHandle f, String filename )
      {
         // Loads the texture fully and releases it at once; only the load's side effects remain.
         Texture t = Texture.load( filename );
         t.ensureLoaded();
         t.release();
      }
      @Override public void postProcess() { }
   }
   
   /**
    * Mapping a suffix to this handler makes matching files produce nothing, whereas files with no
    * handler are copied.
    */
   public static class NullHandler implements Handler
   {
      @Override public void prepare() { }
      @Override public void compile( FileHandle f, String filename ) { }
      @Override public void postProcess() { }
   }
   
}
