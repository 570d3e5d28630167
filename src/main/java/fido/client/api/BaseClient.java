/*
 * Drives the lifecycle of one credential request whose result type is C. The constructor loads a
 * local transport through the plugin loader, hands it this client's id and the request, and arms a
 * timeout timer when getTimeoutSeconds is positive. Callers then register completion listeners and
 * activities. Results come in through notifyCompleted and cancellation through cancel, both posted
 * to the main thread, where the released flag lets only the first one act. release cancels the
 * timer, drops listeners, releases activity states, tells close listeners and removes the client
 * from ClientManager, which keys it by getClientId.
 */
package fido.client.api;

import android.content.Context;
import android.content.Intent;
import android.database.Observable;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.Lifecycle;

import app.fido.AppExecutors;
import app.fido.TimeoutTimer;
import app.support.LocalClassLoader;
import app.util.Logger2;
import auth.transport.LocalTransport;
import com.garletra.fido2.client.ActivityState;
import fido2.request.CredentialRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public abstract class BaseClient<C> {

    private static final String TAG = "Fido2Client";

    /**
     * Listeners are called newest first; release unregisters them all, so nothing registered
     * earlier hears a later result.
     */
    public final CompletedObservable<C> completedObservable = new CompletedObservable<>();
    public final List<ClientManager.ClientCloseListener> clientCallbacks = new ArrayList<>();
    public final List<Disposable> disposables = new ArrayList<>();
    public final List<ActivityState> activityStates = new LinkedList<>();
    public final Context context;
    public final LocalClassLoader pluginLoader;
    public final CredentialRequest request;
    public final LocalTransport localClient;
    public TimeoutTimer timer;
    /**
     * Volatile so that checkState and the posted main-thread tasks, which may run on different
     * threads, see each other's writes.
     */
    public volatile boolean released;

    public BaseClient(Context context, CredentialRequest credentialRequest) {
        this.context = context;
        this.request = credentialRequest;
        this.pluginLoader = new LocalClassLoader(context);
        this.localClient = pluginLoader.createInstance("fido2localclass",
                LocalTransport.class, context);
        localClient.setInitParam(getClientId(), credentialRequest);

        // getTimeoutSeconds runs during construction, so an override can rely only on fields
        // BaseClient has already set, such as request; subclass fields are still unset here.
        final long timeoutSeconds = getTimeoutSeconds();
        // Zero or negative means no timer at all. The base returns 0, while a 60 second timeout
        // becomes a 60000 ms delay.
        if (timeoutSeconds > 0) {
            timer = new TimeoutTimer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger2.e(TAG, "Timeout now");
                    // onTimeout is called straight from the timer task; it is not posted to the
                    // main thread the way cancel and notifyCompleted are.
                    onTimeout();
                }
            }, TimeUnit.SECONDS.toMillis(timeoutSeconds));
        }
        Logger2.e(TAG, "credentialRequest=" + credentialRequest + ",timeoutSeconds=" + timeoutSeconds);
    }

    private void onCancel() {
        Logger2.e(TAG, "cancel run, isReleased=" + released);
        // A cancel after completion, or a second cancel, returns here without calling release
        // again.
        if (released) {
            return;
        }
        release();
    }

    private void onCompleted2(C t) {
        Logger2.e(TAG, "notifyCompleted run, isReleased=" + released);
        if (released) {
            return;
        }
        // The flag is set before listeners run, so any completion or cancel posted later stops at
        // its check and only the first result is delivered.
        released = true;

        dispatchCompleted(t);
        release();
    }

    public void addClientCallback(ClientManager.ClientCloseListener callbacks) {
        synchronized (clientCallbacks) {
            if (clientCallbacks.contains(callbacks)) {
                return;
            }
            clientCallbacks.add(callbacks);
        }
    }

    /**
     * android.database.Observable throws on a null or already registered callback; checkState
     * requires at least one listener to be registered here.
     */
    public void addCompletedListener(CompletionCallback<C> callback) {
        this.completedObservable.registerObserver(callback);
    }

    public void addDisposable(Disposable disposable) {
        synchronized (disposables) {
            if (disposables.contains(disposable)) {
                return;
            }
            disposables.add(disposable);
        }
    }

    public void cancel() {
        Logger2.e(TAG, "cancel");
        AppExecutors.getInstance().postToMainThread(this::onCancel);
    }

    /**
     * Either throws or returns true: it fails once released or while no completion listener
     * exists.
     */
    public boolean checkState() {
        if (released) {
            throw new IllegalStateException("The current status has been released");
        }
        if (this.completedObservable.hasNoObservers()) {
            throw new IllegalStateException("addCompletedListener must be called first");
        }
        return true;
    }

    /**
     * Scans the whole list, removing destroyed states as it goes, and returns the last live state
     * holding this exact activity instance, or null.
     */
    public final ActivityState getActivityState(ComponentActivity activity) {
        ActivityState activityState = null;
        ActivityState lastActivityState;
        for (Iterator<ActivityState> iterator = activityStates.iterator();
             iterator.hasNext(); ) {
            lastActivityState = iterator.next();
            if (lastActivityState.isActivityDestroyed()) {
                iterator.remove();
                continue;
            }
            if (lastActivityState.getActivity() == activity) {
                activityState = lastActivityState;
            }
        }
        return activityState;
    }

    public final String getCallingPackage() {
        return request.getOrigin();
    }

    public final String getClientId() {
        // Hex form of hashCode, e.g. 255 becomes "ff"; ClientManager stores the client under this
        // string.
        return Integer.toHexString(hashCode());
    }

    public CredentialRequest getRequest() {
        return request;
    }

    /**
     * Base clients never time out; overrides return the delay in seconds that the constructor
     * uses.
     */
    public long getTimeoutSeconds() {
        return 0L;
    }

    public boolean isSupported() {
        return localClient != null && localClient.support(null);
    }

    /**
     * Walks from the newest entry back and returns the first live state; destroyed entries are
     * skipped but left in the list. If none is live it throws when asked to, otherwise it returns
     * null.
     */
    public ActivityState getLastActivityState(boolean throwException) {
        ActivityState activityState;
        for (int i = activityStates.size() - 1; i >= 0; i--) {
            activityState = activityStates.get(i);
            if (!activityState.isActivityDestroyed()) {
                return activityState;
            }
        }
        if (throwException) {
            throw new IllegalStateException("initActivity must be called first");
        }
        Logger2.debug(TAG, "lastActivityState is Null");
        return null;
    }

    /**
     * Must be called before the activity reaches STARTED, for example in onCreate. A repeat call
     * for the same live activity reuses its state instead of adding a second one.
     */
    public void initActivity(ComponentActivity activity) {
        if (activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            throw new IllegalStateException("initActivity before they are STARTED.");
        }

        ActivityState activityState = getActivityState(activity);
        Logger2.e(TAG, "initActivity:" + activityState);
        if (activityState == null) {
            activityState = new ActivityState(activity);
            activityStates.add(activityState);
        }
    }

    /**
     * Unlike initActivity, this makes no duplicate check, so the same state can be added twice.
     */
    public void addActivityState(ActivityState activityState) {
        if (activityState.isActivityDestroyed()) {
            throw new IllegalStateException("initActivity activityState is destroyed.");
        }
        activityStates.add(activityState);
    }

    public void notifyCompleted(C t) {
        Logger2.e(TAG, "notifyCompleted");
        AppExecutors.getInstance().postToMainThread(() -> {
            onCompleted2(t);
        });
    }

    public final void dispatchCompleted(C t) {
        // A result intent may bundle several sub-results; each one is delivered on its own.
        if (t instanceof Intent) {
            Intent data = (Intent) t;
            ArrayList<Intent> arrayList = data.getParcelableArrayListExtra("subpackage");
            // With a non-empty "subpackage" list the outer intent is never delivered: two
            // sub-intents mean each listener is called twice, once per sub-intent.
            if (arrayList != null && !arrayList.isEmpty()) {
                Logger2.e(TAG, "subpackageIntent size=" + arrayList.size());
                for (Intent sub : arrayList) {
                    completedObservable.notifyObservers((C) sub);
                }
                return;
            }
        }
        this.completedObservable.notifyObservers(t);
    }

    public void onTimeout() {
    }

    /**
     * Runs every step even when already released; the guards against repeats live in onCancel and
     * onCompleted2. Disposables are only cleared, never queried.
     */
    public void release() {
        Logger2.e(TAG, "release");
        this.released = true;
        if (timer != null) {
            timer.cancel();
        }
        completedObservable.unregisterAll();

        for (ActivityState activityState : activityStates) {
            activityState.release();
        }
        activityStates.clear();

        for (ClientManager.ClientCloseListener callback : clientCallbacks) {
            Logger2.e(TAG, "IClientCallbacks onClosed");
            callback.onClientClosed();
        }
        clientCallbacks.clear();

        disposables.clear();

        // Drops the registry entry, so ClientManager can no longer hand this client out by token.
        ClientManager.getInstance().removeClient(getClientId());
    }

    public void removeClientCallback(ClientManager.ClientCloseListener callback) {
        synchronized (clientCallbacks) {
            clientCallbacks.remove(callback);
        }
    }

    public void removeDisposable(Disposable disposable) {
        synchronized (disposables) {
            disposables.remove(disposable);
        }
    }

    public static class CompletedObservable<T> extends Observable<CompletionCallback<T>> {

        public boolean hasNoObservers() {
            return mObservers.isEmpty();
        }

        /**
         * Calls observers from the last registered to the first, holding the observer list lock
         * for the whole loop.
         */
        public void notifyObservers(T t) {
            synchronized (mObservers) {
                int size = mObservers.size();
                for (int i = size - 1; i >= 0; i--) {
                    Logger2.e(TAG, "CompletedObserver notify:" + i);
                    mObservers.get(i).onCompleted(t);
                }
            }
        }
    }

    /**
     * PrivilegedClient skips its timeout result when any registered disposable reports itself
     * disposed.
     */
    public interface Disposable {
        boolean isDisposed();
    }
}
