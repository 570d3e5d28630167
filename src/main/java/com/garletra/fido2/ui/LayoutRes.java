package com.garletra.fido2.ui;

import com.xiaomi.fido.R;

public final class LayoutRes {
    public static final int fido2Activity = R.layout.fido2_activity;
    public static final int activityQrAuthenticator = R.layout.activity_qr_authenticator;
    public static final int fragment_ble_cached = R.layout.fragment_ble_cached;
    public static final int fragmentBleScan = R.layout.fragment_ble_scan;
    public static final int itemBleDevice = R.layout.item_ble_device;
    public static final int fragmentCredentialSelect = R.layout.fragment_credential_select;
    public static final int fragmentInputPin = R.layout.fragment_input_pin;
    public static final int fragmentLoading = R.layout.fragment_loading;
    public static final int fragment_nfc = R.layout.fragment_nfc;
    public static final int fragment_usb = R.layout.fragment_usb;
    public static final int fragment_passkey = R.layout.fragment_passkey;
    public static final int item_passkey = R.layout.item_passkey;
    public static final int fragmentQr = R.layout.fragment_qr;
    public static final int fragmentSelect = R.layout.fragment_select;
    public static final int dialog_passkey_title = R.layout.dialog_passkey_title;
}
