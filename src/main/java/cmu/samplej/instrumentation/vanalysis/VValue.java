/*
 * Marks analysis values as variational by giving them their own types. Each primitive family has a
 * marker Type built with Type.getMethodType from a short name, along with a shared singleton
 * value. getVValue maps a plain type to the matching singleton or wraps any other type in a new
 * instance. Types are compared by identity, and match treats a plain type and its marker as one
 * family so that values can be merged. getSize and isReference are overridden because the marker
 * types have method sort, which the base class checks would not treat as two-slot or reference
 * values.
 */
package cmu.samplej.instrumentation.vanalysis;

import jdk.internal.org.objectweb.asm.Type;
import jdk.internal.org.objectweb.asm.tree.analysis.BasicValue;

public class VValue extends BasicValue {
    
    /**
     * Each marker is a distinct Type object, so comparing with == against it separates variational
     * values from plain ones of the same kind.
     */
    public static final Type V_INT_TYPE = Type.getMethodType("vINT");
    public static final Type V_FLOAT_TYPE = Type.getMethodType("vFLOAT");
    public static final Type V_LONG_TYPE = Type.getMethodType("vLONG");
    public static final Type V_DOUBLE_TYPE = Type.getMethodType("vDOUBLE");
    public static final Type V_BOOLEAN_TYPE = Type.getMethodType("vBOOLEAN");
    public static final Type V_BYTE_TYPE = Type.getMethodType("vBYTE");
    public static final Type V_CHAR_TYPE = Type.getMethodType("vCHAR");
    public static final Type V_OBJECT_TYPE = Type.getMethodType("vOBJECT");
    
    /**
     * These are shared singletons. getVValue never returns V_REFERENCE_VALUE; it wraps reference
     * types in new instances that carry their own type.
     */
    public static final BasicValue V_INT_VALUE = new VValue(V_INT_TYPE);
    public static final BasicValue V_FLOAT_VALUE = new VValue(V_FLOAT_TYPE);
    public static final BasicValue V_LONG_VALUE = new VValue(V_LONG_TYPE);
    public static final BasicValue V_DOUBLE_VALUE = new VValue(V_DOUBLE_TYPE);
    public static final BasicValue V_BOOLEAN_VALUE = new VValue(V_BOOLEAN_TYPE);
    public static final BasicValue V_BYTE_VALUE = new VValue(V_BYTE_TYPE);
    public static final BasicValue V_CHAR_VALUE = new VValue(V_CHAR_TYPE);
    public static final BasicValue V_REFERENCE_VALUE =  new VValue(V_OBJECT_TYPE);
    
    /**
     * Private, so new instances come only from the constants and from getVValue.
     */
    private VValue(Type type) {
        super(type);
    }
    
    @Override
    public int getSize() {
        // The superclass returns 2 only for the plain long and double types, so without this check
        // a variational long or double would report size 1 and the frame would track the wrong
        // number of slots.
        if (getType()==V_LONG_TYPE||getType() == V_DOUBLE_TYPE) {
            return 2;
        } else {
            return super.getSize();
        }
    }
    
    @Override
    public boolean isReference() {
        // The base check looks at the type's sort, which for V_OBJECT_TYPE is the method sort, so
        // it would report false.
        if (getType()==V_OBJECT_TYPE) {
            return true;
        } else {
            return super.isReference();
        }
    }
    
    /**
     * Plain primitives map to their singletons by identity; anything else, including a marker type
     * or a reference type, is wrapped in a new VValue. Example: getVValue(Type.INT_TYPE) returns
     * V_INT_VALUE, while getVValue(V_INT_TYPE) returns a new VValue whose type is V_INT_TYPE, so
     * its size and reference checks still work.
     */
    public static BasicValue getVValue(Type type) {
        if(type == Type.INT_TYPE) {
            return V_INT_VALUE;
        } else if(type == Type.LONG_TYPE) {
            return V_LONG_VALUE;
        } else if(type == Type.DOUBLE_TYPE) {
            return V_DOUBLE_VALUE;
        } else if(type == Type.FLOAT_TYPE) {
            return V_FLOAT_VALUE;
        } else if(type == Type.BOOLEAN_TYPE) {
            return V_BOOLEAN_VALUE;
        } else if(type == Type.BYTE_TYPE) {
            return V_BYTE_VALUE;
        } else if(type == Type.CHAR_TYPE) {
            return V_CHAR_VALUE;
        } else {
            return new VValue(type);
        }
    }
    
    /**
     * Types match when they are the same instance, or when one is the plain form and the other the
     * marker of the same primitive; null never matches. Example: match(INT_TYPE, V_INT_TYPE) is
     * true, match(INT_TYPE, LONG_TYPE) is false, and two reference types match only when they are
     * the same Type instance.
     */
    public static boolean match(Type t1, Type t2) {
        if (t1 == null || t2 == null) {
            return false;
        } else if(t1 == t2) {
            return true;
        } else if(isInt(t1) && isInt(t2)) {
            return true;
        } else if(isDouble(t1) && isDouble(t2)) {
            return true;
        } else if(isLong(t1) && isLong(t2)) {
            return true;
        } else if(isFloat(t1) && isFloat(t2)) {
            return true;
        } else if(isBoolean(t1) && isBoolean(t2)) {
            return true;
        } else if(isByte(t1) && isByte(t2)) {
            return true;
        } else if(isChar(t1) && isChar(t2)) {
            return true;
        }
        return false;
        
    }
    
    /**
     * Each helper accepts exactly two instances: the plain primitive type and its marker.
     */
    private static boolean isInt(Type t) {
        if(t == Type.INT_TYPE || t == V_INT_TYPE) {
            return true;
        }
        return false;
    }
    
    private static boolean isBoolean(Type t) {
        if(t == Type.BOOLEAN_TYPE || t == V_BOOLEAN_TYPE) {
            return true;
        }
        return false;
    }
    
    private static boolean isDouble(Type t) {
        if(t == Type.DOUBLE_TYPE || t == V_DOUBLE_TYPE) {
            return true;
        }
        return false;
    }
    
    private static boolean isLong(Type t) {
        if(t == Type.LONG_TYPE || t == V_LONG_TYPE) {
            return true;
        }
        return false;
    }
    
    private static boolean isFloat(Type t) {
        if(t == Type.FLOAT_TYPE || t == V_FLOAT_TYPE) {
            return true;
        }
        return false;
    }
    
    private static boolean isByte(Type t) {
        if(t == Type.BYTE_TYPE || t == V_BYTE_TYPE) {
            return true;
        }
        return false;
    }
    
    private static boolean isChar(Type t) {
        if(t == Type.CHAR_TYPE || t == V_CHAR_TYPE) {
            return true;
        }
        return false;
    }
    

}
