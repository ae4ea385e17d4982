/*
 * Adds to OSSObject the checkpoint flag and the byte counts that OSSHelper's resumable calls read.
 * Head calls pass a null path and zeros, since only the bucket and key matter there.
 */
package com.zalrevio.plugin.alioss;

/**
 * 断点上传下载与 head 的对象
 */
public class OSSObjectInfo extends OSSObjectBatchInfo.OSSObject {
    private final boolean enableCheckPoint;
    private final long downloadLength;
    private final long totalLength;

    public OSSObjectInfo(String bucket, String objectKey, String objectLocalPath,
                         boolean enableCheckPoint, long downloadLength, long totalLength) {
        super(bucket, objectKey, objectLocalPath);
        this.enableCheckPoint = enableCheckPoint;
        this.downloadLength = downloadLength;
        this.totalLength = totalLength;
    }

    public boolean isEnableCheckPoint() {
        return enableCheckPoint;
    }

    public long getDownloadLength() {
        return downloadLength;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
