package sengine.graphics2d;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GLCommon;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Matrix4;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.ArrayList;

import sengine.Cache;
import sengine.File;
import sengine.Sys;

/**
 * Asset for on-screen text.
 * 
 * Text is fitted into a box of width 1 and the given length (height),
 * preserving the aspect ratio.
 */
public class Font implements Animatable2D {
	static final String GDX_FONT = "@libgdx/font";
	static final String TAG = Font.class.getSimpleName();
	
	
	// cache
	static final Cache<BitmapFont> cache = new Cache<BitmapFont>(BitmapFont.class) {
		@Override
		protected void cacheRecreated() {
			cacheReleased();
		}
		
		@Override
		protected void cacheReleased() {
			for(BitmapFont f : list()) {
				f.dispose();
			}
			this.clear();
			// Tracked Font objects keep pointing at their disposed BitmapFont, and invalidateFonts
			// no longer reaches them.
			fonts.clear();
		}
	};
	
	/**
	 * Every live Font object. invalidateFonts reloads the BitmapFont of each entry, and release or
	 * a cache release removes entries.
	 */
	static final ArrayList<Font> fonts = new ArrayList<Font>();
	
	/** Horizontal alignment of the text. */
	public static enum Alignment {LEFT, CENTER, RIGHT};
	/** Font alignment from the y side */
	public static enum HAlignment {TOP, CENTER, BOTTOM};
	
	/**
	 * Position, size and alignment of a rendered text.
	 */
	public static class Style {	
		public final float x,y,size,length;
		public final Alignment alignment;
		public final HAlignment hAlignment;

		public Style(float x, float y, float size, float length, Alignment alignment) {
			this(x,y,size,length,alignment,HAlignment.CENTER);
		}

		public Style(float x, float y, float size, float length, Alignment alignment, HAlignment hAlignment) {
			super();
			this.x = x;
			this.y = y;
			this.size = size;
			this.length = length;
			this.alignment = alignment;
			this.hAlignment = hAlignment;
		}
	}
	
	public static Font read(Kryo kryo, Input input){
		return kryo.readObjectOrNull(input, Font.class);
	}
	
	public static void write(Kryo kryo, Output output, Font font){
		kryo.writeObjectOrNull(output, font, Font.class);
	}
	
	/** Get font, null for the default libgdx font */
	static BitmapFont getBitmapFont(String font){
		// A null name maps to the GDX_FONT cache key, so the built-in font is shared like any file
		// font.
		boolean gdxfont = false;
		
		if(font == null) {
			font = GDX_FONT;
			gdxfont = true;
		}
		
		// Cache hits also reach the texture filter setup below, so every lookup reapplies the
		// current default filters.
		BitmapFont rt = cache.get(font);
		if(rt == null){
			FileHandle fntHandle;
			FileHandle pngHandle;
			
			if(gdxfont) {
				rt = new BitmapFont();
			} else {
				// A file font needs name.fnt plus its page image, which is read from name.pngraw
				// on iOS and from name.png elsewhere.
				fntHandle = File.open(font+".fnt");
				if (Gdx.app.getType() == Application.ApplicationType.iOS) {
					pngHandle = File.open(font+".pngraw");
				} else {
					pngHandle = File.open(font+".png");
				}
				
				// A missing file throws instead of returning null.
				if(!fntHandle.exists()||!pngHandle.exists()){
					throw new RuntimeException("Failed to load font file: "+font);
				}
				
				rt = new BitmapFont(fntHandle,pngHandle,false);
			}
			
			cache.remember(rt,font);
		}
		
		// load up
		rt.getRegion().getTexture()
			.setFilter(Texture.defaultMinFilter, Texture.defaultMagFilter);	
		
		return rt;
	}
	
	/** reset font */
	public static void invalidateFonts(){
		// Everything is disposed and dropped first, so the loop below rebuilds each font from its
		// files instead of getting the old cached object back.
		for(BitmapFont f : cache.list()) {
			f.dispose();
		}
		cache.clear();
		
		for(Font f : fonts) {
			f.font = getBitmapFont(f.filename);
		}
	}
	

	public static class KryoSerializer extends Serializer<Font> {
		@Override
		public Font read(Kryo kryo, Input input, Class<Font> cls) {
			// Field order must match write: the filename, then the base color r, g, b, a.
			String filename = input.readString();

			Font font = new Font(filename);			
			// The stored color becomes both the base and the current render color.
			font.color.r = font.baseColor.r = input.readFloat();
			font.color.g = font.baseColor.g = input.readFloat();
			font.color.b = font.baseColor.b = input.readFloat();
			font.color.a = font.baseColor.a = input.readFloat();
			
			return font;
		}

		@Override
		public void write(Kryo kryo, Output output, Font font) {
			output.writeString(font.filename);
			output.writeFloat(font.baseColor.r);
			output.writeFloat(font.baseColor.g);
			output.writeFloat(font.baseColor.b);
			output.writeFloat(font.baseColor.a);
		}
	}
	
	/*
	 * OBJECT - SPECIFIC
	 */
	
	/* libgdx font */
	BitmapFont font = null;
	final Color color = new Color(1.0f,1.0f,1.0f,1.0f); // actual color of the render
	final Color baseColor = new Color(1.0f,1.0f,1.0f,1.0f); // base
    boolean usingAnimColor = false; // using animColor, reset when it is done

	final String filename;
	
	/** create font */
	public Font(String font){
		filename = font;
		
		// If the font files are missing this throws, and the object is never added to fonts.
		this.font = getBitmapFont(font);
		
		fonts.add(this);
	}

	
	/**
	 * Shares the cached BitmapFont for the same filename but copies no color, so the new object
	 * starts white.
	 */
	public Font instantiate(){
		return new Font(this.filename);
	}
	
	/** Default libgdx font. */
	public Font() {this(null);}

	
	/**
	 * Render the text within the string style.
	 */
	public final float render(String text, Style style){
		// Translate comes before scale, so style.x and style.y are in the outer space and
		// style.size scales the unit-wide box. The pop undoes both.
		Matrices.push();
		
		Matrix4 m = Matrices.modelView;
		m.translate(style.x,style.y, 0);
		m.scale(style.size,style.size,style.size);
		
		float h = render(text,style.alignment,style.hAlignment,style.length);
		
		Matrices.pop();
		
		return h;
	}


	/**
	 * Render text at current position & tfm in model view matrix, vertically centered.<br>
	 * 
	 * @param text
	 * 					Text to render.
	 * @param alignment
	 * 					Alignment of the text.
	 * @param length
	 * 			The height of the text box, relative to a width of 1.
	 * @return
	 * 			Height of render.
	 */
	public final float render(String text, Alignment alignment, float length) {
		return render(text,alignment,HAlignment.CENTER,length);	
	}
	
	/** Wrap text such that it fits the length determined via height/width. */
	public final String wrap(String text, float length){
		// Runs of line breaks are split as one, so blank lines disappear from any wrapped result.
		String[] lines = text.split("[\\r\\n]+");
		
		// One batch per source line. Wrapping only adds lines inside a batch and never moves words
		// across source lines.
		ArrayList<ArrayList<String>> expanded = new ArrayList<>(lines.length);

		for(int s = 0; s < lines.length; s++){
			ArrayList<String> batch = new ArrayList<>();
			batch.add(lines[s]);
			
			expanded.add(batch);
		}
		
		
		// Returned unchanged if the unwrapped text is already taller than length allows.
		String lastString = text;
		
		while(true){
			// wrap
			String wrappedExpand = "";
			for(int s = 0; s < lines.length; s++){
				ArrayList<String> batch = expanded.get(s);
				wrappedExpand += batch.get(0);
	
				for(int s1 = 1; s1 < batch.size(); s1++){
					wrappedExpand += '\n'+batch.get(s1);
				}
				
				if(s<lines.length-1) wrappedExpand += '\n';
			}
			
			// A copy, since getBounds below reuses the font's one bounds object.
			BitmapFont.TextBounds bounds = new BitmapFont.TextBounds(font.getMultiLineBounds(wrappedExpand));
			
			// Height per unit width; for example, 200 wide by 40 high gives 0.2. Each wrap step
			// raises it, and the result is the last layout that did not exceed length.
			float lLength = bounds.height / bounds.width;
			if(lLength > length) break;
			
			lastString = wrappedExpand;

			// find word to swap
			String longestLine = null;
			ArrayList<String> longestLineBatch = null;
			int longestLineIndex = -1;
			float longestLineLength = -1f;
			for(int s = 0; s < lines.length; s++){
				ArrayList<String> batch = expanded.get(s);

				for(int s1 = 0; s1 < batch.size(); s1++){
					String line = batch.get(s1);

					BitmapFont.TextBounds bound = font.getBounds(line);

					// Dividing every width by the same total keeps the raw width order. On a tie
					// the first widest line wins.
					float len = bound.width/bounds.width;
					
					if(len > longestLineLength) {
						longestLine = line;
						longestLineBatch = batch;
						longestLineIndex = s1;
						longestLineLength = len;
					}
				}
			}
			
			// expand until all words
			String[] words = longestLine.split("\\s+");
			
			// A widest line that is a single word cannot shrink, so wrapping ends here.
			if(words.length == 1) break;
			
			// remove last word and push it to the next line
			String toPush = words[words.length-1];
			
			{
				// The line is rebuilt with single spaces, so any run of whitespace inside it
				// collapses.
				String shortenedLine = words[0];
				for(int s = 1; s < words.length-1; s++){
					shortenedLine += ' ' + words[s];
				}
				
				longestLineBatch.set(longestLineIndex, shortenedLine);
			}

			// determine what to do to move word to next line...
			if(longestLineIndex+1 == longestLineBatch.size()){
				longestLineBatch.add(toPush);
				continue;
			}

			// append the word to next line
			{
				String nextLineStr = longestLineBatch.get(longestLineIndex+1);
				longestLineBatch.set(longestLineIndex+1, toPush+' '+nextLineStr);
			}
		}
		
		return lastString;
	}
	
	/** 
	 * Get text bounds set up appropriately (assume uniform scaled) with
	 * given length.<br>
	 * 
	 * The bounds are scaled to fit a width of 1 and the given height.
	 */
	public final BitmapFont.TextBounds getTextBounds(String text, float length){
		// Fits inside width 1 by length using the tighter side. For example, 200 by 50 with length
		// 0.5 gives scales 0.005 and 0.01, and the smaller one yields 1 by 0.25.
		BitmapFont.TextBounds bounds = font.getMultiLineBounds(text);

		// getting original scale
		float scale_x = 1.0f/bounds.width;
		float scale_y = length/bounds.height;
		float scale = scale_x<scale_y?scale_x:scale_y;

		// scale
		bounds.width *= scale;
		bounds.height *= scale;
		
		return bounds;
	}
	
	/**
	 * Render text at current position & tfm in model view matrix.<br>
	 * 
	 * @param text
	 * 			Text to render.
	 * @param alignment
	 * 			Alignment of the text.
	 * @param hAlignment
	 * 			Alignment of the text in height.
	 * @param length
	 * 			The height of the text box, relative to a width of 1.
	 * @return
	 * 			Height of render.
	 */
	public final float render(String text, Alignment alignment, HAlignment hAlignment, float length) {
		
		GLCommon gl = Gdx.gl;
		
		Matrices.push();
		
		Matrix4 c = Matrices.c;
		
		// scale bounds
		BitmapFont.TextBounds bounds = font.getMultiLineBounds(text);
		
		// getting original scale
		float scale_x = 1.0f/bounds.width;
		float scale_y = length/bounds.height;
		float scale = scale_x<scale_y?scale_x:scale_y;
		
		float x_adjust = 0.0f;
		{ // align x
			switch (alignment) {
			case CENTER:
				// For example, a fitted width of 0.6 leaves 0.4 spare: CENTER shifts by 0.2 and
				// RIGHT by 0.4.
				x_adjust = (1.0f - bounds.width * scale) / 2.0f;
				break;
			case RIGHT:
				x_adjust = 1.0f - bounds.width * scale;
				break;
			case LEFT: {}
			}
		}
		float y_adjust = 0.0f;
		{// align y
			switch (hAlignment) {
			case BOTTOM:
				// The offsets are negative and move the text down from the box top. BOTTOM shifts
				// by the whole unused height.
				y_adjust = (length - bounds.height * scale);
				y_adjust = (-1) * y_adjust;
				break;
			case TOP: {
				y_adjust = 0.0f;
				break;
			}
			default: { // center in else cases
				y_adjust = (-1) * (length - bounds.height * scale) / 2.0f;
			}
			}
		}
		
		// go to texture vertex data
		c.translate(x_adjust, y_adjust, 0.0F);
		c.scale(scale, scale, scale);

		// start rendering	
		font.setColor(this.color); // set color of text...
		
		// The color, including any change made through color(), was already handed to the font
		// above, so an animated color lasts for this one render.
		if( usingAnimColor ){ // if using AnimColor. reset color base
			this.color.r = baseColor.r;
			this.color.g = baseColor.g;
			this.color.b = baseColor.b;
			this.color.a = baseColor.a;
			
			usingAnimColor = false;
		}
		
		Sys.sb.setProjectionMatrix(Matrices.projection);
		Sys.sb.setTransformMatrix(Matrices.modelView);
		
		Sys.sb.begin();
			font.drawMultiLine(Sys.sb,text,0,0);
		Sys.sb.end();
		
		// reset states due to incompatibility with gdx font program
		Shaders.currentShader = null; // reset gpu
		gl.glEnable(GL20.GL_TEXTURE_2D);
    	if(Sys.sb.isBlendingEnabled()){
    		gl.glEnable(GL20.GL_BLEND);
    	}
		
		Matrices.pop();
		
		// Distance from the box top to the bottom of the text. For example, length 0.5 with fitted
		// height 0.25 and CENTER gives y_adjust -0.125 and returns 0.375.
		return -y_adjust+bounds.height*scale;
	}
	
	/** release resources, specify whether to dispose even if the font is still shared */
	public void release(boolean force){
		// Untracked first, so invalidateFonts stops reloading this object even if its BitmapFont
		// stays cached.
		fonts.remove(this);
		
		// reused by others, redirect resources; the default font is cached under GDX_FONT
		String name = (filename == null) ? GDX_FONT : filename;
		if(!cache.release(name)) {
			if(force)
				cache.forget(name);
			else
				return;
		}
		
		font.dispose();
	}
	
	public void release(){
		release(false);
	}


	/*
	 * ANIMATION METHODS
	 */

	/* translate in model view matrix */
	@Override
	public void translate(float x, float y) {
		Matrices.modelView.translate(x,y,0f);
	}
	
	@Override
	public void rotate(float a) {
		Matrices.modelView.rotate(0, 0, -1, a);
	}


	@Override
	public void scale(float x, float y) {
		Matrices.modelView.scale(x, y, 1f);
	}


	@Override
	public Color color() {
        // set using animColor, must call at last after all color base set
        usingAnimColor = true;
		// Changes to the returned color hold for the next render only. That render then restores
		// the color from baseColor.
		return this.color; // use modifier for final render
	}
	
	/*
	 * STATE MANIPULATION METHODS
	 */

	/**
	 * Set current state as the state to be modified by
	 * color and animation.
	 */
	public void colorBase(Color color){
		// Setting both makes this the value that render restores after an animated color.
		this.color.r = baseColor.r = color.r;
		this.color.g = baseColor.g = color.g;
		this.color.b = baseColor.b = color.b;
		this.color.a = baseColor.a = color.a;
	}


	public void colorBase(float r,float g,float b,float a){
		this.color.r = baseColor.r = r;
		this.color.g = baseColor.g = g;
		this.color.b = baseColor.b = b;
		this.color.a = baseColor.a = a;
	}

	public void colorBaseA(float a){
		this.color.a = baseColor.a = a;
	}

	@Override
	public float getLength() {
		// Text is always fitted into a box of width 1.
		return 1f;
	}
}
