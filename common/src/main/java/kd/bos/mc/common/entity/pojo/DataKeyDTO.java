/*
 * Carries the inputs for a data key request: tenant number, data center id, encrypted schema id
 * and key size, plus a trust flag and trust data key. The constructor fills all six fields, so
 * objects built here never hold null in the boxed fields.
 */
package kd.bos.mc.common.entity.pojo;

public class DataKeyDTO {

    private String tenantNumber;
    private Long dcId;
    private String encryptedSchemaId;
    private Integer keySize;
    private Boolean isTrust;
    private String trustDataKey;

    /**
     * The trust flag starts false and the trust data key starts as an empty string; callers set
     * them afterwards through setTrust and setTrustDataKey.
     */
    public DataKeyDTO(String tenantNumber, long dcId, String encryptedSchemaId, int keySize) {
        this.tenantNumber = tenantNumber;
        this.dcId = dcId;
        this.encryptedSchemaId = encryptedSchemaId;
        this.keySize = keySize;
        this.isTrust = false;
        this.trustDataKey = "";
    }

    public String getTenantNumber() {
        return tenantNumber;
    }

    public void setTenantNumber(String tenantNumber) {
        this.tenantNumber = tenantNumber;
    }

    /**
     * Unboxes the stored Long; the constructor and setDcId only accept a primitive, so the field
     * is never null here.
     */
    public long getDcId() {
        return dcId;
    }

    public void setDcId(long dcId) {
        this.dcId = dcId;
    }

    public String getEncryptedSchemaId() {
        return encryptedSchemaId;
    }

    public void setEncryptedSchemaId(String encryptedSchemaId) {
        this.encryptedSchemaId = encryptedSchemaId;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    /**
     * Returns the boxed flag, unlike the other getters, which return primitives.
     */
    public Boolean isTrust() {
        return isTrust;
    }

    public void setTrust(boolean trust) {
        isTrust = trust;
    }

    public String getTrustDataKey() {
        return trustDataKey;
    }

    public void setTrustDataKey(String trustDataKey) {
        this.trustDataKey = trustDataKey;
    }

    @Override
    public String toString() {
        return "DataKeyDTO{" +
                "tenantNumber='" + tenantNumber + '\'' +
                ", dcId=" + dcId +
                ", isTrust=" + isTrust +
                '}';
    }
}
