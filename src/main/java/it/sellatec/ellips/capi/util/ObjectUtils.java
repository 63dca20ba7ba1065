/*
 * Copies objects in two ways: a reflective field-by-field clone that recurses into reference
 * fields, and a round trip through Java serialization to and from byte arrays. Each method returns
 * null instead of throwing when it hits one of the exceptions it catches.
 */
package it.sellatec.ellips.capi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ObjectUtils {

    @SuppressWarnings("unchecked")
    public static <T> T clone(T obj) {
        Object o = cloneObject(obj);
        if (o == null) {
            return null;
        }
        // The cast is unchecked, but cloneObject instantiates obj's own runtime class, so the
        // result's type matches obj.
        return (T) o;
    }

    public static Object cloneObject(Object obj) {
        try {
            // The runtime class needs an accessible no-argument constructor. Only fields declared
            // by that class are visited, so inherited fields keep whatever the constructor gives
            // them. A null obj throws NullPointerException here, and that exception is not caught.
            Object clone = obj.getClass().newInstance();
            for (Field field : obj.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                // Null and final fields are skipped, so the clone keeps its constructor value for
                // them.
                if (field.get(obj) == null || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                // Primitives, String, Boolean and types whose direct superclass is Number, such as
                // Integer or Long, are assigned straight from the original.
                if (field.getType().isPrimitive() || field.getType().equals(String.class)
                        || Number.class.equals(field.getType().getSuperclass())
                        || field.getType().equals(Boolean.class)) {
                    field.set(clone, field.get(obj));
                } else {
                    Object childObj = field.get(obj);
                    // A field that points back to the object itself is pointed at the clone
                    // instead.
                    if (childObj == obj) {
                        field.set(clone, clone);
                    } else {
                        // Other reference fields are cloned recursively by the same rules; one that
                        // cannot be cloned so (an enum, a Character, an array, a class without a
                        // no-argument constructor) keeps the original value.
                        Object childClone = clone(childObj);
                        field.set(clone, childClone != null ? childClone : childObj);
                    }
                }
            }
            return clone;
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }

    }

    /**
     * Metodo per convertire un object in array di byte
     */
    public static byte[] objectToBytes(Object object) {
        byte[] bytes = null;
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutput out = null;
        try {
            out = new ObjectOutputStream(byteOut);
            // When any object in the graph is not Serializable, writing fails with an IOException,
            // and the method returns null.
            out.writeObject(object);
            bytes = byteOut.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                // ignore close exception
            }
            try {
                byteOut.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        return bytes;
    }

    /**
     * Metodo per convertire un array di byte in object
     */
    public static Object bytesToObject(byte[] bytes) {
        Object object = null;
        // A null array throws NullPointerException from the stream constructor, before the try
        // block is entered.
        ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(byteIn);
            object = in.readObject();
        } catch (IOException e) {
            return null;
        } catch (ClassNotFoundException e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                // ignore close exception
            }
            try {
                byteIn.close();
            } catch (IOException ex) {
                // ignore close exception
            }
        }
        return object;
    }
}
