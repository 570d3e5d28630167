/*
 * Entry point for importing, exporting and deleting passkeys. Each method logs and returns at once
 * when its callback is null. Otherwise it builds a new processor on the application context,
 * attaches the callback and starts the processor with the given list. The methods return nothing,
 * so results are delivered through the ImportCallback, ExportCallback or DeleteCallback methods.
 * The manager keeps no state besides the context.
 */
package fido.passkey;

import android.content.Context;

import androidx.annotation.NonNull;

import app.keyimport.DeleteProcessor;
import app.keyimport.ExportProcessor;
import app.keyimport.ImportProcessor;
import app.util.Logger2;

import java.util.List;

public final class PasskeyManager {

    /**
     * Application context taken once in the constructor, so the manager does not keep the Activity
     * or other Context a caller passed; every processor is built from it.
     */
    public final Context appContext;

    public PasskeyManager(Context context) {
        // A null context throws NullPointerException here.
        this.appContext = context.getApplicationContext();
    }

    @NonNull
    public static PasskeyManager create(Context context) {
        return new PasskeyManager(context);
    }

    /**
     * 导入Passkey
     *
     * @param credentialBundles 需要导入的passkey实例
     * @param callback          {@link PasskeyManager.ImportCallback}，为null时直接返回
     */
    public void importKeys(List<String> credentialBundles, ImportCallback callback) {
        Logger2.info("Fido2PasskeyManager", "importKeys");
        // With no callback no processor is created, so the list is never processed and only the
        // warning records the call; export and delete follow the same rule.
        if (callback == null) {
            Logger2.warn("Fido2PasskeyManager", "importKeys callback is null");
            return;
        }
        // A new processor is built per call, so separate calls share no object created here; the
        // list is passed on unchecked, null or empty included.
        ImportProcessor processor = new ImportProcessor(appContext);
        processor.setCallback(callback);
        processor.startImport(credentialBundles);
    }

    /**
     * 导出指定passkey
     *
     * @param credentialIds 需要导出的passkey实例ID
     * @param callback      {@link PasskeyManager.ExportCallback}，为null时直接返回
     */
    public void exportKeys(List<String> credentialIds, ExportCallback callback) {
        Logger2.info("Fido2PasskeyManager", "exportKeys");
        if (callback == null) {
            Logger2.warn("Fido2PasskeyManager", "exportKeys callback is null");
            return;
        }
        ExportProcessor processor = new ExportProcessor(appContext);
        processor.setCallback(callback);
        processor.execute(credentialIds);
    }

    /**
     * 删除指定passkey
     *
     * @param credentialIds 需要删除的passkey实例ID
     * @param callback      {@link PasskeyManager.DeleteCallback}，为null时直接返回
     */
    public void deleteKeys(List<String> credentialIds, DeleteCallback callback) {
        Logger2.info("Fido2PasskeyManager", "delete");
        if (callback == null) {
            Logger2.warn("Fido2PasskeyManager", "delete callback is null");
            return;
        }
        DeleteProcessor processor = new DeleteProcessor(appContext);
        processor.setCallback(callback);
        processor.execute(credentialIds);
    }


    /**
     * 导入时的回调
     */
    public interface ImportCallback {

        /**
         * 导入失败
         *
         * @param error 包含错误信息
         */
        void onError(@NonNull PasskeyException error);

        /**
         * 导入结束
         *
         * @param okList       导入成功的列表
         * @param failedIdList 导入失败的列表
         */
        void onImported( List<String> okList,  List<String> failedIdList);
    }

    /**
     * 导出时的回调
     */
    public interface ExportCallback {
        /**
         * 完成导出
         *
         * @param okList       导出成功的列表
         * @param failedIdList 导出失败的列表
         */
        void onExported( List<String> okList,  List<String> failedIdList);

        /**
         * 导出失败
         *
         * @param error 包含错误信息
         */
        void onError(@NonNull PasskeyException error);

        /**
         * Returns credentialId unchanged and ignores result, so it has an effect only when an
         * ExportCallback implementation overrides it.
         */
        @NonNull
        default String filterCredentialId(@NonNull String credentialId, @NonNull PasskeyResult result) {
            return credentialId;
        }
    }

    /**
     * 删除时的回调
     */
    public interface DeleteCallback {
        /**
         * 删除成功
         */
        void onSuccess();

        /**
         * 出现错误
         *
         * @param error 包含错误信息
         */
        void onError(@NonNull PasskeyException error);
    }
}
