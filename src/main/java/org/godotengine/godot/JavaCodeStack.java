/*
 * Keeps a string-keyed store of Java values with their types so that Godot script code can drive
 * Java reflection step by step through the methods named in the constructor. Each call reads its
 * inputs by identifier from the shared map. Each result is written back under an output identifier
 * that later calls can use. The constructor seeds the identifier "context", so a chain of getField
 * and callMethod calls can start from the application context. Failures are logged and the output
 * is left unset, so callers must define every input before naming it.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class JavaCodeStack extends Godot.SingletonBase{
    public static final String LOGTAG = "JavaCodeStack";
    /**
     * Lookup table indexed by a nibble value from 0 to 15.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Shared by every accessor. Putting an existing identifier replaces its entry. The type is
     * stored separately because the value may be null or a boxed primitive.
     */
    private final Map<String, VarInfo> variables = new HashMap<>();

    public static String bytesToHex( byte[] bytes )
    {
        char[] hexChars = new char[ bytes.length * 2 ];
        for( int j = 0; j < bytes.length; j++ )
        {
            // Masking turns a negative byte into 0..255. For example, byte 0xAB (-85) gives 171,
            // whose high nibble 10 maps to 'A' and low nibble 11 maps to 'B'. An empty array
            // yields an empty string.
            int v = bytes[ j ] & 0xFF;
            hexChars[ j * 2 ] = hexArray[ v >>> 4 ];
            hexChars[ j * 2 + 1 ] = hexArray[ v & 0x0F ];
        }
        return new String( hexChars );
    }
    static public Godot.SingletonBase initialize(Activity p_activity) {
        // Passes the application context rather than the activity itself.
        return new JavaCodeStack(p_activity.getApplicationContext());
    }
    /**
     * The stored type, not the runtime class of value, drives method and field lookup, array
     * checks and getType.
     */
    private class VarInfo {
        Object value;
        Class<?> type;
        public VarInfo(Object value, Class<?> type) {
            this.value = value;
            this.type = type;
        }
        @Override
        public String toString() {
            String result = "";
            if (value != null) {
                result = String.valueOf(value);
            }
            return result;
        }
    }
    //used in java code
    public JavaCodeStack(Context context) {

        addVariable("context",context);
        // Only the names in this list are passed to registerClass; neither addVariable overload is
        // among them.
        registerClass("JavaCodeStack", new String[] {"addInt","addString","getType","isArray","getStr","getInt","getByteArrayAsHexaStr","getItem","getArrayLength","getField","callMethod","clearVariable"});
    }
    public void addInt(String identifier, int value) {
        // Integer.TYPE is int.class, so the variable can match an int parameter in callMethod
        // while the value itself is a boxed Integer.
        variables.put(identifier,new VarInfo(value, Integer.TYPE));
    }
    public void addString(String identifier, String value) {
        variables.put(identifier,new VarInfo(value, String.class));
    }
    public void addVariable(String identifier, Object value, Class<?> type) {
        variables.put(identifier,new VarInfo(value,type));
    }
    public void addVariable(String identifier, Object object) {
         // The object must be non-null because its runtime class is recorded as the type.
         variables.put(identifier,new VarInfo(object,object.getClass()));
    }
    public String getType(String identifier){
        String result = "";
        if (variables.containsKey(identifier) == false) {
            Log.e(LOGTAG, "Undefined variable:"+identifier);
            return result;
        }
        VarInfo varinfo = variables.get(identifier);
        // Yields names such as "int", "java.lang.String" or "byte[]"; an undefined identifier
        // returns an empty string.
        return varinfo.type.getCanonicalName();
    }
    //is defined variable and its type is array
    public boolean isArray(String identifier) {
        boolean result = false;
        if (variables.containsKey(identifier) == false) {
            Log.e(LOGTAG, "Undefined variable:"+identifier);
            return result;
        }
        VarInfo varinfo = variables.get(identifier);
        return varinfo.type.isArray();
    }
    public String getStr(String identifier) {
        String result = "";
        if (variables.containsKey(identifier) == false) {
            Log.e(LOGTAG, "Undefined variable:"+identifier);
            return result;
        }
        VarInfo varinfo = variables.get(identifier);
        // A defined variable holding null and an undefined identifier both give an empty string.
        return varinfo.toString();
    }
    public String getByteArrayAsHexaStr(String identifier) {
        String result = "";
        // isArray already logs undefined identifiers. The array value is then read as a byte[].
        if (isArray(identifier) == false) {
            Log.e(LOGTAG, "Not array variable:"+identifier);

            return result;
        }
        VarInfo varinfo = variables.get(identifier);
        return bytesToHex((byte[])varinfo.value);
    }
    public int getInt(String identifier) {
        // -1 is returned for an undefined identifier.
        int result = -1;
        if (variables.containsKey(identifier) == false) {
            Log.e(LOGTAG, "Undefined variable:"+identifier);
            return result;
        }
        VarInfo varinfo = variables.get(identifier);
        // Unboxes the stored Integer.
        return (int)varinfo.value;
    }
    public void clearVariable(){
        variables.clear();
    }
    //retrieve data from array variable
    public void getItem(String identifier, String indexIdentifier,String identifierOut){
        if (isArray(identifier) == false) {
            Log.e(LOGTAG, "Not array variable:"+identifier);
            return;
        }
        if (variables.containsKey(indexIdentifier) == false) {
            Log.e(LOGTAG, "Undefined variable:"+indexIdentifier);
            return;
        }
        VarInfo fatherInfo = variables.get(identifier);
        // The index comes from another variable, so it must be added first. For example, with an
        // array of length 3, index 3 fails the range check, is logged, and identifierOut is not
        // written.
        int index = getInt(indexIdentifier);
        if (index >= 0 && index < Array.getLength(fatherInfo.value)) {
            // The element is stored with the array's component type, so an element of int[] gets
            // int.class while Array.get returns it boxed.
            addVariable(identifierOut,Array.get(fatherInfo.value,index),fatherInfo.type.getComponentType());
        } else {
            Log.e(LOGTAG, "Out of index for array:"+identifier+" index variable "+indexIdentifier);
        }
    }
    //retrieve length from array variable
    public void getArrayLength(String identifier, String identifierOut) {
        if (isArray(identifier) == false) {
            Log.e(LOGTAG, "Not array variable:"+identifier);
            return;
        }
        VarInfo fatherInfo = variables.get(identifier);
        addInt(identifierOut,Array.getLength(fatherInfo.value));
    }
    //retrieve field by name
    public void getField(String identifier, String property, String identifierOut) {
        if (variables.containsKey(identifier) == false) {
            Log.e(LOGTAG, "Undefined variable:"+identifier);
            return;
        }
        VarInfo classInfo = variables.get(identifier);
        Field field = null;
        try {
            // getField finds only public fields, including inherited ones.
            field = classInfo.type.getField(property);
        } catch (NoSuchFieldException e) {
            try {
                // Falls back to fields declared on this class itself, whatever their access, made
                // accessible so they can be read. Inherited non-public fields are not found.
                field = classInfo.type.getDeclaredField(property);
                field.setAccessible(true);
            } catch (NoSuchFieldException e1) {
                Log.e(LOGTAG, "Undefined field "+property+" on "+identifier);
                e1.printStackTrace();
            }
        }
        if (field == null) {
            return;
        }
        try {
            // The field's declared type is recorded rather than its value's runtime class.
            addVariable(identifierOut,field.get(classInfo.value),field.getType());
        }
        catch (IllegalAccessException e) {
            Log.e(LOGTAG, "Error while getting field "+property+" on "+identifier);
            e.printStackTrace();
        }
    }

    public void callMethod (String identifier, String methodName, String outName, String... inNames) {
        if (variables.containsKey(identifier) == false) {
            Log.e(LOGTAG, "Undefined variable:"+identifier);
            return;
        }
        VarInfo classInfo = variables.get(identifier);
        // The stored types become the lookup signature, and getMethod requires exact matches. A
        // variable recorded with a subclass type will not match a method declared with its
        // supertype.
        Class<?>[] paramsTypes = new Class[inNames.length];
        Object[] paramsValues = new Object[inNames.length];
        for ( int i = 0 ; i < inNames.length ; i++ ) {
            String name = inNames[i];
            if (variables.containsKey(name) == false) {
                Log.e(LOGTAG, "Undefined parameter variable:"+name);
                // Stops before any lookup, leaving outName unset.
                return;
            }
            VarInfo varInfo = variables.get(name);
            paramsTypes[i] = varInfo.type;
            paramsValues[i] = varInfo.value;
        }
        Method method;
        try {
            // getMethod finds only public methods, including inherited ones.
            method = classInfo.type.getMethod(methodName, paramsTypes);
            Object out = method.invoke(classInfo.value,paramsValues);
            // A primitive, void or null result keeps the declared return type, so an int result
            // can be passed on to an int parameter.
            Class<?> outType = method.getReturnType();
            addVariable(outName, out, outType.isPrimitive() || out == null ? outType : out.getClass());
        }
        catch (Exception e) {
            Log.e(LOGTAG, "Can't call method "+methodName+" on "+identifier);
            e.printStackTrace();
        }
    }

}
