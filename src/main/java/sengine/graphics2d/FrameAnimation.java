package sengine.graphics2d;

/**
 * 
 * A frame animation.<br>
 * 
 * 
 * An animation consists of,<br>
 * 1) what to render.<br>
 * 2) useful stats such as time interval and length.<br>
 * 
 *
 */
public class FrameAnimation {
	static final String TAG = FrameAnimation.class.getSimpleName();

	/**
	 * Plain animation right now.<br>
	 * 
	 * Contains a list of textures to render,<br>
	 * and time per frame.<br>
	 */
	public static class Animation {
		/** textures to render */
		public final Texture[] frames;
		public final float tInterval;
		
		/** _max_ time length of animaton */
		public float getLength(){
			// For example, 4 frames at 0.25 give 1.0.
			return frames.length*tInterval;
		}
		
		/** animator constructor */
		public Animation(Texture[] frames, float tInterval){
			this.frames = frames;
			this.tInterval = tInterval;
		}
		
		/** animating a set of frames */
		public Animation(String[] sources, float tInterval){
			this.frames = new Texture[sources.length];
			for(int c = 0; c < sources.length; c++){
				frames[c] = Texture.load(sources[c]);
			}
			
			this.tInterval = tInterval;
		}
	}
	
	/**
	 * ANIMATE RENDERER
	 * 
	 * This is what plays the animation here.
	 * When an animation ends, {@link #nextAnimation()} is called to queue the next one.<br>
	 * 
	 */
	public static abstract class Player {
		public float timeCompression = 1f; 
		Animation anim = null; // the current animation
		
		float progress = 0f; // time into the current animation
		int frame = -1;
		
		public void overrideAnimation(Animation anim){
			// Frame -1 means apply sets no texture until the next update.
			this.frame = -1;
			this.progress = 0f;
			this.anim = anim;
		}
		
		public Animation getCurrentAnim(){return anim;}
		
		public void update(float delta){
			if(anim == null) return;

			progress+=delta;
			while(true){
				// For example, tInterval 0.1 with 3 frames and progress 0.35 gives frame 3, which
				// is past the end, with 0.05 excess.
				frame = (int)(progress/anim.tInterval);
				if(frame < anim.frames.length) return;

				// animation finished, carry the excess time over to the next one
				float excess = progress-anim.getLength();
				progress = 0f;
				anim = null;
				frame = -1;
				// nextAnimation should set anim, for example through overrideAnimation. The excess
				// then carries into it, and one update can pass through several short animations.
				// Leaving anim null stops playback.
				nextAnimation();
				if( anim == null ) break;
				
				progress = excess;
			}
		}
		
		public void apply(Mesh mesh, float renderTime) { // copy frame...
			if( frame != -1 ) {
				Texture t = anim.frames[frame];
				mesh.setTexture(t);
			}
		}
		
		protected abstract void nextAnimation();
	}
}
