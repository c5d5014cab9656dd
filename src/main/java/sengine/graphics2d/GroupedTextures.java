/*
 * Packs several source textures into one file so that they load, stream and unload together. The
 * static load with sources rewrites each source's saved hints to name a Provider for the group. A
 * later create through that Provider reaches the group by filename and returns the
 * IndividualTexture at that source's index. Each wrapper's load and unload move a shared usage
 * count: the first load starts a TexturesLoader, which builds the packed file if it is absent and
 * streams its layers into the shared textures array, and the last unload disposes them. One
 * default low-detail pixmap stands in for sources that have none of their own.
 */
package sengine.graphics2d;

import com.badlogic.gdx.graphics.Pixmap;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.HashMap;
import java.util.HashSet;

import sengine.Cache;
import sengine.File;
import sengine.Processor;
import sengine.Sys;

public class GroupedTextures
{
	static final String TAG = "GroupedTextures";
	
	/**
	 * On release or recreation, every cached group gets release(), which does nothing here, and
	 * then the cache is emptied, so entries are simply dropped.
	 */
	static final Cache<GroupedTextures> cache = new Cache<GroupedTextures>(GroupedTextures.class)
	{
		@Override
		protected void cacheRecreated()
		{
			cacheReleased ();
		}
		
		@Override
		protected void cacheReleased()
		{
			for (GroupedTextures group : cache.list())
			{
				group.release();
			}
			
			cache.clear();
		}
	};
	
	/**
	 * Only looks a group up, first in the cache and then in the saved hints for the filename; it
	 * never builds one from sources.
	 */
	public static GroupedTextures load (String filename)
	{
		GroupedTextures group = cache.get (filename);
		
		if (group == null)
		{
			group = File.getHints (filename, GroupedTextures.class);
		}
		
		return group;
	}
	
	public static GroupedTextures load (String filename, String[] sources, boolean retainLOD)
	{
		// Makes the first source the default LOD, so sources must not be empty. With retainLOD
		// every source is also listed as retained, but the first branch below claims source 0 as
		// the default, so only the others keep their own pixmaps.
		return load (filename, sources, sources[0], (retainLOD) ? sources : null);
	}
	
	public static GroupedTextures load (String filename, String[] sources, String defaultLOD, String[] retainedLODs)
	{
		GroupedTextures group = cache.get (filename);
		
		if (group != null)
		{
			return group;
		}
		
		// Create, register and save
		group = File.getHints (filename, GroupedTextures.class, false);
		
		// Source hints are rewritten and a new group is built only when no saved group exists for
		// this filename.
		if (group == null)
		{
			HashSet<String> retainedLODLookup = new HashSet<String>();
			
			if (retainedLODs != null)
			{
				for (int i = 0; i < retainedLODs.length; ++i)
				{
					retainedLODLookup.add (retainedLODs[i]);
				}
			}
			
			Pixmap defaultLODPixmap = null;
			
			for (int i = 0; i < sources.length; ++i)
			{
				// Retrieve hints
				Texture.Hints hints = Texture.getHints (sources[i]);
				
				if (hints == null)
				{
					throw new RuntimeException ("Texture hints not found and could not be inferred: " + sources[i]);
				}
				
				// Extract LOD
				Pixmap lodPixmap = null;
				
				// Only the first source matching defaultLOD gives its pixmap to the group,
				// retained sources keep theirs in their new hints, and any other pixmap is
				// disposed unless it is the default itself. Example: sources {a,b,c} with default
				// a and retained {b}: a's pixmap becomes the group default, b keeps its own, and
				// c's is disposed.
				if ((defaultLOD != null) && (defaultLODPixmap == null) && sources[i].equals (defaultLOD))
				{
					defaultLODPixmap = hints.lodZero;
				}
				else if (retainedLODLookup.contains (sources[i]))
				{
					lodPixmap = hints.lodZero;
				}
				else
				{
					if ((hints.lodZero != null) && (hints.lodZero != defaultLODPixmap))
					{
						hints.lodZero.dispose ();
					}
				}
				
				// Redirect provider
				if (hints.provider != null)
				{
					Sys.debug (TAG, "Texture already has another provider: " + sources[i] + " " + hints.provider);
				}
				
				// Copies every hint field but swaps the provider for this group's Provider, and
				// the pixmap for lodPixmap, which is null unless the source is retained; such
				// sources then fall back to the default LOD in bindLODZero.
				Texture.Hints newHints = new Texture.Hints (hints.size, hints.pma, new Provider (filename),
					hints.width, hints.height, hints.srcBlendFunc, hints.destBlendFunc,
					hints.useMipMapping, hints.tGarbageTime, lodPixmap, hints.cropTransform);
				
				File.saveHints (sources[i], newHints);
			}
			
			if ((defaultLODPixmap == null) && (defaultLOD != null))
			{
				Sys.debug (TAG, "Default LOD not found in sources: " + defaultLOD);
			}
			
			// Create
			group = new GroupedTextures (filename, sources, defaultLODPixmap);
			
			cache.remember (group, filename);
			File.saveHints (filename, group);
		}
		
		return group;
	}
	
	/**
	 * Writes the filename, a variable-length source count, each source and then the default pixmap
	 * or null; read must follow the same order. Reading runs the constructor, which throws if any
	 * source's Texture hints are missing.
	 */
	public static class KryoSerializer extends Serializer<GroupedTextures>
	{
		@Override
		public GroupedTextures read (Kryo kryo, Input input, Class<GroupedTextures> type)
		{
			String filename = input.readString();
			int n = input.readInt (true);
			String[] sources = new String[n];
			
			for (int i = 0; i < n; ++i)
			{
				sources[i] = input.readString();
			}
			
			Pixmap defaultLODPixmap = kryo.readObjectOrNull (input, Pixmap.class);
			
			return new GroupedTextures (filename, sources, defaultLODPixmap);
		}
		
		@Override
		public void write (Kryo kryo, Output output, GroupedTextures group)
		{
			output.writeString (group.filename);
			output.writeInt (group.sources.length, true);
			
			for (int i = 0; i < group.sources.length; ++i)
			{
				output.writeString (group.sources[i]);
			}
			
			kryo.writeObjectOrNull (output, group.defaultLODPixmap, Pixmap.class);
		}
	}
	
	/**
	 * Holds one wrapper per source, with the same index as sources and as the matching layer in
	 * textures.
	 */
	final IndividualTexture[] wrappers;
	
	public final String filename;    // both individual files and packed file
	public final String[] sources;
	
	/**
	 * Maps a source name to its index; with a duplicate name the last index wins.
	 */
	final HashMap<String, Integer> sourcesLookup;
	final Pixmap defaultLODPixmap;
	
	/**
	 * This GPU copy of defaultLODPixmap is shared by every wrapper bound to it, and
	 * defaultLODTextureUsage counts those wrappers.
	 */
	com.badlogic.gdx.graphics.Texture defaultLODTexture = null;
	int defaultLODTextureUsage = 0;
	
	/**
	 * Stays null until streaming finishes completely; usage counts wrappers that have called load.
	 */
	com.badlogic.gdx.graphics.Texture[] textures = null;
	TexturesLoader loader = null;
	int usage = 0;
	
	public GroupedTextures (String filename, String[] sources, Pixmap defaultLODPixmap)
	{
		this.filename = filename;
		this.sources = new String[sources.length];
		this.sourcesLookup = new HashMap<String, Integer>();
		
		this.wrappers = new IndividualTexture[sources.length];
		
		for (int i = 0; i < sources.length; ++i)
		{
			this.sources[i] = sources[i];
			this.sourcesLookup.put (sources[i], i);
			
			Texture.Hints hints = Texture.getHints (sources[i]);
			
			if (hints == null)
			{
				throw new RuntimeException ("Texture hints not found: " + sources[i]);
			}
			
			this.wrappers[i] = new IndividualTexture (sources[i], hints, i);
		}
		
		this.defaultLODPixmap = defaultLODPixmap;
		
		if (!cache.remember (this, filename))
		{
			Sys.debug (TAG, "Grouped textures already loaded: " + filename);
		}
		
		File.saveHints (filename, this);
	}
	
	/**
	 * Each call counts one user, and a loader is started only when nothing is loaded and none is
	 * in flight. The wrapper's used flag keeps each wrapper to a single count.
	 */
	void load()
	{
		++usage;
		
		if ((textures == null) && (loader == null))
		{
			loader = new TexturesLoader();
			loader.start();
		}
	}
	
	/**
	 * Blocks until loaded by finishing the pending loader, or a new one that was never started;
	 * usage is not touched, so callers must already have called load.
	 */
	void ensureLoaded()
	{
		if (textures == null)
		{
			if (loader == null)
			{
				loader = new TexturesLoader();
			}
			
			loader.finish();
		}
	}
	
	/**
	 * Disposes only when the last user leaves. Example: two wrappers loaded gives usage 2, the
	 * first unload leaves 1 and returns, and the second reaches 0 and frees the layers. If
	 * streaming is still in flight, textures is null and the loader is left running; its
	 * completeSync sees usage <= 0 and discards its work.
	 */
	void unload()
	{
		--usage;
		
		if ((textures == null) || (usage > 0))
		{
			return;
		}
		
		// Layers beyond the sources were freed and nulled on load.
		for (int i = 0; i < textures.length; ++i)
		{
			if (textures[i] != null)
			{
				textures[i].dispose ();
			}
		}
		
		textures = null;
		
		if (loader != null)
		{
			loader.cancel();
			loader = null;
		}
	}
	
	/**
	 * The hints argument is ignored; every request for a source returns the same wrapper, and an
	 * unknown name throws.
	 */
	public Texture create (String filename, Texture.Hints hints)
	{
		Integer index = sourcesLookup.get (filename);
		
		if (index == null)
		{
			throw new RuntimeException ("Texture does not exist in group: " + filename + " " + this.filename);
		}
		
		return wrappers[index];
	}
	
	public void release()
	{
	}
	
	/**
	 * The used flag lets each wrapper add at most one to the group's usage, and only while it is
	 * set.
	 */
	class IndividualTexture extends Texture
	{
		public final int index;
		
		com.badlogic.gdx.graphics.Texture.TextureFilter minFilter = Texture.defaultMinFilter;
		com.badlogic.gdx.graphics.Texture.TextureFilter magFilter = Texture.defaultMagFilter;
		
		boolean used = false;
		
		private IndividualTexture (String filename, Texture.Hints hints, int index)
		{
			super (filename, hints);
			
			this.index = index;
		}
		
		@Override
		public boolean isLoaded()
		{
			// A wrapper counts as loaded only if it has joined the group itself, not merely
			// because other wrappers loaded the group.
			return used && (textures != null);
		}
		
		@Override
		public void load()
		{
			if (!used)
			{
				GroupedTextures.this.load();
				used = true;
			}
		}
		
		@Override
		public void ensureLoaded()
		{
			tLastUsed = Sys.getTime();
			
			if (!used)
			{
				GroupedTextures.this.load();
				used = true;
			}
			
			GroupedTextures.this.ensureLoaded();
		}
		
		@Override
		public void unload()
		{
			if (used)
			{
				GroupedTextures.this.unload();
				used = false;
			}
		}
		
		/**
		 * Returns false without starting any load if the group is not ready. If other wrappers
		 * have already loaded it, this wrapper joins the usage count before binding, so its later
		 * unload stays balanced.
		 */
		@Override
		public boolean bind()
		{
			if (textures == null)
			{
				return false;
			}
			
			if (!used)
			{
				load();
			}
			
			textures[index].bind();
			return true;
		}
		
		/**
		 * Three cases: a pixmap of its own gives a new texture on each call; with no group default
		 * either, the full group is loaded synchronously and bound; otherwise the shared default
		 * texture is reused, created on first need and counted.
		 */
		@Override
		public void bindLODZero()
		{
			if (hints.lodZero != null)
			{
				lodZeroTexture = new com.badlogic.gdx.graphics.Texture (hints.lodZero);
				lodZeroTexture.setFilter (defaultMinFilter, defaultMagFilter);
			}
			else if (defaultLODPixmap == null)
			{
				// With no default LOD either, the group is loaded synchronously and bound instead.
				ensureLoaded();
				bind();
				return;
			}
			else
			{
				if (defaultLODTexture != null)
				{
					lodZeroTexture = defaultLODTexture;
				}
				else
				{
					lodZeroTexture = new com.badlogic.gdx.graphics.Texture (defaultLODPixmap);
					lodZeroTexture.setFilter (defaultMinFilter, defaultMagFilter);
					
					defaultLODTexture = lodZeroTexture;
				}
				
				++defaultLODTextureUsage;
			}
			
			lodZeroTexture.bind();
		}
		
		/**
		 * Mirrors bindLODZero: an own texture is disposed, while the shared default is counted
		 * down and disposed at zero. In the synchronous case lodZeroTexture stays null, so nothing
		 * is released.
		 */
		@Override
		public void releaseLODZero()
		{
			if (lodZeroTexture != null)
			{
				if (hints.lodZero != null)
				{
					lodZeroTexture.dispose ();
				}
				else
				{
					--defaultLODTextureUsage;
					
					if (defaultLODTextureUsage == 0)
					{
						defaultLODTexture.dispose ();
						defaultLODTexture = null;
					}
				}
				
				lodZeroTexture = null;
			}
		}
		
		/**
		 * The filters are stored so the loader can apply them to layers that are created later.
		 */
		@Override
		public void setFilter (com.badlogic.gdx.graphics.Texture.TextureFilter minFilter,
			com.badlogic.gdx.graphics.Texture.TextureFilter magFilter)
		{
			this.minFilter = minFilter;
			this.magFilter = magFilter;
			
			if (textures != null)
			{
				textures[index].setFilter (minFilter, magFilter);
			}
		}
		
		@Override
		public void applyUV (Mesh mesh)
		{
			if (this.hints.cropTransform != null)
			{
				this.hints.cropTransform.apply (mesh);
			}
			else
			{
				mesh.defaultUploadUV();
			}
		}
	}
	
	/**
	 * prepareSync marks the task async, processAsync opens the packed stream, and completeSync
	 * uploads fragments, returning false while jet.loadFragment reports more to load.
	 */
	class TexturesLoader extends Processor.Task
	{
		boolean canceled = false;
		TextureJET jet = null;
		com.badlogic.gdx.graphics.Texture[] workingTextures = null;
		
		public void cancel()
		{
			if (jet != null)
			{
				jet.release();
			}
			
			canceled = true;
		}
		
		@Override
		protected void prepareSync()
		{
			async = true;
		}
		
		@Override
		protected void processAsync()
		{
			// Build the packed file from the individual sources if it does not exist yet
			if (File.open (filename, false) == null)
			{
				Pixmap[] sourcePixmaps = new Pixmap[sources.length];
				
				for (int i = 0; i < sources.length; ++i)
				{
					sourcePixmaps[i] = new Pixmap (File.open (sources[i]));
					TextureUtils.Crop crop = TextureUtils.calculateCrop (sourcePixmaps[i]);
					sourcePixmaps[i] = crop.apply (sourcePixmaps[i]);
					sourcePixmaps[i] = TextureUtils.textureValidateDimensions (
						sourcePixmaps[i], wrappers[i].hints.size, true);
					sourcePixmaps[i] = TextureUtils.textureOptimizeBitformat (
						sourcePixmaps[i], wrappers[i].hints.pma, Texture.textureBitReductionQuality);
				}
				
				TextureJET.save (File.openCache (filename), sourcePixmaps, Texture.textureStreamingBandwidth);
				
				for (int i = 0; i < sourcePixmaps.length; ++i)
				{
					sourcePixmaps[i].dispose ();
				}
				File.forget (filename);
			}
			
			jet = new TextureJET (File.open (filename));
		}
		
		@Override
		protected boolean completeSync()
		{
			boolean complete = true;
			
			// Discards everything if no users remain, the task was canceled, or another loader
			// already filled textures. loader is cleared only if it still refers to this task, so
			// a newer loader is not lost.
			if ((usage <= 0) || canceled || (textures != null))
			{
				jet.release();
				
				if (workingTextures != null)
				{
					for (int i = 0; i < workingTextures.length; ++i)
					{
						if (workingTextures[i] != null)
						{
							workingTextures[i].dispose();
						}
					}
					
					workingTextures = null;
				}
				
				if (loader == this)
				{
					loader = null;
				}
				
				return complete;
			}
			
			if (workingTextures == null)
			{
				workingTextures = jet.createTextures();
				
				// Filters stored by the wrappers are applied before the layers fill; this indexes
				// workingTextures by wrapper count.
				for (int i = 0; i < wrappers.length; ++i)
				{
					if ((wrappers[i].minFilter != null) && (wrappers[i].magFilter != null))
					{
						workingTextures[i].setFilter (wrappers[i].minFilter, wrappers[i].magFilter);
					}
				}
			}
			
			if (jet.loadFragment (workingTextures))
			{
				// Release any layers beyond the expected count
				if (workingTextures.length > wrappers.length)
				{
					Sys.debug (TAG, "Releasing unexpected layers: " + filename + " " + wrappers.length + " " + workingTextures.length);
					
					for (int i = wrappers.length; i < workingTextures.length; ++i)
					{
						workingTextures[i].dispose();
						workingTextures[i] = null;
					}
				}
				
				textures = workingTextures;
				workingTextures = null;
				
				if (loader == this)
				{
					loader = null;
				}
			}
			else
			{
				complete = false;
			}
			
			return complete;
		}
	}
	
	/**
	 * Its create goes through the static lookup-only load to reach the group by name and then
	 * delegates; the serializer stores only that name.
	 */
	public static class Provider implements Texture.Provider
	{
		public final String groupFilename;
		
		public Provider (String groupFilename)
		{
			this.groupFilename = groupFilename;
		}
		
		@Override
		public Texture create (String filename, Texture.Hints hints)
		{
			GroupedTextures group = GroupedTextures.load (groupFilename);
			
			return group.create (filename, hints);
		}
		
		public static class KryoSerializer extends Serializer<Provider>
		{
			@Override
			public Provider read (Kryo kryo, Input input, Class<Provider> type)
			{
				String groupFilename = input.readString();
				return new Provider (groupFilename);
			}
			
			@Override
			public void write (Kryo kryo, Output output, Provider provider)
			{
				output.writeString (provider.groupFilename);
			}
		}
	}
}
