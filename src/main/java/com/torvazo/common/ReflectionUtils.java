/*
 * Reflection helpers that read fields, call instance or static methods and create instances,
 * including members that are not public. Each public entry resolves the member through a find*
 * method. That method tries the class's own declared member first, then public ones, which may be
 * inherited, and marks the result accessible. The varargs overloads take parameter types from the
 * runtime classes of the arguments via getParamTypes, with boxed values mapped to primitives. They
 * therefore match only members whose declared types are exactly those classes.
 */
package com.torvazo.common;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    /**
     * Get field value even if the field is private
     */
    public static Object getFieldValue(Class<?> clazz, Object object, String name) throws IllegalAccessException, NoSuchFieldException {
        Object result = null;
        // A missing field surfaces as NoSuchFieldException thrown from findField.
        Field field = findField(clazz, name);

        if (field != null) {
            // For a static field, Field.get ignores the object argument.
            result = field.get(object);
        }

        return result;
    }

    public static Object getFieldValue(Object object, String name) throws IllegalAccessException, NoSuchFieldException {
        // Uses the runtime class, so a non-public field declared only in a superclass is not
        // found: getDeclaredField searches that one class and getField only public fields.
        return getFieldValue(object.getClass(), object, name);
    }

    /**
     * Invoke method even if the method is private
     */
    public static Object invokeMethod(Class<?> clazz, Object object, String name, Class<?>[] paramTypes, Object[] params) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object result = null;
        Method method = findMethod(clazz, name, paramTypes);

        if (method != null) {
            // An exception thrown by the target method arrives wrapped in
            // InvocationTargetException.
            result = method.invoke(object, params);
        }

        return result;
    }

    public static Object invokeMethod(Class<?> clazz, Object object, String name, Object... params) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // E.g. passing 5 looks up name(int), not name(Integer) or name(long); a null argument
        // throws NullPointerException in getParamTypes.
        return invokeMethod(clazz, object, name, getParamTypes(params), params);
    }

    public static Object invokeMethod(Object object, String name, Object... params) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return invokeMethod(object.getClass(), object, name, params);
    }

    /**
     * Invoke static method
     */
    public static Object invokeStatic(Class<?> clazz, String name, Class<?>[] paramTypes, Object[] params) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object result = null;
        Method method = findMethod(clazz, name, paramTypes);

        if (method != null) {
            // A null receiver works only for static methods; an instance method fails here with
            // NullPointerException.
            result = method.invoke(null, params);
        }

        return result;
    }

    public static Object invokeStatic(Class<?> clazz, String name, Object... params) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invokeStatic(clazz, name, getParamTypes(params), params);
    }

    /**
     * Create new instance from class
     */
    public static Object newInstance(Class<?> clazz, Class<?>[] paramTypes, Object[] params) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        Object result = null;
        Constructor constructor = findConstructor(clazz, paramTypes);

        if (constructor != null) {
            result = constructor.newInstance(params);
        }

        return result;
    }

    public static Object newInstance(Class<?> clazz, Object... params) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        return newInstance(clazz, getParamTypes(params), params);
    }

    // -------------------------- support methods -----------------------------
    public static Field findField(Class<?> clazz, String name) throws NoSuchFieldException {
        Field result;

        try {
            // getDeclaredField covers every access level but only this class; the getField
            // fallback covers public fields of superclasses and interfaces.
            result = clazz.getDeclaredField(name);
        } catch (NoSuchFieldException ex) {
            result = clazz.getField(name);
        }

        if (result != null) {
            result.setAccessible(true);
        }

        return result;
    }

    public static Method findMethod(Class<?> clazz, String name, Class<?>[] paramTypes) throws NoSuchMethodException {
        Method result;

        try {
            result = clazz.getDeclaredMethod(name, paramTypes);
        } catch (NoSuchMethodException ex) {
            result = clazz.getMethod(name, paramTypes);
        }

        if (result != null) {
            result.setAccessible(true);
        }

        return result;
    }

    public static Constructor<?> findConstructor(Class<?> clazz, Class<?>[] paramTypes) throws NoSuchMethodException {
        Constructor<?> result;

        try {
            result = clazz.getDeclaredConstructor(paramTypes);
        } catch (NoSuchMethodException ex) {
            result = clazz.getConstructor(paramTypes);
        }

        if (result != null) {
            result.setAccessible(true);
        }

        return result;
    }

    public static Class<?>[] getParamTypes(Object... obj) {
        Class<?>[] result;

        // A null or empty argument array yields zero parameter types, which matches no-argument
        // members.
        if (obj != null && obj.length != 0) {
            result = new Class[obj.length];
            Class<?> type;

            for (int i = 0; i < obj.length; i++) {
                type = obj[i].getClass();

                // boxed primitives expose their primitive class in TYPE
                try {
                    // E.g. Integer maps to int.class; for String the lookup throws, the exception
                    // is swallowed and String is kept. Any class with a public static TYPE field
                    // holding a Class is replaced the same way.
                    Field field = type.getField("TYPE");
                    Object value = field.get(null);

                    if (value instanceof Class<?>) {
                        type = (Class<?>) value;
                    }
                } catch (Exception ex) {
                }

                result[i] = type;
            }
        } else {
            result = new Class[0];
        }

        return result;
    }
}
