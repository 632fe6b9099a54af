/*
 * Small helpers that look up declared fields and methods by name, including private ones, and make
 * them accessible before use.
 */
package dev.lone.serverbooster.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Reflection
{
    private Reflection()
    {
    }

    public static Object getFieldValue(Class clazz, Object instance, String fieldName) throws IllegalAccessException, NoSuchFieldException
    {
        // getDeclaredField finds only fields declared on clazz itself, not inherited ones.
        // Accessibility is switched back off after the read.
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        Object object = field.get(instance);
        field.setAccessible(false);
        return object;
    }

    public static Field getField(Class clazz, String fieldName) throws NoSuchFieldException
    {
        Field field = clazz.getDeclaredField(fieldName);
        // The field is left accessible, so the returned Field can be read or written repeatedly.
        field.setAccessible(true);
        return field;
    }

    public static Object invokeMethod(Class clazz, Object instance, String methodName) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // An empty type array selects the overload that takes no parameters, and no arguments are
        // passed.
        return invokeMethodWithArgs(clazz, instance, methodName, new Class[]{});
    }

    public static Object invokeMethodWithArgs(Class clazz, Object instance, String methodName, Class[] types, Object... args) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
    {
        // The method is looked up again and made accessible on every call; nothing is cached.
        return getMethod(clazz, methodName, types).invoke(instance, args);
    }

    public static Method getMethod(Class clazz, String methodName, Class[] types) throws NoSuchMethodException
    {
        Method method = clazz.getDeclaredMethod(methodName, types);
        method.setAccessible(true);
        return method;
    }
}
