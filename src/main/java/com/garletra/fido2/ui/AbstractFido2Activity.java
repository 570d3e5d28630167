/*
 * Base FragmentActivity that hosts the FIDO2 screens. onCreate gets the Fido2Client, either from
 * ClientManager by the token extra or built from the intent and the subclass's RequestSource, and
 * registers this activity as its completion listener and view. The client then calls the view
 * hooks, which either answer a messenger at once or push fragments into one container through
 * addFragment. mShowOfTransports holds the transports the fragments may offer and mHomeFragment
 * the root screen, so back cancels the client on that screen and pops the back stack elsewhere.
 * onCompleted returns the result intent as RESULT_OK and finishes.
 */
package com.garletra.fido2.ui;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garletra.fido2.ui.activity.AbstractMatcherActivity;

import fido.client.api.ClientManager;
import fido.client.api.CompletionCallback;
import fido.client.api.Fido2Client;
import fido.client.api.Fido2Client.ClientError;
import fido.client.api.Fido2Client.ExecutorCallback;
import fido.client.api.Fido2Client.ViewCallback;
import fido.client.api.RequestSource;

import auth.transport.AuthEnrollment;
import auth.transport.AuthRequest;
import auth.transport.AuthSession;
import auth.transport.AuthSettings;
import auth.transport.BiometricResult;
import auth.transport.CredentialSet;
import auth.transport.InternalMessenger;
import auth.transport.PasskeyResult;
import auth.transport.SafetyKeyResult;

import fido.auth.fragment.BleCachedFragment;
import fido.auth.fragment.BleScanFragment;
import fido.auth.fragment.CredentialSelectFragment;
import fido.auth.fragment.InputPinFragment;
import fido.auth.fragment.LoadingFragment;
import fido.auth.fragment.NfcFragment;
import fido.auth.fragment.PasskeyFragment;
import fido.auth.fragment.QrFragment;
import fido.auth.fragment.SelectFragment;
import fido.auth.fragment.UsbFragment;

import webauthn2.UserEntity;
import webauthn2.Transport;

import fido2.Fido2Processor.ResultCallback;

import app.util.Logger2;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * FIDO2的公共Activity 实现
 */
public abstract class AbstractFido2Activity extends FragmentActivity implements ViewCallback, CompletionCallback<Intent> {
    private static final String TAG = "AbstractFido2Activity";

    /**
     * Set in onCreate; every fragment helper uses it, so none of them may run before onCreate.
     */
    private FragmentManager mFragmentManager;
    /**
     * Root screen of the flow: going back from it cancels the request instead of popping the
     * stack.
     */
    private Fragment mHomeFragment;

    /**
     * Non-null after onCreate, because requireNonNull throws there otherwise.
     */
    private Fido2Client mApiClient = null;
    /**
     * Written by onExternalView and by the passkey and safety key hooks from the request's
     * abilities; read by transportOnly and the fragments.
     */
    private Set<Transport> mShowOfTransports;

    /**
     * Kept only when onSafetyKeyCreationView shows the selection screen instead of answering, so
     * the result can be sent later.
     */
    public InternalMessenger<SafetyKeyResult> mSafetyKeyMessenger;

    /**
     * 添加一个Fragment
     */
    public void addFragment(Fragment fragment, String tag) {
        Logger2.info(TAG,"addFragment:"+tag);
        FragmentManager fragmentManager = mFragmentManager;
        Fragment findFragment = fragmentManager.findFragmentByTag(tag);
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // An existing fragment with the same tag is removed in the same transaction, so each tag
        // appears at most once; the new one goes on the back stack under that tag.
        if (findFragment != null) {
            // 移除已存在项
            Logger2.warn(TAG,"addFragment find fragment:"+findFragment);
            transaction.remove(findFragment);
        }

        // 添加新项
        transaction.add(ViewIds.fragmentContainer, fragment, tag);
        transaction.addToBackStack(tag);

        // commit only schedules the transaction, which is why removeFragment and goBackFragment
        // flush pending ones before reading the manager.
        transaction.commit();
    }

    /**
     * 移除一个Fragment
     */
    public void removeFragment(String tag) {
        Logger2.info(TAG,"removeFragment:"+tag);
        FragmentManager fragmentManager = mFragmentManager;

        // Flushing pending commits first lets a fragment whose add is still queued be found by its
        // tag.
        fragmentManager.executePendingTransactions();
        // A null or empty tag, as when switchBleFragment is called with null, removes nothing.
        if (!TextUtils.isEmpty(tag)) {
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
        }
    }

    public Fido2Client getFido2ApiClient() {
        return mApiClient;
    }

    public abstract RequestSource getRequestSource();

    public Set<Transport> getShowOfTransports() {
        return mShowOfTransports;
    }

    /**
     * Decides what back means from the last fragment in the manager after flushing pending
     * transactions: no fragments cancels the request; InputPinFragment swallows the press; the
     * home screen, a LoadingFragment or a CredentialSelectFragment cancels the request; anything
     * else pops one back stack entry.
     */
    public void goBackFragment() {
        Logger2.info(TAG,"goBackFragment");
        FragmentManager fragmentManager = mFragmentManager;

        fragmentManager.executePendingTransactions();
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.isEmpty()) {
            mApiClient.cancel();
            return;
        }

        Fragment topChild = fragments.get(fragments.size() - 1);
        if ((topChild instanceof InputPinFragment)) {
            Logger2.info(TAG,"goBackFragment InputPinFragment");
            // 拦截返回事件
        } else if (topChild == mHomeFragment || topChild instanceof LoadingFragment || (topChild instanceof CredentialSelectFragment)) {
            mApiClient.cancel();
        } else {
            fragmentManager.popBackStack();
        }
    }

    @Override
    public void onBackPressed() {
        Logger2.info(TAG,"onBackPressed");
        goBackFragment();
    }

    @Override
    public void onBiometricView(AuthRequest request, InternalMessenger<BiometricResult> biometricMessenger) {
        Logger2.info(TAG,"onBiometricView");
        AbstractMatcherActivity.launch(this, request, biometricMessenger, request.getActivityClass());
    }

    @Override
    public void onCompleted(Intent data) {
        Logger2.info(TAG,"onCompleted");
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.info(TAG,"onCreate " + this);

        setContentView(LayoutRes.fido2Activity);

        mFragmentManager = getSupportFragmentManager();

        ClientManager clientManager = ClientManager.getInstance();
        // A non-empty token looks up a client already registered with ClientManager; otherwise a
        // new client is built from this intent and the subclass's RequestSource.
        String clientToken = getIntent().getStringExtra(EXTRA_CLIENT_TOKEN);
        if (TextUtils.isEmpty(clientToken)) {
            mApiClient = clientManager.getActivityApiClient(this, getIntent(), getRequestSource());
        } else {
            mApiClient = (Fido2Client) clientManager.getClient(clientToken, Fido2Client.class);
        }
        Objects.requireNonNull(mApiClient, "Fido2ApiClient is null");

        // Registering as completion listener is what routes the final result to onCompleted.
        mApiClient.addCompletedListener(this);

        mApiClient.initActivity(this);

        mApiClient.enableInternal(this);
    }

    public void onCredentialSelect(List<UserEntity> credentials, ResultCallback<Integer> callback) {
        Logger2.info(TAG,"onCredentialSelect");
        addFragment(new CredentialSelectFragment(credentials, callback), "CredentialSelectFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger2.info(TAG,"onDestroy " + this);
    }

    @Override
    public void onExternalView(Set<Transport> showOfTransports) {
        Logger2.info(TAG,"onExternalView");
        mShowOfTransports = showOfTransports;

        if (transportOnly(Transport.BLE)) {
            switchBleFragment(null);
        } else if (transportOnly(Transport.NFC)) {
            mHomeFragment = new NfcFragment();
            addFragment(mHomeFragment, "NfcFragment");
        } else if (transportOnly(Transport.USB)) {
            mHomeFragment = new UsbFragment();
            addFragment(mHomeFragment, "UsbFragment");
        } else if (transportOnly(Transport.HYBRID)) {
            mHomeFragment = new QrFragment();
            addFragment(mHomeFragment, "QRFragment");
        } else {
            // 切换传输方式
            mHomeFragment = new SelectFragment();
            addFragment(mHomeFragment, "SelectFragment");
        }
    }

    public void onInputPin(ResultCallback<String> callback) {
        Logger2.info(TAG,"onInputPin");
        addFragment(new InputPinFragment(callback), "InputPinFragment");
    }

    @Override
    public void onPasskeyCreationView(AuthSession session, InternalMessenger<PasskeyResult> passkeyMessenger) {
        Logger2.info(TAG,"onPasskeyCreationView");
        PasskeyResult result;

        // Continues only for a provider request with a non-empty evaluation id; everything else is
        // refused.
        if (!TextUtils.isEmpty(session.getAuthInfo().getEvaluationId()) && session.getStatus() == RequestSource.PROVIDER) {
            // The session's transports are recorded for later screens, but no fragment is shown
            // and the answer is sent immediately.
            mShowOfTransports = session.getAbilities();
            result = new PasskeyResult(PasskeyResult.PasskeyOutcome.CONTINUE);
        } else {
            result = new PasskeyResult(PasskeyResult.PasskeyOutcome.NOT_ALLOWED);
        }

        passkeyMessenger.sendResult(result);
    }

    @Override
    public void onPasskeyRequestView(CredentialSet credentialSet, InternalMessenger<PasskeyResult> passkeyMessenger) {
        Logger2.info(TAG,"onPasskeyRequestView");
        PasskeyResult result;
        // Same gate as creation; a provider request with exactly one credential continues with it,
        // while zero, null or several credentials defer the answer to a PasskeyFragment with
        // operation 1 that holds the messenger.
        if (!TextUtils.isEmpty(credentialSet.getAuthInfo().getEvaluationId()) && credentialSet.getStatus() == RequestSource.PROVIDER) {
            mShowOfTransports = credentialSet.getAbilities();
            if (credentialSet.getCredentials() != null && credentialSet.getCredentials().size() == 1) {
                result = new PasskeyResult(PasskeyResult.PasskeyOutcome.CONTINUE, credentialSet.getCredentials().get(0));
            } else {
                addPasskeyFragment(1, credentialSet, passkeyMessenger);
                return;
            }
        } else {
            result = new PasskeyResult(PasskeyResult.PasskeyOutcome.NOT_ALLOWED);
        }

        passkeyMessenger.sendResult(result);
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger2.info(TAG,"onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.info(TAG,"onResume");
    }

    @Override
    public void onSafetyKeyCreationView(AuthEnrollment settings, InternalMessenger<SafetyKeyResult> safetyKeyMessenger) {
        Logger2.info(TAG,"onSafetyKeyCreationView");
        SafetyKeyResult result;
        if (settings.getStatus() == RequestSource.PROVIDER) {
            result = new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.NOT_ALLOWED);
            safetyKeyMessenger.sendResult(result);
        } else if (settings.isAbilitiesEmptyOrInternal()) {
            result = new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.CONTINUE);
            safetyKeyMessenger.sendResult(result);
        } else {
            mShowOfTransports = settings.getAbilities();
            mSafetyKeyMessenger = safetyKeyMessenger;

            // 切换传输方式
            mHomeFragment = new SelectFragment();
            addFragment(mHomeFragment, "SelectFragment");
        }
    }

    @Override
    public void onSafetyKeyRequestView(AuthSettings settings, InternalMessenger<SafetyKeyResult> safetyKeyMessenger) {
        Logger2.info(TAG,"onSafetyKeyRequestView");
        RequestSource source = settings.getStatus();
        SafetyKeyResult result;
        if (source == RequestSource.PROVIDER) {
            result = new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.NOT_ALLOWED);
        } else {
            result = new SafetyKeyResult(SafetyKeyResult.SafetyKeyOutcome.CONTINUE);
        }

        safetyKeyMessenger.sendResult(result);
    }

    /**
     * Shows a BLE screen, then removes the fragment tagged removeTag if any. Without a session id
     * it goes straight to scanning; with one it asks the client for a cached device and shows
     * BleCachedFragment for a non-null device, falling back to BleScanFragment on null, error or
     * permission denial. The BLE screen becomes home only if no home was set, so one opened from
     * SelectFragment keeps SelectFragment as home.
     */
    public void switchBleFragment(String removeTag) {
        Logger2.info(TAG,"switchBleFragment removeTag:" + removeTag);

        Runnable showBleScan = () -> {
            // 使用扫描模式
            BleScanFragment bleScanFragment = new BleScanFragment();
            addFragment(bleScanFragment, "BleScanFragment");
            removeFragment(removeTag);

            if (mHomeFragment == null) {
                mHomeFragment = bleScanFragment;
            }
        };

        if (!mApiClient.hasSessionId()) {
            // 直接显示BLE扫描
            showBleScan.run();
            return;
        }

        // 已有会话ID，查询缓存设备
        mApiClient.queryBleCached(new ExecutorCallback<BluetoothDevice>() {
            @Override
            public void onUrlsReceived(List<String> denied) {
                Logger2.error(TAG,"switchBleFragment onBlePermissionDenied");
                // API level 31 introduced separate Bluetooth scan and connect runtime permissions,
                // so it gets its own hint text.
                int resId = Build.VERSION.SDK_INT >= 31 ? StringRes.permissionHintApi31 : StringRes.permissionHint;
                Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG).show();

                showBleScan.run();
            }

            @Override
            public void onError(ClientError errorStatus) {
                Logger2.error(TAG,"onBleQueryError:" + errorStatus);

                showBleScan.run();
            }

            @Override
            public void onResult(BluetoothDevice result) {
                Logger2.info(TAG,"onBleResult: " + result);

                if (result == null) {
                    // 没有原设备，只能进行蓝牙扫描
                    showBleScan.run();
                } else {
                    // 使用原设备
                    BleCachedFragment bleCachedFragment = new BleCachedFragment(result);
                    addFragment(bleCachedFragment, "BleCachedFragment");
                    removeFragment(removeTag);

                    if (mHomeFragment == null) {
                        mHomeFragment = bleCachedFragment;
                    }
                }
            }
        });
    }

    /**
     * Stores the operation code, the data and the messenger as arguments under the keys operation,
     * data and callback, and makes the PasskeyFragment the home screen so back cancels the
     * request.
     */
    private void addPasskeyFragment(int op, Parcelable data, InternalMessenger<PasskeyResult> passkeyMessenger) {
        Bundle args = new Bundle();
        args.putInt("operation", op);
        args.putParcelable("data", data);
        args.putParcelable("callback", passkeyMessenger);

        mHomeFragment = new PasskeyFragment();
        mHomeFragment.setArguments(args);
        addFragment(mHomeFragment, "PasskeyFragment");
    }

    /**
     * True only when the set has exactly one element and it is the given transport; for example
     * {BLE, NFC} gives false for both BLE and NFC, and a null set gives false.
     */
    private boolean transportOnly(Transport transport) {
        if (mShowOfTransports != null && mShowOfTransports.size() == 1) {
            // 只有指定值
            return mShowOfTransports.contains(transport);
        }
        return false;
    }

    /**
     * Intent extra key for the ClientManager token, read in onCreate and written by
     * CredProviderActivity.launch.
     */
    public static final String EXTRA_CLIENT_TOKEN = "clientToken";
}
