/*
 * Holds a relation statement as data: its relation strings and a target naming a namespace,
 * package and SHA-256 certificate fingerprints, plus constants for the app namespace and
 * login-credentials relation.
 */
package app.pelvemex;

import java.util.List;

public class PermissionRelation {
    public static final String NAMESPACE_APP = "android_app";
    public static final String RELATION_FIDO2 = "delegate_permission/common.get_login_creds";
    public List<String> relation;
    public RelationTarget target;
    public static class RelationTarget{
        public String namespace;
        public String package_name;
        public List<String> sha256_cert_fingerprints;
    }
}
