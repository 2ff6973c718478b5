package kd.bas.tenant.model;

/**
 * 用户访问令牌的数据部分（UserAccessToken.data）
 */
public class UserAccessTokenData {
}
