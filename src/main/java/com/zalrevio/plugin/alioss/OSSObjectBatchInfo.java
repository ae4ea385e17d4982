/*
 * Groups OSS object descriptions. OSSObject is an immutable triple of bucket, object key and local
 * path that OSSHelper's upload and download take; the path is the source file on upload and the
 * target on download.
 */
package com.zalrevio.plugin.alioss;

public class OSSObjectBatchInfo {

    /**
     * 一个 OSS 对象: bucket, object key 与本地文件路径
     */
    public static class OSSObject {
        private final String bucket;
        private final String objectKey;
        private final String objectLocalPath;

        public OSSObject(String bucket, String objectKey, String objectLocalPath) {
            this.bucket = bucket;
            this.objectKey = objectKey;
            this.objectLocalPath = objectLocalPath;
        }

        public String getBucket() {
            return bucket;
        }

        public String getObjectKey() {
            return objectKey;
        }

        public String getObjectLocalPath() {
            return objectLocalPath;
        }
    }
}
