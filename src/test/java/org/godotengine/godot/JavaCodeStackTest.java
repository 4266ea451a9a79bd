package org.godotengine.godot;

import static org.junit.Assert.assertEquals;

import com.godot.game.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JavaCodeStackTest {
    @Test
    public void scriptReachesJavaObjectsByName() throws Throwable {
        Godot godot = Example.launch().get();
        // Arguments and results are variable names. "context" already holds the application
        // context at launch, and the result is stored as "pkg".
        godot.call("JavaCodeStack", "callMethod", "context", "getPackageName", "pkg", new String[0]);
        assertEquals("com.godot.game", godot.call("JavaCodeStack", "getStr", "pkg"));
        assertEquals("java.lang.String", godot.call("JavaCodeStack", "getType", "pkg"));

        godot.call("JavaCodeStack", "addString", "charset", "UTF-8");
        // The argument array lists names; "charset" resolves to the stored string "UTF-8".
        godot.call("JavaCodeStack", "callMethod", "pkg", "getBytes", "bytes", new String[]{"charset"});
        assertEquals(true, godot.call("JavaCodeStack", "isArray", "bytes"));
        // Upper-case hex, two digits per byte, so the 14 bytes give 28 digits.
        assertEquals("636F6D2E676F646F742E67616D65", godot.call("JavaCodeStack", "getByteArrayAsHexaStr", "bytes"));
        godot.call("JavaCodeStack", "getArrayLength", "bytes", "length");
        assertEquals(14, godot.call("JavaCodeStack", "getInt", "length"));
        godot.call("JavaCodeStack", "addInt", "index", 3);
        godot.call("JavaCodeStack", "getItem", "bytes", "index", "item");
        // getStr gives an element's decimal text, and getType gives the primitive name.
        assertEquals("46", godot.call("JavaCodeStack", "getStr", "item"));
        assertEquals("byte", godot.call("JavaCodeStack", "getType", "item"));

        godot.call("JavaCodeStack", "getField", "pkg", "CASE_INSENSITIVE_ORDER", "order");
        // getType gives the declared type: the field's runtime class is not the Comparator
        // interface.
        assertEquals("java.util.Comparator", godot.call("JavaCodeStack", "getType", "order"));

        godot.call("JavaCodeStack", "addString", "dotStr", ".");
        // "com.godot.game" has its last dot at index 10, so substring(10) below gives ".game". An
        // int result can be passed on as an argument.
        godot.call("JavaCodeStack", "callMethod", "pkg", "lastIndexOf", "dot", new String[]{"dotStr"});
        godot.call("JavaCodeStack", "callMethod", "pkg", "substring", "name", new String[]{"dot"});
        assertEquals(".game", godot.call("JavaCodeStack", "getStr", "name"));
        godot.call("JavaCodeStack", "getField", "context", "TAG", "tag");
        assertEquals("Application", godot.call("JavaCodeStack", "getStr", "tag"));

        godot.call("JavaCodeStack", "clearVariable");
        // Clearing also drops "context"; an unknown name reads as "".
        assertEquals("", godot.call("JavaCodeStack", "getStr", "context"));
    }

    @Test
    public void undefinedNamesChangeNothing() throws Throwable {
        Godot godot = Example.launch().get();
        // Each call below names something missing: an object, an argument or a field. Index 20 is
        // past the 2 bytes of "ab", and the last call targets a non-array, so "out" is never set.
        godot.call("JavaCodeStack", "addInt", "index", 20);
        godot.call("JavaCodeStack", "addString", "text", "ab");
        godot.call("JavaCodeStack", "callMethod", "missing", "toString", "out", new String[0]);
        godot.call("JavaCodeStack", "callMethod", "text", "concat", "out", new String[]{"missing"});
        godot.call("JavaCodeStack", "getField", "text", "noSuchField", "out");
        godot.call("JavaCodeStack", "callMethod", "text", "getBytes", "bytes", new String[0]);
        godot.call("JavaCodeStack", "getItem", "bytes", "index", "out");
        godot.call("JavaCodeStack", "getItem", "text", "index", "out");
        // An unset name gives "", false and -1.
        assertEquals("", godot.call("JavaCodeStack", "getType", "out"));
        assertEquals(false, godot.call("JavaCodeStack", "isArray", "out"));
        assertEquals(-1, godot.call("JavaCodeStack", "getInt", "out"));
    }
}
