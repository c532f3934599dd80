/*
 * Stand-in for the real-person verification SDK (a camera and a verification service, not served
 * here). With no camera, start answers AUDIT_NOT, the user not having finished; only a test's own
 * call to setAuditResult gives another answer.
 */
package com.alibaba.security.rp;

import android.content.Context;

public class RPSDK {
    public enum AUDIT {
        AUDIT_PASS, AUDIT_FAIL, AUDIT_NOT
    }

    public interface RPCompletedListener {
        void onAuditResult(AUDIT audit, String code);
    }

    private static AUDIT auditResult = AUDIT.AUDIT_NOT;

    public static void initialize(Context context) {
    }

    public static void start(String token, Context context, RPCompletedListener listener) {
        listener.onAuditResult(auditResult, "");
    }

    /** For tests only. */
    public static void setAuditResult(AUDIT audit) {
        auditResult = audit;
    }
}
