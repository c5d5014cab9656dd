/*
 * Serializes a graph of objects with Kryo into a stream that can be read back one object at a
 * time. encode gives each referenced object other than null, implied objects and wrapper values
 * its own id and byte slice, writing references as small integer tokens, and records for each
 * top-level object the order in which its dependencies must be decoded. KryoMassDecoder reads the
 * header, tables and byte mass at construction, then decodeObject decodes an object on first
 * request, recursing through tokens, and caches it in objs. Both sides use
 * ExhaustiveClassResolver, and the encoder's registration table is written so the decoder assigns
 * the same class ids.
 */
package sengine.utils;

import com.esotericsoftware.kryo.ClassResolver;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.IntMap;
import com.esotericsoftware.kryo.util.MapReferenceResolver;
import com.esotericsoftware.kryo.util.Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import sengine.File;
import sengine.Processor;
import sengine.Sys;

public class MassDecoder {

	/**
	 * Tokens written in place of a nested object: 0 is null, 1 means the value follows inline, and
	 * object id n is written as n + ID_OFFSET, so id 5 becomes 7.
	 */
	static final int ID_NULL = 0;
	static final int ID_INLINED = 1;
	static final int ID_OFFSET = 2;
	
	static final String TAG = MassDecoder.class.getSimpleName(); 
	
	/**
	 * Never serialized, only referenced: the entry at index k is written as token -k-1, so
	 * void.class here is -1; encoder and decoder must pass the same array in the same order.
	 */
	public static final Object[] defaultImpliedObjects = {void.class};
	final KryoMassDecoder kryo;
	
	/**
	 * Primitive names such as "int" from Class.getName need explicit cases because Class.forName
	 * does not resolve them.
	 */
	static final Class<?> parseClassName(String name) throws ClassNotFoundException {
		return
				(name.equals("byte")) ? byte.class : (
				(name.equals("short")) ? short.class : (
				(name.equals("int")) ? int.class : (
				(name.equals("long")) ? long.class : (
				(name.equals("char")) ? char.class : (
				(name.equals("float")) ? float.class : (
				(name.equals("double")) ? double.class : (
				(name.equals("boolean")) ? boolean.class : (
				(name.equals("void")) ? void.class : Class.forName(name)))))))));
	}
	
	public MassDecoder(Input s) {
		this(s, defaultImpliedObjects, true, Sys.highStackProcessor, File.threadedDecoding);
	}
	public MassDecoder(Input s, Object[] impliedObjects) {
		this(s, impliedObjects, true, Sys.highStackProcessor, File.threadedDecoding);
	}
	public MassDecoder(Input s, boolean selectiveDecoding) {
		this(s, defaultImpliedObjects, selectiveDecoding, Sys.highStackProcessor, File.threadedDecoding);
	}
	public MassDecoder(Input s, Object[] impliedObjects, boolean selectiveDecoding) {
		this(s, impliedObjects, selectiveDecoding, Sys.highStackProcessor, File.threadedDecoding);
	}
	
	/**
	 * With selectiveDecoding off, every object, accessible or not, is decoded right away in id
	 * order, so later get calls only hit the cache.
	 */
	public MassDecoder(Input s, Object[] impliedObjects, boolean selectiveDecoding, 
			Processor highStackProcessor, Collection<Class<?>> threadedDecodingClasses) {
		kryo = new KryoMassDecoder(s, impliedObjects, highStackProcessor, threadedDecodingClasses);
		if(selectiveDecoding) return;
		long tStartDecoding = System.nanoTime();
		for(int i=0; i<kryo.objs.length; i++)
			kryo.decodeObject(i);
		double elapsed = (System.nanoTime() - tStartDecoding) / 1000000d;
		Sys.debug(TAG, "Decoded all " + kryo.objs.length + " objects in " + elapsed + "ms");
	}
	
	public Object get(int id) {
		return kryo.decodeObject(id);
	}
	
	/**
	 * @param definedSerializers Predefined serializers for some complex classes.
	 * If serializer class is null, then {@link Kryo#getDefaultSerializer(Class)} will be used. 
	 */
	public static void encode(Output s, Object[] objects, Map<Class<?>, Class<? extends Serializer>> definedSerializers) {
		encode(s, objects, defaultImpliedObjects, definedSerializers);
	}
	
	/**
	 * @param definedSerializers Predefined serializers for some complex classes.
	 * If serializer class is null, then {@link Kryo#getDefaultSerializer(Class)} will be used. 
	 */
	public static void encode(
			Output s, 
			Object[] objects,
			Object[] impliedObjects,
			Map<Class<?>, Class<? extends Serializer>> definedSerializers
	) {
		// The given objects take ids 0 to length-1, so get(i) returns objects[i];
		// definedSerializers are registered before any object is written.
		KryoMassEncoder kryo = new KryoMassEncoder(objects, impliedObjects);
		for(Map.Entry<Class<?>, Class<? extends Serializer>> entry : definedSerializers.entrySet()) {
			Class<?> serialized = entry.getKey();
			Class<? extends Serializer> serializer = entry.getValue();
			if(serializer != null)
				kryo.register(serialized, kryo.newSerializer(serializer, serialized));
			else
				kryo.register(serialized);
		}
		
		// One reusable buffer starting at 4 KB; it is cleared after each object, so each entry of
		// encoded holds exactly one object's bytes.
		Output objectOutput = new Output(1024*4, Integer.MAX_VALUE);
		
		// objects.count == childs.count
		ArrayList<byte[]> encoded = new ArrayList<>();
		// kryo.objs grows while writing, since each newly met reference gets the next id, so the
		// size is re-read on every pass; every discovered object is written, and encoded stays
		// indexed by id.
		for(int i=0; i<kryo.objs.size(); i++) {
			Object o = kryo.objs.get(i);
			try {
				kryo.writeClassAndObject(objectOutput, o);
			} catch(Exception e) {
				throw new RuntimeException(
						"Failed to encode object [" + i + "]: " + o + " " + (o == null ? null : o.getClass().getName()), 
						e
				);
			}
			objectOutput.flush();
			byte[] data = Arrays.copyOf(objectOutput.getBuffer(), objectOutput.total());
			objectOutput.clear();
			encoded.add(data);
		}
		
		int totalSize = 0;
		ArrayList<ArrayList<Integer>> maps = new ArrayList<>();
		HashSet<Integer>
			buildingCache = new HashSet<>(),
			writtenCache = new HashSet<>();
		// Each accessible object gets a list of the objects it reaches, children before parents;
		// caches are reset per object, so a shared object can appear in several lists.
		for(int i=0; i<objects.length; i++) {
			ArrayList<Integer> map = new ArrayList<>();
			totalSize += buildDeserializationMap(kryo, encoded, map, buildingCache, writtenCache, i, 0);
			// An object in a cycle with its children is left out of its map; it still ends it.
			if(buildingCache.contains(i))
				map.add(i);
			maps.add(map);
			buildingCache.clear();
			writtenCache.clear();
		}
		
		// The last entry of each list is the accessible object itself, which decodeObject decodes
		// separately, so it is dropped.
		int mapSize= 0;
		for(int i=0; i<objects.length; i++)
			mapSize += maps.get(i).size()-1;
		
		// For lists [3,2,0] and [1], linearMap becomes [3,2] and linearMapOffsets [0,2,2]; object
		// i's part runs from linearMapOffsets[i] up to linearMapOffsets[i+1].
		int[] linearMap = new int[mapSize];
		int[] linearMapOffsets = new int[objects.length+1];
		int mapIndex = 0;
		for(int i=0; i<objects.length; i++) {
			linearMapOffsets[i] = mapIndex;
			ArrayList<Integer> map = maps.get(i);
			for(int j=0; j<map.size()-1; j++)
				linearMap[mapIndex++] = map.get(j);
		}
		linearMapOffsets[objects.length] = mapIndex;
		
		// Slice i of the mass spans offsets[i] to offsets[i+1]; lengths 5, 3 and 7 give 0, 5, 8,
		// 15.
		int[] offsets = new int[kryo.objs.size()+1];
		int offset = 0;
		for(int i=0; i<kryo.objs.size(); i++) {
			offsets[i] = offset;
			offset += encoded.get(i).length;
		}
		offsets[kryo.objs.size()] = offset;
		
		// selective access
		s.writeInt(objects.length, true);
		s.writeInt(encoded.size(), true);
		
		writeInts(s, linearMapOffsets);
		writeInts(s, linearMap);
		writeInts(s, offsets);
		
		for(int i=0; i<encoded.size(); i++)
			s.writeBytes(encoded.get(i));
		
		// A primitive registration is stored under both the primitive and its wrapper class, so it
		// is written twice with the same id.
		s.writeInt(kryo.classResolver.classToRegs.size(), true);
		for(Registration registration : kryo.classResolver.classToRegs.values()) {
			Class<?> type = registration.getType();
			s.writeInt(registration.getId(), true);
			s.writeString(type.getName());
			s.writeString(registration.getSerializer().getClass().getName());
		}

		Sys.debug(TAG, "Saved " + encoded.size() + " objects ("+objects.length+" accessible, "+kryo.sharedReferences+" shared), " +
				"encoded size: " + offsets[offsets.length-1] + " bytes, " +
				"mass size: " + totalSize + " bytes, " +
				"footprint size: " + 
				(linearMapOffsets.length*4 + linearMap.length*4 + offsets.length*4 + offsets[offsets.length-1]) + 
				" bytes"
		);
	}
	
	/**
	 * Each int is 4 big-endian bytes with no length prefix; the reader must already know the
	 * count.
	 */
	static void writeInts(Output s, int[] ints) {
		ByteBuffer bb = ByteBuffer.allocate(ints.length * 4);
		bb.asIntBuffer().put(ints);
		s.write(bb.array());
	}
	
	static int[] readInts(Input s, int numInts) {
		byte[] buffer = new byte[numInts * 4];
		s.readBytes(buffer);
		int[] ints = new int[numInts];
		ByteBuffer.wrap(buffer).asIntBuffer().get(ints);
		return ints;
	}
	
	/**
	 * Depth-first walk over the recorded child ids that appends each object after its children and
	 * returns size plus the byte length of every object entered; building holds objects whose walk
	 * has not finished, written those already walked.
	 */
	private static int buildDeserializationMap(
			KryoMassEncoder kryo,
			ArrayList<byte[]> encoded,
			ArrayList<Integer> map,
			HashSet<Integer> building,
			HashSet<Integer> written,
			int index, int size
	) {
		size += encoded.get(index).length;
		ArrayList<Integer> childs = kryo.childs.get(index);
		if(childs.size() == 0) {
			written.add(index);
			map.add(index);
			return size;
		}
		
		// A child still in building marks this object cyclic; it then stays in building and is
		// left out of map, which spreads to every ancestor on the path, and such objects are
		// decoded on demand instead.
		building.add(index);
		boolean cyclic = false; for(int child=0; child<childs.size(); child++) {
			int childIdx = childs.get(child);
			if(building.contains(childIdx)) {
				cyclic = true;
			} else if (!written.contains(childIdx)) {
				size = buildDeserializationMap(kryo, encoded, map, building, written, childIdx, size);
				if(building.contains(childIdx))
					cyclic = true;
			}
		}
		
		written.add(index);
		if(!cyclic) {
			map.add(index);
			building.remove(index);
		}
		return size;
	}
	
	/**
	 * Kryo subclass whose overridden writes turn every nested object into a token and record its
	 * id as a child of the top-level object being written.
	 */
	static class KryoMassEncoder extends Kryo {
		
		/**
		 * objs, objToID and childs share the object id as index; objToID matches by identity,
		 * while strings matches String values by equality, so equal strings share one id.
		 */
		final ArrayList<Object> objs = new ArrayList<>();
		final IdentityHashMap<Object, Integer> objToID = new IdentityHashMap<>();
		final ArrayList<ArrayList<Integer>> childs = new ArrayList<>();
		final HashMap<String, Integer> strings = new HashMap<>();
		final IdentityHashMap<Object, Integer> impliedToID = new IdentityHashMap<>();
		/**
		 * Child list of the top-level object being written, null between objects; write uses it to
		 * choose between writing a body and writing a token.
		 */
		ArrayList<Integer> currentChilds = null;
		int sharedReferences = 0;
		
		final ExhaustiveClassResolver classResolver;
		
		KryoMassEncoder(Object[] coreObjs, Object[] impliedObjects) {
			super(new ExhaustiveClassResolver(), new MapReferenceResolver());
			setReferences(false);
			classResolver = (ExhaustiveClassResolver) getClassResolver();
			
			for(int i=0; i<coreObjs.length; i++) {
				objs.add(coreObjs[i]);
				objToID.put(coreObjs[i], i);
				childs.add(new ArrayList<Integer>());
			}
			for(int i=0; i<impliedObjects.length; i++)
				impliedToID.put(impliedObjects[i], -i-1);
		}
		
		/**
		 * Returns o's existing id, counting it in sharedReferences, or appends o with the next id
		 * and an empty child list.
		 */
		int identifyObject(Object o) {
			if(o.getClass() == String.class) {
				Integer id = strings.get(o);
				if(id != null) {
					sharedReferences++;
					return id;
				}
			}
			Integer id = objToID.get(o);
			if(id == null) {
				id = objs.size();
				objs.add(o);
				childs.add(new ArrayList<Integer>());
				objToID.put(o, id);
				if(o.getClass() == String.class) strings.put((String)o, id);
			} else
				sharedReferences++;
			return id;
		}
		
		boolean checkInliningStatus(Object o) {
			return Util.isWrapperClass(o.getClass());
		}
		
		/**
		 * With no object in progress, o is top-level: the decrement undoes the sharing count of
		 * its own lookup, its class id and fields are written, and nested writes during that call
		 * take the token branch; it throws if o already has recorded children.
		 */
		void write(Output output, Object o, boolean writeClass) {
			if(currentChilds == null) {
				int id = identifyObject(o);
				sharedReferences--;
				currentChilds = childs.get(id);
				if(currentChilds.size() != 0)
					throw new RuntimeException("Object already encoded");
				classResolver.writeClass(output, o.getClass());
				super.writeObject(output, o);
				currentChilds = null; 
			} else {
				if(o == null) {
					output.writeInt(ID_NULL, false);
				} else {
					Integer impliedID = impliedToID.get(o);
					if(impliedID != null) {
						output.writeInt(impliedID, false);
					} else if(checkInliningStatus(o)) {
						output.writeInt(ID_INLINED, false);
						if(writeClass)
							super.writeClassAndObject(output, o);
						else
							super.writeObject(output, o);
					} else {
						int id = identifyObject(o);
						output.writeInt(id + ID_OFFSET, false);
						currentChilds.add(id);
					}
				}
			}
		}
		
		@Override  public void writeObject(Output output, Object object) {
			write(output, object, false);
		}
		@Override  public void writeObject(Output output, Object object, Serializer serializer) {
			write(output, object, false);
		}
		@Override  public void writeObjectOrNull(Output output, Object object, Class type) {
			write(output, object, false);
		}
		@Override  public void writeObjectOrNull(Output output, Object object, Serializer serializer) {
			write(output, object, false);
		}
		@Override  public void writeClassAndObject(Output output, Object object) {
			write(output, object, true);
		}
		
		@Override public void reference(Object object) {
			throw new RuntimeException("Encoding only!");
		}

		@Override public <T> T readObject(Input input, Class<T> type) {
			throw new RuntimeException("Encoding only!");
		}
		@Override public <T> T readObject(Input input, Class<T> type, Serializer serializer) {
			throw new RuntimeException("Encoding only!");
		}
		@Override public <T> T readObjectOrNull(Input input, Class<T> type) {
			throw new RuntimeException("Encoding only!");
		}
		@Override public <T> T readObjectOrNull(Input input, Class<T> type, Serializer serializer) {
			throw new RuntimeException("Encoding only!");
		}
		@Override public Object readClassAndObject(Input input) {
			throw new RuntimeException("Encoding only!");
		}
	}
	
	/**
	 * Kryo subclass that reads what encode wrote and resolves tokens to objects; stack holds the
	 * ids whose slices are being read, innermost last.
	 */
	static class KryoMassDecoder extends Kryo {
		
		final ArrayList<Integer> stack = new ArrayList<>();
		/**
		 * Count of bodies being read; read compares it with stack.size to tell a freshly pushed
		 * slice, whose class and body come next, from a field inside a body, read as a token.
		 */
		int currentStack = 0;
		final ExhaustiveClassResolver classResolver;
		final Object[] impliedObjects;
		final HashSet<Class<?>> threadedClasses;
		final Processor highStackProcessor;
		final int accessibleObjects;
		final Object[] objs;
		final int[] mapOffsets;
		final int[] map;
		final int[] massOffsets;
		final byte[] mass;
		final Input input;
		
		KryoMassDecoder(
				Input s, 
				Object[] impliedObjects, 
				Processor highStackProcessor,
				Collection<Class<?>> threadedDecodingClasses
		) {
			super(new ExhaustiveClassResolver(), new MapReferenceResolver());
			setReferences(false);
			classResolver = (ExhaustiveClassResolver) getClassResolver();
			this.impliedObjects = impliedObjects;
			threadedClasses = new HashSet<Class<?>>(threadedDecodingClasses);
			this.highStackProcessor = highStackProcessor;
			
			// Each table's length comes from values already read, e.g. map's length is the last
			// entry of mapOffsets.
			accessibleObjects = s.readInt(true);
			int totalObjects = s.readInt(true);
			objs = new Object[totalObjects];
			mapOffsets = readInts(s, accessibleObjects+1);
			map = readInts(s, mapOffsets[accessibleObjects]);
			massOffsets = readInts(s, totalObjects+1);
			mass = s.readBytes(massOffsets[totalObjects]);
			input = new Input(mass);
			
			int serializers = s.readInt(true);
			// Each class gets the id it had when encoding, so class ids inside the mass resolve to
			// the same classes and serializers.
			for(int i=0; i<serializers; i++) {
				int id = s.readInt(true);
				Class<? extends Serializer> serializer = null;
				try {
					Class<?> serialized = parseClassName(s.readString());
					serializer = (Class<? extends Serializer>) Class.forName(s.readString());
					register(serialized, newSerializer(serializer, serialized), id);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Failed to load serializer: " + serializer, e);
				}
			}
			
			Sys.debug(TAG, "Found " + totalObjects + " objects ("+accessibleObjects+" accessible), " + 
					"encoded size: " + massOffsets[massOffsets.length-1] + " bytes, " +
					"footprint size: " + 
					(mapOffsets.length*4 + map.length*4 + massOffsets.length*4 + mass.length) + " bytes"
					);
		}
		
		@Override  public void writeObject(Output output, Object object) {
			 throw new RuntimeException("Decoding only!");
		}
		@Override public void writeObject(Output output, Object object, Serializer serializer) {
			 throw new RuntimeException("Decoding only!");
		}
		@Override  public void writeObjectOrNull(Output output, Object object, Class type) {
			 throw new RuntimeException("Decoding only!");
		}
		@Override public void writeObjectOrNull(Output output, Object object, Serializer serializer) {
			 throw new RuntimeException("Decoding only!");
		}
		@Override public void writeClassAndObject(Output output, Object object) {
			 throw new RuntimeException("Decoding only!");
		}
		
		/**
		 * A serializer calling this with a new instance before reading its fields stores it at the
		 * id on top of stack, so a cyclic reference back to that id finds the partly built object
		 * instead of decoding it again.
		 */
		@Override public void reference(Object object) {
			objs[stack.get(stack.size()-1)] = object;
		}
		
		/**
		 * For an accessible id the objects in its dependency list are decoded first, each from its
		 * own slice; a cycle may already have produced the object, hence the check before decoding
		 * it.
		 */
		public Object decodeObject(int id) {
			Object o = objs[id];
			if(o == null) {
				if(id < accessibleObjects) {
					int mapOffsetStart = mapOffsets[id];
					int mapOffsetEnd = mapOffsets[id+1];
					for(int mapIndex=mapOffsetStart; mapIndex<mapOffsetEnd; mapIndex++) {
						int objectId = map[mapIndex];
						Object decoded = objs[objectId];
						if(decoded == null) {
							stack.add(objectId);
							// The shared input may be in the middle of an outer slice, so its
							// position and limit are restored after reading this one.
							int position = input.position();
							int limit = input.limit();
							input.setPosition(massOffsets[objectId]);
							input.setLimit(massOffsets[objectId+1]);
							decoded = read(input, null);
							input.setPosition(position);
							input.setLimit(limit);
							reference(decoded);
							stack.remove(stack.size()-1);
						}
						
					}
					if(objs[id] != null) return objs[id];
				}
				
				stack.add(id);
				int position = input.position();
				int limit = input.limit();
				input.setPosition(massOffsets[id]);
				input.setLimit(massOffsets[id+1]);
				o = read(input, null);
				input.setPosition(position);
				input.setLimit(limit);
				reference(o);
				stack.remove(stack.size()-1);
			}
			return o;
		}
		
		/**
		 * At currentStack == stack.size the next value is a token: 0 gives null, 1 an inline
		 * value, a negative token the implied object at -id-1, and any other the object id -
		 * ID_OFFSET through decodeObject, so token 7 gives object 5.
		 */
		Object read(Input s, Class<?> type) {
			if(currentStack == stack.size()) {
				int id = s.readInt(false);
				return
					(id == ID_NULL) ? null : (
					(id == ID_INLINED) ? (type != null ? super.readObject(s, type) : super.readClassAndObject(s)) : (
					(id < 0) ? impliedObjects[-id-1] :
						decodeObject(id - ID_OFFSET)));
			} else {
				// A new slice: its class id is read and checked against type, and currentStack is
				// raised so reads inside the body are taken as tokens.
				currentStack ++;
				final Class<?> clazz = classResolver.readClass(input).getType();
				if(type != null && clazz != type)
					throw new ClassCastException("Different class expected: " + type + ", read: " + clazz);
				
				Object object;
				// For classes in threadedClasses the body read is wrapped in a FutureTask and
				// handed to highStackProcessor, and the value run returns becomes the object.
				if(threadedClasses.contains(clazz)) {
					// Decode this object on the high stack processor
					FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							return KryoMassDecoder.super.readObject(input, clazz);
						}
					});
					object = highStackProcessor.run(task);
				} else
					object = super.readObject(input, clazz);
				
				currentStack --;
				return object;
			}
		}

		@Override public <T> T readObject(Input input, Class<T> type) {
			return (T) read(input, type);
		}
		@Override public <T> T readObject(Input input, Class<T> type, Serializer serializer) {
			return (T) read(input, type);
		}
		@Override public <T> T readObjectOrNull(Input input, Class<T> type) {
			return (T) read(input, type);
		}
		@Override public <T> T readObjectOrNull(Input input, Class<T> type, Serializer serializer) {
			return (T) read(input, type);
		}
		@Override public Object readClassAndObject(Input input) {
			return read(input, null);
		}
		
	}
	
	/**
	 * Registrations are kept in two maps and reset does nothing, so ids stay fixed for the whole
	 * stream.
	 */
	private static class ExhaustiveClassResolver implements ClassResolver {
		final IdentityHashMap<Class<?>, Registration> classToRegs = new IdentityHashMap<Class<?>, Registration>();
		final IntMap<Registration> idToRegs = new IntMap<Registration>();
		Kryo kryo = null;
		
		@Override public Registration getRegistration (Class type) { return classToRegs.get(type); }
		@Override public Registration getRegistration (int classID) { return idToRegs.get(classID); }
		@Override public Registration register (Registration registration) {
			classToRegs.put(registration.getType(), registration);
			idToRegs.put(registration.getId(), registration);
			if(registration.getType().isPrimitive())
				classToRegs.put(Util.getWrapperClass(registration.getType()), registration);
			return registration;
		}
		/**
		 * A class added here gets the default serializer and the next free id, and lands in
		 * classToRegs, which encode writes out.
		 */
		@Override public Registration registerImplicit (Class type) {
			return register(new Registration(type, kryo.getDefaultSerializer(type), kryo.getNextRegistrationId()));
		}
		@Override public void reset () {}
		@Override public void setKryo (Kryo kryo) { this.kryo = kryo; }
		/**
		 * Class ids are variable-length ints with -1 for null; readClass maps -1 back to null.
		 */
		@Override public Registration writeClass (Output output, Class type) {
			Registration registration;
			if(type == null) {
				output.writeInt(-1, true);
				registration = null;
			} else {
				registration = kryo.getRegistration(type);
				output.writeInt(registration.getId(), true);
			}
			return registration;
		}
		@Override public Registration readClass (Input input) {
			int id = input.readInt(true);
			return id == -1 ? null : idToRegs.get(id);
		}
	}
}
