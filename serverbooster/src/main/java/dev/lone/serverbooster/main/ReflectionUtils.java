/*
 * Static helpers that read private fields and call private methods by name through reflection,
 * passing every lookup and invocation exception back to the caller.
 */
package dev.lone.serverbooster.main;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectionUtils
{
    private ReflectionUtils()
    {
    }

    public static Object getFieldValue(Class clazz, Object object, String fieldName)
            throws IllegalAccessException, NoSuchFieldException
    {
        // getDeclaredField searches only the given class, not its superclasses.
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        Object value = field.get(object);
        // Access is switched back off after the read, unlike getAccessibleField, which leaves the
        // field accessible so the caller can reuse it.
        field.setAccessible(false);
        return value;
    }

    public static Field getAccessibleField(Class source, String fieldName)
            throws NoSuchFieldException
    {
        final Field field = source.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }

    public static Object invokeMethod(Class clazz, Object object, String methodName)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException
    {
        // The empty parameter-type array limits this to methods that take no arguments.
        return invokeMethodWithArgs(clazz, object, methodName, new Class[0]);
    }

    public static Object invokeMethodWithArgs(Class source, Object object,
                                              String methodName, Class[] parameterTypes, Object... args)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException
    {
        final Method method = getAccessibleMethod(source, methodName, parameterTypes);
        // args must match parameterTypes in order and count; object may be null only when the
        // method is static.
        return method.invoke(object, args);
    }

    public static Method getAccessibleMethod(Class source, String methodName,
                                             Class... parameterTypes)
            throws NoSuchMethodException
    {
        final Method method = source.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method;
    }
}
