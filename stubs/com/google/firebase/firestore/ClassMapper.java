// Part of the stand-in for the Firebase SDK's Firestore (com.google.firebase.firestore), written
// for this project (Firebase is not available in this build). Not an SDK class: maps documents to
// app classes (DocumentSnapshot.toObject) and app objects to documents (set/update with beans),
// by reflection, following the rules of the SDK's mapper:
// - a property is a public setter setX / getter getX or isX, or a public field; its name is the
//   value of @PropertyName on that member, else the member name without the prefix and with the
//   leading capitals lower-cased (getUserId -> "userId", setURL -> "url");
// - members annotated @Exclude are skipped (Kotlin: @get:Exclude / @set:Exclude);
// - reading needs a no-argument constructor; document fields without a property are ignored;
//   setters win over fields;
// - numbers convert between Long/Int/Double/Float (Int out of range is an error), Date <->
//   Timestamp, enums by name (or @PropertyName on the constant), maps to beans, generic List and
//   Map element types are followed.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class ClassMapper {

    private static final Map<Class<?>, BeanInfo> BEANS = new ConcurrentHashMap<>();

    private ClassMapper() {
    }

    // ---- document -> object ----

    @SuppressWarnings("unchecked")
    static <T> T toObject(Map<String, Object> data, Class<T> valueType) {
        // Gets only the field map, so no member receives the document id; the SDK's mapper also
        // fills @DocumentId members.
        return (T) convert(data, valueType, "");
    }

    private static Object convert(Object value, Type type, String path) {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) type;
            Class<?> raw = (Class<?>) parameterized.getRawType();
            Type[] arguments = parameterized.getActualTypeArguments();
            if (value == null) {
                return null;
            }
            if (List.class.isAssignableFrom(raw) || raw == Collection.class || raw == Iterable.class) {
                return convertList(value, arguments[0], path);
            }
            if (Map.class.isAssignableFrom(raw)) {
                if (arguments[0] != String.class && !(arguments[0] instanceof WildcardType)) {
                    throw error(path, "Only Maps with string keys are supported, but found Map with key type " + arguments[0]);
                }
                return convertMap(value, arguments[1], path);
            }
            return convert(value, raw, path);
        }
        if (type instanceof WildcardType) {
            WildcardType wildcard = (WildcardType) type;
            return convert(value, wildcard.getLowerBounds().length > 0 ? Object.class : wildcard.getUpperBounds()[0], path);
        }
        if (type instanceof TypeVariable) {
            return convert(value, ((TypeVariable<?>) type).getBounds()[0], path);
        }
        if (type instanceof GenericArrayType) {
            throw error(path, "Generic Arrays are not supported, please use Lists instead");
        }
        Class<?> cls = (Class<?>) type;
        if (value == null) {
            if (cls.isPrimitive()) {
                throw error(path, "Null value can not be assigned to primitive type " + cls.getName());
            }
            return null;
        }
        if (cls == Object.class) {
            return Values.deepCopy(value);
        }
        if (cls == String.class) {
            return expect(value, String.class, path);
        }
        if (cls == Boolean.class || cls == boolean.class) {
            return expect(value, Boolean.class, path);
        }
        if (cls == Integer.class || cls == int.class) {
            Number number = expect(value, Number.class, path);
            if (number.doubleValue() < Integer.MIN_VALUE || number.doubleValue() > Integer.MAX_VALUE) {
                throw error(path, "Numeric value out of 32-bit integer range: " + number);
            }
            return number.intValue();
        }
        if (cls == Long.class || cls == long.class) {
            Number number = expect(value, Number.class, path);
            if (number instanceof Double && (number.doubleValue() < Long.MIN_VALUE || number.doubleValue() > Long.MAX_VALUE)) {
                throw error(path, "Numeric value out of 64-bit long range: " + number);
            }
            return number.longValue();
        }
        if (cls == Double.class || cls == double.class) {
            return expect(value, Number.class, path).doubleValue();
        }
        if (cls == Float.class || cls == float.class) {
            return expect(value, Number.class, path).floatValue();
        }
        if (cls == Number.class) {
            return expect(value, Number.class, path);
        }
        if (cls == Timestamp.class) {
            return expect(value, Timestamp.class, path);
        }
        if (cls == Date.class) {
            return expect(value, Timestamp.class, path).toDate();
        }
        if (cls == DocumentReference.class) {
            return expect(value, DocumentReference.class, path);
        }
        if (cls.isPrimitive() || cls == Short.class || cls == Byte.class || cls == Character.class) {
            throw error(path, "Deserializing values to " + cls.getSimpleName() + " is not supported");
        }
        if (cls.isEnum()) {
            return convertEnum(expect(value, String.class, path), cls, path);
        }
        if (cls.isArray()) {
            throw error(path, "Converting to Arrays is not supported, please use Lists instead");
        }
        if (List.class.isAssignableFrom(cls) || cls == Collection.class || cls == Iterable.class) {
            return convertList(value, Object.class, path);
        }
        if (Map.class.isAssignableFrom(cls)) {
            return convertMap(value, Object.class, path);
        }
        if (Collection.class.isAssignableFrom(cls)) {
            throw error(path, "Only Lists are supported as collections, not " + cls.getName());
        }
        if (!(value instanceof Map)) {
            throw error(path, "Can't convert value of type " + value.getClass().getName() + " to " + cls.getName());
        }
        return populate((Map<?, ?>) value, cls, path);
    }

    private static List<Object> convertList(Object value, Type elementType, String path) {
        List<?> list = expect(value, List.class, path);
        List<Object> result = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            result.add(convert(list.get(i), elementType, path + "[" + i + "]"));
        }
        return result;
    }

    private static Map<String, Object> convertMap(Object value, Type valueType, String path) {
        Map<?, ?> map = expect(value, Map.class, path);
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = (String) entry.getKey();
            result.put(key, convert(entry.getValue(), valueType, child(path, key)));
        }
        return result;
    }

    private static Object convertEnum(String name, Class<?> cls, String path) {
        for (Field field : cls.getFields()) {
            if (field.isEnumConstant() && name.equals(propertyName(field, field.getName()))) {
                try {
                    return field.get(null);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw error(path, "Could not find enum value of " + cls.getName() + " for value \"" + name + "\"");
    }

    private static Object populate(Map<?, ?> data, Class<?> cls, String path) {
        BeanInfo bean = beanInfo(cls);
        if (bean.constructor == null) {
            throw error(path, "Class " + cls.getName() + " does not define a no-argument constructor. "
                    + "If you are using ProGuard, make sure these constructors are not stripped");
        }
        Object instance;
        try {
            instance = bean.constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String name = (String) entry.getKey();
            String fieldPath = child(path, name);
            try {
                Method setter = bean.setters.get(name);
                if (setter != null) {
                    setter.invoke(instance, convert(entry.getValue(), setter.getGenericParameterTypes()[0], fieldPath));
                    continue;
                }
                // No @ThrowOnExtraProperties check is made: a document field with no property is
                // always skipped without error, where the SDK throws for classes so annotated.
                Field field = bean.fields.get(name);
                if (field != null) {
                    field.set(instance, convert(entry.getValue(), field.getGenericType(), fieldPath));
                }
                // Else: no property of that name; the SDK only logs a warning.
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Could not deserialize object. Setting '" + fieldPath + "' on "
                        + cls.getName() + " failed", e.getCause());
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return instance;
    }

    private static <T> T expect(Object value, Class<T> cls, String path) {
        if (!cls.isInstance(value)) {
            throw error(path, "Failed to convert value of type " + value.getClass().getName() + " to " + cls.getSimpleName());
        }
        return cls.cast(value);
    }

    private static RuntimeException error(String path, String message) {
        String where = path.isEmpty() ? "" : " (found in field '" + path + "')";
        return new RuntimeException("Could not deserialize object. " + message + where);
    }

    private static String child(String path, String name) {
        return path.isEmpty() ? name : path + "." + name;
    }

    // ---- object -> document ----

    static Map<String, Object> serialize(Object bean, int depth) {
        // Writes every getter and field value, nulls included; the SDK's mapper instead leaves
        // @DocumentId members out and turns a null @ServerTimestamp member into the server time.
        BeanInfo info = beanInfo(bean.getClass());
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, Method> getter : info.getters.entrySet()) {
                result.put(getter.getKey(), Values.toFirestore(getter.getValue().invoke(bean), depth + 1));
            }
            for (Map.Entry<String, Field> field : info.fields.entrySet()) {
                if (!result.containsKey(field.getKey())) {
                    result.put(field.getKey(), Values.toFirestore(field.getValue().get(bean), depth + 1));
                }
            }
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    static String enumName(Enum<?> value) {
        try {
            return propertyName(value.getDeclaringClass().getField(value.name()), value.name());
        } catch (NoSuchFieldException e) {
            return value.name();
        }
    }

    // ---- properties ----

    private static final class BeanInfo {
        Constructor<?> constructor;
        final Map<String, Method> getters = new LinkedHashMap<>();
        final Map<String, Method> setters = new LinkedHashMap<>();
        final Map<String, Field> fields = new LinkedHashMap<>();
    }

    private static BeanInfo beanInfo(Class<?> cls) {
        BeanInfo cached = BEANS.get(cls);
        if (cached != null) {
            return cached;
        }
        BeanInfo info = new BeanInfo();
        if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
            try {
                info.constructor = cls.getDeclaredConstructor();
                info.constructor.setAccessible(true);
            } catch (NoSuchMethodException e) {
                info.constructor = null;
            }
        }
        // Most derived class first, so an override is found before the member it overrides.
        Set<String> seenGetters = new HashSet<>();
        Set<String> seenSetters = new HashSet<>();
        Set<String> seenFields = new HashSet<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                int modifiers = method.getModifiers();
                if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)
                        || method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                String name = method.getName();
                if (method.getParameterCount() == 0 && method.getReturnType() != void.class) {
                    String prefix = name.startsWith("get") && name.length() > 3 ? "get"
                            : name.startsWith("is") && name.length() > 2 ? "is" : null;
                    if (prefix != null && seenGetters.add(name)) {
                        addMember(info.getters, method, name.substring(prefix.length()));
                    }
                } else if (method.getParameterCount() == 1 && name.startsWith("set") && name.length() > 3
                        && seenSetters.add(name + method.getParameterTypes()[0].getName())) {
                    addMember(info.setters, method, name.substring(3));
                }
            }
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                        && !field.isSynthetic() && seenFields.add(field.getName())) {
                    addMember(info.fields, field, null);
                }
            }
        }
        BEANS.put(cls, info);
        return info;
    }

    private static <M extends AccessibleObject> void addMember(Map<String, M> members, M member, String stripped) {
        if (member.isAnnotationPresent(Exclude.class)) {
            return;
        }
        String name = propertyName(member, stripped == null ? ((Field) member).getName() : lowerLeadingCapitals(stripped));
        // Names are compared exactly, so a second member whose name differs only in case is kept
        // as its own property; the SDK's mapper throws on such conflicting names.
        if (!members.containsKey(name)) {
            member.setAccessible(true);
            members.put(name, member);
        }
    }

    private static String propertyName(AccessibleObject member, String fallback) {
        PropertyName annotation = member.getAnnotation(PropertyName.class);
        return annotation != null ? annotation.value() : fallback;
    }

    private static String lowerLeadingCapitals(String name) {
        char[] chars = name.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
