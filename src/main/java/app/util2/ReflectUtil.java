/*
 * Reflection helpers that read and write fields, call methods, and reach hidden user APIs on
 * UserHandle and UserManager. The generic field and method helpers wrap every failure in an
 * IllegalArgumentException naming the class and member. The user helpers instead print the stack
 * trace and return a fallback, 0 or a blank UserInfo.
 */
package app.util2;

import android.content.pm.UserInfo;
import android.os.UserHandle;
import android.os.UserManager;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.util.Logger2;

public class ReflectUtil {

    public static Object getFieldValue(Object obj, String field) {
        Class cls = obj.getClass();
        try {
            // getDeclaredField finds only fields declared on the runtime class itself, not
            // inherited ones, and setAccessible lets private fields be read.
            Field field2 = cls.getDeclaredField(field);
            field2.setAccessible(true);
            Object obj2 = field2.get(obj);
            if (obj2 != null) {
                return obj2;
            }
            // This throw is inside the try, so the catch below rewraps it with the "err" message;
            // a null field value surfaces as that wrapped exception.
            throw new IllegalArgumentException("reflectGetField>>>" + cls.getSimpleName() + "." + field + " is not exist");
        } catch (Exception e) {
            throw new IllegalArgumentException("reflectGetField>>>" + cls.getSimpleName() + "." + field + " err", e);
        }
    }

    public static int getMyUserId() {
        int i = 0;
        try {
            // Calls the static myUserId reflectively; if lookup or invocation fails, the method
            // returns user id 0.
            Method declaredMethod = UserHandle.class.getDeclaredMethod("myUserId");
            Object invoke = declaredMethod.invoke(null);
            i = ((Integer) invoke).intValue();
            Logger2.log("ReflectUtil", "MyUserId is: " + String.valueOf(invoke));
            return i;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return i;
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
            return i;
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
            return i;
        }
    }

    public static int getStaticIntField(String str) {
        int i = 0;
        try {
            // getField resolves only public fields. The null receiver works because the field is
            // static, and any failure returns 0.
            Field field = UserHandle.class.getField(str);
            i = field.getInt(null);
            Logger2.log("ReflectUtil", str + " : " + i);
            return i;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            return i;
        } catch (IllegalAccessException e2) {
            e2.printStackTrace();
            return i;
        }
    }

    public static UserInfo getUserInfo(UserManager userManager, int i) {
        UserInfo userInfo = new UserInfo();
        try {
            // On success the result of UserManager.getUserInfo(int) is returned as is; reflection
            // failures return the blank UserInfo built above rather than throwing.
            return (UserInfo) Class.forName("android.os.UserManager").getMethod("getUserInfo", new Class[]{Integer.TYPE}).invoke(userManager, new Object[]{Integer.valueOf(i)});
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return userInfo;
        } catch (NoSuchMethodException e2) {
            e2.printStackTrace();
            return userInfo;
        } catch (IllegalAccessException e3) {
            e3.printStackTrace();
            return userInfo;
        } catch (InvocationTargetException e4) {
            e4.printStackTrace();
            return userInfo;
        }
    }

    public static Object invokeNoArgMethod(Object obj, String str) {
        Class cls = obj.getClass();
        try {
            // getMethod finds public methods, including inherited ones, unlike invokeMethod and
            // the field helpers, which use members declared on the exact class.
            Method method = cls.getMethod(str, new Class[0]);
            method.setAccessible(true);
            return method.invoke(obj, new Object[0]);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            throw new IllegalArgumentException("invokeMethod>>>" + cls.getSimpleName() + "." + str + " err", e);
        }
    }

    public static Object invokeMethod(Object obj, String str, Class<?>[] clsArr, Object[] objArr) {
        Class cls = obj.getClass();
        try {
            // Parameter types and argument values must match the target signature; an exception
            // thrown by the target is wrapped as well.
            Method declaredMethod = cls.getDeclaredMethod(str, clsArr);
            declaredMethod.setAccessible(true);
            return declaredMethod.invoke(obj, objArr);
        } catch (Exception e) {
            throw new IllegalArgumentException("invokeMethod>>>" + cls.getSimpleName() + "." + str + " err", e);
        }
    }

    public static void setFieldValue(Object obj, String str, Object obj2) {
        Class cls = obj.getClass();
        try {
            Field declaredField = cls.getDeclaredField(str);
            declaredField.setAccessible(true);
            declaredField.set(obj, obj2);
        } catch (Exception e) {
            throw new IllegalArgumentException("reflectSetField>>>" + cls.getSimpleName() + "." + str + " err", e);
        }
    }
}
