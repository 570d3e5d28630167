/*
 * Exports passkey credentials from the TA and splits them into success and failure results for the
 * ExportCallback. execute rejects a null or empty id list, then obtains the TEE version
 * asynchronously and continues in runExport. runExport picks a codec by version and splits the ids
 * into batches. Each ExportTask builds a request, calls the TA and lets the codec write the
 * outcome back into the shared ExportItem objects through matchKeys or markFailed. Package names
 * from KeyMetadataStore are then attached, and each item is passed through
 * callback.filterCredentialId before onExported.
 */
package app.keyimport;

import android.content.Context;
import android.text.TextUtils;

import app.attest.CredentialListMessage;
import app.attest.PasskeyObject;
import app.attest.PasskeyV1;
import app.attest.PskListMessage;

import app.util.ByteUtils;
import app.util.Logger2;

import fido.client.api.ClientManager;
import fido.client.api.TeeVersion;

import fido.passkey.PasskeyException;
import fido.passkey.PasskeyFailedResult;
import fido.passkey.PasskeyManager.ExportCallback;
import fido.passkey.PasskeyStatus;
import fido.passkey.PasskeySuccessResult;

import co.nstant.in.cbor.CborException;

import store.KeyMetadataStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keys export processor.
 */
public final class ExportProcessor extends AbstractProcessor<List<String>, ExportCallback> {
    public ExportProcessor(Context context) {
        super(context);
    }

    /**
     * The callback must be set; an empty request fails through onError without contacting the TEE.
     */
    public void execute(List<String> keyIds) {
        super.requireCallback(keyIds);
        Logger2.info(ExportProcessor.class.getSimpleName(), "execute size=" + (keyIds == null ? null : keyIds.size()));
        if (keyIds == null || keyIds.isEmpty()) {
            callback.onError(new PasskeyException(PasskeyStatus.ERR_PARAMETER, "All credentials are not supported"));
        } else {
            ClientManager.getInstance().getTeeVersionAsync(teeVersion -> runExport(keyIds, teeVersion));
        }
    }

    /**
     * A PasskeyException, such as a version rejection, reaches onError as is; any other exception
     * is wrapped as ERR_UNKNOWN. A per-batch TA failure does not throw, because it is recorded on
     * the items.
     */
    private void runExport(List<String> keyIds, TeeVersion teeVersion) {
        try {
            checkTeeVersion(teeVersion);
            List<ExportItem> items = new ArrayList<>();
            for (String keyId : keyIds) {
                items.add(new ExportItem(keyId));
            }
            TeeCodec<List<ExportItem>> teeCodec;
            int maximumCredential;
            // Versions at or above CODE_210 use the CBOR codec with up to 10 ids per call; older
            // versions send one id per call.
            if (teeVersion.getCode() >= TeeVersion.CODE_210.getCode()) {
                teeCodec = new TeeVer2Codec();
                maximumCredential = 10;
            } else {
                teeCodec = new TeeVer1Codec();
                maximumCredential = 1;
            }
            // For example, 23 items with a maximum of 10 give the ranges 0 to 10, 10 to 20 and 20
            // to 23, while a maximum of 1 gives 23 calls. subList returns views, so the codecs
            // update the very ExportItem objects in items.
            for (int index = 0; index < items.size(); index += maximumCredential) {
                int toIndex = Math.min(items.size(), index + maximumCredential);
                // A request or response failure marks only this batch, and later batches still
                // run.
                new ExportTask(teeCodec, items.subList(index, toIndex)).runTask();
            }

            KeyMetadataStore store = new KeyMetadataStore(context);
            // The names are looked up by the matched credential's id. matchKeys only accepts a
            // credential whose id equals the requested key id, so the two ids coincide.
            Map<String, String> keyMap = store.getPackageNames(keyIds);

            // 成功与失败结果分别收集
            List success = new ArrayList<>();
            List failed = new ArrayList<>();
            // Items keep their request order. Any item without a matched credential goes to the
            // failed list with whatever code and message the codec recorded.
            for (ExportItem exportItem : items) {
                PasskeyObject<?> item = exportItem.getKeyInfo();
                if (item != null) {
                    String credentialId = item.getCredentialId();
                    String uniqueId = item.getUniqueId();
                    String rpId = item.getRpId();
                    String username = item.getUsername();
                    String packageName = keyMap.get(credentialId);
                    item.setPackageName(packageName);

                    PasskeySuccessResult result = new PasskeySuccessResult(credentialId, uniqueId, rpId, username);
                    result.setPackageName(packageName);
                    // The value returned by filterCredentialId, not the raw JSON, is what lands in
                    // the list.
                    success.add(this.callback.filterCredentialId(item.toJson(), result));
                } else {
                    PasskeyFailedResult result = new PasskeyFailedResult(exportItem.getErrorCode(), exportItem.getKeyId(), exportItem.getErrorMessage());
                    Logger2.warn(ExportProcessor.class.getSimpleName(), "exportKeys failed," + result);
                    failed.add(this.callback.filterCredentialId(result.toJson(), result));
                }
            }

            Logger2.info(ExportProcessor.class.getSimpleName(), "execute end, size=" + success.size() + ", size=" + failed.size());
            callback.onExported(success, failed);
        } catch (Exception e) {
            Logger2.warn(ExportProcessor.class.getSimpleName(), "execute exception," + e);
            if (e instanceof PasskeyException) {
                callback.onError((PasskeyException) e);
            } else {
                callback.onError(new PasskeyException(PasskeyStatus.ERR_UNKNOWN, e.toString()));
            }
        }
    }

    /**
     * Returns the first credential whose id equals id. A null or empty id never matches, and a
     * null or empty list returns null.
     */
    public final PasskeyObject<?> findKeyById(String id, List<PasskeyObject<?>> retrievedCredentials) {
        if (retrievedCredentials == null || retrievedCredentials.isEmpty()) {
            return null;
        }
        for (PasskeyObject<?> item : retrievedCredentials) {
            if (TextUtils.isEmpty(id) || !id.equals(item.getCredentialId())) {
                continue;
            }
            return item;
        }
        return null;
    }

    /**
     * Only unsettled items are marked, so errors recorded earlier and credentials already matched
     * are kept.
     */
    public final void markFailed(List<ExportItem> requested, int errorCode, String errorMessage) {
        for (ExportItem item : requested) {
            if (item.hasError()) {
                continue;
            }
            item.setErrorCode(errorCode);
            item.setErrorMessage(errorMessage);
        }
    }

    /**
     * A requested id absent from the TA's list is marked ERR_TA_DATA with no message.
     */
    public final void matchKeys(List<ExportItem> requested, List<PasskeyObject<?>> retrievedCredentials) {
        for (ExportItem item : requested) {
            if (item.hasError()) {
                continue;
            }
            PasskeyObject<?> keyInfo = findKeyById(item.getKeyId(), retrievedCredentials);
            if (keyInfo != null) {
                item.setKeyInfo(keyInfo);
            } else {
                item.setErrorCode(PasskeyStatus.ERR_TA_DATA.toInt());
            }
        }
    }

    // 按 TA 版本分别实现的请求/响应编解码。
    public final class TeeVer1Codec implements TeeCodec<List<ExportItem>> {
        @Override
        public byte[] buildRequest(List<ExportItem> all) {
            Logger2.info(ExportProcessor.class.getSimpleName(), "TeeVer1Structure retrieveRequest");
            // Only the first item is encoded, which matches the batch size of 1 used for this
            // codec.
            ExportItem exportView = all.get(0);
            byte[] keyHandleBytes = ByteUtils.toBytes(exportView.getKeyId());
            // 前 32 字节留空，其后为凭据 ID
            byte[] request = new byte[32 + keyHandleBytes.length];
            // For example, a 16-byte key id gives a 48-byte request whose first 32 bytes stay
            // zero.
            System.arraycopy(keyHandleBytes, 0, request, 32, keyHandleBytes.length);
            return request;
        }

        @Override
        public void handleResponse(List<ExportItem> all, byte[] resData) {
            if (resData == null || resData.length == 0) {
                markFailed(all, PasskeyStatus.ERR_TA_DATA.toInt(), "TA returned bytes is null");
                return;
            }
            // A non-SUCCESS status fails every item in the batch with 256 plus the unsigned
            // status.
            int statusCode = ByteUtils.toUnsigned(resData[0]);
            Logger2.info(ExportProcessor.class.getSimpleName(), "retrieveResponse statusCode=" + statusCode);
            if (statusCode != PasskeyStatus.SUCCESS.toInt()) {
                markFailed(all, 256 + statusCode, "TA returned error code");
                return;
            }

            // The bytes after the status byte are cut into fixed-length records. Integer division
            // drops a trailing part shorter than one record: a payload of two record lengths plus
            // 5 bytes yields 2 records and ignores those 5 bytes.
            int passkeysTotalLength = resData.length - 1;
            byte[] passkeysTotal = new byte[passkeysTotalLength];
            System.arraycopy(resData, 1, passkeysTotal, 0, resData.length - 1);
            int size = passkeysTotalLength / PasskeyV1.getDataLength();
            Logger2.info(ExportProcessor.class.getSimpleName(), "passkeys size = " + size + ",passkeysTotal Length=" + passkeysTotalLength);

            // 按固定长度拆分响应并逐条解析
            List<PasskeyObject<?>> passkeys = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                byte[] passkeyBytes = new byte[PasskeyV1.getDataLength()];
                System.arraycopy(passkeysTotal, PasskeyV1.getDataLength() * i, passkeyBytes, 0, passkeyBytes.length);

                PasskeyV1 passkey = new PasskeyV1();
                passkey.parse(passkeyBytes);
                passkeys.add(passkey);
            }

            matchKeys(all, passkeys);
        }
    }

    /**
     * 批量 + CBOR 的请求/响应编解码。
     */
    public final class TeeVer2Codec implements TeeCodec<List<ExportItem>> {

        /**
         * 收集条目的凭据 ID 并构建 CBOR 请求负载；编码失败时为条目记录错误并返回 null。
         */
        @Override
        public byte[] buildRequest(List<ExportItem> items) {
            Logger2.info(ExportProcessor.class.getSimpleName(), "TeeVer2Structure retrieveRequest");
            CredentialListMessage message = new CredentialListMessage();
            message.credentials = new ArrayList<>();
            for (ExportItem exportItem : items) {
                message.credentials.add(ByteUtils.toBytes(exportItem.getKeyId()));
            }
            try {
                // On an encoding failure the items are already marked when null is returned, so
                // runTask skips the TA call.
                return message.toBytes();
            } catch (CborException e) {
                markFailed(items, PasskeyStatus.ERR_ENCODING.toInt(), e.toString());
                return null;
            }
        }

        /**
         * 解析 CBOR 响应，并填充每个条目的凭据或错误状态。
         */
        @Override
        public void handleResponse(List<ExportItem> items, byte[] responseData) {
            Logger2.info(ExportProcessor.class.getSimpleName(), "TeeVer2Structure retrieveResponse");
            if (responseData == null || responseData.length == 0) {
                markFailed(items, PasskeyStatus.ERR_TA_DATA.toInt(), "TA returned bytes is null");
                return;
            }

            PskListMessage pskListResponse = new PskListMessage();
            try {
                pskListResponse.parse(responseData);
            } catch (CborException e) {
                markFailed(items, PasskeyStatus.ERR_ENCODING.toInt(), e.toString());
                return;
            }

            Logger2.info(ExportProcessor.class.getSimpleName(), "retrieveResponse status=" + ByteUtils.toHexString(new byte[]{pskListResponse.status}));
            // The status byte is compared directly with SUCCESS. On failure the code is the
            // unsigned status plus 256; a status byte of 0x81, for example, gives 385.
            if (pskListResponse.status == PasskeyStatus.SUCCESS.getValue()) {
                matchKeys(items, pskListResponse.pskInfos);
            } else {
                markFailed(items, ByteUtils.toUnsigned(pskListResponse.status) + 256, "TA returned error code");
            }
        }
    }

    /**
     * 代表一次 TA 调用：生成请求 → 交给 TEE → 回填结果。
     */
    public final class ExportTask {
        /**
         * The same codec instance is shared by every task of one export.
         */
        public final TeeCodec<List<ExportItem>> codec;
        // 本次 TA 调用覆盖的条目集合
        public final List<ExportItem> items;

        public ExportTask(TeeCodec<List<ExportItem>> codec, List<ExportItem> items) {
            this.codec = codec;
            this.items = items;
        }

        /**
         * 按“构造请求 → 执行 TA → 应用响应”顺序运行任务；请求构造失败时直接返回。
         */
        public void runTask() {
            Logger2.info(ExportProcessor.class.getSimpleName(), "Task execute start");
            byte[] reqBytes = codec.buildRequest(items);
            if (reqBytes == null) {
                Logger2.error(ExportProcessor.class.getSimpleName(), "Task execute reqBytes err, return");
                return;
            }
            // Both codec versions use the same command byte; executeTa adds the authenticator
            // prefix. An exception here escapes to runExport and aborts the whole export.
            byte[] resData = executeTa((byte) 81, reqBytes);
            codec.handleResponse(items, resData);
            Logger2.info(ExportProcessor.class.getSimpleName(), "Task execute end");
        }
    }
}
