package app.support;

import android.content.Context;

import app.util.JsonUtil;
import app.util.Logger2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

public class LocalClassLoader {

    private static final String TAG = "LocalClassLoader";

    private final ClassList classList;
    private final Context appContext;

    public LocalClassLoader(Context c) {
        appContext = c.getApplicationContext();
        // Loaded once per instance. If this yields null, createInstance always returns null.
        classList = loadClassList();
    }

    /**
     * Create a new object.
     *
     * @param localName Underlying name in the class list file of the descriptor
     * @param baseClass Expected supertype of the requested object
     * @param param      Parameter passed when creating a new object
     * @param <T>       Expected supertype of the requested object
     * @return A new object or null if not found.
     */
    public <T> T createInstance(String localName, Class<T> baseClass, Context param) {
        Logger2.info(TAG, "instanceClass localName=" + localName);
        if (classList == null) {
            Logger2.warning(TAG, "instanceClass error by mClassList is null");
            return null;
        }

        try {
            // Get the correct array in the list.
            Field field = classList.getClass().getField(localName);
            String[] classArray = (String[]) field.get(classList);
            if (classArray == null || classArray.length == 0) {
                Logger2.warning(TAG, "instanceClass error by classArray is null");
                return null;
            }

            Logger2.info(TAG, "instanceClass(" + classArray[0] + ")");
            // Use reflection to create a matched object.
            Class<?> clazz = Class.forName(classArray[0]);
            // Throws ClassCastException when the class is not a baseClass subtype, which is caught
            // and gives null.
            Class<? extends T> clazz1 = clazz.asSubclass(baseClass);
            // The named class needs a public constructor taking exactly one Context.
            Constructor<? extends T> constructor = clazz1.getConstructor(new Class[]{Context.class});
            return constructor.newInstance(param);
        } catch (Exception e) {
            Logger2.exception(TAG, "instanceClass Exception", e);
            return null;
        }
    }

    private ClassList loadClassList() {
        // Looked up by name at run time as res/raw/asmdescriptors in the app's own package.
        int id = appContext.getResources().getIdentifier("asmdescriptors", "raw", appContext.getPackageName());
        Logger2.info(TAG, "Package name is " + appContext.getPackageName());
        String json = readRawTextFile(appContext, id);
        return JsonUtil.fromJson(json, ClassList.class);
    }

    private String readRawTextFile(Context ctx, int resId) {
        InputStream inputStream = ctx.getResources().openRawResource(resId);

        InputStreamReader in = new InputStreamReader(inputStream);
        BufferedReader buf = new BufferedReader(in);
        String line;
        StringBuilder text = new StringBuilder();
        try {
            while ((line = buf.readLine()) != null) {
                // Every line, including the last, gets a trailing newline.
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            Logger2.exception(TAG, "readRawTextFile IOException", e);
            return null;
        } finally {
            try {
                buf.close();
            } catch (IOException ignored) {
            }
        }
        Logger2.verbose(TAG, "readRawTextFile: " + text);
        return text.toString();
    }

    /**
     * Field names double as JSON keys and as createInstance localName values, so renaming one
     * breaks both.
     */
    static class ClassList {
        public String[] fido2localclass;
        public String[] fido2HybridClass;
    }

}
