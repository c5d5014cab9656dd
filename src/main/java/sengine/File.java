package sengine;

import bsh.BshMethod;
import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;
import bsh.Primitive;
import bsh.UtilEvalError;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import sengine.audio.Sound;
import sengine.audio.SoundsSet;
import sengine.animation.SequenceAnim;
import sengine.animation.VibrateAnim;
import sengine.graphics2d.Font;
import sengine.graphics2d.GroupedTextures;
import sengine.graphics2d.IndependentTexture;
import sengine.graphics2d.Mesh;
import sengine.graphics2d.Model;
import sengine.graphics2d.Sprite;
import sengine.graphics2d.Texture;
import sengine.ui.Clickable;
import sengine.utils.MassDecoder;

/**
 * The engine's files: asset lookup with an external override and an optimized cache in front of
 * the game's own assets, the FS of hints objects kept per path and type, and BeanShell scripts.
 * Paths are relative to the asset root; a leading "/" is ignored.
 */
public class File
{
	static final String TAG = "File";

	/** Root of the external override tree, relative to external storage. */
	public static String externalOverridePath = "";
	/** When set, assets under externalOverridePath are found before every other. */
	public static boolean allowExternalOverride = false;
	/** Writable folder of derived files (converted textures, FS files), searched after the override. */
	public static FileHandle optimizedCacheDir = (Gdx.files != null) ? Gdx.files.local("optimized") : null;
	/** Interpreter that scripts run in. */
	public static Interpreter defaultInterpreter = new Interpreter();
	/** Classes whose decoding from an FS runs on Sys.highStackProcessor. */
	public static final HashSet<Class<?>> threadedDecoding = new HashSet<Class<?>>();

	/** Serializers of the classes whose objects the FS holds, as MassDecoder.encode needs them. */
	static final HashMap<Class<?>, Class<? extends Serializer>> serializers = new HashMap<Class<?>, Class<? extends Serializer>>();

	static
	{
		serializers.put(Texture.Hints.class, Texture.Hints.KryoSerializer.class);
		serializers.put(com.badlogic.gdx.graphics.Pixmap.class, Texture.PixmapKryoSerializer.class);
		// Textures are written with their concrete class, so each one maps to the texture serializer.
		serializers.put(Texture.class, Texture.KryoSerializer.class);
		serializers.put(IndependentTexture.class, Texture.KryoSerializer.class);
		try
		{
			// Package-private, and not initialized here: Texture's initializer needs Gdx.graphics.
			serializers.put(Class.forName("sengine.graphics2d.GroupedTextures$IndividualTexture", false, File.class.getClassLoader()), Texture.KryoSerializer.class);
		}
		catch(ClassNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		serializers.put(GroupedTextures.class, GroupedTextures.KryoSerializer.class);
		serializers.put(GroupedTextures.Provider.class, GroupedTextures.Provider.KryoSerializer.class);
		serializers.put(Mesh.class, Mesh.KryoSerializer.class);
		serializers.put(Sprite.class, Sprite.KryoSerializer.class);
		serializers.put(Font.class, Font.KryoSerializer.class);
		serializers.put(Model.class, Model.KryoSerializer.class);
		serializers.put(Model.Animation.class, Model.Animation.KryoSerializer.class);
		serializers.put(Sound.class, Sound.KryoSerializer.class);
		serializers.put(SoundsSet.class, SoundsSet.KryoSerializer.class);
		serializers.put(SequenceAnim.class, SequenceAnim.KryoSerializer.class);
		serializers.put(VibrateAnim.class, VibrateAnim.KryoSerializer.class);
		serializers.put(Clickable.Params.class, Clickable.Params.KryoSerializer.class);
		serializers.put(BshMethod.class, ScriptSerializer.class);
	}

	/** Answers of open per path, null for a missing file, until forget. */
	static final HashMap<String, FileHandle> lookups = new HashMap<String, FileHandle>();

	/** Hints per path, then per class name. An entry of a loaded FS not decoded yet is a Packed. */
	static final HashMap<String, HashMap<String, Object>> fs = new HashMap<String, HashMap<String, Object>>();

	static final class Packed
	{
		final MassDecoder decoder;
		final int index;

		Packed(MassDecoder decoder, int index)
		{
			this.decoder = decoder;
			this.index = index;
		}
	}

	/** Assets of the scripts running, innermost last. */
	static final ArrayList<String> currentScripts = new ArrayList<String>();

	/** Sources of the compiled scripts, as {path, source}, so that they can be written to an FS. */
	static final Map<BshMethod, String[]> scriptSources = Collections.synchronizedMap(new WeakHashMap<BshMethod, String[]>());

	static String normalise(String path)
	{
		while(path.startsWith("/"))
			path = path.substring(1);
		return path;
	}

	// Lookup

	public static FileHandle open(String path)
	{
		return open(path, true);
	}

	/**
	 * Finds path in the external override folder (when allowed), then in optimizedCacheDir, then in
	 * the internal assets. A missing file throws, or answers null when mustExist is false.
	 */
	public static FileHandle open(String path, boolean mustExist)
	{
		path = normalise(path);
		FileHandle file;
		boolean known;
		synchronized(lookups)
		{
			known = lookups.containsKey(path);
			file = lookups.get(path);
		}
		if(!known)
		{
			file = null;
			if(allowExternalOverride)
				file = Gdx.files.external(externalOverridePath).child(path);
			if((file == null || !file.exists()) && optimizedCacheDir != null)
				file = optimizedCacheDir.child(path);
			if(file == null || !file.exists())
				file = Gdx.files.internal(path);
			if(!file.exists())
				file = null;
			synchronized(lookups)
			{
				lookups.put(path, file);
			}
		}
		if(file == null && mustExist)
			throw new RuntimeException("File not found: " + path);
		return file;
	}

	/** A writable file under optimizedCacheDir. Call forget after writing it so that open finds it. */
	public static FileHandle openCache(String path)
	{
		if(optimizedCacheDir == null)
			optimizedCacheDir = Gdx.files.local("optimized");
		return optimizedCacheDir.child(normalise(path));
	}

	/** Drops what open remembers of path. */
	public static void forget(String path)
	{
		synchronized(lookups)
		{
			lookups.remove(normalise(path));
		}
	}

	/** The extension without the dot, "" if there is none. */
	public static String getExtension(String path)
	{
		int dot = path.lastIndexOf('.');
		if(dot < path.lastIndexOf('/') + 1)
			return "";
		return path.substring(dot + 1);
	}

	/** Replaces the extension, or appends newExtension (given with its dot) if there is none. */
	public static String changeExtension(String path, String newExtension)
	{
		int dot = path.lastIndexOf('.');
		if(dot < path.lastIndexOf('/') + 1)
			return path + newExtension;
		return path.substring(0, dot) + newExtension;
	}

	/** Writes a format tag of any length. */
	public static void writeFourCC(DataOutputStream s, String fourCC) throws IOException
	{
		s.writeBytes(fourCC);
	}

	/** Reads a tag written by writeFourCC and throws if it is not fourCC. */
	public static void enforceFourCC(DataInputStream s, String fourCC) throws IOException
	{
		byte[] tag = new byte[fourCC.length()];
		s.readFully(tag);
		String found = new String(tag, "ISO-8859-1");
		if(!found.equals(fourCC))
			throw new IOException("Expected " + fourCC + ", found " + found);
	}

	// FS

	public static <T> T getHints(String path, Class<T> type)
	{
		return getHints(path, type, true);
	}

	/**
	 * The hints of that type stored for path, decoded from a loaded FS on first use. Missing hints
	 * throw, or answer null when mustExist is false.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getHints(String path, Class<T> type, boolean mustExist)
	{
		path = normalise(path);
		Object hints;
		synchronized(fs)
		{
			HashMap<String, Object> types = fs.get(path);
			hints = (types == null) ? null : types.get(type.getName());
		}
		if(hints instanceof Packed)
			hints = expand(path, type.getName(), (Packed) hints);
		if(hints == null && mustExist)
			throw new RuntimeException("Hints not found: " + path + " " + type.getName());
		return (T) hints;
	}

	/** Decodes outside the lock: decoding calls back into the FS, maybe from another thread. */
	static Object expand(String path, String type, Packed packed)
	{
		Object hints = packed.decoder.get(packed.index);
		synchronized(fs)
		{
			HashMap<String, Object> types = fs.get(path);
			if(types != null && types.get(type) == packed)
				types.put(type, hints);
		}
		return hints;
	}

	/** Stores hints for path under their class, replacing any of that class. */
	public static void saveHints(String path, Object hints)
	{
		path = normalise(path);
		synchronized(fs)
		{
			HashMap<String, Object> types = fs.get(path);
			if(types == null)
			{
				types = new HashMap<String, Object>();
				fs.put(path, types);
			}
			types.put(hints.getClass().getName(), hints);
		}
	}

	public static void removeHints(String path, Class<?> type)
	{
		path = normalise(path);
		synchronized(fs)
		{
			HashMap<String, Object> types = fs.get(path);
			if(types == null)
				return;
			types.remove(type.getName());
			if(types.isEmpty())
				fs.remove(path);
		}
	}

	/** Empties the FS, the entries of loaded FS files included. */
	public static void flushFS()
	{
		synchronized(fs)
		{
			fs.clear();
		}
	}

	/** Decodes every entry of the loaded FS files that is not decoded yet. */
	public static void expandAllFS()
	{
		ArrayList<Object[]> packed = new ArrayList<Object[]>();
		synchronized(fs)
		{
			for(Map.Entry<String, HashMap<String, Object>> path : fs.entrySet())
				for(Map.Entry<String, Object> type : path.getValue().entrySet())
					if(type.getValue() instanceof Packed)
						packed.add(new Object[] { path.getKey(), type.getKey(), type.getValue() });
		}
		for(Object[] entry : packed)
			expand((String) entry[0], (String) entry[1], (Packed) entry[2]);
	}

	public static boolean existsFS(String path)
	{
		return open(path, false) != null;
	}

	/**
	 * Writes the decoded hints to path in optimizedCacheDir, where open finds it. Entries of a
	 * loaded FS that were never decoded are not written: call expandAllFS first to keep them.
	 * Layout: root 0 holds path and class name of each entry, root 1 the root of its hints.
	 */
	public static void saveFS(String path)
	{
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Object> roots = new ArrayList<Object>();
		ArrayList<Integer> indices = new ArrayList<Integer>();
		IdentityHashMap<Object, Integer> rootOf = new IdentityHashMap<Object, Integer>();
		roots.add(null);
		roots.add(null);
		synchronized(fs)
		{
			for(Map.Entry<String, HashMap<String, Object>> entry : fs.entrySet())
				for(Map.Entry<String, Object> type : entry.getValue().entrySet())
				{
					Object hints = type.getValue();
					if(hints instanceof Packed)
						continue;
					// Hints kept under several keys are written once.
					Integer index = rootOf.get(hints);
					if(index == null)
					{
						index = roots.size();
						roots.add(hints);
						rootOf.put(hints, index);
					}
					keys.add(entry.getKey());
					keys.add(type.getKey());
					indices.add(index);
				}
		}
		int[] index = new int[indices.size()];
		for(int i = 0; i < index.length; i++)
			index[i] = indices.get(i);
		roots.set(0, keys.toArray(new String[keys.size()]));
		roots.set(1, index);

		Output output = new Output(openCache(path).write(false));
		MassDecoder.encode(output, roots.toArray(), serializers);
		output.close();
		forget(path);
	}

	/**
	 * Reads the index of the FS file at path; each entry is decoded when first asked for. Hints
	 * already in memory win over the file's.
	 */
	public static void loadFS(String path)
	{
		MassDecoder decoder = new MassDecoder(new Input(open(path).readBytes()));
		String[] keys = (String[]) decoder.get(0);
		int[] index = (int[]) decoder.get(1);
		synchronized(fs)
		{
			for(int i = 0; i < index.length; i++)
			{
				HashMap<String, Object> types = fs.get(keys[i * 2]);
				if(types == null)
				{
					types = new HashMap<String, Object>();
					fs.put(keys[i * 2], types);
				}
				if(!types.containsKey(keys[i * 2 + 1]))
					types.put(keys[i * 2 + 1], new Packed(decoder, index[i]));
			}
		}
	}

	// Kryo

	/** Called first in the read of an immutable object; the answer goes to finishObjectInCreation. */
	public static int referenceObjectInCreation(Kryo kryo)
	{
		return kryo.getDepth();
	}

	/** Binds the reference taken for the object being read, now that it is built, and returns it. */
	public static <T> T finishObjectInCreation(Kryo kryo, int id, T object)
	{
		kryo.reference(object);
		return object;
	}

	// Scripts

	/** The asset the running script is about: its path without the script's extension. */
	public static String getCurrentScript()
	{
		synchronized(currentScripts)
		{
			return currentScripts.isEmpty() ? null : currentScripts.get(currentScripts.size() - 1);
		}
	}

	public static Object run(String path)
	{
		return run(path, false, true);
	}

	/**
	 * Runs the script at path in defaultInterpreter: the one registered in the FS if useRegistered
	 * and there is one, else its source. While it runs, getCurrentScript names its asset, and with
	 * saveResult its result is saved as that asset's hints.
	 * @return the script's result, null if none
	 */
	public static Object run(String path, boolean saveResult, boolean useRegistered)
	{
		path = normalise(path);
		String asset = changeExtension(path, "");
		BshMethod method = useRegistered ? getHints(path, BshMethod.class, false) : null;
		Object result;
		synchronized(currentScripts)
		{
			currentScripts.add(asset);
		}
		try
		{
			if(method != null)
				result = method.invoke(new Object[0], defaultInterpreter);
			else
				result = defaultInterpreter.eval(new StringReader(open(path).readString()), defaultInterpreter.getNameSpace(), path);
		}
		catch(EvalError e)
		{
			throw new RuntimeException("Script failed: " + path + ": " + e, e);
		}
		finally
		{
			synchronized(currentScripts)
			{
				currentScripts.remove(currentScripts.size() - 1);
			}
		}
		result = (result == Primitive.VOID) ? null : Primitive.unwrap(result);
		if(saveResult && result != null)
			saveHints(asset, result);
		return result;
	}

	/**
	 * Compiles the script at path and stores it in the FS, where run finds it without the source.
	 * A script about an asset that exists (a.png.bsh for a.png) is run at once to save its result
	 * as the asset's hints, and is added to inlined: with its result in the FS it needs not ship.
	 */
	public static void registerScript(String path, List<String> inlined)
	{
		path = normalise(path);
		saveHints(path, compileScript(path, open(path).readString()));
		String asset = changeExtension(path, "");
		if(!asset.equals(path) && open(asset, false) != null)
		{
			run(path, true, true);
			inlined.add(path);
		}
	}

	static BshMethod compileScript(String path, String source)
	{
		try
		{
			NameSpace namespace = new NameSpace(defaultInterpreter.getNameSpace(), path);
			defaultInterpreter.eval(new StringReader("script() {\n" + source + "\n}"), namespace, path);
			BshMethod method = namespace.getMethod("script", new Class[0]);
			scriptSources.put(method, new String[] { path, source });
			return method;
		}
		catch(EvalError e)
		{
			throw new RuntimeException("Script failed to compile: " + path + ": " + e, e);
		}
		catch(UtilEvalError e)
		{
			throw new RuntimeException("Script failed to compile: " + path + ": " + e, e);
		}
	}

	/** Writes a compiled script as its path and source, and compiles it again when read. */
	public static class ScriptSerializer extends Serializer<BshMethod>
	{
		@Override
		public BshMethod read(Kryo kryo, Input input, Class<BshMethod> type)
		{
			String path = input.readString();
			return compileScript(path, input.readString());
		}

		@Override
		public void write(Kryo kryo, Output output, BshMethod method)
		{
			String[] source = scriptSources.get(method);
			output.writeString(source[0]);
			output.writeString(source[1]);
		}
	}
}
