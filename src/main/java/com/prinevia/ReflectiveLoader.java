package com.prinevia;

/**
 * Resolves classes whose names the code keeps hidden (encoded in its arguments).
 *
 * The decoder of those names is not part of this tree and none is written here, so no class is
 * ever resolved: loadClass always fails and its callers take their error path.
 */
public class ReflectiveLoader {

    /**
     * @throws ClassNotFoundException always, as the hidden name cannot be decoded
     */
    public static Object loadClass(char key, int offset, int length) throws ClassNotFoundException {
        throw new ClassNotFoundException("hidden class name cannot be decoded");
    }
}
