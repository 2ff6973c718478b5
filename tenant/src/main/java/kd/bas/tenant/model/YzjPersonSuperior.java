package kd.bas.tenant.model;

/**
 * Plain holder pairing an openId with a leaderOpenId and the relationType between them, all kept
 * as strings.
 */
public class YzjPersonSuperior {
  private String openId;
  private String leaderOpenId;
  private String relationType;
public String getOpenId() {
	return openId;
}
public void setOpenId(String openId) {
	this.openId = openId;
}
public String getLeaderOpenId() {
	return leaderOpenId;
}
public void setLeaderOpenId(String leaderOpenId) {
	this.leaderOpenId = leaderOpenId;
}
public String getRelationType() {
	return relationType;
}
public void setRelationType(String relationType) {
	this.relationType = relationType;
}
  
}
