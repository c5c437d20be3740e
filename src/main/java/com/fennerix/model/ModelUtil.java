package com.fennerix.model;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A model class's properties are its one-argument setters: "elementName" is set by setElementName.
 */
public class ModelUtil {
	public static boolean safeEquals(Object a, Object b) {
		return Objects.equals(a, b);
	}

	private static Method getSetter(Class<?> modelClass, String property) {
		String name = "set" + property.substring(0, 1).toUpperCase() + property.substring(1);
		for (Method m : modelClass.getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == 1) {
				return m;
			}
		}
		return null;
	}

	/**
	 * @return The declared type of the property, or null when the class has no such property.
	 */
	public static Class<?> getPropertyType(Class<?> modelClass, String property) {
		Method setter = getSetter(modelClass, property);
		return setter != null ? setter.getParameterTypes()[0] : null;
	}

	/**
	 * @return The element type of a List or Set property, null for any other property.
	 */
	public static Class<?> getGenericPropertyType(Class<?> modelClass, String property) {
		Method setter = getSetter(modelClass, property);
		if (setter == null) {
			return null;
		}
		Type type = setter.getGenericParameterTypes()[0];
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			if ((pt.getRawType() == List.class || pt.getRawType() == Set.class)
					&& pt.getActualTypeArguments()[0] instanceof Class) {
				return (Class<?>) pt.getActualTypeArguments()[0];
			}
		}
		return null;
	}

	public static Class<?> getAssocPropertyType(Class<? extends AssociationClass> assocClass, String property) {
		return getPropertyType(assocClass, property);
	}

	public static Class<?> getGenericAssocPropertyType(Class<? extends AssociationClass> assocClass, String property) {
		return getGenericPropertyType(assocClass, property);
	}

	/**
	 * Sets the property through its setter.
	 * @throws IllegalArgumentException when the class has no such property.
	 */
	public static void setProperty(Object model, String property, Object value) {
		Method setter = getSetter(model.getClass(), property);
		if (setter == null) {
			throw new IllegalArgumentException(model.getClass().getSimpleName() + " has no property " + property);
		}
		try {
			setter.invoke(model, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Setting " + property + " failed", e);
		}
	}
}
