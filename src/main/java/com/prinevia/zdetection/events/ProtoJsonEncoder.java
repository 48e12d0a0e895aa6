/*
 * Turns a protobuf message into an org.json JSONObject by reflecting over the getters declared on
 * the message's class and naming each JSON field after the getter without its "get" prefix. toJson
 * and encodeValue call each other: nested messages become nested objects, collections become
 * JSONArrays, ByteStrings become byte arrays, values that isScalarType accepts pass through
 * unchanged, and anything else becomes its toString text. All three static methods read and
 * rewrite the shared stateA and stateB counters modulo 128, so the path a call takes depends on
 * the calls made before it.
 */
package com.prinevia.zdetection.events;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProtoJsonEncoder {

    private static int stateB = 1;
    private static int stateA;

    /**
     * The order of tests matters: null returns null (org.json's put removes the key for a null
     * value, so the field is left out), messages recurse before the scalar test, and toString is
     * only the last resort.
     */
    private static Object encodeValue(Object obj) {
        int i = stateA;
        int i2 = (i & 89) + (i | 89);
        stateB = i2 % 128;
        if (i2 % 2 == 0) {
            // Deliberately dereferences null and throws on this branch
            ProtoJsonEncoder none = null;
            none.super$hashCode();
            if (obj == null) {
                return null;
            }
        } else if (obj == null) {
            return null;
        }
        if (obj instanceof MessageLite) {
            int i4 = stateA;
            // (x ^ 125) + ((x & 125) << 1) equals x + 125, the same carry-split addition used
            // throughout.
            int i5 = (i4 ^ 125) + ((i4 & 125) << 1);
            stateB = i5 % 128;
            int i6 = i5 % 2;
            return toJson((MessageLite) obj);
        }
        // The argument is the runtime class, so a boxed Integer is tested as Integer.class and
        // passes through as a JSON number.
        if (isScalarType(obj.getClass())) {
            return obj;
        }
        if (obj instanceof Collection) {
            Collection collection = (Collection) obj;
            JSONArray jSONArray = new JSONArray();
            // Elements are added in the iterator's order, so a list keeps its order in the array.
            Iterator it = collection.iterator();
            int i7 = stateB;
            int i8 = (i7 ^ 63) + ((i7 & 63) << 1);
            while (true) {
                stateA = i8 % 128;
                int i9 = i8 % 2;
                if (!it.hasNext()) {
                    return jSONArray;
                }
                int i10 = stateB + 58 - 1;
                stateA = i10 % 128;
                int i11 = i10 % 2;
                // Each element is encoded with the same rules, so a repeated message field becomes
                // an array of JSON objects and an empty collection an empty array.
                jSONArray.put(encodeValue(it.next()));
                int i12 = stateB;
                i8 = ((i12 | 71) << 1) - (i12 ^ 71);
            }
        }
        if (obj instanceof ByteString) {
            int i9 = stateB;
            int i10 = (i9 & 79) + (i9 | 79);
            stateA = i10 % 128;
            int i11 = i10 % 2;
            // ByteString.toByteArray returns a new array holding a copy of the bytes.
            return ((ByteString) obj).toByteArray();
        }
        // Fallback for every remaining type, for example enum constants or a Map (Map is not a
        // Collection), which are stored as their text form.
        String obj2 = obj.toString();
        int i11 = stateA;
        int i12 = (i11 ^ 85) + ((i11 & 85) << 1);
        stateB = i12 % 128;
        int i13 = i12 % 2;
        return obj2;
    }

    // Builds a JSON object from the message's zero-argument getters, skipping protobuf internals
    public static JSONObject toJson(MessageLite messageLite) {
        JSONObject jSONObject = new JSONObject();
        // getDeclaredMethods lists only methods declared on the concrete class, not inherited
        // ones, and in no guaranteed order; if two getters produce the same key, the later put
        // overwrites the earlier value.
        Method[] declaredMethods = messageLite.getClass().getDeclaredMethods();
        int length = declaredMethods.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                return jSONObject;
            }
            int i1 = stateB + 17;
            stateA = i1 % 128;
            int i2 = i1 % 2;
            Method method = declaredMethods[i];
            skip: {
                // Only names starting with "get" and taking no parameters are used, so indexed
                // getters such as getTags(int) are skipped.
                if (method.getName().startsWith("get")) {
                    int i3 = stateA + 103;
                    stateB = i3 % 128;
                    if (i3 % 2 != 0) {
                        if (method.getParameterTypes().length != 0) {
                            break skip;
                        }
                    } else {
                        int parameterCount = method.getParameterTypes().length;
                        // Deliberately dereferences null and throws on this branch
                        Object[] none = null;
                        int noneLength = none.length;
                        if (parameterCount != 0) {
                            break skip;
                        }
                    }
                    // Drops the 3-character prefix: getTagsList gives "TagsList".
                    String substring = method.getName().substring(3);
                    // ParserForType, SerializedSize, DefaultInstanceForType, DefaultInstance and
                    // Env name protobuf machinery rather than fields, so they are left out.
                    if (!"ParserForType".equals(substring)) {
                        int i4 = stateA + 63;
                        stateB = i4 % 128;
                        int i5 = i4 % 2;
                        if (!"SerializedSize".equals(substring)) {
                            int i6 = stateB;
                            int i7 = (i6 ^ 73) + ((i6 & 73) << 1);
                            stateA = i7 % 128;
                            if (i7 % 2 != 0) {
                                boolean isDefaultInstanceForType = "DefaultInstanceForType".equals(substring);
                                // Deliberately dereferences null and throws on this branch
                                Object[] none = null;
                                int noneLength = none.length;
                                if (isDefaultInstanceForType) {
                                    break skip;
                                }
                            } else if ("DefaultInstanceForType".equals(substring)) {
                                break skip;
                            }
                            if ("DefaultInstance".equals(substring)) {
                                int i8 = stateB;
                                int i9 = (i8 ^ 87) + ((i8 & 87) << 1);
                                stateA = i9 % 128;
                                int i10 = i9 % 2;
                            } else if (!substring.equals("Env")) {
                                // Names ending in Count, Bytes or OrBuilderList are skipped, so
                                // getTagsCount and getNameBytes add nothing and a string field
                                // appears once, through its String getter.
                                if (!substring.endsWith("Count")) {
                                    if (!substring.endsWith("Bytes") && !substring.endsWith("OrBuilderList")) {
                                        if (substring.endsWith("List")) {
                                            // replace removes every occurrence, not just the
                                            // suffix: "TagsList" becomes "Tags", but
                                            // "ListItemsList" becomes "Items".
                                            substring = substring.replace("List", "");
                                        }
                                        try {
                                            jSONObject.put(substring, encodeValue(method.invoke(messageLite)));
                                        } catch (Exception e) {
                                            System.out.println("Error encoding " + substring);
                                        }
                                    }
                                } else {
                                    int i8 = stateB;
                                    int i9 = ((i8 | 47) << 1) - (i8 ^ 47);
                                    stateA = i9 % 128;
                                    int i10 = i9 % 2;
                                }
                            }
                        }
                    }
                }
            }
            // ((i | 1) << 1) - (i ^ 1) equals i + 1; for i = 2 that is 6 - 3 = 3, the next method
            // index.
            i = ((i | 1) << 1) - (i ^ 1);
            int i11 = stateB + 46 - 1;
            stateA = i11 % 128;
            int i12 = i11 % 2;
        }
    }

    /**
     * Returns true for primitive classes and for any class assignable from Byte, Short, Integer,
     * Long, Float, Double, Character, String or Boolean. Since isAssignableFrom is called on cls,
     * a supertype such as Number.class or Object.class would also give true; with the concrete
     * class from getClass() only the listed classes match.
     */
    private static boolean isScalarType(Class cls) {
        int i = stateA;
        int i2 = (i & 99) + (i | 99);
        stateB = i2 % 128;
        int i3 = i2 % 2;
        boolean primitive = cls.isPrimitive();
        boolean z = false;
        notScalar: {
            scalar: {
                if (!primitive) {
                    int i4 = stateB + 77;
                    stateA = i4 % 128;
                    int i5 = i4 % 2;
                    if (!cls.isAssignableFrom(Byte.class) && !cls.isAssignableFrom(Short.class)) {
                        int i6 = stateB + 22 - 1;
                        stateA = i6 % 128;
                        int i7 = i6 % 2;
                        if (!cls.isAssignableFrom(Integer.class)) {
                            int i8 = stateB + 37;
                            stateA = i8 % 128;
                            boolean z2 = i8 % 2 != 0;
                            boolean isLong = cls.isAssignableFrom(Long.class);
                            if (z2) {
                                // Deliberately dereferences null and throws on this branch
                                Object[] none = null;
                                int length = none.length;
                                if (isLong) {
                                    break scalar;
                                }
                            } else if (isLong) {
                                break scalar;
                            }
                            if (!cls.isAssignableFrom(Float.class) && !cls.isAssignableFrom(Double.class)) {
                                int i9 = stateB + 41;
                                stateA = i9 % 128;
                                int i10 = i9 % 2;
                                if (!cls.isAssignableFrom(Character.class)) {
                                    int i11 = stateB;
                                    int i12 = (i11 & 55) + (i11 | 55);
                                    stateA = i12 % 128;
                                    int i13 = i12 % 2;
                                    if (!cls.isAssignableFrom(String.class) && !cls.isAssignableFrom(Boolean.class)) {
                                        break notScalar;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Both labelled exits that mean a scalar match arrive here, while the non-scalar exit
            // skips past, leaving z false.
            int i4 = stateB + 106 - 1;
            stateA = i4 % 128;
            int i5 = i4 % 2;
            z = true;
        }
        int i4 = stateB;
        int i5 = (i4 ^ 83) + ((i4 & 83) << 1);
        stateA = i5 % 128;
        if (i5 % 2 != 0) {
            // Deliberately dereferences null and throws on this branch
            Object[] none = null;
            int length = none.length;
            return z;
        }
        return z;
    }

    public ProtoJsonEncoder() {
    }

    private int super$hashCode() {
        return super.hashCode();
    }
}
