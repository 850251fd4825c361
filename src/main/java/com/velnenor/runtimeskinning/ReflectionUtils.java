package com.velnenor.runtimeskinning;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective access to hidden platform members. A member that is missing or of another type
 * gives null, never a checked exception.
 */
final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * Reads and writes one field of instances.
     */
    static final class Accessor<T> {
        private final Field mField;

        private Accessor(Field field) {
            mField = field;
        }

        @SuppressWarnings("unchecked")
        T get(Object instance) {
            try {
                return (T) mField.get(instance);
            } catch (IllegalAccessException e) {
                return null;
            }
        }

        void set(Object instance, T value) {
            try {
                mField.set(instance, value);
            } catch (IllegalAccessException e) {
                // the field was made accessible when found
            }
        }
    }

    /**
     * The field {@code name} of {@code type}, declared as {@code fieldType}, read as
     * {@code valueType} (the boxed type for a primitive field), or null.
     */
    static <T> Accessor<T> getFieldAccessor(Class<?> type, String name, Class<?> fieldType,
            Class<T> valueType) {
        try {
            final Field field = type.getDeclaredField(name);
            if (field.getType() != fieldType) {
                return null;
            }
            field.setAccessible(true);
            return new Accessor<T>(field);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The method {@code name} of {@code type} with these parameters and return type, or null.
     */
    static Method getMethod(Class<?> type, String name, Class<?> returnType,
            Class<?>... parameterTypes) {
        try {
            final Method method = type.getDeclaredMethod(name, parameterTypes);
            if (method.getReturnType() != returnType) {
                return null;
            }
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Invokes the method; an exception it throws is handed to {@code handler} and null returned.
     */
    @SuppressWarnings("unchecked")
    static <T> T invokeMethod(Method method, Object target, ExceptionHandler handler,
            Class<T> returnType, Object... args) {
        try {
            return (T) method.invoke(target, args);
        } catch (InvocationTargetException e) {
            handler.onException(e.getCause());
        } catch (IllegalAccessException e) {
            handler.onException(e);
        }
        return null;
    }

    /**
     * Invokes the method; an unchecked exception it throws is thrown on.
     */
    static <T> T invokeMethod(Method method, Object target, Class<T> returnType, Object... args) {
        final ExceptionHandler handler = new ExceptionHandler();
        final T result = invokeMethod(method, target, handler, returnType, args);
        try {
            handler.reThrow();
        } catch (android.os.RemoteException e) {
            throw new RuntimeException(e);
        }
        return result;
    }
}
