/*
 * Streams a single texture from its own file through TextureJET, with no sharing. load marks the
 * texture used and starts an async TextureLoader, ensureLoaded finishes a loader synchronously,
 * and unload disposes the texture and cancels any loader. Only the first streamed layer is kept.
 */
package sengine.graphics2d;

import sengine.Processor;
import sengine.Sys;

public class IndependentTexture extends Texture
{
	static final String TAG = "IndependentTexture";
	
	TextureLoader loader = null;
	com.badlogic.gdx.graphics.Texture texture = null;
	
	com.badlogic.gdx.graphics.Texture.TextureFilter minFilter = defaultMinFilter;
	com.badlogic.gdx.graphics.Texture.TextureFilter magFilter = defaultMagFilter;
	
	boolean used = false;
	
	public IndependentTexture (String filename, Texture.Hints hints)
	{
		super (filename, hints);
		
		if (hints.useMipMapping)
		{
			Sys.debug (TAG, "MipMapping currently not supported for IndependentTextures: " + filename);
		}
	}
	
	@Override
	public boolean isLoaded()
	{
		// Unlike a grouped wrapper, this depends only on the GPU texture existing.
		return (texture != null);
	}
	
	@Override
	public void load()
	{
		// Repeated loads do nothing until unload clears used.
		if (used)
		{
			return;
		}
		
		used = true;
		
		if (loader == null)
		{
			loader = new TextureLoader();
			loader.start();
		}
	}
	
	@Override
	public void ensureLoaded()
	{
		tLastUsed = Sys.getTime();
		
		if (texture == null)
		{
			used = true;
			
			if (loader == null)
			{
				loader = new TextureLoader();
			}
			
			loader.finish();
		}
	}
	
	@Override
	public void unload()
	{
		// Clearing used also makes a loader that is still streaming discard its work in
		// completeSync if it runs again.
		if (texture != null)
		{
			texture.dispose();
			texture = null;
		}
		
		if (loader != null)
		{
			loader.cancel();
			loader = null;
		}
		
		used = false;
	}
	
	@Override
	public boolean bind()
	{
		if (texture == null)
		{
			return false;
		}
		
		texture.bind();
		return true;
	}
	
	@Override
	public void setFilter (com.badlogic.gdx.graphics.Texture.TextureFilter minFilter,
		com.badlogic.gdx.graphics.Texture.TextureFilter magFilter)
	{
		this.minFilter = minFilter;
		this.magFilter = magFilter;
		
		if (texture != null)
		{
			texture.setFilter (minFilter, magFilter);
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
	
	class TextureLoader extends Processor.Task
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
			// Reads the texture's own file directly, using the size and premultiplied-alpha hints.
			jet = new TextureJET (filename, hints.size, hints.pma);
		}
		
		@Override
		protected boolean completeSync()
		{
			boolean complete = true;
			
			// Discards work if the texture was unloaded, canceled or is already present, and
			// clears loader only if it still refers to this task.
			if (!used || canceled || (texture != null))
			{
				jet.release();
				
				if (workingTextures != null)
				{
					for (int i = 0; i < workingTextures.length; ++i)
					{
						workingTextures[i].dispose();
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
				
				if ((minFilter != null) && (magFilter != null))
				{
					workingTextures[0].setFilter (minFilter, magFilter);
				}
			}
			
			if (jet.loadFragment (workingTextures))
			{
				// The first layer becomes the texture and any further layers are disposed.
				texture = workingTextures[0];
				
				if (workingTextures.length > 1)
				{
					Sys.debug (TAG, "Releasing unexpected layers: " + filename + " " + workingTextures.length);
					
					for (int i = 1; i < workingTextures.length; ++i)
					{
						workingTextures[i].dispose();
					}
				}
				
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
}
