/*
 * Holds one app-authentication request and its verification state. The constructor turns the URL
 * list into a JSON array string and rejects incomplete input. AppAuthenticationManager records the
 * remote verdict through setRemoteMsg and setValidated, and an optional cache duration decides how
 * long that verdict may be reused. getResult copies the verdict into one ValidateResult owned by
 * the instance, and equals decides whether a cached entry can answer a new request.
 */
package appauth;

import android.text.TextUtils;

import fido.facet.ValidateResult;

import exception.ParamException;

import org.json.JSONArray;

public class AppAuthenticationInfo {
    public final String serialNo;

    public final String rpId;

    public final String packageName;

    public final String certSha256;

    public final boolean isBrowser;

    public final String rpUrl;

    public boolean isValidate = false;

    public long lastUpdateTime = 0;

    public String remoteMsg;

    public Long cacheTimeMillis = null;

    public final ValidateResult result = new ValidateResult();

    public AppAuthenticationInfo(String serialNo, String rpId, String packageName, String certSha256, boolean isBrowser,
                                 String[] rpUrl) throws ParamException {
        this.serialNo = serialNo;
        this.rpId = rpId;
        this.packageName = packageName;
        this.certSha256 = certSha256;
        this.isBrowser = isBrowser;
        // The URL list is stored as a JSON array string: {"a","b"} becomes ["a","b"], and a null
        // array becomes "[]", which validate treats as empty.
        JSONArray jsonArray = new JSONArray();
        if (rpUrl != null){
            for(String s: rpUrl) {
                jsonArray.put(s);
            }
        }
        this.rpUrl = jsonArray.toString();
        // Runs after every field is assigned because validate reads them; a failure here aborts
        // construction with ParamException.
        validate();
    }

    public String getNamespace(){
        return this.isBrowser ? "web" : "android_app";
    }

    /**
     * Without a cache duration the entry is never reused. Otherwise the time since the last
     * setValidated must be below the duration: with a duration of 60000 and a verdict stored 30000
     * ms ago, the result is true. abs keeps a backwards clock jump from giving a negative age.
     */
    public boolean isCacheValid(){
        if (this.cacheTimeMillis == null) return false;
        return Math.abs(System.currentTimeMillis() - this.lastUpdateTime) < this.cacheTimeMillis;
    }

    /**
     * Returns the same ValidateResult object on every call, refreshed with the current verdict and
     * message, so all callers share one instance.
     */
    public ValidateResult getResult() {
        result.setValid(isValidate);
        result.setMessage(remoteMsg);
        return result;
    }

    public final void validate() throws ParamException {
        // Checks run in order and only the first failure is reported; browser entries need no
        // URLs, while other apps need at least one.
        String errMsg = null;
        if (TextUtils.isEmpty(rpId)) {
            errMsg = "rpId is empty";
        } else if (TextUtils.isEmpty(packageName)) {
            errMsg = "packageName is empty";
        } else if (TextUtils.isEmpty(certSha256)) {
            errMsg = "certSha256 is empty";
        } else if (!isBrowser && (TextUtils.isEmpty(rpUrl) || "[]".equals(rpUrl))) {// 非浏览器需要验证rpUrl
            errMsg = "normal app rpUrl is empty";
        }
        if (!TextUtils.isEmpty(errMsg))
            throw new ParamException(errMsg);
    }

    public void setRemoteMsg(String desc) {
        this.remoteMsg = desc;
    }

    /**
     * Also stamps the time that isCacheValid measures against.
     */
    public void setValidated(boolean validated) {
        isValidate = validated;
        lastUpdateTime = System.currentTimeMillis();
    }

    public void setCacheTimeMillis(Long cacheTimeMillis) {
        this.cacheTimeMillis = cacheTimeMillis;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AppAuthenticationInfo)) return false;
        if (obj == this) return true;
        AppAuthenticationInfo info = (AppAuthenticationInfo) obj;
        // Entries must share isBrowser. Browser entries then match on rpId, packageName and
        // certSha256 alone. Other apps must also have identical rpUrl strings, so URL order matters.
        if(isBrowser == info.isBrowser && rpId.equals(info.rpId) && packageName.equals(info.packageName) && certSha256.equals(info.certSha256)){
            if(isBrowser) return true;
            if (rpUrl.equals(info.rpUrl)) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "AppAuthenticationInfo{" +
                "serialNo='" + serialNo + '\'' +
                ", rpId='" + rpId + '\'' +
                ", packageName='" + packageName + '\'' +
                ", certSha256='" + certSha256 + '\'' +
                ", isBrowser=" + isBrowser +
                ", rpUrl='" + rpUrl + '\'' +
                ", isValidate=" + isValidate +
                ", lastUpdateTime=" + lastUpdateTime +
                ", remoteMsg='" + remoteMsg + '\'' +
                ", cacheTimeMillis=" + cacheTimeMillis +
                '}';
    }
}
