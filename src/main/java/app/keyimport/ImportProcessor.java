/*
 * Imports a list of credential IDs into the TEE trusted application and reports a result for each
 * one. startImport rejects a null or empty list, then asks for the TEE version asynchronously.
 * runImport turns each ID into a KeyItemState, picks a codec by that version, and runs ImportTask
 * batches of up to ten, each of which encodes a request, calls executeTa and decodes the reply.
 * The codecs and the helpers write result codes straight into the shared KeyItemState objects and
 * never overwrite an item that already reports a code. Items with the success code are then saved
 * to KeyMetadataStore, and both JSON result lists go to the callback.
 */
package app.keyimport;

import app.attest.CredentialIdListResponse;
import app.attest.CredentialMessage;
import app.attest.PasskeyObject;
import app.attest.PasskeyV1;
import app.util.ByteUtils;
import app.util.Logger2;

import android.content.Context;
import android.text.TextUtils;

import fido.client.api.ClientManager;
import fido.client.api.TeeVersion;
import fido.passkey.PasskeyException;
import fido.passkey.PasskeyManager;
import fido.passkey.PasskeyResult;
import fido.passkey.PasskeyStatus;

import co.nstant.in.cbor.CborException;
import store.KeyMetadataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * 导入
 */
public final class ImportProcessor extends AbstractProcessor<List<String>, PasskeyManager.ImportCallback> {
    private static final String TAG = "ImportProcessor";

    public ImportProcessor(Context context) {
        super(context);
    }

    /**
     * A null or empty list ends with a single ERR_PARAMETER error and no TEE query. Otherwise the
     * work continues in runImport once the TEE version arrives, so results only ever come back
     * through the callback.
     */
    public void startImport(List<String> credentialIds) {
        super.requireCallback(credentialIds);
        Logger2.i(TAG, "execute size=" + (credentialIds == null ? null : credentialIds.size()));
        // 检查参数空
        if (credentialIds == null || credentialIds.isEmpty()) {
            // 返回错误码
            callback.onError(new PasskeyException(PasskeyStatus.ERR_PARAMETER,
                "The requested credentials cannot be empty"));
            return;
        }
        // 获取TA服务版本号
        ClientManager.getInstance().getTeeVersionAsync(
            teeVersion -> runImport(credentialIds, teeVersion));
    }

    /**
     * Any exception skips onImported entirely, whether it comes from resolving an ID, from a codec
     * or from the store. A PasskeyException goes to onError unchanged; anything else is wrapped as
     * ERR_UNKNOWN with the exception text.
     */
    private void runImport(List<String> credentialIds, TeeVersion teeVersion) {
        try {
            // 检查TEE版本
            checkTeeVersion(teeVersion);
            // 根据TEE版本，创建编码器
            TeeCodec<List<KeyItemState>> codec = (teeVersion.getCode() >= TeeVersion.CODE_210.getCode())
                ? new TeeVer2Handler() : new TeeVer1Handler();

            // 转换传入参数凭据，并封装状态
            List<KeyItemState> items = new ArrayList<>();
            // Each ID becomes one KeyItemState in input order. Duplicates are not merged, so an ID
            // listed twice is imported and reported twice.
            for (String credentialId : credentialIds) {
                PasskeyObject<?> obj = PasskeyObject.resolve(credentialId);
                items.add(new KeyItemState(obj));
            }
            // 分割凭据列表，每次只导入10个凭据
            int batchNum = 10;
            // Batches are consecutive subList views over items, so codec writes land on the same
            // KeyItemState objects that are read below. The step uses Math.min so that the last
            // index ends the loop. For 23 items the batches cover 0-9, 10-19 and 20-22; i then
            // becomes 23 and the loop stops. Each batch finishes its TA round trip before the next
            // one starts.
            for (int i = 0; i < items.size(); i = Math.min(items.size(), i + batchNum)) {
                ImportTask task = new ImportTask(codec, items.subList(i, Math.min(items.size(), i + batchNum)));
                task.execute();
            }

            List<PasskeyObject<?>> successList = new ArrayList<>();
            List<String> successIds = new ArrayList<>();
            List<String> failureIds = new ArrayList<>();
            // 遍历凭据状态列表，获取凭据及其导入结果
            for (KeyItemState item : items) {
                String keyId = item.getItem().getCredentialId();
                // An item for which hasError() is false never received a code, for example when
                // nothing was sent for its batch. It is reported with -1, which puts it in the
                // failure list.
                int errorCode = item.hasError() ? item.getErrorCode() : -1;
                if (errorCode == PasskeyStatus.SUCCESS.toInt()) {
                    successIds.add(new PasskeyResult(errorCode, keyId).toJson());
                    successList.add(item.getItem());
                } else {
                    PasskeyResult result = new PasskeyResult(errorCode, keyId);
                    Logger2.e(TAG, "importKeys failed," + result);
                    failureIds.add(result.toJson());
                }
            }
            // 保存导入成功的凭据
            KeyMetadataStore store = new KeyMetadataStore(context);
            // Only items with the success code are persisted. Saving happens before the callback,
            // so a failure in save turns the whole import into onError.
            store.save(successList);

            Logger2.i(TAG, "execute end, size=" + successIds.size()
                + ", size=" + failureIds.size());
            // 通过callback接口返回成功和失败列表
            callback.onImported(successIds, failureIds);
        } catch (Exception e) {
            Logger2.e(TAG, "execute exception," + e);
            if (e instanceof PasskeyException) {
                // 返回错误码
                callback.onError((PasskeyException) e);
            } else {
                // 返回错误码
                callback.onError(new PasskeyException(
                    PasskeyStatus.ERR_UNKNOWN, e.toString()));
            }
        }
    }

    /**
     * Runs one TA round trip for a batch. When buildRequest returns null nothing is sent, and the
     * items keep whatever codes the codec already set. Otherwise (byte) 80 and the request go to
     * executeTa, and the reply, even a null or empty one, is handed to handleResponse.
     */
    public final class ImportTask {
        public final TeeCodec<List<KeyItemState>> codec;
        // 带初始化状态的凭据列表
        public final List<KeyItemState> items;

        public ImportTask(TeeCodec<List<KeyItemState>> codec, List<KeyItemState> items) {
            this.codec = codec;
            this.items = items;
        }

        public void execute() {
            Logger2.i(TAG, "Task execute start");
            byte[] reqBytes = codec.buildRequest(items);
            if (reqBytes == null) {
                Logger2.w(TAG, "Task execute reqBytes err, return");
                return;
            }

            byte[] respBytes = executeTa((byte) 80, reqBytes);
            codec.handleResponse(items, respBytes);
            Logger2.i(TAG, "Task execute end");
        }
    }

    /**
     * TEE版本不低于CODE_210时使用的编码器。
     */
    public final class TeeVer2Handler implements TeeCodec<List<KeyItemState>> {
        /**
         * Encodes the passkeys of the validated items as CBOR through CredentialMessage. Returns
         * null when no item passes validation. It also returns null on a CborException, after
         * marking the items that have no code yet as ERR_ENCODING.
         */
        @Override
        public byte[] buildRequest(List<KeyItemState> items) {
            Logger2.i(TAG, "TeeVer2Structure retrieveRequest");
            List<PasskeyObject<?>> passkeyObjList = extractPasskeys(items);
            if (passkeyObjList.isEmpty()) {
                Logger2.w(TAG, "retrieveRequest passkeyObjList is empty,return");
                return null;
            }

            CredentialMessage message = new CredentialMessage();
            message.credentials = passkeyObjList;
            try {
                return message.toBytes();
            } catch (CborException e) {
                setItemsStatus(items, PasskeyStatus.ERR_ENCODING.toInt());
                return null;
            }
        }

        /**
         * A null or empty reply marks the items that have no code yet as ERR_TA_DATA, and a parse
         * failure marks them as ERR_ENCODING. After that the status byte decides. Success marks
         * those items successful. For -93, the listed IDs become ERR_TA_DATA and the remaining
         * items become successful. Any other status is mapped to an error code as shown below.
         */
        @Override
        public void handleResponse(List<KeyItemState> items, byte[] response) {
            if (response == null || response.length == 0) {
                int errorCode = PasskeyStatus.ERR_TA_DATA.toInt();
                setItemsError(items, errorCode, "TA returned bytes is null");
                return;
            }

            CredentialIdListResponse cborResp = new CredentialIdListResponse();
            try {
                cborResp.parse(response);
            } catch (CborException e) {
                setItemsStatus(items, PasskeyStatus.ERR_ENCODING.toInt());
                return;
            }

            Logger2.i(TAG, "retrieveResponse status=" + ByteUtils.toHex(new byte[]{cborResp.status}));
            if (cborResp.status == PasskeyStatus.SUCCESS.getValue()) {
                setItemsStatus(items, PasskeyStatus.SUCCESS.toInt());
            } else if (cborResp.status == -93) {
                // 响应中列出的凭据ID标记为失败，其余标记为成功
                for (KeyItemState item : items) {
                    if (item.hasError()) {
                        continue;
                    }
                    boolean contains = containsKeyId(item, cborResp.credentialIds);
                    PasskeyStatus status = contains ? PasskeyStatus.ERR_TA_DATA : PasskeyStatus.SUCCESS;
                    item.setErrorCode(status.toInt());
                }
            } else {
                byte error = cborResp.status;
                // The unsigned conversion keeps negative bytes positive. Status 0xFF (-1 as a
                // byte) becomes 255 + 256 = 511, and 0x05 becomes 261, so TA codes fall in the
                // range 256 to 511.
                int errorCode = ByteUtils.toUnsignedInt(error) + 256;
                setItemsError(items, errorCode, "TA returned error code");
            }
        }

        /**
         * Compares the item's credential ID with each entry as an exact, case-sensitive match. A
         * null or empty list never matches, and neither do empty entries, so under -93 with no
         * list every item without a code counts as successful.
         */
        public final boolean containsKeyId(KeyItemState item, List<String> list) {
            if (list == null || list.isEmpty()) {
                return false;
            }
            String keyId = item.getItem().getCredentialId();
            for (String s : list) {
                if (!TextUtils.isEmpty(s) && s.equals(keyId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * TEE版本低于CODE_210时使用的编码器。
     */
    public final class TeeVer1Handler implements TeeCodec<List<KeyItemState>> {
        /**
         * Builds a fixed-layout buffer. It holds 32 leading bytes left at zero, then one slot of
         * PasskeyV1.getDataLength() bytes per validated passkey, each copied to the start of its
         * slot. With 3 passkeys and a slot size of D, the array is 32 + 3D long and passkey i
         * starts at 32 + i*D. Each encoding is expected to fit its slot. Returns null when no item
         * validates.
         */
        @Override
        public byte[] buildRequest(List<KeyItemState> items) {
            Logger2.i(TAG, "TeeVer1Structure retrieveRequest");
            List<PasskeyObject<?>> passkeyObjList = extractPasskeys(items);
            if (passkeyObjList.isEmpty()) {
                Logger2.w(TAG, "retrieveRequest passkeyObjList is empty,return");
                return null;
            }

            int dataLength = PasskeyV1.getDataLength();
            // 前32字节留空，其后依次放入各凭据数据
            byte[] data = new byte[32 + passkeyObjList.size() * dataLength];
            // Index i counts validated passkeys only, so an item rejected by validate leaves no
            // gap in the buffer.
            for (int i = 0; i < passkeyObjList.size(); i++) {
                byte[] bytes = passkeyObjList.get(i).toBytes();
                System.arraycopy(bytes, 0, data, (i * dataLength) + 32, bytes.length);
            }
            return data;
        }

        /**
         * Only the first byte of the reply is read, as an unsigned status, and the remaining bytes
         * are ignored.
         */
        @Override
        public void handleResponse(List<KeyItemState> items, byte[] response) {
            if (response == null || response.length == 0) {
                int errorCode = PasskeyStatus.ERR_TA_DATA.toInt();
                setItemsError(items, errorCode, "TA returned bytes is null");
                return;
            }

            int statusCode = ByteUtils.toUnsignedInt(response[0]);
            Logger2.i(TAG, "retrieveResponse statusCode=" + statusCode);
            if (statusCode != PasskeyStatus.SUCCESS.toInt()) {
                // Uses the same offset as the CBOR codec, so a first byte of 3 is reported as 259.
                int errorCode = statusCode + 256;
                setItemsError(items, errorCode, "TA returned error code");
            } else {
                setItemsStatus(items, PasskeyStatus.SUCCESS.toInt());
            }
        }
    }

    /**
     * Keeps the items for which validate() is true, in their original order. Both codecs use it as
     * the only filter between the caller's list and the TA request.
     */
    public final List<PasskeyObject<?>> extractPasskeys(List<KeyItemState> items) {
        List<PasskeyObject<?>> passkeyList = new ArrayList<>();
        // 遍历凭据状态列表，校验不通过的剔除
        for (KeyItemState item : items) {
            if (!item.validate()) {
                continue;
            }
            passkeyList.add(item.getItem());
        }
        return passkeyList;
    }

    /**
     * Records a code with no message.
     */
    public final void setItemsStatus(List<KeyItemState> items, int errorCode) {
        setItemsError(items, errorCode, null);
    }

    /**
     * Writes one code and one message to every item that has no code yet. A code already set for
     * an item, such as ERR_ENCODING, therefore survives a later batch-wide outcome.
     */
    public final void setItemsError(
        List<KeyItemState> items, int errorCode, String errorMessage) {
        // 遍历凭据状态列表，已有错误码的凭据跳过
        for (KeyItemState item : items) {
            if (item.hasError()) {
                continue;
            }
            item.setErrorCode(errorCode);
            item.setErrorMessage(errorMessage);
        }
    }
}
