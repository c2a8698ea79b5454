/*
 * A plain serializable bean with no logic of its own. Each setter stores its argument unchanged
 * and each getter returns it, and Java serialization writes all the fields together. Every field
 * type must stay serializable for that to work, and Calendar and String already are.
 */
package com.selladex.doc.signing.tool.pdf;

import java.io.Serializable;
import java.util.Calendar;

/**
 * What a PDF signature is built from. The hash command writes it to a .meta file, so the later
 * embedding pass rebuilds the same document.
 */
public class PdfSignatureInfo implements Serializable {

    /**
     * Objects written under one value of this constant cannot be read back under another, so
     * changing it makes earlier .meta files throw InvalidClassException when read. Adding a field
     * keeps them readable, with the new field left at its default.
     */
    private static final long serialVersionUID = 1L;

    private long documentId;
    private float x;
    private float y;
    private float width;
    private float height;
    private int pageNo;
    private String signingReason;
    private String signingLocation;
    private String contactInfo;
    /**
     * The Calendar is serialized together with its time zone, so the date read back names the same
     * instant in the same zone.
     */
    private Calendar signDate;
    private String credentialId;
    private boolean docSigningCert;
    private String hash;

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getSigningReason() {
        return signingReason;
    }

    public void setSigningReason(String signingReason) {
        this.signingReason = signingReason;
    }

    public String getSigningLocation() {
        return signingLocation;
    }

    public void setSigningLocation(String signingLocation) {
        this.signingLocation = signingLocation;
    }

    public String getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(String contactInfo) {
        this.contactInfo = contactInfo;
    }

    public Calendar getSignDate() {
        return signDate;
    }

    /**
     * The reference is stored, not copied, so later changes to the caller's Calendar also show up
     * here.
     */
    public void setSignDate(Calendar signDate) {
        this.signDate = signDate;
    }

    public String getCredentialId() {
        return credentialId;
    }

    public void setCredentialId(String credentialId) {
        this.credentialId = credentialId;
    }

    public boolean isDocSigningCert() {
        return docSigningCert;
    }

    public void setDocSigningCert(boolean docSigningCert) {
        this.docSigningCert = docSigningCert;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
