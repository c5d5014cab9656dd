package sengine.graphics2d;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL10;
import com.badlogic.gdx.graphics.g3d.loaders.md5.MD5Animation;
import com.badlogic.gdx.graphics.g3d.loaders.md5.MD5Joints;
import com.badlogic.gdx.graphics.g3d.loaders.md5.MD5Loader;
import com.badlogic.gdx.graphics.g3d.loaders.md5.MD5Mesh;
import com.badlogic.gdx.graphics.g3d.loaders.md5.MD5Model;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import sengine.Cache;
import sengine.File;
import sengine.Sys;

public class Model{
	static final String TAG = "Model";
	
	/**For loading model animations*/
	public static class Animation{
		/**
		 * Additional information stored with a model animation.
		 */
		public static class Hints{
			/**
			 * Default transition time(to this animation) from other animations.
			 */
			public float defaultTransitionTime;
			/**
			 * Transition times from other animations.
			 */
			public HashMap<String, Float> transitionTimes;
			/**
			 * Default interrupted transition time(to this animation) from other animations.
			 */
			public float defaultInterruptedTransitionTime;
			/**
			 * Interrupted(current animation still playing) transition time from other animations.
			 */
			public HashMap<String, Float> interruptedTransitionTimes;
			/**
			 * Secondary animation to play on top of this.
			 */
			public sengine.animation.Animation animOverlay;
		}
		
		/**
		 * Used for transferring an animation for kryo serialization.
		 *
		 */
		public static class KryoSerializer extends Serializer<Animation>{
			@Override
			public Animation read(Kryo kryo, Input input, Class<Animation> type) {
				// Only the filename is written, so reading loads the animation again or takes it
				// from the cache.
				String filename = input.readString();
				return loadAnimation(filename);
			}
			@Override
			public void write(Kryo kryo, Output output, Animation animation) {
				output.writeString(animation.filename);
			}
		}
		
		static final Cache<Animation> cache = new Cache<Animation>(Animation.class){
			@Override
			protected void cacheReleased() {
				// Forces every cached animation out regardless of its reference count, then
				// empties the cache.
				for(Animation a: list()) a.release(true);
				clear();
			}
			@Override
			protected void cacheRecreated() {
				// After recreation all animations are dropped the same way so they are loaded
				// again.
				cacheReleased();
			}
		};
		
		/**
		 * Keyed by the source animation instance, compiled from the name-keyed maps in the hints.
		 */
		final HashMap<Animation, Float> transitionTimes = new HashMap<Animation, Float>();
		final HashMap<Animation, Float> interruptedTransitionTimes = new HashMap<Animation, Float>();
		public final String filename;
		final MD5Animation anim;
		public final float length;
		public final Hints hints;
		
		public static Animation read(Kryo kryo, Input input){
			return kryo.readObjectOrNull(input, Animation.class);
		}
		public static void write(Kryo kryo, Output output, Animation animation){
			kryo.writeObjectOrNull(output, animation, Animation.class);
		}
		
		Animation(String filename){
			this.filename = filename;
			anim = MD5Loader.loadAnimation(File.open(filename).read());
			// At least two frames are required because startCurrentAnim() reads frames[1].
			if(anim.frames.length < 2) throw new RuntimeException("Not enough frames for animation in: " + filename);
			// Length spans the gaps between frames: 11 frames at 0.1 s per frame give 1.0 s.
			length = anim.secondsPerFrame * (anim.frames.length - 1);
			// Remembered before the hints are compiled, so a hint naming this file, or animations
			// naming each other, finds the cache entry instead of constructing again endlessly.
			cache.remember(this, filename);
			
			Hints hints = File.getHints(filename, Hints.class, false);
			if(hints == null){
				Sys.debug(TAG, "Animation hints missing for: " + filename);
				// Without hints every transition time defaults to 0 and there is no overlay.
				this.hints = new Hints();
			} else {
				this.hints = hints;
				if(hints.transitionTimes != null) compileTransitionTimes(hints.transitionTimes, transitionTimes);
				if(hints.interruptedTransitionTimes != null) compileTransitionTimes(hints.interruptedTransitionTimes, interruptedTransitionTimes);
			}
		}
		
		/**
		 * Resolves animation names to instances, loading any not yet cached; each resolved
		 * animation is released again in release().
		 */
		static void compileTransitionTimes(HashMap<String, Float> transitionTimes, HashMap<Animation, Float> compiled){
			Set<Map.Entry<String, Float>> set = transitionTimes.entrySet();
			for(Map.Entry<String, Float> t: set){
				Animation ca = cache.get(t.getKey());
				if(ca == null) ca = new Animation(t.getKey());
				compiled.put(ca, t.getValue());
			}
		}
		
		/**
		 * Returns the stored transition time to use for an animation (from).
		 * @param fromAnimation animation animation to transition from
		 * @param interrupted whether the animation to transition from in interrupting another one currently playing
		 * @return transition time to use (when animation isn't explicitly specified a default for that animation type (interrupting or not) is used)
		 */
		public float getTransitionTime(Animation fromAnimation, boolean interrupted){
			// A null fromAnimation finds no entry and falls back to the default.
			if(interrupted){
				Float transitionTime = interruptedTransitionTimes.get(fromAnimation);
				return transitionTime == null ? hints.defaultInterruptedTransitionTime : transitionTime.floatValue();
			} else {
				Float transitionTime = transitionTimes.get(fromAnimation);
				return transitionTime == null ? hints.defaultTransitionTime : transitionTime.floatValue();
			}
		}
		
		/**
		 * @return the duration of the animation in seconds.
		 */
		public float getLength(){ return length; }
		
		/**
		 * Release the animation from memory by reducing its reference count.
		 * If there are no more references then the animation will not be accessible from the cache and memory will be reclaimed.
		 */
		public void release(){
			release(false);
		}
		public void release(boolean forced){
			// The cache release returns false while other references remain; forcing removes the
			// entry anyway.
			if(!cache.release(filename)) {
				if(!forced) return; // still referenced in cache
				Sys.debug(TAG, "Force release of model animation: " + filename);
				cache.forget(filename);
			}
			// Linked transition animations are released normally, not forced.
			for(Animation a: transitionTimes.keySet()) a.release();
			for(Animation a: interruptedTransitionTimes.keySet()) a.release();
		}
	}
	
	/**For creating and controlling model instances*/
	public static abstract class Instance implements Animatable2D, Streamable{
		/**
		 * Whether the frame set has been processed or not. Does not include color changes.
		 */
		boolean skeletonUpdated = false;
		
		final Model model;

		public final Mesh[] meshes;
		
		final MD5Joints cutoffBuffer;
		final MD5Joints skeleton;
		/**
		 * The bounding box of the instance.
		 */
		public final BoundingBox boundingBox = new BoundingBox();
		/**
		 * The pose is interpolated from prevFrame to nextFrame; a null nextFrame means nothing is
		 * playing and update() does nothing.
		 */
		MD5Joints prevFrame = null;
		MD5Joints nextFrame = null;
		Animation cAnim = null;
		/**
		 * A value of 1 marks a blend into cAnim (see overrideAnimation); otherwise it holds the
		 * frame count of cAnim.
		 */
		int animFrames = 0;
		float frameTime = 0;
		public float timeCompression = 1f;
		float animTime = 0;
		float cFrameProgress = 0;
		float cAnimProgress = 0;
		/**
		 * Called by update() when playback ends; it should start another animation through
		 * overrideAnimation(), otherwise playback stops and the last pose is kept.
		 */
		protected abstract void nextAnimation();

		/**
		 * Secondary animation for adding effects to the model.
		 * It is applied in render() with the progress of the model animation (from 0 to 1).
		 */
		sengine.animation.Animation cAnimOverlay = null;
		/**
		 * The progress of the model animation when the transition overlay animation started
		 */
		float transitionOverlayStartProgress = 0;
		
		public float getJointX(int joint){
			// Each joint takes 8 floats: 1 to 3 position, 4 to 7 orientation quaternion x, y, z,
			// w. Joint 2's x is at 17.
			return skeleton.joints[(joint<<3) + 1];
		}
		public float getJointY(int joint){
			return skeleton.joints[(joint<<3) + 2];
		}
		public float getJointZ(int joint){
			return skeleton.joints[(joint<<3) + 3];
		}
		
		/**
		 * Skins each vertex: every weight's offset is rotated by its joint's orientation, added to
		 * the joint position and scaled by bias, and the sums give the vertex. Source vertices are
		 * read from offset 2, where the first weight index and weight count sit; output writes x,
		 * y, z then skips 3 floats, a 6-float stride.
		 */
		static final void calculateVertices(final MD5Joints skeleton, float[] weights, float[] vertices, float[] verts,
			int vstride, int wstride, final BoundingBox bbox){
			float vx, vy, vz, fx, fy, fz;
			final int length = vertices.length;
			for(int voffset=2, indice=0, wi, count, j; voffset<length;){
				fx = fy = fz = 0;
				wi = (int)vertices[voffset];
				count = (int)vertices[voffset+1];
				
				// Weights take 5 floats (joint, bias, x, y, z), so this is wi*5: weight 3 starts
				// at 15.
				wi += (wi<<2);
				
				// The header's wi++ steps past z to the next weight's joint index.
				for(j=0;j < count;j++, wi++){
					final int offset = ((int)weights[wi++]<<3);
					float bias = weights[wi++];
					vx = weights[wi++];
					vy = weights[wi++];
					vz = weights[wi];

	                float ix, iy, iz, iw;
	                float tx, ty, tz, tw;
					final float qx = skeleton.joints[offset+4];
					final float qy = skeleton.joints[offset+5];
					final float qz = skeleton.joints[offset+6];
					final float qw = skeleton.joints[offset+7];
					// Rotates the offset as q * v * conjugate(q); using the conjugate as inverse
					// assumes a unit quaternion.
					ix = -qx;
					iy = -qy;
					iz = -qz;
					iw = qw;
					tw = -qx * vx - qy * vy - qz * vz;
					tx = qw * vx + qy * vz - qz * vy;
					ty = qw * vy + qz * vx - qx * vz;
					tz = qw * vz + qx * vy - qy * vx;
					vx = tx * iw + tw * ix + ty * iz - tz * iy;
					vy = ty * iw + tw * iy + tz * ix - tx * iz;
					vz = tz * iw + tw * iz + tx * iy - ty * ix;
					
					fx += (skeleton.joints[offset+1] + vx) * bias;
					fy += (skeleton.joints[offset+2] + vy) * bias;
					fz += (skeleton.joints[offset+3] + vz) * bias;
				}
				// The box grows with every skinned vertex; updateMeshes() clears it first.
				bbox.ext(fx, fy, fz);
				verts[indice++]=fx;
				verts[indice++]=fy;
				verts[indice++]=fz;
				indice+=3;
				voffset+=vstride;
			}
		}
		
		public Instance(Model model){
			this.model = model;
			// Counted so Model.release() keeps textures while instances exist; release()
			// decrements it.
			model.instances++;
			// Holds a snapshot of the current pose when an animation is overridden.
			cutoffBuffer = new MD5Joints();
			cutoffBuffer.numJoints = model.model.baseSkeleton.numJoints;
			cutoffBuffer.joints = new float[model.model.baseSkeleton.joints.length];
			skeleton = new MD5Joints();
			skeleton.joints = new float[model.model.baseSkeleton.joints.length];
			// The working skeleton starts as a copy of the bind pose, so interpolation never
			// writes into the model's base skeleton.
			System.arraycopy(model.model.baseSkeleton.joints,0, skeleton.joints,0, model.model.baseSkeleton.joints.length);
			prevFrame = skeleton;
			meshes = new Mesh[model.model.meshes.length];
			for(int i = 0; i < model.model.meshes.length ; i++){
				final MD5Mesh md5Mesh = model.model.meshes[i];
				final float[] vertices = md5Mesh.vertices;
				final short[] indices = md5Mesh.indices;
				final Mesh mesh = new Mesh(md5Mesh.indices.length, GL10.GL_TRIANGLES, true);
				mesh.setTexture(model.textures[i]);
				mesh.mesh.setIndices(indices);
				// Every index is visited, so shared vertices get their u, v more than once; source
				// vertices hold 4 floats, u and v first.
				for(int idx = 0, vidx = 0; idx < indices.length; idx++){
					short srcVidx = indices[idx];
					vidx = srcVidx*4;
					mesh.u[srcVidx] = vertices[vidx];
					mesh.v[srcVidx] = vertices[vidx+1];
				}
				meshes[i] = mesh;
			}
			// Builds the bind-pose vertices so the instance renders before any animation.
			updateMeshes(true);
		}
		
		/**
		 * Compiles the vertices of the model from the position and orientation data of it's joints.
		 * Is only re-compiled when necessary.
		 * @param force whether the model should be updated regardless of whether there is active animation data that needs compiling or not
		 */
		public void updateMeshes(boolean force){
			if(skeletonUpdated && !force) return;
			// Fraction between frames: 0.025 s into a 0.1 s frame blends 25% toward nextFrame.
			if(prevFrame != null && nextFrame != null) MD5Animation.interpolate(prevFrame, nextFrame, skeleton, cFrameProgress / frameTime);
			boundingBox.clr();
			for(int i = 0; i < meshes.length ; i++){
				final MD5Mesh md5Mesh = model.model.meshes[i];
				final Mesh mesh = meshes[i];
				final float[] weights = md5Mesh.weights;
				final float[] vertices = md5Mesh.vertices;
				final float[] frameVerts = mesh.vertices;
				final int vstride = md5Mesh.floatsPerVertex;
				final int wstride = md5Mesh.floatsPerWeight;
				calculateVertices(skeleton, weights, vertices, frameVerts, vstride, wstride, boundingBox);
				mesh.upload();
			}
			skeletonUpdated = true;
		}
		
		public void clearFrameset(){
			// Keeping nextFrame as prevFrame holds the pose where it was headed; the null
			// nextFrame then stops update().
			if(nextFrame != null) prevFrame = nextFrame;
			cAnim = null;
			animFrames = 0;
			frameTime = 0;
			animTime = 0;
			cAnimProgress = 0;
			nextFrame = null;
		}
		
		void cutoffFrameset(){
			// A copy is needed because skeleton is overwritten by every interpolation.
			System.arraycopy(skeleton.joints,0, cutoffBuffer.joints,0, cutoffBuffer.joints.length);
			nextFrame = cutoffBuffer;
			cFrameProgress = 0;
		}
		
		/**
		 * Discards the overlay animation.
		 */
		public void discardOverlay(){
			cAnimOverlay = null;
			transitionOverlayStartProgress = 0;
		}
		/**
		 * Override the currently playing animation.
		 * Clears caryover frameset to avoid playing old animation frames.
		 * Uses the transition time stored for the animation.
		 * @param anim model animation
		 */
		public void overrideAnimation(Animation anim){
			// Counts as interrupted only while an animation or blend is running (animTime not 0);
			// a null cAnim uses the defaults.
			overrideAnimation(anim, anim.getTransitionTime(cAnim, animTime != 0));
		}
		/**
		 * Override the currently playing animation.
		 * Clears carryover frameset to avoid playing old animation frames.
		 * Also allows for blend frames for the transition between current model position and model animation.
		 * @param anim model animation
		 * @param transition duration of blending into the target animation (set to 0 for none)
		 */
		public void overrideAnimation(Animation anim, float transition){
			// During a blend the old overlay keeps running, remapped in render() from its saved
			// progress fraction up to 1.
			if(transition > 0){
				// keep the overlay going through the transition from where it currently is
				if(cAnimOverlay == null || animTime == 0){
					discardOverlay();
				} else transitionOverlayStartProgress = cAnimProgress / animTime;
			}
			// Order matters: cutoffFrameset() puts the snapshot in nextFrame and clearFrameset()
			// moves it into prevFrame, so the blend starts from the current pose.
			cutoffFrameset();
			clearFrameset();
			cAnim = anim;
			if(transition > 0){
				// A single blend frame lasting the whole transition, from the snapshot to the
				// first frame; update() starts cAnim when it ends.
				animFrames = 1;
				frameTime = transition;
				animTime = transition;
				nextFrame = cAnim.anim.frames[0];
			} else startCurrentAnim();
		}
		
		void startCurrentAnim(){
			// The overlay switches to the new animation's own; two frames are needed, which the
			// Animation constructor guarantees.
			cAnimOverlay = cAnim.hints.animOverlay;
			animFrames = cAnim.anim.frames.length;
			frameTime = cAnim.anim.secondsPerFrame;
			animTime = cAnim.length;
			prevFrame = cAnim.anim.frames[0];
			nextFrame = cAnim.anim.frames[1];
		}
		
		void calcFrameSet(){
			// Needs cAnimProgress below animTime so cFrame + 1 stays in range. At 0.1 s per frame,
			// progress 0.25 gives frames 2 and 3, 0.05 s into the frame.
			final int cFrame = (int)(cAnimProgress / frameTime);
			cFrameProgress = cAnimProgress % frameTime;
			prevFrame = cAnim.anim.frames[cFrame];
			nextFrame = cAnim.anim.frames[cFrame + 1];
		}
		
		/**
		 * During call to update() the step time of the animation is scaled such that the remaining animation finishes in the intended time.
		 * @param intendedRemainingTime the amount of time (in seconds) to speed the animation to cut off at
		 */
		public void compressTime(float intendedRemainingTime){
			float remainingLength = animTime;
			if(animFrames == 1 && cAnim != null) remainingLength += cAnim.length; // need to include next animation length so the transition isn't affected
			// Factor applied to delta in update() and kept until changed: a 0.2 s blend plus a 1.0
			// s animation, 0.1 s done, 0.55 s intended gives 2.
			timeCompression = (remainingLength - cAnimProgress)/intendedRemainingTime;
		}
		
		/**
		 * Advance in time by delta and calculate positions and orientations of the joints.
		 * This method does not compile vertices.
		 * @param delta the amount of time passed (in seconds) since the previous call to render() or update(), whichever is more recent.
		 */
		public void update(float delta){
			// Negative deltas are ignored.
			if(delta < 0 || nextFrame == null) return;
			delta*=timeCompression;
			cFrameProgress += delta;
			cAnimProgress += delta;
			if(cFrameProgress >= frameTime){
				if(cAnimProgress >= animTime){
					// Loops so one large delta can pass through several animations, carrying the
					// leftover time into each.
					do {
						cAnimProgress-=animTime;
						cFrameProgress = cAnimProgress;
						// A finished animation, or a blend with no target, asks the subclass for
						// the next one; a finished blend starts cAnim itself.
						if(animFrames != 1 || cAnim == null){
							animTime = 0;
							nextFrame = null;
							final float leftover = cAnimProgress;
							nextAnimation();
							if(nextFrame == null){ clearFrameset(); return; }
							// overrideAnimation() zeroed the progress; the leftover carries on.
							cAnimProgress = cFrameProgress = leftover;
						} else startCurrentAnim();
					} while(cAnimProgress >= animTime);
					// Frames only need recalculating once the leftover is past the first frame;
					// otherwise the pair set on start is right.
					if(cFrameProgress >= frameTime) calcFrameSet();
				} else calcFrameSet();
			}
			// Marks the pose dirty so render() recompiles the vertices.
			skeletonUpdated = false;
		}
		
		/**
		 * Compiles the verts if necessary and renders the meshes.
		 * Also applies the overlay animation if there is one.
		 * @param renderTime delta of time since the last frame was rendered (in seconds)
		 */
		public void render(float renderTime){
			if(cAnimOverlay != null) {
				// Overlay progress is 1 when stopped; during a blend it runs from the saved start
				// to 1, so start 0.6 halfway through gives 0.8.
				if(nextFrame == null) cAnimOverlay.apply(renderTime, 1, this);
				else if(animFrames == 1) cAnimOverlay.apply(renderTime, transitionOverlayStartProgress + cAnimProgress/animTime*(1-transitionOverlayStartProgress), this);
				else cAnimOverlay.apply(renderTime, cAnimProgress/animTime, this);
			}
			// Animation color lasts one frame: it is pushed to the meshes, then color resets to
			// the base, so overlays must set it each frame through color().
			if(usingAnimColor){
				for(int i=0;i<meshes.length;i++) meshes[i].color().set(color);
				usingAnimColor = false;
				usingBaseColor = false;
				color.r = baseColor.r;
				color.g = baseColor.g;
				color.b = baseColor.b;
				color.a = baseColor.a;
			} else if(!usingBaseColor){
				// usingBaseColor tracks whether the meshes already hold the base color, so it is
				// not set again every frame.
				for(int i=0;i<meshes.length;i++) meshes[i].color().set(baseColor);
				usingBaseColor = true;
			}
			updateMeshes(false);
			for(int i=0;i<meshes.length;i++) meshes[i].render();
		}
		
		/**
		 * Releases all resources of this object.
		 */
		public void release(){
			for(int i=0;i<meshes.length;i++){
				Mesh mesh =meshes[i];
				mesh.release();
			}
			// The model itself is not released here, but the last instance of a model already
			// released frees its textures.
			if(--model.instances == 0 && model.released)
				for(Texture texture: model.textures) texture.release();
		}
		
		final Color color = new Color(1,1,1,1);
		final Color baseColor = new Color(1,1,1,1);
		boolean usingAnimColor = false;
		boolean usingBaseColor = true;
		
		@Override
		public void translate(float x, float y){
			Matrices.modelView.translate(x, y, 0);
		}
		@Override
		public void rotate(float rotate){
			// Rotation is about -Z, so the angle turns opposite to a rotation about +Z.
			Matrices.modelView.rotate(0,0,-1, rotate);
		}
		@Override
		public void scale(float x, float y){
			Matrices.modelView.scale(x, y, 1);
		}
		@Override
		public Color color() {
			// Any call, even just to read, makes render() apply this color for one frame.
			usingAnimColor = true;
			return color;
		}
		/**
		 * This method is for setting the initial base color (that is to be combined with the animation color)
		 * for an animation.
		 * @param color color that is used as the base color to be applied to the meshes
		 */
		public void colorBase(Color color){
			this.color.r = baseColor.r = color.r;
			this.color.g = baseColor.g = color.g;
			this.color.b = baseColor.b = color.b;
			this.color.a = baseColor.a = color.a;
			// Makes render() push the new base color to the meshes.
			usingBaseColor = false;
		}		
		public void colorBase(float r, float g, float b, float a){
			color.r = baseColor.r = r;
			color.g = baseColor.g = g;
			color.b = baseColor.b = b;
			color.a = baseColor.a = a;
			usingBaseColor = false;
		}
		public void colorBaseA(float a){
			color.a = baseColor.a = a;
			usingBaseColor = false;
		}
		public Color getColor() {
			return color;
		}
		public Color getBaseColor(){
			return baseColor;
		}
		@Override
		public float getLength(){
			Vector3 v = boundingBox.getDimensions();
			// Height over width of the bounding box; a zero-width box gives an infinite or NaN
			// result.
			return v.y/v.x;
		}
		@Override
		public void load() {
			for(int i=0;i<meshes.length;i++) meshes[i].load();
		}
		@Override
		public boolean isLoaded() {
			for(int i=0;i<meshes.length;i++) if(!meshes[i].isLoaded()) return false;
			return true;
		}
		@Override
		public void ensureLoaded() {
			for(int i=0;i<meshes.length;i++) meshes[i].ensureLoaded();
		}
	}
	
	/**
	 * Used for transferring a model for kryo serialization.
	 *
	 */
	public static class KryoSerializer extends Serializer<Model>{
		@Override
		public Model read(Kryo kryo, Input input, Class<Model> type) {
			String filename = input.readString();
			// Only the filename is written; reading goes through the cache.
			return Model.load(filename);
		}
		@Override
		public void write(Kryo kryo, Output output, Model model) {
			output.writeString(model.filename);
		}
	}
	
	static final Cache<Model> cache = new Cache<Model>(Model.class){
		@Override
		protected void cacheReleased() {
			// Forces every cached model out regardless of its reference count, then empties the
			// cache.
			for(Model a: list()) a.release(true);
			clear();
		}
		@Override
		protected void cacheRecreated() {
			cacheReleased();
		}
	};
	int instances = 0;
	/** Set once the last reference is released; textures kept for instances go with the last one. */
	boolean released = false;
	public final String filename;
	final MD5Model model;
	final Texture[] textures;
	
	public static Model read(Kryo kryo, Input input){
		return kryo.readObjectOrNull(input, Model.class);
	}
	public static void write(Kryo kryo, Output output, Model model){
		kryo.writeObjectOrNull(output, model, Model.class);
	}
	public static Animation loadAnimation(String filename){
		Animation a = Animation.cache.get(filename);
		return a == null ? new Animation(filename) : a;
	}
	Model(String filename){
		this.filename = filename;
		this.model = MD5Loader.loadModel(File.open(filename).read(), false);
		textures = new Texture[model.meshes.length];
		// One texture per mesh, loaded from the mesh's shader name and indexed like the meshes.
		for(int i = 0; i < model.meshes.length; i++) textures[i] = Texture.load(model.meshes[i].shader);
	}

	/**
	 * Release the model from memory by reducing its reference count.
	 * If there are no more references then the model will not be accessible from the cache and memory will be reclaimed.
	 */
	public void release(){
		release(false);
	}
	public void release(boolean forced){
		if(!cache.release(filename)) {
			if(!forced) return; // still referenced in cache
			Sys.debug(TAG, "Force release of model: " + filename);
			cache.forget(filename);
		}
		released = true;
		// Textures stay while instances exist unless forced.
		if(instances > 0){
			Sys.debug(TAG, "Unable to release model as there are still " + instances + " instances for: " + filename);
			if(forced) Sys.debug(TAG, "Force release of model with active instances for: " + filename);
			else return;
		}
		for(Texture texture: textures) texture.release(forced);
		// After a forced release with live instances the count is reset.
		instances = 0;
	}
	
	/**
	 * Retrieves a handle to the model from the cache (loads it if it cannot be found).
	 * The model handle is added to the cache (if necessary) so other resources have access to it without providing a handle.
	 * @param filename filename of the model
	 * @return in-memory model handle
	 */
	public static Model load(String filename){
		Model model = cache.get(filename);
		if(model == null){
			model = new Model(filename);
			cache.remember(model, filename);
		}
		return model;
	}

}
