/*
 * Carries the optional settings for building an OSSClient: a preset token that OSSHelperTest shows
 * is used when no auth URL is given, and headers sent with auth requests.
 */
package com.zalrevio.plugin.alioss;

import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取 OSSClient 的其他配置
 */
public class OSSOptionsInfo {
    /**
     * 预设的凭证, 可为空
     */
    private final OSSFederationToken ossFederationToken;
    /**
     * 请求授权 URL 时附带的 header
     */
    private final Map<String, String> httpHeaderFields;

    public OSSOptionsInfo(OSSFederationToken ossFederationToken, Map<String, String> httpHeaderFields) {
        this.ossFederationToken = ossFederationToken;
        // A null map becomes an empty HashMap, so the getter never returns null. A given map is
        // stored without copying, so the caller's later changes show here.
        this.httpHeaderFields = httpHeaderFields == null ? new HashMap<String, String>() : httpHeaderFields;
    }

    public OSSFederationToken getOSSFederationToken() {
        return ossFederationToken;
    }

    public Map<String, String> getHttpHeaderFields() {
        return httpHeaderFields;
    }
}
