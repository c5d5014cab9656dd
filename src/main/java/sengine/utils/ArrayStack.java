/*
 * Keeps growable array-backed stacks: a generic one for object types, plus float, boolean and int
 * variants that store primitives directly so that pushing and popping never boxes them. Each stack
 * holds a backing array and a count of filled slots. A push writes at index size. When the array
 * is full, push catches the out-of-bounds error, copies into an array one block longer and stores
 * again. Pop steps size back before reading, and clear resets only the count. get and set index
 * the backing array directly and are not checked against size.
 */
package sengine.utils;

import java.lang.reflect.Array;

/** A fast stack that does not force pops of certain types (int and float)
 * to allocate as objects (Integer and Float) */
public class ArrayStack<T>
{
   /**
    * Growth step used by the no-argument constructors, so such a stack starts with 16 slots and
    * grows to 32, 48 and so on.
    */
   final static int DEFAULT_BLOCK_SIZE = 16;
   T[] array = null;
   int size = 0;
   public final int blockSize;
   public ArrayStack( int blockSize, Class<T> clazz )
   {
      this.blockSize = blockSize;
      // Array.newInstance builds an array whose runtime component type is clazz, so getArray hands
      // out a real T[] rather than an Object[] that would fail a cast at the caller.
      array = (T[]) Array.newInstance( clazz, blockSize );
   }
   
   public ArrayStack( Class<T> clazz )
   {
      this( DEFAULT_BLOCK_SIZE, clazz );
   }
   
   public void push( T t )
   {
      try
      {
         // The usual path does no capacity check; a full array is detected by the exception thrown
         // here.
         array[size] = t;
      }
      catch( ArrayIndexOutOfBoundsException e )
      {
         // Grows by exactly one block and keeps the current component type. For example, a full
         // 16-slot array with block size 16 becomes 32 slots, and the new item lands at index 16.
         Object[] copy = (Object[]) Array.newInstance( array.getClass().getComponentType(), array.length + blockSize );
         System.arraycopy( array,  0,  copy,  0,  array.length );
         array = (T[]) copy;
         array[size] = t;
      }
      // Incremented only after the store succeeds, so size always equals the number of filled
      // slots.
      size++;
   }
   
   public T pop( T t )
   {
      // size points one past the top element, so it is decremented before the read.
      size--;
      return array[size];
   }
   /**
    * Returns the live backing array, which can be longer than size. Growth replaces it, so a
    * reference held across a push may no longer be the array in use.
    */
   public T[] getArray()
   {
      return array;
   }
   public int size()
   {
      return size;
   }
   
   public T get( int i )
   {
      return array[i];
   }
   public void set( int i, T t )
   {
      array[i] = t;
   }
   public void clear()
   {
      // Old entries stay in the array; the next push overwrites slot 0.
      size = 0;
   }
   
   /**
    * Same growth-by-exception scheme as the outer class, over a float[] so values are never boxed.
    */
   public static class FloatStack
   {
      int size = 0;
      public final int blockSize;
      float[] array;
      public FloatStack( int blockSize )
      {
         this.blockSize = blockSize;
         array = new float[blockSize];
      }
      public FloatStack()
      {
         this( DEFAULT_BLOCK_SIZE );
      }
      
      public void push( float t )
      {
         try
         {
            array[size] = t;
         }
         catch( ArrayIndexOutOfBoundsException e )
         {
            float[] copy = new float[array.length + blockSize];
            System.arraycopy( array,  0,  copy,  0,  array.length );
            array = copy;
            array[size] = t;
         }
         size++;
      }   
      
      public float pop()
      {
         size--;
         return array[size];
      }
      public int size()
      {
         return size;
      }
      public float get( int i )
      {
         return array[i];
      }
      public void set( int i, float t )
      {
         array[i] = t;
      }
      public void clear()
      {
         size = 0;
      }
   }
   /**
    * Boolean version of the same scheme, backed by a boolean[].
    */
   public static class BooleanStack
   {
      int size = 0;
      public final int blockSize;
      boolean[] array;
      public BooleanStack( int blockSize )
      {
         this.blockSize = blockSize;
         array = new boolean[blockSize];
      }
      public BooleanStack()
      {
         this( DEFAULT_BLOCK_SIZE );
      }
      
      public void push( boolean t )
      {
         try
         {
            array[size] = t;
         }
         catch( ArrayIndexOutOfBoundsException e )
         {
            boolean[] copy = new boolean[array.length + blockSize];
            System.arraycopy( array,  0,  copy,  0,  array.length );
            array = copy;
            array[size] = t;
         }
         size++;
      }   
      
      public boolean pop()
      {
         size--;
         return array[size];
      }
      public int size()
      {
         return size;
      }
      public boolean get( int i )
      {
         return array[i];
      }
      public void set( int i, boolean t )
      {
         array[i] = t;
      }
      public void clear()
      {
         size = 0;
      }
   }

   /**
    * Int version of the same scheme, backed by an int[].
    */
   public static class IntegerStack
   {
      int size = 0;
      public final int blockSize;
      int[] array;
      
      public IntegerStack( int blockSize )
      {
         this.blockSize = blockSize;
         array = new int[blockSize];
      }
      
      public IntegerStack()
      {
         this( DEFAULT_BLOCK_SIZE );
      }
      
      public void push( int t )
      {
         try
         {
            array[size] = t;
         }
         catch( ArrayIndexOutOfBoundsException e )
         {
            int[] copy = new int[array.length + blockSize];
            System.arraycopy( array,  0,  copy,  0,  array.length );
            array = copy;
            array[size] = t;
         }
         size++;
      }   
      
      public int pop()
      {
         size--;
         return array[size];
      }
      public int size()
      {
         return size;
      }
      public int get( int i )
      {
         return array[i];
      }
      public void set( int i, int t )
      {
         array[i] = t;
      }
      public void clear()
      {
         size = 0;
      }
   }
}
