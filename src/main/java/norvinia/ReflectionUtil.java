/*
 * Wraps java.lang.reflect so callers can load classes, read and write fields, find and invoke
 * methods, and build objects without handling checked reflection exceptions; most failures are
 * rethrown inside a RuntimeException, and many lookups take a throwIfNotFound flag that returns
 * null instead. Field and method lookups climb the superclass chain where a member may be
 * inherited, and method lookup retries with primitive parameter types so that boxed argument
 * classes from parametersToClasses can still match int or long signatures. Object creation can
 * skip subclass constructors through ReflectionFactory, caching the generated constructors per
 * class in a lazily created map. Further helpers convert class names between source syntax and JVM
 * descriptors, print object graphs, and derive jar or class path locations.
 */
package norvinia;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import sun.reflect.ReflectionFactory;

public class ReflectionUtil {
	/**
	 * Throws when the class can't be found; use the two-argument form to get null instead.
	 */
	public static Class<?> loadClass(String className) {
		return loadClass(className, true);
	}

	/**
	 * Class.forName with one argument initializes the class and uses the loader of this utility
	 * class. NoClassDefFoundError is caught as well, because a class that exists but whose
	 * dependencies fail to link raises that error rather than ClassNotFoundException.
	 */
	public static Class<?> loadClass(String className, boolean throwIfNotFound) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			if (throwIfNotFound)
				throw new RuntimeException(e);
			else
				return null;
		} catch (NoClassDefFoundError e) {
			if (throwIfNotFound)
				throw new RuntimeException(e);
			else
				return null;
		}
	}

	/**
	 * Maps each argument to its runtime class and leaves the slot null for a null argument; a null
	 * array means no arguments. Boxed values come out as wrapper classes, so an argument 5 yields
	 * Integer.class, which is why method lookup also tries parametersToClassesPrimitiveModified.
	 */
	private static Class<?>[] parametersToClasses(Object[] p) {
		if (p == null)
			return new Class<?>[0];
		Class<?>[] types = new Class<?>[p.length];
		for (int i = 0; i < types.length; i++)
			if (p[i] != null)
				types[i] = p[i].getClass();
		return types;
	}

	/**
	 * Returns a new array where each wrapper class is replaced by its primitive type, so
	 * {Integer.class, String.class} becomes {int.class, String.class}. p must be non-null, and the
	 * two tables below are parallel: index j in one must match index j in the other.
	 */
	private static Class<?>[] parametersToClassesPrimitiveModified(Class<?>[] p) {
		Class<?>[] types = new Class<?>[p.length];
		Class<?>[] primitive = new Class<?>[] { Long.class, Integer.class, Short.class, Character.class, Byte.class,
				Boolean.class, Double.class, Float.class };
		Class<?>[] realType = new Class<?>[] { Long.TYPE, Integer.TYPE, Short.TYPE, Character.TYPE, Byte.TYPE,
				Boolean.TYPE, Double.TYPE, Float.TYPE };
		for (int i = 0; i < p.length; i++) {
			for (int j = 0; j < primitive.length; j++) {
				if (p[i] == primitive[j]) {
					types[i] = realType[j];
					break;
				}
			}
			// No wrapper matched, so the original class, or null, passes through unchanged.
			if (types[i] == null)
				types[i] = p[i];
		}
		return types;
	}

	/**
	 * Passing a null target makes Field.set act on the static field.
	 */
	public static void setStaticFieldValue(Class<?> clazz, String fieldName, Object value) {
		setFieldValue(null, clazz, fieldName, value);
	}

	public static Field findField(Class<?> clazz, String fieldName) {
		return findField(clazz, fieldName, true);
	}

	/**
	 * Walks from clazz up through its superclasses and returns the first declared field with this
	 * name at any visibility; interfaces are not searched. The search only fails once a class with
	 * no superclass has been checked.
	 */
	public static Field findField(Class<?> clazz, String fieldName, boolean throwIfNotFound) {
		Field f = null;
		do {
			try {
				f = clazz.getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				if (clazz.getSuperclass() == null) {
					if (throwIfNotFound)
						throw new RuntimeException(e);
					else
						return null;
				}
				clazz = clazz.getSuperclass();
			}
		} while (f == null);
		return f;
	}

	/**
	 * Returns the resolved Field so callers can reuse it for later writes without another lookup.
	 */
	public static Field setFieldValue(Object obj, Class<?> clazz, String fieldName, Object value) {
		Field f = findField(clazz, fieldName);
		setFieldValue(obj, f, value);
		return f;
	}

	/**
	 * setAccessible runs on every call so private fields can be written; an incompatible value
	 * type raises IllegalArgumentException, which is rethrown wrapped.
	 */
	public static void setFieldValue(Object obj, Field f, Object value) {
		try {
			f.setAccessible(true);
			f.set(obj, value);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object getStaticFieldValue(Class<?> clazz, String fieldName) {
		return getStaticFieldValue(clazz, fieldName, true);
	}

	public static Object getStaticFieldValue(Class<?> clazz, String fieldName, boolean throwIfNotFound) {
		return getFieldValue(null, clazz, fieldName, throwIfNotFound);
	}

	/**
	 * The search starts from the object's runtime class, so obj must not be null here.
	 */
	public static Object getFieldValue(Object obj, String fieldName) {
		return getFieldValue(obj, obj.getClass(), fieldName);
	}

	public static Object getFieldValue(Object obj, Class<?> clazz, String fieldName) {
		return getFieldValue(obj, clazz, fieldName, true);
	}

	/**
	 * With a null obj, the field is searched among declared fields up the superclass chain and
	 * read as a static field. With an object, public fields including inherited ones are tried
	 * first through getField, then fields declared on clazz, then the superclass recursively until
	 * Object. Either way the field is made accessible before it is read.
	 */
	public static Object getFieldValue(Object obj, Class<?> clazz, String fieldName, boolean throwIfNotFound) {
		Object value = null;
		Field f = null;
		if (obj == null) {
			try {
				f = clazz.getDeclaredField(fieldName);
			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} catch (NoSuchFieldException e) {
				// Recursing instead of looping means each superclass is searched under the same
				// rules and the same throwIfNotFound flag.
				if (clazz.getSuperclass() != null)
					return getFieldValue(null, clazz.getSuperclass(), fieldName, throwIfNotFound);
				if (throwIfNotFound)
					throw new RuntimeException(e);
				else
					return null;
			}
		} else {
			try {
				f = clazz.getField(fieldName);
			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} catch (NoSuchFieldException e) {
				try {
					f = clazz.getDeclaredField(fieldName);
				} catch (SecurityException sE) {
					throw new RuntimeException(sE);
				} catch (NoSuchFieldException nsE) {
					// Object has no superclass, so the search ends there and the error from
					// getField is the one reported.
					if (clazz != Object.class)
						return getFieldValue(obj, clazz.getSuperclass(), fieldName, throwIfNotFound);
					if (throwIfNotFound)
						throw new RuntimeException(e);
					else
						return null;
				}
			}
		}
		try {
			f.setAccessible(true);
			value = f.get(obj);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		}
		return value;
	}

	/**
	 * Uses the non-throwing lookup, so a missing method gives false; a name that matches several
	 * public overloads can still throw.
	 */
	public static boolean hasMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
		return findMethod(clazz, name, parameterTypes, true, false) != null;
	}

	public static Method findMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
		return findMethod(clazz, name, parameterTypes, true, true);
	}

	/**
	 * Skips the public getMethod step and starts from methods declared on clazz itself, which may
	 * be private.
	 */
	public static Method findStaticMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
		return findMethod(clazz, name, parameterTypes, false, true);
	}

	/**
	 * Tries in order: getMethod with the given types and then with wrapper types turned primitive
	 * (only when isPublic); getDeclaredMethod on clazz alone with the same two type arrays; and
	 * finally any public method with a matching name, whatever its parameters. Example: an Integer
	 * argument gives Integer.class, which fails the first attempt but matches foo(int) on the
	 * second.
	 */
	public static Method findMethod(Class<?> clazz, String name, Class<?>[] parameterTypes, boolean isPublic,
			boolean throwIfNotFound) {
		Method m = null;
		if (isPublic)
			try {
				return clazz.getMethod(name, parameterTypes);
			} catch (NoSuchMethodException e) {
				Class<?>[] p1 = parametersToClassesPrimitiveModified(parameterTypes);
				try {
					return clazz.getMethod(name, p1);
				} catch (NoSuchMethodException e1) {
				}
			}
		// Holds the last NoSuchMethodException so it can be rethrown as the cause if every step
		// fails.
		NoSuchMethodException e = null;
		try {
			m = clazz.getDeclaredMethod(name, parameterTypes);
		} catch (NoSuchMethodException nsme) {
			e = nsme;
		}
		if (m == null) {
			Class<?>[] p1 = parametersToClassesPrimitiveModified(parameterTypes);
			try {
				m = clazz.getDeclaredMethod(name, p1);
			} catch (NoSuchMethodException nsme) {
				e = nsme;
			}
		}
		// The last step ignores parameter types: a name that occurs once among public methods,
		// inherited ones included, is accepted even if its signature differs, while two or more
		// matches raise an error instead of a guess.
		if (m == null) {
			for (Method methodP : clazz.getMethods()) {
				if (methodP.getName().equals(name)) {
					if (m != null)
						throw new RuntimeException(
								"Method \"" + name + "\" is not unique, and the parameters doesn't match one of them.\n"
										+ "Parameters: " + parameterTypes + "\n" + "Method1: " + methodP + "\n"
										+ "Method2: " + m);
					m = methodP;
				}
			}
		}
		if (m != null)
			return m;
		// Reaching this point means both declared lookups threw, so e is set; with throwIfNotFound
		// false the result is null.
		if (throwIfNotFound && e != null)
			throw new RuntimeException(e);
		return m;
	}

	/**
	 * Parameter types come from the runtime classes of the arguments, and findMethod's fallbacks
	 * then handle boxed primitives.
	 */
	public static Object invokeStaticMethod(Class<?> clazz, String name, Object... parameters) {
		return invokeMethod(clazz, null, name, parametersToClasses(parameters), parameters);
	}

	public static Object invokeStaticMethod(Class<?> clazz, String name, Class<?>[] parameterTypes, Object[] parameters) {
		return invokeMethod(clazz, null, name, parameterTypes, parameters);
	}

	public static Object invokeMethod(Object obj, String name, Object... parameters) {
		return invokeMethod(obj, name, parametersToClasses(parameters), parameters);
	}

	/**
	 * Passing a Class object as obj invokes methods of java.lang.Class on that object rather than
	 * static methods of the class it names; openPackageForModuleAccess relies on this.
	 */
	public static Object invokeMethod(Object obj, String name, Class<?>[] parameterTypes, Object[] parameters) {
		return invokeMethod(obj.getClass(), obj, name, parameterTypes, parameters);
	}

	/**
	 * A null obj sets isPublic to false, so static calls look at declared methods first, while
	 * instance calls check public methods first.
	 */
	private static Object invokeMethod(Class<?> clazz, Object obj, String name, Class<?>[] parameterTypes,
			Object[] parameters) {
		Method method = findMethod(clazz, name, parameterTypes, obj != null, true);
		return invokeMethod(obj, method, parameters);
	}

	/**
	 * An exception thrown by the invoked method itself arrives as the cause of an
	 * InvocationTargetException inside the RuntimeException.
	 */
	public static Object invokeMethod(Object obj, Method method, Object[] parameters) {
		try {
			method.setAccessible(true);
			return method.invoke(obj, parameters);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Needs a public no-argument constructor, since getConstructor only sees public ones;
	 * createInstanceDefaultPrivateConstructor covers the others.
	 */
	public static <T> T createInstanceDefaultConstructor(Class<T> clazz) {
		return createInstanceUsingConstructor(clazz, new Class<?>[] {}, new Object[] {});
	}

	/**
	 * Constructor types are the arguments' runtime classes with no primitive retry, so a
	 * constructor taking int won't match an Integer argument here.
	 */
	public static <T> T createInstanceUsingConstructor(Class<T> clazz, Object... parameters) {
		return createInstanceUsingConstructor(clazz, parametersToClasses(parameters), parameters);
	}

	/**
	 * clazz.cast checks the result type; an abstract class gives InstantiationException and a
	 * throwing constructor gives InvocationTargetException, both wrapped.
	 */
	public static <T> T createInstanceUsingConstructor(Class<T> clazz, Class<?>[] parameterTypes, Object[] parameters) {
		try {
			Constructor<?> c = clazz.getConstructor(parameterTypes);
			return clazz.cast(c.newInstance(parameters));
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * getDeclaredConstructor finds the no-argument constructor at any visibility, and
	 * setAccessible lets a private one run.
	 */
	public static <T> T createInstanceDefaultPrivateConstructor(Class<T> clazz) {
		try {
			Constructor<?> c = clazz.getDeclaredConstructor();
			c.setAccessible(true);
			return clazz.cast(c.newInstance());
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With Object's constructor as the only one run, no constructor of clazz or its superclasses
	 * executes, so every field keeps its default of null, 0 or false and field initializers are
	 * skipped.
	 */
	public static <T> T createInstanceNoConstructorCall(Class<T> clazz) {
		return createInstanceUsingParentConstructorOnly(clazz, Object.class);
	}

	/*
	 * Use this with care! Only the constructor of superClazz is run, the constructors
	 * of clazz and the classes between are skipped.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createInstanceUsingParentConstructorOnly(Class<T> clazz, Class<? super T> superClazz) {
		// The unchecked cast matches what the helper returns, since it already applies clazz.cast
		// to the new object.
		return (T) createInstanceUsingParentConstructorOnlyUnsafe(clazz, superClazz);
	}

	/**
	 * Cache keyed first by target class and then by the superclass constructor to run, holding the
	 * constructors generated by ReflectionFactory so each pair is generated only once; it is
	 * created on first use.
	 */
	private static Map<Class<?>, Map<Constructor<?>, Constructor<?>>> newConstructorForSerializationMap;

	/**
	 * superClazz must declare a no-argument constructor and be clazz or one of its superclasses.
	 * Checked exceptions such as NoSuchMethodException become IllegalStateException, while runtime
	 * exceptions pass through unchanged.
	 */
	public static Object createInstanceUsingParentConstructorOnlyUnsafe(Class<?> clazz, Class<?> superClazz) {
		try {
			if (newConstructorForSerializationMap == null)
				newConstructorForSerializationMap = new HashMap<Class<?>, Map<Constructor<?>, Constructor<?>>>();
			Map<Constructor<?>, Constructor<?>> map = newConstructorForSerializationMap.get(clazz);
			if (map == null) {
				map = new HashMap<Constructor<?>, Constructor<?>>();
				newConstructorForSerializationMap.put(clazz, map);
			}

			ReflectionFactory rf = ReflectionFactory.getReflectionFactory();
			Constructor<?> superConstructor = superClazz.getDeclaredConstructor();

			Constructor<?> newConstructor = map.get(superConstructor);
			if (newConstructor == null) {
				// Arrays have no constructors, so an array class is rejected before generation and
				// never gets a cache entry.
				if (clazz.isArray()) {
					throw new RuntimeException("clazz.isArray() => Use " + "Array.newInstance(clazz.getComponentType(), length)");
				}

				newConstructor = rf.newConstructorForSerialization(clazz, superConstructor);
				map.put(superConstructor, newConstructor);
			}

			// newInstance takes no arguments because the chosen superclass constructor is the
			// no-argument one.
			return clazz.cast(newConstructor.newInstance());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create object", e);
		}
	}

	public static <T> T createInstanceImplementingInterface(String implementationClass, Class<T> interfaceClass) {
		return createInstanceImplementingInterface(ReflectionUtil.loadClass(implementationClass), interfaceClass);
	}

	/**
	 * Walks up from implementationClass, checking the interfaces each class lists directly;
	 * isAssignableFrom also accepts a listed interface that extends interfaceClass. Once found,
	 * the class still needs a public no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createInstanceImplementingInterface(Class<?> implementationClass, Class<T> interfaceClass) {
		boolean foundInterface = false;
		Class<?> c = implementationClass;
		do {
			for (int j = 0; j < c.getInterfaces().length; j++) {
				if (interfaceClass.isAssignableFrom(c.getInterfaces()[j])) {
					foundInterface = true;
					break;
				}
			}
			c = c.getSuperclass();
		} while (c != null && !foundInterface);
		if (!foundInterface)
			throw new RuntimeException(
					"The class " + implementationClass.getName() + " doesn't implement the " + interfaceClass.getName() + " interface");
		return createInstanceDefaultConstructor((Class<T>) implementationClass);
	}

	/**
	 * Also accepts the class generated for an enum constant with its own body, whose superclass is
	 * the enum type while isEnum() on the constant's class is false.
	 */
	public static boolean isClassEnum(Class<?> clazz) {
		if (clazz.isEnum())
			return true;
		Class<?> superClass = clazz.getSuperclass();
		if (superClass == null)
			return false;
		return superClass.isEnum();
	}

	/**
	 * The cast raises ClassCastException for a non-enum argument.
	 */
	public static String enumToStringUnsafe(Object e) {
		return enumToString((Enum<?>) e);
	}

	/**
	 * Uses name(), not toString(), so an overridden toString doesn't change the text, and
	 * stringToEnum can reverse it.
	 */
	public static String enumToString(Enum<?> e) {
		return e.name();
	}

	/**
	 * Steps up to the superclass when clazz belongs to a constant with a body, as in isClassEnum;
	 * Enum.valueOf throws IllegalArgumentException for an unknown name, and the raw Class
	 * satisfies its generic bound.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Enum<?> stringToEnum(Class<?> clazz, String s) {
		if (!clazz.isEnum())
			clazz = clazz.getSuperclass();
		return Enum.valueOf((Class) clazz, s);
	}

	/**
	 * Copies each non-static field declared directly on the class from object1 into object2;
	 * inherited fields are not copied, since getDeclaredFields lists one class only. Both arrays
	 * come from the same class, so every name should find its partner.
	 */
	public static void copyFields(Object object1, Object object2) { // object2 = object1
		if (!object1.getClass().equals(object2.getClass()))
			throw new RuntimeException("The classes are not identical: " + object1.getClass() + " <-> " + object2.getClass());
		Field[] fields1 = object1.getClass().getDeclaredFields();
		Field[] fields2 = object2.getClass().getDeclaredFields();

		// Bulk setAccessible makes private fields readable and writable before the loop.
		Field.setAccessible(fields1, true);
		Field.setAccessible(fields2, true);
		for (int i = 0; i < fields1.length; i++) {
			String name1 = fields1[i].getName();
			if ((fields1[i].getModifiers() & Modifier.STATIC) == Modifier.STATIC)
				continue;
			boolean foundField2 = false;
			for (int j = 0; j < fields2.length; j++) {
				String name2 = fields2[j].getName();
				if (!name2.equals(name1))
					continue;
				try {
					Object value1 = fields1[i].get(object1);
					fields2[j].set(object2, value1);
					foundField2 = true;
					break;
				} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			if (!foundField2)
				throw new RuntimeException("Internal error: Field " + name1 + " was not found");
		}
	}

	/**
	 * The HashSet records visited objects so cycles print a marker instead of looping; it relies
	 * on equals and hashCode, so distinct but equal objects also count as visited.
	 */
	public static void printClassTree(Object object) {
		HashSet<Object> hashSet = new HashSet<Object>();
		try {
			Util.printMessageWithSourceLine("printClassTree()...");
			printClassTree(1, hashSet, object);
			Util.printMessageWithSourceLine("..printClassTree()");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Field types whose values are printed but never descended into.
	 */
	private static final List<Class<?>> SKIP_CLASSES = Arrays.asList(new Class<?>[] { String.class });

	/**
	 * Prints each non-static declared field of object as name (type) = value after a prefix of
	 * indentLevel * 3 spaces, then recurses into non-null reference values not seen before. Arrays
	 * are first turned into text: int and char arrays directly, other primitive arrays by boxing
	 * through java.lang.reflect.Array, and object arrays whose elements are then walked at
	 * indentLevel + 2.
	 */
	private static void printClassTree(int indentLevel, HashSet<Object> hashSet, Object object)
			throws IllegalArgumentException, IllegalAccessException {
		hashSet.add(object);
		Field fields[] = object.getClass().getDeclaredFields();

		String prefix = StringUtil.stringWithNumberOfChar(indentLevel * 3, ' ');
		boolean fieldFound = false;
		for (int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			int modifiers = field.getModifiers();
			if ((modifiers & Modifier.STATIC) == Modifier.STATIC)
				continue;
			fieldFound = true;
			String name = field.getName();
			Class<?> typeClass = field.getType();
			String typeName = typeClass.getName();
			boolean isString = false;
			Object[] array = null;
			field.setAccessible(true);
			Object value = field.get(object);

			// Only the field's declared type is checked, so an array held in an Object field is
			// printed with its default toString and walked as a plain object.
			if (typeClass.isArray() && value != null) {
				Class<?> componentClass = typeClass.getComponentType();
				// doNoCast marks that value has already become text, so the later branches leave
				// it alone.
				boolean doNoCast = false;
				if (componentClass == Integer.TYPE) {
					int[] ints = (int[]) value;
					typeName = "int [" + ints.length + "]";
					value = Arrays.toString(ints);
					isString = true;
					doNoCast = true;
				}
				if (componentClass == Character.TYPE) {
					char[] chars = (char[]) value;
					typeName = "char [" + chars.length + "]";
					value = new String(chars);
					isString = true;
					doNoCast = true;
				}
				// Boxes each element through Array.get; a long[] holding 1 and 2 prints as long
				// [2] with value [1, 2].
				if (!doNoCast && componentClass.isPrimitive()) {
					Object[] elements = new Object[Array.getLength(value)];
					for (int j = 0; j < elements.length; j++)
						elements[j] = Array.get(value, j);
					typeName = componentClass.getName() + " [" + elements.length + "]";
					value = Arrays.toString(elements);
					isString = true;
					doNoCast = true;
				}
				// Remaining arrays hold references and can be cast to Object[]; array stays set so
				// its elements are walked below.
				if (!doNoCast) {
					try {
						array = (Object[]) value;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
					typeName = componentClass.getName() + " [" + array.length + "]";

					value = Arrays.toString(array);
				}
			}

			System.out.print(prefix + name + " (" + typeName + ") = " + value);
			// Strings and arrays already turned into text are leaves; a value already in hashSet
			// prints the marker instead of recursing.
			if (value != null && !typeClass.isPrimitive() && !SKIP_CLASSES.contains(typeClass) && !isString) {
				if (hashSet.contains(value))
					System.out.println(" - Recursively");
				else {
					System.out.println();
					if (array != null) {
						for (int j = 0; j < array.length; j++) {
							Object o = array[j];
							// Elements are checked against SKIP_CLASSES by their runtime class,
							// and each one is added to hashSet by the recursive call.
							if (o != null && !SKIP_CLASSES.contains(o.getClass())) {
								System.out.println(prefix + "  [" + j + "] " + o.getClass().getCanonicalName());
								printClassTree(indentLevel + 2, hashSet, o);
							}
						}
					} else
						printClassTree(indentLevel + 1, hashSet, value);
				}
			} else
				System.out.println();
		}
		if (!fieldFound)
			System.out.println(prefix + "- No fields found -");
	}

	public static String classToClassNameInJavaSyntax(Class<?> clazz) {
		return classToClassNameInJavaSyntax(clazz, true);
	}

	/**
	 * Recurses once per array dimension, so int[][] is built from int plus two brackets, and with
	 * fullyQualifiedName false java.io.File[] becomes File[]; nested classes keep getName's $ form
	 * when fully qualified.
	 */
	public static String classToClassNameInJavaSyntax(Class<?> clazz, boolean fullyQualifiedName) {
		String s;
		if (clazz.isArray() == true) {
			Class<?> compClazz = clazz.getComponentType();
			String compClazzNameJS = classToClassNameInJavaSyntax(compClazz, fullyQualifiedName);
			s = compClazzNameJS + "[]";
		} else {
			if (fullyQualifiedName)
				s = clazz.getName();
			else
				s = clazz.getSimpleName();
		}
		return s;
	}

	public static Class<?> classNameInJavaSyntaxToClass(String className) {
		return classNameInJavaSyntaxToClass(className, true);
	}

	/**
	 * Rewrites source-style names into the form Class.forName expects. "java.io.File[][]" loses
	 * two "[]" and becomes "[[Ljava.io.File;", and "int[]" becomes "[I". Plain primitive names map
	 * straight to their TYPE constants, which forName cannot load.
	 */
	public static Class<?> classNameInJavaSyntaxToClass(String className, boolean throwIfNotFound) {
		String s = className;
		if (s.endsWith("[]") == true) {
			int arrayDimension = 0;
			while (s.endsWith("[]") == true) {
				s = s.substring(0, s.length() - 2);
				arrayDimension++;
			}

			String dimTxt = StringUtil.stringWithNumberOfChar(arrayDimension, '[');
			// Only one space before the brackets is dropped; any other space is rejected just
			// below.
			if (s.endsWith(" ") == true) // XXX java.io.File []
				s = s.substring(0, s.length() - 1);
			if (s.contains(" "))
				throw new RuntimeException("Class name \"" + s + "\" contains space (\"" + className + "\")");

			String code = null;
			if (s.equals("long"))
				code = "J";
			else if (s.equals("int"))
				code = "I";
			else if (s.equals("short"))
				code = "S";
			else if (s.equals("byte"))
				code = "B";
			else if (s.equals("char"))
				code = "C";
			else if (s.equals("boolean"))
				code = "Z";
			else if (s.equals("double"))
				code = "D";
			else if (s.equals("float"))
				code = "F";
			String realClassName;
			if (code != null)
				realClassName = dimTxt + code;
			else
				realClassName = dimTxt + "L" + s + ";";
			return ReflectionUtil.loadClass(realClassName, throwIfNotFound);
		} else {
			if (s.equals("long"))
				return Long.TYPE;
			else if (s.equals("int"))
				return Integer.TYPE;
			else if (s.equals("short"))
				return Short.TYPE;
			else if (s.equals("byte"))
				return Byte.TYPE;
			else if (s.equals("char"))
				return Character.TYPE;
			else if (s.equals("boolean"))
				return Boolean.TYPE;
			else if (s.equals("double"))
				return Double.TYPE;
			else if (s.equals("float"))
				return Float.TYPE;
			else if (s.contains(" "))
				throw new RuntimeException("Class name \"" + s + "\" contains space");
			else
				return ReflectionUtil.loadClass(s, throwIfNotFound);
		}
	}

	/**
	 * Builds stub source text for each public method of clazz, inherited ones included, with a
	 * body that throws a RuntimeException. Native and final methods are left out, parameters are
	 * named p0, p1 and so on, and types and exceptions use simple names.
	 */
	public static String classToEmptyImplementationSourceCode(Class<?> clazz) {
		StringBuilder builder = new StringBuilder();
		Method[] methods = clazz.getMethods();
		for (int j = 0; j < methods.length; j++) {
			Method m = methods[j];
			if ((m.getModifiers() & Modifier.NATIVE) == Modifier.NATIVE) { // native methods
				// Native methods are skipped
				continue;
			}
			if ((m.getModifiers() & Modifier.FINAL) == Modifier.FINAL) { // final methods
				// You can not override final
				// methods.
				continue;
			}
			// Only the public bit is kept, so static, abstract or synchronized never appear;
			// getMethods lists public methods only, so the public keyword is printed for each
			// stub.
			int mo = m.getModifiers() & Modifier.PUBLIC;
			if (mo != 0)
				builder.append(Modifier.toString(mo) + " ");
			builder.append(classToClassNameInJavaSyntax(m.getReturnType(), false));
			builder.append(" ");
			builder.append(m.getName() + "(");
			Class<?>[] parameterTypes = m.getParameterTypes();
			for (int i = 0; i < parameterTypes.length; i++) {
				builder.append(classToClassNameInJavaSyntax(parameterTypes[i], false));
				builder.append(" p" + i);
				if (i < parameterTypes.length - 1)
					builder.append(", ");
			}
			builder.append(")");
			Class<?>[] exceptions = m.getExceptionTypes();
			if (exceptions.length > 0) {
				builder.append(" throws ");
				for (int i = 0; i < exceptions.length; i++) {
					builder.append(exceptions[i].getSimpleName());
					if (i < exceptions.length - 1)
						builder.append(", ");
				}
			}
			builder.append(" {\n");
			builder.append("    throw new RuntimeException(\"Not implemented\");\n");
			builder.append("}\n");
			builder.append("\n");
		}

		return builder.toString();
	}

	/**
	 * Prefix of the URL that getResource returns for a class loaded from a jar on the local file
	 * system.
	 */
	private final static String JAR_FILE_NAME_PREFIX = "jar:file:";

	/**
	 * The resource path is the class name with dots turned into slashes plus .class, resolved from
	 * the class path root because of the leading slash; only jar:file: URLs count.
	 */
	public static boolean loadedFromJarFile(Class<?> clazz) {
		URL location = clazz.getResource('/' + clazz.getName().replace('.', '/') + ".class");
		return location.toString().startsWith(JAR_FILE_NAME_PREFIX);
	}

	/**
	 * A URL jar:file:/opt/app/lib.jar!/norvinia/ReflectionUtil.class gives /opt/app/lib.jar, with
	 * slashes turned into the platform separator. Only %20 is decoded, so other percent escapes
	 * stay in the name, and the location is also printed to standard output.
	 */
	public static String calculateJarFileName(Class<?> clazz) {
		URL location = clazz.getResource('/' + clazz.getName().replace('.', '/') + ".class");
		System.out.println("location.getPath(): " + location.getPath());
		String locationS = location.toString();
		if (locationS.startsWith(JAR_FILE_NAME_PREFIX) == false)
			throw new RuntimeException("!locationString.startsWith(JAR_FILE_NAME_PREFIX): " + JAR_FILE_NAME_PREFIX + "    " + locationS);
		locationS = locationS.substring(JAR_FILE_NAME_PREFIX.length());
		int indexOf = locationS.indexOf("!");
		if (indexOf == -1)
			throw new RuntimeException("indexOf == -1: " + locationS);
		locationS = locationS.substring(0, indexOf);
		locationS = locationS.replace('/', File.separatorChar);
		locationS = locationS.replace("%20", " ");
		return locationS;
	}

	/**
	 * Cuts the class's resource path off the URL path to leave the class path root:
	 * /work/bin/norvinia/ReflectionUtil.class minus /norvinia/ReflectionUtil.class gives
	 * /work/bin/.
	 */
	public static String calculateClassPath(Class<?> clazz) {
		String classNameModfied = '/' + clazz.getName().replace('.', '/') + ".class";
		URL location = clazz.getResource(classNameModfied);
		String output = location.getPath();
		if (output.endsWith(classNameModfied) == false)
			throw new RuntimeException("!path.endsWith(classNameModfied)  " + output + "  " + classNameModfied);
		// The + 1 keeps the leading slash of the removed suffix, so the result ends with a
		// separator.
		output = output.substring(0, output.length() - classNameModfied.length() + 1);
		output = output.replace('/', File.separatorChar);
		output = output.replace("%20", " ");
		return output;
	}

	/**
	 * Opens the package of clazz to the module of moduleClazz when that module is unnamed, using
	 * reflective calls in place of direct Module calls. It returns at once when
	 * Util.getJavaVersion() reports below 9 or 16 and above, and when the target module is named.
	 */
	public static void openPackageForModuleAccess(Class<?> clazz, Class<?> moduleClazz) {
		if (Util.getJavaVersion() < 9 || Util.getJavaVersion() >= 16)
			return;
		// Module module = moduleClazz.getModule();
		Object module = invokeMethod(moduleClazz, "getModule");
		// if (module.isNamed() == true)
		if ((boolean) invokeMethod(module, "isNamed"))
			return;
		// clazz.getModule();
		Object thisModule = invokeMethod(clazz, "getModule");

		// getPackageName exists on Class from Java 9 onward, which the version check ensures.
		Object packageName = invokeMethod(clazz, "getPackageName");

		// The argument classes, String and Module, match Module.addOpens(String, Module) on the
		// first getMethod attempt.
		invokeMethod(thisModule, "addOpens", packageName, module);
	}
}
