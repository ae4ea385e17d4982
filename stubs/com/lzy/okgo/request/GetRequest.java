/*
 * Small replacement for OkGo's GET request (OkGo is not served): a blocking call through OkHttp.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.model.HttpHeaders;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetRequest {
    private final OkHttpClient client;
    private final Request.Builder builder;

    public GetRequest(OkHttpClient client, String url) {
        this.client = client;
        this.builder = new Request.Builder().url(url).get();
    }

    public GetRequest headers(HttpHeaders headers) {
        for (Map.Entry<String, String> entry : headers.headersMap.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public Response execute() throws IOException {
        return client.newCall(builder.build()).execute();
    }
}
