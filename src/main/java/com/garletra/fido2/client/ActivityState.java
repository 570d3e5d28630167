/*
 * Tracks the executors started for one activity and ties their cleanup to that activity's
 * lifecycle. The constructor holds the activity only weakly, registers a PermissionManager
 * launcher on it and subscribes itself as a lifecycle observer. That subscription is what makes
 * onDestroy run later. Executors are added with addExecutor and found by exact class with
 * getExecutor.
 */
package com.garletra.fido2.client;

import android.app.Activity;
import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.fido2.executor.Fido2Executor;
import app.fido.PermissionManager;
import app.util.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ActivityState implements DefaultLifecycleObserver {
    /**
     * Guarded by its own monitor; each method here that reads or changes it synchronizes on the
     * list itself.
     */
    public final List<Fido2Executor<?, ?>> tasks = new ArrayList<>();

    /**
     * Weak so this object does not keep a finished activity alive; get() returns null once the
     * activity is collected.
     */
    public final WeakReference<ComponentActivity> activityRef;

    public final PermissionManager permissionHelper;

    public ActivityState(ComponentActivity activity) {
        activityRef = new WeakReference<>(activity);
        permissionHelper = new PermissionManager();
        permissionHelper.registerLauncher(activity);
        activity.getLifecycle().addObserver(this);
    }

    // Releases the permission helper and all unfinished executors when the owner is destroyed
    @Override
    public void onDestroy(LifecycleOwner owner) {
        Logger2.e("ActivityState", "onDestroy()");
        owner.getLifecycle().removeObserver(this);
        permissionHelper.release();
        synchronized (tasks) {
            for (Fido2Executor<?, ?> task : tasks) {
                if (!task.isEnd()) {
                    task.release();
                }
            }
            tasks.clear();
        }
        activityRef.clear();
    }

    public void addExecutor(Fido2Executor<?, ?> executor) {
        Logger2.e("ActivityState", "addFido2Executor");
        synchronized (tasks) {
            tasks.add(executor);
        }
    }

    /**
     * Removes ended executors while it scans and matches only the exact runtime class, so a
     * subclass of clazz is not found. If several live executors share the class, the last one
     * added is returned; with none it returns null.
     */
    public <T extends Fido2Executor<?, ?>> T getExecutor(Class<T> clazz) {
        synchronized (tasks) {
            Fido2Executor<?, ?> find = null;
            Iterator<Fido2Executor<?, ?>> it = tasks.iterator();
            while (it.hasNext()) {
                Fido2Executor<?, ?> fex = it.next();
                if (fex.isEnd()) {
                    it.remove();
                    continue;
                }
                if (fex.getClass() == clazz) {
                    find = fex;
                }
            }
            return (T) find;
        }
    }

    public ComponentActivity getActivity() {
        if (activityRef.get() != null) {
            return activityRef.get();
        }
        return null;
    }

    public Context getContext() {
        if (activityRef.get() != null) {
            // The application context outlives the activity, so holding this value does not pin
            // the activity in memory.
            return activityRef.get().getApplicationContext();
        }
        return null;
    }

    public PermissionManager getPermissionHelper() {
        return permissionHelper;
    }

    public boolean isActivityDestroyed() {
        Activity activity = activityRef.get();
        if (activity == null || activity.isDestroyed()) {
            return true;
        }
        return false;
    }

    /**
     * Unlike onDestroy, this keeps the observer and the permission helper in place and only clears
     * the executors. It does nothing once the activity is collected or destroyed.
     */
    public void release() {
        Logger2.e("ActivityState", "release");
        Activity activity = getActivity();
        if (activity == null || activity.isDestroyed()) {
            Logger2.debug("ActivityState", "release isDestroyed");
            return;
        }
        synchronized (tasks) {
            for (Fido2Executor<?, ?> task : tasks) {
                if (!task.isEnd()) {
                    task.release();
                }
            }
            tasks.clear();
        }
    }
}
