/*
 * Holds app and browser target lists and converts each to and from a set of JSON strings, one per
 * target, so the lists can be kept as plain string sets. Converting loses order, and targets that
 * serialize to identical JSON collapse into one entry.
 */
package app.pelvemex;

import android.util.ArraySet;

import app.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AppLinkConfig {
    public List<AppTarget> app;
    public List<BrowserTarget> browser;

    /**
     * A null list yields null rather than an empty set; the same holds for getBrowser.
     */
    public Set<String> getApp() {
        Set<String> list=null;
        if (app != null) {
            list=new ArraySet<>();
            for(AppTarget t:app){
                list.add(JsonHelper.toJson(t));
            }
        }
        return list;
    }

    public Set<String> getBrowser() {
        Set<String> list=null;
        if (browser != null) {
            list=new ArraySet<>();
            for(BrowserTarget t:browser){
                list.add(JsonHelper.toJson(t));
            }
        }
        return list;
    }

    /**
     * A null set leaves the current list unchanged; otherwise the list is replaced, not appended
     * to.
     */
    public void setApp(Set<String> list) {
        if (list != null) {
            this.app=new ArrayList<>();
            for(String json:list){
                AppTarget appTarget=JsonHelper.fromJson(json,AppTarget.class);
                this.app.add(appTarget);
            }
        }
    }

    public void setBrowser(Set<String> list) {
        if (list != null) {
            this.browser=new ArrayList<>();
            for(String json:list){
                BrowserTarget appTarget=JsonHelper.fromJson(json,BrowserTarget.class);
                this.browser.add(appTarget);
            }
        }
    }
    public static class AppTarget{
        public String package_name;
        public List<String> sha256_cert_fingerprints;
        public List<String> rpIds;
    }
    public static class BrowserTarget{
        public String package_name;
        public List<String> sha256_cert_fingerprints;
    }
}
