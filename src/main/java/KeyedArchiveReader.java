/*
 * Converts between NSKeyedArchiver property lists and trees of ArchivedObject. Reading starts at
 * the UID stored under root in $top and resolves each UID as an index into the $objects array.
 * Every dictionary that has a $class reference becomes an ArchivedObject holding its class name,
 * class hierarchy and decoded properties, while strings, data and numbers are kept as plist
 * objects. Writing flattens a tree back into a fresh $objects list that starts with "$null". Each
 * object gets its own slot and each class description is shared per class name. The result is
 * serialized as a binary plist and is optionally passed through a cipher. The typed accessors on
 * ArchivedObject are the intended way to read the decoded properties.
 */
import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/*
Reads NSKeyedArchiver property lists into ArchivedObject trees and writes
such trees back out as binary NSKeyedArchiver property lists.
**/
public class KeyedArchiveReader
{
	/**
	 * Key name exposed for callers that read the NS.objects property of decoded collections.
	 */
	public static final String NS_OBJECTS = "NS.objects";
	/**
	 * Key in every archived object dictionary whose UID points at that object's class description;
	 * decoding skips it and encoding adds it back.
	 */
	private static final String CLASSUID = "$class";
	private static final String DOLLAR_CLASSNAME = "$classname";
	private static final String DOLLAR_CLASSES = "$classes";
	/**
	 * One decoded archived object. Properties sit in a TreeMap, so keySet, entrySet, toString and
	 * encoding all visit keys in sorted order.
	 */
	static class ArchivedObject
	{
	   	private String _className;
	   	private String[] _hierarchy;
		private TreeMap<String,Object> _properties;
	   	/**
	   	 * Used while decoding: copies each hierarchy entry out of the plist array, passing it and
	   	 * the class name through Util.boxIntern.
	   	 */
	   	public ArchivedObject(String className,NSArray hierarchy)
	   	{
	   		_className = Util.boxIntern(className);
	   		final int size = hierarchy.count();
	   		_hierarchy = new String[size];
	   		for (int a = 0 ; a < size ; a++)
	   		{
	   			final String hierarchyString = hierarchy.objectAtIndex(a).toString();
	   			_hierarchy[a] = Util.boxIntern(hierarchyString);
	   		}
	   		_properties = new TreeMap<String,Object>();
	   	}
	   	/**
	   	 * Used when building archives by hand: keeps the given hierarchy array itself rather than
	   	 * a copy.
	   	 */
	   	public ArchivedObject(String className, String[] hierarchy)
	   	{
	   		_className = className;
			_hierarchy = hierarchy;
	   		_properties = new TreeMap<String,Object>();	   		
	   	}
	   	/**
	   	 * A later value for the same key replaces the earlier one.
	   	 */
	   	public void addProperty(String propertyName,Object value)
	   	{
	   		_properties.put(propertyName,value);
	   	}
	   	public void setBytes(String key, byte[] bytes) {
	   		_properties.put(key, new NSData(bytes));
	   	}
	   	public void setLong(String key, long value) {
	   		_properties.put(key, new NSNumber(value));
	   	}
	   	public void setInt(String key, int value) {
	   		_properties.put(key, new NSNumber(value));
	   	}
	   	/**
	   	 * Stored as an int NSNumber, so shortForKey later reads it back by narrowing intValue.
	   	 */
	   	public void setShort(String key, short value) {
	   		this.setInt(key, value);
	   	}
	   	public void setString(String key, String value) {
	   		_properties.put(key, new NSString(value));
	   	}
	   	public void setNestedObject(String key, ArchivedObject nestedObject) {
	   		_properties.put(key, nestedObject);
	   	}
	   	public String toString()
	   	{
	   		final StringBuilder result = new StringBuilder(1000);
	   		result.append(_className);
	   		result.append(" {\n");
	   		for (Map.Entry<String,Object> entry : _properties.entrySet())
	   		{
	   			result.append(entry.getKey());
	   			result.append(": ");
	   			final Object rightSide = entry.getValue();
	   			// Array properties come from decoded NSArray values and are printed element by
	   			// element.
	   			if (rightSide instanceof Object[])
	   			{
	   				final Object[] elements = (Object[]) rightSide;
	   				result.append("\t[");
	   				for (Object element : elements)
	   				{
	   					result.append(element);
	   					result.append(",\n\t");
	   				}
	   				result.append("\t]");
	   			}
	   			else
	   				result.append(rightSide.toString());
	   			result.append(",\n");
	   		}
	   		result.append("}");
	   		return result.toString();
	   	}
	   	public Set<Map.Entry<String, Object>> entrySet() {
			return _properties.entrySet();
		}
		public Set<String> keySet() {
			return _properties.keySet();
		}
		/**
		 * Prints each key, the runtime class of its value and the value itself to standard output.
		 */
		public void debugEntries() 
	   	{
	   		Set<String> keys = this.keySet();
	   		for (String key : keys) 
	   		{
	   			System.out.println("____"+key+"____");
	   			Object nsRawObjectForKey = this.objectForKey(key);
	   			System.out.print(nsRawObjectForKey.getClass());
	   			System.out.println(" ");
	   			System.out.println(nsRawObjectForKey);
	   			System.out.println("\n\n\n");
	   		}
	   	}
		public Object objectForKey(String key) {
	   		return _properties.get(key);
	   	}
	   	public String getClassname()
	   	{
	   		return _className;
	   	}
	   	public String[] getHierarchy()
	   	{
	   		return _hierarchy;
	   	}
		/**
		 * A nested object is unwrapped to its own NS.data property. A missing key, or a nested
		 * object without NS.data, yields null, and any other non-data value throws.
		 */
		public byte[] bytesForKey(String key) {
			Object obj = _properties.get(key);
	   		if (obj instanceof ArchivedObject)
	   			obj = ((ArchivedObject)obj)._properties.get("NS.data");
	   		if (obj != null && !(obj instanceof NSData))
	   			throw new RuntimeException("Expected bytes, got "+obj.getClass()+" "+obj.toString());
	   		NSData nsData = (NSData) obj;
			if (nsData == null) return null;
			return nsData.bytes();
		}
	   	/**
	   	 * The key must map to an NSNumber; this and the other numeric readers cast directly, so a
	   	 * missing key or another type throws.
	   	 */
	   	public long longForKey(String key) {
			return ((NSNumber)_properties.get(key)).longValue();
		}
	   	public int intForKey(String key) {
			return ((NSNumber)_properties.get(key)).intValue();
		}
	   	/**
	   	 * Narrows the int value, so a stored 70000 comes back as 4464 (70000 minus 65536).
	   	 */
	   	public short shortForKey(String key) {
			return (short)((NSNumber)_properties.get(key)).intValue();
		}
	   	/**
	   	 * Plain strings are returned as they are, except "$null", which the archiver uses as its
	   	 * null placeholder. An NSMutableString object is unwrapped through its NS.string property,
	   	 * and any other value type throws.
	   	 */
	   	public String stringForKey(String key) {
			Object obj = _properties.get(key);
			if (obj == null) return null;
			if (obj instanceof NSString)
			{
				final String string = ((NSString)obj).toString();
				if (string.equals("$null"))
					return null;
				else
					return string;
			}
			else if (obj instanceof ArchivedObject)
	   		{
	   			final ArchivedObject innerObject = ((ArchivedObject)obj);
	   			if (innerObject.getClassname() != null && innerObject.getClassname().equals("NSMutableString"))
	   				return innerObject.stringForKey("NS.string");
	   			else
	   				throw new RuntimeException(key+"  mapped to string of type"+innerObject.getClassname());
	   		}
			else
				throw new RuntimeException("Tried to treat: "+obj+" as string for key "+key);
			
		}
	   	public double floatingForKey(String key) {
			return ((NSNumber)_properties.get(key)).doubleValue();
		}
	   	public Date nsdateForKey(String key) {
			Object obj = _properties.get(key);
			if (obj == null) return null;
			if (obj instanceof ArchivedObject)
	   		{
	   			final ArchivedObject innerObject = ((ArchivedObject)obj);
	   			// NS.time is truncated to whole seconds before conversion, so 12.9 becomes 12. A
	   			// missing or non-date value yields null.
	   			if (innerObject.getClassname() != null && innerObject.getClassname().equals("NSDate"))
	   				return PDB.dateWithAppleEpochSeconds((long)innerObject.floatingForKey("NS.time"));
	   			else
	   				return null;
	   		}
			return null;
		}
		/**
		 * A missing key yields the literal text "(null)". The value must be an NSString, because
		 * an ArchivedObject here fails the cast.
		 */
		public String nonNullStringForKey(String key) {
			NSString nsString = (NSString) _properties.get(key);
	   		if (nsString == null) return "(null)";
	   		return nsString.toString();
		}
		public ArchivedObject nestedObjectForKey(String key) {
			return (ArchivedObject) _properties.get(key);
		}
		@SuppressWarnings("unused")
		public boolean hasKey(String key)
		{
			return this.objectForKey(key) != null;
		}
		/**
		 * Copies the keys, removes each allowed name, and throws if any key is left. For keys a,
		 * b, c with a and b allowed, the message ends in "c,".
		 */
		public void errorIfExtraKeys(String[] allowedKeys) {
			ArrayList<String> extraKeys = new ArrayList<String>(keySet().size());
			for (String key : keySet()) extraKeys.add(key);
			for (String allowedKey : allowedKeys) extraKeys.remove(allowedKey);
			if (extraKeys.size() > 0)
			{
				final StringBuilder sb = new StringBuilder();
				for (String extraKey : extraKeys)
				{
					sb.append(extraKey);
					sb.append(",");
				}
				throw new RuntimeException("Archive has other keys: "+sb);
			}
		}
	}

				
	/**
	 * Each readArchive overload only obtains the top-level dictionary from its source, here by
	 * decrypting through EncryptionReader with the keybag and record, and then delegates to the
	 * dictionary version.
	 */
	public static Object readArchive(MBDB.Record mbdbr,File bplistFile,Keybag keybag) throws Exception
	{
		NSDictionary nsDictionary = (NSDictionary) EncryptionReader.parsePlist(keybag,bplistFile,mbdbr);
		return readArchive(nsDictionary);
	}
	
	public static Object readArchive(File bplistFile) throws Exception
	{
		NSDictionary nsDictionary = (NSDictionary) PropertyListParser.parse(bplistFile);
		return readArchive(nsDictionary);
	}

	public static Object readArchive(InputStream istream) throws Exception
	{
		NSDictionary nsDictionary = (NSDictionary) PropertyListParser.parse(istream);
		return readArchive(nsDictionary);
		
	}
	
	public static Object readArchive(byte[] bytes) throws Exception
	{
		NSDictionary nsDictionary = (NSDictionary) PropertyListParser.parse(bytes);
		return readArchive(nsDictionary);
	}
	
	public static Object readArchive(NSDictionary archiveDict)
	{
		// A null dictionary yields null. A non-null one must contain $top with a root UID and an
		// $objects array, or a cast or null dereference throws.
		if (archiveDict == null) return null;
	
	   	NSDictionary top = (NSDictionary)archiveDict.objectForKey("$top");
	   	final NSArray objects = (NSArray)archiveDict.objectForKey("$objects");
	   	final UID rootUid = (UID)top.objectForKey("root");
	   	return decodeObject(rootUid, objects);
	}
	
	/**
	 * Resolves one plist value: a UID is followed into $objects, strings, data and numbers come
	 * back unchanged, and dictionaries become ArchivedObjects. An object reached through two
	 * references is decoded twice into separate instances.
	 */
	private static Object decodeObject(NSObject obj, NSArray objects) 
	{
		if (obj instanceof UID) return decodeObject((UID)obj,objects);
		if (obj instanceof NSString) return obj;
		if (obj instanceof NSData) return obj;
		if (obj instanceof NSNumber) return obj;
		if (obj instanceof NSDictionary)
		{
			final NSDictionary dictionary = (NSDictionary)obj;
	   		final NSDictionary $class;
	   			// The $class UID points at a description dictionary holding $classname and the
	   			// $classes hierarchy.
	   			$class = (NSDictionary)objects.objectAtIndex(uidToInt((UID)dictionary.objectForKey(CLASSUID)));
	   		
	   		String classname = $class.objectForKey(DOLLAR_CLASSNAME).toString();
	   		NSArray hierarchy = (NSArray)$class.objectForKey(DOLLAR_CLASSES);
	   		final ArchivedObject result = new ArchivedObject(classname,hierarchy);
	   		
	   		for (Map.Entry<String,NSObject> entry : dictionary.entrySet()) 
	   		{
	   			final String keyName = entry.getKey();
	   			if (keyName.equals(CLASSUID)) continue;
	   			final Object value = entry.getValue();
	   			final Object toAdd;
	   			// UID values are resolved recursively. Arrays become Object[] with every element
	   			// resolved, and inline values such as numbers are stored unchanged.
	   			if (value instanceof UID)
	   				toAdd = decodeObject((UID)value,objects);
	   			else if (value instanceof NSArray)
	   			{
	   				NSArray arr = (NSArray)value;
	   				int count = arr.count();
	   				toAdd = new Object[count];
	   				for (int a = 0 ; a < count ; a++)
	   				{
	   					((Object[])toAdd)[a] = decodeObject(arr.objectAtIndex(a),objects);
	   				}
	   			}
	   				
	   			else
	   				toAdd = value;
	   			result.addProperty(keyName,toAdd);
			}
			
			return result;
			
		}
		else throw new RuntimeException("Unexpected type of referenced object: "+obj.getClass());
	}


	/**
	 * A UID's integer value is its index in $objects.
	 */
	private static Object decodeObject(UID uid, NSArray objects) 
	{
   		int uidIndex = uidToInt(uid);
   		return decodeObject(objects.objectAtIndex(uidIndex),objects);
	}

	
	/**
	 * Builds $objects in the order addObject appends to it and places the root's UID under root in
	 * $top.
	 */
	public static byte[] writeArchive(ArchivedObject archive,Cipher cipher) throws IOException
	{
		// Every object is written once; only class descriptions are shared by classname.
		TreeMap<String,UID> dcIdMap = new TreeMap<String,UID>();
		ArrayList<NSObject> objects = new ArrayList<NSObject>();
		// Slot 0 holds the "$null" placeholder that stringForKey maps back to null.
		objects.add(new NSString("$null"));
		UID rootUID = addObject(archive,objects,dcIdMap);
		NSArray $objects = new NSArray(objects.size());
		for (int a = 0 ; a < objects.size() ; a++)
			$objects.setValue(a, objects.get(a));
		NSDictionary topLevel = new NSDictionary();
		topLevel.put("$version", new NSNumber(100000));
		topLevel.put("$objects", $objects);
		topLevel.put("$archiver", new NSString("NSKeyedArchiver"));
		NSDictionary $top = new NSDictionary();
		$top.put("root", rootUID);
		topLevel.put("$top", $top);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(800);
		OutputStream ostream = baos;
		// Closing the CipherOutputStream writes the cipher's final block, so the bytes are taken
		// only after close.
		if (cipher != null)
			ostream = new CipherOutputStream(baos,cipher);
		BinaryPropertyListWriter.write(ostream, topLevel);
		ostream.close();
		return baos.toByteArray();
	}

	/**
	 * Appends obj and everything it references to objects and returns the UID of obj's slot. Equal
	 * strings or data are not merged and get separate slots. For a root with one string property,
	 * objects becomes [$null, root, string, class] and the UIDs are 1, 2 and 3.
	 */
	private static UID addObject(Object obj, ArrayList<NSObject> objects,TreeMap<String,UID> dcIdMap) 
	{
		if (obj instanceof NSString || obj instanceof NSData)
		{
			int index = objects.size();
			objects.add((NSObject)obj);
			return intToUID(index);
		}
		else if (obj instanceof ArchivedObject)
		{
			final ArchivedObject archive = (ArchivedObject)obj;
			NSDictionary ourKeys = new NSDictionary();
			int index = objects.size();
			// The index is taken before the children are added, so the returned UID stays correct
			// however many slots the children use.
			objects.add(ourKeys); // reserve the slot before nested objects are appended
			for (Map.Entry<String,Object> entry : archive.entrySet()) 
			{
				final Object value = entry.getValue();
				final String key = entry.getKey();
				final NSObject nsobject;
				// "NS.data" bytes stay inline, other strings, data and objects are referenced by UID
				if (value instanceof ArchivedObject || value instanceof NSString
						|| (value instanceof NSData && !key.equals("NS.data"))) 
					nsobject = addObject(value,objects,dcIdMap);
				else if (value instanceof Object[])
				{
					// an array read from an archive: numbers stay inline, other elements by UID
					final Object[] elements = (Object[])value;
					final NSArray array = new NSArray(elements.length);
					for (int a = 0 ; a < elements.length ; a++)
						array.setValue(a, elements[a] instanceof NSNumber ? elements[a] : addObject(elements[a],objects,dcIdMap));
					nsobject = array;
				}
				else
					nsobject = (NSObject) value;
				ourKeys.put(key, nsobject);
				
			}
			
			final String dollarClassname = archive.getClassname();
			UID classUID = dcIdMap.get(dollarClassname);
			// A class description is appended only on the first use of its class name; later
			// objects of that class reuse the stored UID.
			if (classUID == null)
			{
				NSDictionary $class = new NSDictionary();
				$class.put(DOLLAR_CLASSNAME, dollarClassname);
				final String[] hierarchy = archive.getHierarchy();
				NSArray $classes = new NSArray(hierarchy.length);
				for (int a = 0 ; a < hierarchy.length ; a++)
					$classes.setValue(a, new NSString(hierarchy[a]));
				$class.put(DOLLAR_CLASSES, $classes);
				classUID = intToUID(objects.size());
				objects.add($class);
				dcIdMap.put(dollarClassname, classUID);
			}
			ourKeys.put(CLASSUID, classUID);
			
			return intToUID(index);
		}
		throw new RuntimeException("Not handled addObject: "+obj.getClass());
	}

	/**
	 * Accepts the 1-, 2- and 4-byte UID encodings, reading them through MBDB; the 4-byte value is
	 * cast to int, and any other length throws.
	 */
	public static int uidBytesToInt(byte[] bytes) {
		if (bytes.length == 1)
			return MBDB.readu8(bytes, 0);
		if (bytes.length == 2)
			return MBDB.readu16(bytes, 0);
		if (bytes.length == 4)
			return (int) MBDB.readu32(bytes, 0);
		throw new RuntimeException("too big byte UID array: "+bytes.length);
	}

	public static int uidToInt(UID uid)
	{
		byte[] bytes = uid.getBytes();
		return uidBytesToInt(bytes);
	}


	/**
	 * Only indices 0 to 127 fit the single-byte UID written here, so writing an archive that needs
	 * slot 128 or beyond throws.
	 */
	public static UID intToUID(int index) {
		if (index <= 127)
			return new UID(null,new byte[]{(byte)index});
		throw new RuntimeException("too big UID int: "+index);
	}
	
	/**
	 * printDict, printArray and printThing dump a raw plist to standard output, adding one tab of
	 * indentation per level of nesting and printing UIDs with their integer value.
	 */
	private static void printDict(NSDictionary dict, String indent)
    {
    	for (Map.Entry<String,NSObject> entry : dict.entrySet())
    	{
    		final NSObject value = entry.getValue();
    		System.out.print(indent);
    		System.out.print(entry.getKey()+" --> (" + value.getClass()+") ");
    		printThing(value,indent);
    	}
    	
    }
    
    private static void printArray(NSArray array, String indent)
    {
    	NSObject[] array2 = array.getArray();
		for (int a = 0 ; a < array2.length ; a++)
    	{
    		final NSObject value = array2[a];
    		System.out.print(indent);
    		System.out.print(a+" => ");
    		printThing(value,indent);
    	}
		
	}
	
	private static void printThing(NSObject obj, String indent)
	{
		if (obj instanceof UID)
		{
			final UID uid = (UID) obj;
			byte[] storedBytes = uid.getBytes();
			
			System.out.println("(UID: "+uid.getName()+") "+uidBytesToInt(storedBytes));
		}
		else if (obj instanceof NSDictionary)
		{
			System.out.println("{");
			printDict((NSDictionary)obj,indent+"\t");
			System.out.print(indent);
			System.out.println("}");
		}
		else if (obj instanceof NSArray)
		{
			System.out.println("[");
			printArray((NSArray)obj,indent+"\t");
			System.out.print(indent);
			System.out.println("]");

		}
		else
		{
			 System.out.println(obj);
		}
	  }



}
