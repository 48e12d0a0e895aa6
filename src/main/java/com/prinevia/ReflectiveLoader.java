package com.prinevia;

/**
 * Stand-in for the missing loader of hidden class names. The names are hidden by the product's
 * obfuscation and are not decoded here, so every lookup fails and the callers take their error
 * path.
 */
public class ReflectiveLoader {
    public static Object loadClass(char key, int offset, int length) throws ClassNotFoundException {
        throw new ClassNotFoundException("hidden class name not available");
    }
}
