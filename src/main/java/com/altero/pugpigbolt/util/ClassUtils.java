/*
 * Builds an object by reflection from a class name that may be a simple name or a fully qualified
 * one. It matches the given arguments against the public constructors and logs every failure
 * rather than throwing. Any failure returns null.
 */
package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

import java.lang.reflect.Constructor;

public class ClassUtils
{
    /**
     * Instantiates className (a simple name is looked up in defaultPackage) with the constructor
     * that takes ctorArgs. Null when the class is missing, is not a T, or cannot be built.
     */
    public static <T> T instanceFromName(String className, String defaultPackage, Class<T> type, Object... ctorArgs)
    {
        // Any dot marks the name as already qualified, so "ui.Foo" is not prefixed with
        // defaultPackage.
        String fullName = className.contains(".") ? className : defaultPackage + "." + className;
        try {
            Class<?> cls = Class.forName(fullName);
            if (!type.isAssignableFrom(cls)) {
                App.getLog().w("%s is not a %s", fullName, type.getSimpleName());
                return null;
            }
            // Only public constructors are tried. The first whose parameters accept every argument
            // wins, and getConstructors has no guaranteed order.
            for (Constructor<?> constructor : cls.getConstructors()) {
                if (accepts(constructor.getParameterTypes(), ctorArgs)) {
                    return type.cast(constructor.newInstance(ctorArgs));
                }
            }
            App.getLog().w("%s has no matching constructor", fullName);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            App.getLog().w("Couldn't instantiate %s: %s", fullName, e);
        }
        return null;
    }

    private static boolean accepts(Class<?>[] parameterTypes, Object[] args)
    {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            // A null argument fits any reference parameter but no primitive one. A boxed argument
            // never fits a primitive parameter, because isInstance is false for primitive types.
            if (args[i] != null ? !parameterTypes[i].isInstance(args[i]) : parameterTypes[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }
}
