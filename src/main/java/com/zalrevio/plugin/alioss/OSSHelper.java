/*
 * Wraps Aliyun OSS client calls for uploading, downloading, resumable transfers and metadata
 * lookups. getOSSClient has to come first: it builds or reuses one OSSClient per endpoint from a
 * shared static map. It also attaches a credential provider that takes a token from the options or
 * fetches temporary keys as JSON from an auth URL. The returned client is then passed to upload,
 * download, resumeUpload, resumeDownload or head, each of which blocks on the network call and
 * throws whatever the SDK or the streams throw. Both download paths copy the object stream to a
 * local file in 4096-byte chunks and close both streams in finally.
 */
package com.zalrevio.plugin.alioss;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.HeadObjectRequest;
import com.alibaba.sdk.android.oss.model.HeadObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.sdk.android.oss.model.Range;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.utils.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.Response;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * 阿里云 OSS 工具类，封装了主要上传下载接口
 */
public class OSSHelper {
    /**
     * OSSClient 缓存, 以 endpoint 为键
     */
    private final static Map<String, OSSClient> OSS_CLIENT_POOL = new WeakHashMap<>();

    /**
     * 获取 OSSClient
     *
     * @param endpoint           endpoint
     * @param federationAuthUrl  授权 URL
     * @param optionsInfo        其他配置
     */
    public synchronized static OSSClient getOSSClient(
            Context context, final String endpoint, final String federationAuthUrl, final OSSOptionsInfo optionsInfo) {
        // 自动配置 AccessKey 所需参数
        OSSFederationCredentialProvider credentialProvider = new OSSFederationCredentialProvider() {
            // The SDK calls this when it needs credentials; a token supplied by the options takes
            // precedence, so no auth request is made when one is present.
            @Override
            public OSSFederationToken getFederationToken() {
                if (optionsInfo != null) {
                    OSSFederationToken token = optionsInfo.getOSSFederationToken();
                    if (token != null) {
                        return token;
                    }
                }

                // Without a preset token and without an auth URL there is no source of credentials
                // left, so null is returned after logging.
                if (federationAuthUrl == null) {
                    Timber.e("federationAuthUrl is null");
                    return null;
                }

                OSSFederationToken ossFederationToken = null;
                try {
                    HttpHeaders headers = new HttpHeaders();
                    if (optionsInfo != null) {
                        // Every header from the options is copied onto the auth request; with null
                        // options the request goes out with no extra headers.
                        for (Map.Entry<String, String> entry : optionsInfo.getHttpHeaderFields().entrySet()) {
                            headers.put(entry.getKey(), entry.getValue());
                        }
                    }
                    GetRequest request = OkGo.get(federationAuthUrl).headers(headers);
                    Response response = request.execute();

                    // 获取 OSS 配置
                    if (response.isSuccessful() && (response.body() != null)) {
                        // The body must be a JSON object holding AccessKeyId, AccessKeySecret,
                        // SecurityToken and Expiration as strings; a missing key makes getString
                        // throw, and the catch below turns that into a null token.
                        JSONObject object = new JSONObject(response.body().string());
                        ossFederationToken = new OSSFederationToken(
                                object.getString("AccessKeyId"),
                                object.getString("AccessKeySecret"),
                                object.getString("SecurityToken"),
                                object.getString("Expiration")
                        );
                    } else if (response.body() != null) {
                        // On a non-success status the body is closed without being read, and the
                        // token stays null.
                        response.body().close();
                    }
                } catch (Exception e) {
                    Timber.e(e);
                }

                // Null here means neither the options nor the auth URL yielded credentials.
                return ossFederationToken;
            }
        };

        // 缓存 OSSClient 到连接池
        OSSClient oss = OSS_CLIENT_POOL.get(endpoint);
        // Clients are reused per endpoint while the map still holds them; new or cached, the
        // client is then handed this call's credential provider, so the latest options and auth
        // URL apply to its later requests.
        if (oss == null) {
            // 网络配置
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(60 * 1000); // 连接超时 60 秒
            conf.setSocketTimeout(60 * 1000); // Socket 超时 60 秒
            conf.setMaxConcurrentRequest(10); // 最大并发请求数 10 个
            conf.setMaxErrorRetry(1); // 失败后最大重试 1 次

            // The first caller's context and configuration fix the client for this endpoint; later
            // calls with the same endpoint reuse it and change only the credential provider.
            oss = new OSSClient(context, endpoint, credentialProvider, conf);
            OSS_CLIENT_POOL.put(endpoint, oss);
            Timber.d("new oss client with %s", endpoint);
        }

        // 始终更新凭证提供器
        oss.updateCredentialProvider(credentialProvider);
        return oss;
    }

    /**
     * 上传, 最好在子线程中执行
     *
     * @param oss              OSSClient
     * @param uploadObject     上传对象
     */
    public static void upload(OSSClient oss, OSSObjectBatchInfo.OSSObject uploadObject) throws Exception {
        // Sends the whole local file in a single put request to the bucket and key named by the
        // batch item.
        PutObjectRequest request = new PutObjectRequest(
                uploadObject.getBucket(), uploadObject.getObjectKey(), uploadObject.getObjectLocalPath());
        PutObjectResult result = oss.putObject(request);
        Timber.d("upload -----> uploadFilePath: %s, statusCode: %s, eTag: %s", uploadObject.getObjectLocalPath(), result.getStatusCode(), result.getETag());
    }

    /**
     * 下载, 最好在子线程中执行
     *
     * @param oss            OSSClient
     * @param downloadObject 下载对象
     */
    public static void download(OSSClient oss, OSSObjectBatchInfo.OSSObject downloadObject) throws Exception {
        // The target file is replaced rather than appended to, because the output stream below is
        // opened without append.
        File downloadFile = new File(downloadObject.getObjectLocalPath());
        // 检查目录是否存在，不存在则创建
        IOUtils.createFolder(downloadFile.getParent());

        GetObjectRequest request = new GetObjectRequest(downloadObject.getBucket(), downloadObject.getObjectKey());
        GetObjectResult getObjectResult = oss.getObject(request);
        Timber.d("download -----> statusCode: %s", getObjectResult.getStatusCode());

        InputStream inputStream = getObjectResult.getObjectContent();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(downloadFile);
            byte[] buffer = new byte[4096];
            int readLen;
            while ((readLen = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readLen);
            }
            Timber.d("download -----> downloadFilePath: %s", downloadObject.getObjectLocalPath());
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * 断点上传, 可随时暂停, 最好在子线程中执行
     *
     * @param context          Context
     * @param oss              OSSClient
     * @param uploadObjectInfo 上传对象
     * @param callback         上传进度回调, 注意是泛型, 传空即可
     */
    public static void resumeUpload(
            Context context, OSSClient oss, OSSObjectInfo uploadObjectInfo, OSSProgressCallback<?> callback) throws Exception {
        // 设置断点上传进度记录地址, 默认为 filesDir/oss_record
        final File recordFile = new File(context.getFilesDir(), "oss_record");
        // 检查目录是否存在，不存在则创建
        IOUtils.createFolder(recordFile);

        // Upload progress is recorded under filesDir/oss_record, so a later call for the same
        // bucket, key and file can continue from what was already sent; the given callback
        // receives the SDK's progress events.
        ResumableUploadRequest request = new ResumableUploadRequest(
                uploadObjectInfo.getBucket(), uploadObjectInfo.getObjectKey(), uploadObjectInfo.getObjectLocalPath(), recordFile.getAbsolutePath());
        request.setProgressCallback(callback);

        ResumableUploadResult result = oss.resumableUpload(request);
        Timber.d("resumeUpload -----> uploadFilePath: %s, statusCode: %s, eTag: %s", uploadObjectInfo.getObjectLocalPath(), result.getStatusCode(), result.getETag());
    }

    /**
     * 断点下载, 可随时暂停, 最好在子线程中执行
     *
     * @param oss            OSSClient
     * @param downloadObject 下载对象
     * @param callback       下载进度回调, 注意是泛型, 传空即可
     */
    public static void resumeDownload(
            OSSClient oss, OSSObjectInfo downloadObject, OSSProgressCallback<?> callback) throws Exception {
        // 检查目录是否存在，不存在则创建
        File localFile = new File(downloadObject.getObjectLocalPath());
        IOUtils.createFolder(localFile.getParent());

        // These defaults request the whole object, with -1 leaving the end of the range open,
        // overwrite the local file and count progress from zero.
        long start = 0, end = -1, progress = 0;
        if (downloadObject.isEnableCheckPoint()) {
            // With checkpoints on, the bytes already on disk count as downloaded: a 1000-byte
            // local file with a download length of 500 gives start 1000 and end 1500.
            if (localFile.exists() && localFile.isFile()) {
                start = localFile.length();
            }
            end = start + downloadObject.getDownloadLength();
            // If start plus length passes the total length, for example 1800 + 500 against 2000,
            // end becomes -1 so the request runs to the end of the object.
            if (end > downloadObject.getTotalLength()) {
                end = -1;
            }
            progress = start;
        }

        Range range = new Range(start, end);
        Timber.d("resumeDownload -----> range: %s", range.toString());
        GetObjectRequest request = new GetObjectRequest(downloadObject.getBucket(), downloadObject.getObjectKey());
        request.setRange(range);
        // The SDK reports sizes for this range only, so the bytes already on disk are added to
        // both numbers: with 1000 bytes present, 200 received is reported as 1200 and the total is
        // shifted by the same 1000. The caller's callback gets null as its request.
        final long finalProgress = progress;
        request.setProgressListener(new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                if (callback != null) {
                    callback.onProgress(null, currentSize + finalProgress, totalSize + finalProgress);
                }
            }
        });
        GetObjectResult getObjectResult = oss.getObject(request);
        Timber.d("resumeDownload -----> statusCode: %s", getObjectResult.getStatusCode());

        InputStream inputStream = getObjectResult.getObjectContent();
        FileOutputStream outputStream = null;
        try {
            // Appends when checkpoints are on, so the fetched range continues the existing file;
            // otherwise the file is rewritten from its first byte.
            outputStream = new FileOutputStream(localFile, downloadObject.isEnableCheckPoint());
            byte[] buffer = new byte[4096];
            int readLen;
            while ((readLen = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readLen);
            }
            Timber.d("resumeDownload -----> downloadFilePath: %s", downloadObject.getObjectLocalPath());
        } finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * 获取 object 信息, 最好在子线程中执行
     *
     * @param oss            OSSClient
     * @param downloadObject 下载对象
     */
    public static JSONObject head(OSSClient oss, OSSObjectInfo downloadObject) throws Exception {
        HeadObjectRequest request = new HeadObjectRequest(downloadObject.getBucket(), downloadObject.getObjectKey());

        HeadObjectResult headObjectResult = oss.headObject(request);
        Timber.d("head -----> statusCode: %s", headObjectResult.getStatusCode());

        ObjectMetadata metadata = headObjectResult.getMetadata();
        // The raw metadata map from the head response is turned into a JSON object with the same
        // keys and values.
        Map<String, Object> result = metadata.getRawMetadata();

        return new JSONObject(result);
    }
}
