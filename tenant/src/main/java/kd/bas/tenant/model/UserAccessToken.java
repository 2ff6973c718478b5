package kd.bas.tenant.model;

/**
 * Plain holder of an error code, two description strings and a nested UserAccessTokenData payload,
 * with a getter and setter for each.
 */
public class UserAccessToken {
	private int errcode;
    private String description;
    private String description_cn;
    private UserAccessTokenData data;
    
	public String getDescription_cn() {
		return description_cn;
	}
	public void setDescription_cn(String description_cn) {
		this.description_cn = description_cn;
	}
	/**
	 * Reads 0 if never set, since the field is a primitive int.
	 */
	public int getErrcode() {
		return errcode;
	}
	public void setErrcode(int errcode) {
		this.errcode = errcode;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public UserAccessTokenData getData() {
		return data;
	}
	public void setData(UserAccessTokenData data) {
		this.data = data;
	}
    
}
