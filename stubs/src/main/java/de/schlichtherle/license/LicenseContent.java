// Stand-in for TrueLicense's licence content: holder, issuer, validity dates, free-form info and extra data.
package de.schlichtherle.license;

import javax.security.auth.x500.X500Principal;
import java.util.Date;

/**
 * A mutable bean of licence fields, each null until its setter runs.
 */
public class LicenseContent {
    private X500Principal holder;
    private X500Principal issuer;
    private Date notBefore;
    private Date notAfter;
    private String info;
    private Object extra;

    public X500Principal getHolder() {
        return holder;
    }

    public void setHolder(X500Principal holder) {
        this.holder = holder;
    }

    public X500Principal getIssuer() {
        return issuer;
    }

    public void setIssuer(X500Principal issuer) {
        this.issuer = issuer;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
