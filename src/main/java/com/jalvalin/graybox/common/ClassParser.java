/*
 * Loads a class by name, either from an installed package, from a dex or apk file, or through the
 * default loader, and uses reflection to render it as coloured, Java-like source. The output has a
 * package line, imports, then fields, public constructors, methods and nested classes, all with
 * empty bodies. Callers set it up with setPackage, setDexFile or setClassName and then call parse;
 * packageName wins over dexPath, which wins over the default loader. Every type name goes through
 * makeClassName, which builds a clickable span and also records the type in mImportedClasses, so
 * the import block can only be assembled after the body. A click on a type span passes its class
 * name to the OnClassClickListener.
 */
package com.jalvalin.graybox.common;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.jalvalin.graybox.app.AppManager;
import com.jalvalin.graybox.application.Dbg;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClassParser {
	/**
	 * Colours for keywords and modifiers, type names, and string field values, in that order.
	 */
	private static int colorKey = Color.parseColor("#0000c0");
	private static int colorType = Color.parseColor("#8000FF");
	private static int colorString = Color.parseColor("#ff0000");

	private Context mContext;
	private String dexPath;
	private String packageName;
	private String className;
	private Class mClass;
	/**
	 * Full names collected by makeClassName during one parse; cleared at the start of each parse.
	 */
	private Set<String> mImportedClasses = new HashSet<String>();
	private OnClassClickListener onClassClickListener;
	private boolean mShowSubClass;
	/**
	 * Simple names at which getSuperClassList stops climbing; because only the simple name is
	 * compared, a class called Activity in any package also stops it.
	 */
	private static List<String> mSystemClasses = makeSystemClassList();
	private static List<String> makeSystemClassList() {
		List<String> classes = new ArrayList<>();
		classes.add(Activity.class.getSimpleName());
		classes.add(AppCompatActivity.class.getSimpleName());
		classes.add(FragmentActivity.class.getSimpleName());
		classes.add(Service.class.getSimpleName());
		classes.add(BroadcastReceiver.class.getSimpleName());
		classes.add(ContentProvider.class.getSimpleName());
		return classes;
	}
	public ClassParser(Context context) {
		mContext = context;
	}

	/**
	 * Any Throwable from loading, linkage errors included, counts as absent.
	 */
	public static boolean isClassExist(ClassLoader loader, String classname) {
		try {
			loader.loadClass(classname);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Returns null when the class can't be loaded. The body is rendered before the header because
	 * rendering fills mImportedClasses; for example, a class with a String field yields the
	 * package line, then import java.lang.String, then the class body.
	 */
	public CharSequence parse() {
		mImportedClasses.clear();

		if (packageName != null) {
			mClass = forClass(mContext, packageName, className);
		} else {
			mClass = null;

			if (dexPath != null) {
				try {
					DexClassLoader dexClassLoader = getClassLoader(dexPath);
					// Load failures are only printed; mClass stays null, so parse returns null.
					mClass = dexClassLoader.loadClass(className);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				mClass = forClass(className);
			}
		}

		if (mClass == null) {
			return null;
		}

		SpannableStringBuilder ssbFinal = new SpannableStringBuilder();
		SpannableStringBuilder ssb = parseClass(mClass, 0);

		if (mClass.getPackage() != null) {
			SpannableStringBuilder ssbTemp = new SpannableStringBuilder();
			ssbTemp.append(makeSpanString("package ", colorKey));
			ssbTemp.append(mClass.getPackage().getName()).append('\n');
			ssbTemp.append('\n');
			ssbFinal.append(ssbTemp);
		}

		// Drops the parsed class so it doesn't import itself; since this is a HashSet, the import
		// lines come out in no fixed order.
		mImportedClasses.remove(className);

		if (mImportedClasses.isEmpty() == false) {
			SpannableStringBuilder ssbTemp = new SpannableStringBuilder();

			for (String ic : mImportedClasses) {
				ssbTemp.append(makeSpanString("import ", colorKey));
				ssbTemp.append(makeImportClassName(ic));
				ssbTemp.append('\n');
			}
			ssbTemp.append('\n');
			ssbFinal.append(ssbTemp);
		}

		ssbFinal.append(ssb);

		return ssbFinal;
	}

	/**
	 * Returns null both when no loader is found and when the class is missing, and the exception
	 * is swallowed.
	 */
	public static Class forClass(Context context, String packageName, String classname) {
		ClassLoader loader = getClassLoader(context, packageName);

		if (loader != null) {
			try {
				return loader.loadClass(classname);
			} catch (Throwable e) {

			}
		}

		return null;
	}

	public static Class forClass(String classname) {
		Class cls = null;
		try {
			cls =  Class.forName(classname);
		} catch (Throwable e) {
		}
		return cls;
	}

	/**
	 * CONTEXT_INCLUDE_CODE lets the returned context's class loader load the package's code; null
	 * comes back if the package can't be opened.
	 */
	public static Context getPackageContext(Context context, String pkg) {
		try {
			return context.createPackageContext(pkg, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * First tries a DexClassLoader over the apk path AppManager reports. If that yields nothing,
	 * it falls back to the class loader of a package context.
	 */
	public static ClassLoader getClassLoader(Context context, String packageName) {
		ClassLoader loader = null;

		String packagePath = getSourceApkFile(packageName);
		if (packagePath != null) {
			loader = getClassLoader(packagePath);
		}

		if (loader == null) {
			Context pkgContext = getPackageContext(context, packageName);
			if (pkgContext != null) {
				loader = pkgContext.getClassLoader();
			}
		}

		return loader;
	}

	public static String getSourceApkFile(String packageName) {
		try {
			PackageInfo info = AppManager.getApkFileInfo(packageName);
			if (info != null) {
				return info.applicationInfo.sourceDir;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Any exception while building the loader yields null.
	 */
	public static DexClassLoader getClassLoader(String dexPath) {
		try {
			// The optimized output goes to this app's own code cache, which exists and is writable
			// (the platform reads it before API 26 and ignores it from then on).
			return new DexClassLoader(dexPath, GlobalHelper.getContext().getCodeCacheDir().getPath(), null, DexClassLoader.getSystemClassLoader());
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Fields and methods come from getDeclared*, so private members are shown, but getConstructors
	 * lists only public constructors. Nested classes recurse one indent level deeper, at four
	 * spaces per level.
	 */
	private SpannableStringBuilder parseClass(Class cls, int indent) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(parseClassBase(cls, indent)).append(" {\n");

		Field[] fields = cls.getDeclaredFields();
		if (fields.length > 0) {
			for (Field fd : fields) {
				ssb.append(parseField(fd, indent + 1));
			}
		}
		ssb.append('\n');

		Constructor[] constructors = cls.getConstructors();
		if (constructors.length > 0) {
			for (Constructor ct : constructors) {
				ssb.append(parseConstructor(ct, indent + 1));
			}
		}
		ssb.append('\n');

		Method[] methods = cls.getDeclaredMethods();
		if (methods.length > 0) {
			for (Method mt : methods) {
				ssb.append(parseMethod(mt, indent + 1));
			}
		}
		ssb.append('\n');

		Class[] classes = cls.getDeclaredClasses();
		if (classes.length > 0) {
			for (Class c : classes) {
				ssb.append(parseClass(c, indent + 1));
				ssb.append('\n');
			}
		}

		ssb.append(generateSpace(indent * 4) + "}\n");

		return ssb;
	}

	private CharSequence parseClassBase(Class cls, int indent) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		int modify = cls.getModifiers();
		ssb.append(generateSpace(indent * 4));
		
		// Modifier.toString writes interfaces as, e.g., "abstract static interface", so abstract
		// and static are stripped and "interface" itself serves as the keyword.
		String prefix = Modifier.toString(modify);
		if (Modifier.isInterface(modify)) {
			prefix = prefix.replace("abstract ", "").replace("static ", "");
			ssb.append(makeSpanString(prefix, colorKey)).append(' ');
		} else {
			// For a class, "class" follows the modifiers; with no modifiers the line still starts
			// with a space before it.
			ssb.append(makeSpanString(prefix, colorKey));
			ssb.append(' ').append(makeSpanString("class", colorKey)).append(' ');
		}

		ssb.append(makeClassName(cls));
		
		Class superCls = cls.getSuperclass();
		// Object is left out as a superclass, as it is in written source.
		if (superCls != null && superCls != Object.class) {
			ssb.append(makeSpanString(" extends ", colorKey));
			ssb.append(makeClassName(superCls));
		}
		
		Class[] interfaces = cls.getInterfaces();
		if (interfaces.length > 0) {
			ssb.append(makeSpanString(" implements ", colorKey));
			for (int i = 0; i < interfaces.length; i++) {
				if (i > 0) {
					ssb.append(", ");
				}

				ssb.append(makeClassName(interfaces[i]));
			}
		}
		
		return ssb;
	}

	private SpannableString makeSpanString(String content, int color) {
		SpannableString span = new SpannableString(content);
		span.setSpan(new ForegroundColorSpan(color), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return span;
	}

	private SpannableString makeClassSpanString(String label, int color, String className) {
        return makeClassSpanString(label, color, 0, label.length(), className);
    }

	/**
	 * Only [start, end) is coloured and clickable; makeImportClassName uses this to link just the
	 * simple name.
	 */
	private SpannableString makeClassSpanString(String label, int color, int start, int end, String className) {
		SpannableString span = new SpannableString(label);
		span.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		span.setSpan(new ClassClickableSpan(className, color), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return span;
	}
	
	/**
	 * Returns exactly indent spaces; callers pass the level times four.
	 */
	private static CharSequence generateSpace(int indent) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			sb.append(' ');
		}
		return sb;
	}

	/**
	 * A null paramTypes picks the public no-arg constructor. getConstructor finds only public
	 * constructors, so setAccessible doesn't reach non-public ones. Any failure returns null.
	 */
	public static Object newInstance(Class clz, Class[] paramTypes, Object[] params) {
		Object instance = null;
		try {
			if (paramTypes == null) {
				Constructor ct = clz.getConstructor();
				ct.setAccessible(true);
				instance = ct.newInstance();
			} else {
				Constructor ct = clz.getConstructor(paramTypes);
				ct.setAccessible(true);
				instance = ct.newInstance(params);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return instance;
	}

	/**
	 * getField finds only public fields, including inherited ones. On failure it returns null,
	 * which looks the same as a field whose value is null.
	 */
	public static Object readField(Object object, String name) {
		Object value = null;
		try {
			Field field = object.getClass().getField(name);
			field.setAccessible(true);
			value = field.get(object);
		} catch (Throwable error) {
			error.printStackTrace();
		}
		return value;
	}

	/**
	 * Returns false on any failure, which looks the same as a real false.
	 */
	public static boolean readFieldBool(Object object, String name) {
		boolean value = false;
		try {
			Field field = object.getClass().getField(name);
			field.setAccessible(true);
			value = field.getBoolean(object);
		} catch (Throwable error) {
			error.printStackTrace();
		}
		return value;
	}

	/**
	 * Returns defaultInt when the field is missing or can't be read as an int.
	 */
	public static int readFieldInt(Object object, String name, int defaultInt) {
		int value = defaultInt;
		try {
			Field field = object.getClass().getField(name);
			field.setAccessible(true);
			value = field.getInt(object);
		} catch (Throwable error) {
			error.printStackTrace();
		}
		return value;
	}

	/**
	 * getMethod finds only public methods, inherited ones included, and paramTypes must match
	 * exactly; failures and void methods both return null.
	 */
	public static Object invokeMethod(Object obj, String methodName, Class[] paramTypes, Object[] params) {
		Object result = null;

		try {
			Method method = obj.getClass().getMethod(methodName, paramTypes);
			method.setAccessible(true);
			result = method.invoke(obj, params);
		} catch (Throwable error) {
			error.printStackTrace();
		}

		return result;
	}

	/**
	 * Renders one method signature with an empty body; for example, Math.max(int,int) becomes
	 * "public static int max (int, int){}".
	 */
	private CharSequence parseMethod(Method mt, int indent) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(generateSpace(indent * 4));
		ssb.append(makeSpanString(Modifier.toString(mt.getModifiers()), colorKey));
		
		Class returnType = mt.getReturnType();
		ssb.append(" "); ssb.append(makeClassName(returnType)).append(" ");
		ssb.append(mt.getName()).append(" (");
		
		Class[] parameterTypes = mt.getParameterTypes();
		for (int i = 0; i < parameterTypes.length; i++) {
			ssb.append(makeClassName(parameterTypes[i]));
			if (i < parameterTypes.length - 1) {
				ssb.append(", ");
			}
		}
		ssb.append(")");
		
		Class[] exceptionTypes = mt.getExceptionTypes();
		if (exceptionTypes.length > 0) {
			ssb.append(makeSpanString(" throws ", colorKey));

			for (int i = 0; i < mt.getExceptionTypes().length; i++) {
				ssb.append(makeClassName(exceptionTypes[i]));
				if (i < exceptionTypes.length - 1) {
					ssb.append(", ");
				}
			}
		}
		
		ssb.append("{");
		ssb.append("}\n");
		
		return ssb;
	}

	/**
	 * Same layout as parseMethod, minus the return type; if reflection fails partway, the line is
	 * cut short but the empty body is still added.
	 */
	private CharSequence parseConstructor(Constructor ct, int indent) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		try {
			ssb.append(generateSpace(indent * 4));
			ssb.append(makeSpanString(Modifier.toString(ct.getModifiers()), colorKey));
			ssb.append(" ");
			ssb.append(makeConstructorName(ct)).append(" (");

			Class[] parameterTypes = ct.getParameterTypes();
			for (int i = 0; i < parameterTypes.length; i++) {
				ssb.append(makeClassName(parameterTypes[i]));
				if (i < parameterTypes.length - 1) {
					ssb.append(", ");
				}
			}
			ssb.append(")");

			Class[] exceptionTypes = ct.getExceptionTypes();
			if (exceptionTypes.length > 0) {
				ssb.append(makeSpanString(" throws ", colorKey));

				for (int i = 0; i < ct.getExceptionTypes().length; i++) {
					ssb.append(makeClassName(exceptionTypes[i]));
					if (i < exceptionTypes.length - 1) {
						ssb.append(", ");
					}
				}
			}
		} catch (Throwable e) {
			Dbg.print("parseConstructor", e.toString());
		}

		ssb.append("{");
		ssb.append("}\n");

		return ssb;
	}

	/**
	 * Constructor.getName gives the binary name, so a nested class shows here as Outer$Inner.
	 */
	private static String makeConstructorName(Constructor constructor) {
		String name = constructor.getName();
		return getSimpleName(name);
	}

	/**
	 * Returns null until a class has been loaded. It records the element type's binary name for
	 * imports unless that type is primitive, or nested ($ in the name) while mShowSubClass is off.
	 * The span shows the simple name, e.g. String[], but links cls.getName(), which for arrays is
	 * the descriptor form [Ljava.lang.String;.
	 */
	private CharSequence makeClassName(Class cls) {
		if (cls == null || mClass == null) {
			return null;
		}

		// An array imports its element type, e.g. String[][] imports java.lang.String.
		Class elementCls = cls;
		while (elementCls.isArray()) {
			elementCls = elementCls.getComponentType();
		}
		String canonName = elementCls.getName();
		String simpleName = getSimpleName(canonName);

		if (elementCls.isPrimitive() == false && (mShowSubClass || simpleName.contains("$") == false)) {
			mImportedClasses.add(canonName);
		}

		return makeClassSpanString(cls.getSimpleName(), colorType, cls.getName());
	}
	
	/**
	 * Shows the full name but makes only the trailing simple name clickable; for java.util.List,
	 * the span covers 14 - 4 = 10 up to 14.
	 */
	private CharSequence makeImportClassName(String cls) {
		if(cls == null) {
			return null;
		}

		String simpleName = getSimpleName(cls);
		return makeClassSpanString(cls, Color.BLACK, cls.length() - simpleName.length(), cls.length(), cls);
	}
	
	/**
	 * Turns '$' into '.' after the last dot, so a.B$C becomes a.B.C; a name with no dot has every
	 * '$' replaced.
	 */
	private String getCanonicalName(String cls) {
		if(cls == null) {
			return null;
		}

		int lastDotIndex = cls.lastIndexOf('.');
		if (lastDotIndex > -1 && lastDotIndex < cls.length() - 1) {
			return cls.substring(0, lastDotIndex) + cls.substring(lastDotIndex).replace("$", ".");
		}
		else {
			return cls.replace("$", ".");
		}
	}

	/**
	 * Values are read with a null receiver, so only static fields show "= value". For an instance
	 * field, get throws, the trace is printed, and only the declaration remains.
	 */
	private CharSequence parseField(Field fd, int indent) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(generateSpace(indent * 4));
		ssb.append(makeSpanString(Modifier.toString(fd.getModifiers()), colorKey)).append(' ');
		
		ssb.append(makeClassName(fd.getType())).append(' ');
		ssb.append(fd.getName());

		try {
			fd.setAccessible(true);

			Object value = fd.get(null);
			if (value != null) {
				ssb.append(" = ");
				if (value instanceof String) {
					ssb.append("\"");
					String label = value.toString();
					ssb.append(makeSpanString(label, colorString));
					ssb.append("\"");
				} else {
					ssb.append(String.valueOf(value));
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		ssb.append(";\n");
		
		return ssb;
	}

	/**
	 * Keeps the text after the last dot, e.g. a.b.C$D gives C$D; a name that has no dot, or ends
	 * in one, comes back unchanged.
	 */
	public static String getSimpleName(String fullClassName) {
		if (fullClassName == null) {
			return null;
		}

		String simpleName = fullClassName;
		int lastDotIndex = fullClassName.lastIndexOf('.');
		if (lastDotIndex > -1 && lastDotIndex < simpleName.length() - 1) {
			simpleName = simpleName.substring(lastDotIndex + 1);
		}
		return simpleName;
	}

	/**
	 * Walks up from the loaded class and collects superclasses until it reaches one whose simple
	 * name is in mSystemClasses, or the top of the chain. Returns null if the class can't be
	 * loaded.
	 */
	public static List<Class> getSuperClassList(Context context, String packageName, String classname) {
		Class cls = forClass(context, packageName, classname);
		if (cls == null) {
			return null;
		}

		List<Class> superClasses = new ArrayList<>();
		while (true) {
			cls = cls.getSuperclass();
			if (cls == null) {
				break;
			}
			String simpleName = cls.getSimpleName();
			if (mSystemClasses.contains(simpleName)) {
				break;
			}
			superClasses.add(cls);
		}
		return superClasses;
	}

	/**
	 * Returns the nearest superclass that isSystemClass accepts, null if there is none, or null if
	 * the class can't be loaded.
	 */
	public static Class getSystemSuperClass(Context context, String packageName, String classname) {
		Class cls = forClass(context, packageName, classname);
		if (cls == null) {
			return null;
		}

		while (true) {
			cls = cls.getSuperclass();
			if (cls == null) {
				return null;
			}
			if (isSystemClass(cls)) {
				return cls;
			}
		}
	}

	/**
	 * Same walk, but the class is loaded through the given loader; an error at any step yields
	 * null.
	 */
	public static Class getSystemSuperClass(ClassLoader loader, String classname) {
		Class cls = null;
		try {
			cls = loader.loadClass(classname);
		} catch (Throwable e) {}
		if (cls == null) {
			return null;
		}

		try {
			while (true) {
				cls = cls.getSuperclass();
				if (cls == null) {
					return null;
				}
				if (isSystemClass(cls)) {
					return cls;
				}
			}
		} catch (Throwable e) {}
		return null;
	}

	public static boolean isSystemClass(Class cls) {
		if (cls == null) {
			return false;
		}

		return isSystemClass(cls.getName());
	}

	/**
	 * A class counts as system when Class.forName, using this class's own loader, can load it.
	 * That also accepts any class this app bundles itself, and it runs the class's static
	 * initialiser.
	 */
	public static boolean isSystemClass(String classname) {
		if (classname == null) {
			return false;
		}

		try {
			Class.forName(classname);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Returns only the interfaces the class declares directly, and null rather than an empty list
	 * when there are none.
	 */
	public static List<Class> getInterfaceList(Context context, String packageName, String classname) {
		Class cls = forClass(context, packageName, classname);
		if (cls == null) {
			return null;
		}

		List<Class> interfaces = null;
		Class[] interfaceArray = cls.getInterfaces();
		if (interfaceArray.length > 0) {
			interfaces = new ArrayList<Class>(Arrays.asList(interfaceArray));
		}
		return interfaces;
	}

	/**
	 * Sets only the class name; a package or dex path set earlier still decides where parse loads
	 * it from.
	 */
	public void setClassName(String classname) {
		className = classname;
	}

	public void setDexFile(String dexPath, String classname) {
		this.dexPath = dexPath;
		className = classname;
	}

	public void setOnClassClickListener(OnClassClickListener listener) {
		onClassClickListener = listener;
	}

	public void setPackage(String pkg, String classname) {
		packageName = pkg;
		className = classname;
	}
	
	public void setShowSubClass(boolean show) {
		mShowSubClass = show;
	}

	public interface OnClassClickListener {
		void onClassClick(String cls);
	}

	/**
	 * Span that reports its class name to the listener on click; the listener is read at click
	 * time, so it may be set after parse.
	 */
	public class ClassClickableSpan extends ClickableSpan {
		private String className;
		private int color;

		public ClassClickableSpan(String className, int color) {
			super();
			this.className = className;
			this.color = color;
		}

		@Override
		public void onClick(View widget) {
			if (onClassClickListener != null) {
				onClassClickListener.onClassClick(className);
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setColor(color);
			ds.setUnderlineText(false);
		}
	}
}
