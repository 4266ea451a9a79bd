/* Stand-in for the Godot engine's Dictionary as the Java side sees it. */
package org.godotengine.godot;

import java.util.HashMap;

public class Dictionary extends HashMap<String, Object> {
}
