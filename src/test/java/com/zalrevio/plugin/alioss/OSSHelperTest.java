/*
 * Checks OSSHelper against OSSReplacementServer: client caching and where a client gets its token,
 * an upload and download round trip, multipart resumable upload, checkpointed resumable download,
 * and head metadata. Each test gets a fresh server and temporary folder, and file contents come
 * from a seeded Random so runs repeat exactly.
 */
package com.zalrevio.plugin.alioss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSFederationToken;
import com.zalrevio.stubs.oss.OSSReplacementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class OSSHelperTest {
    private static final String BUCKET = "test-bucket";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OSSReplacementServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, stopped in tearDown, so objects from one test never reach
        // another.
        server = new OSSReplacementServer();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * The usual path: token fetched from the auth URL, with no options.
     */
    private OSSClient client() {
        return OSSHelper.getOSSClient(context, server.getEndpoint(), server.getAuthUrl(), null);
    }

    private File file(String name, byte[] data) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Seeding with the size makes a given size always give the same bytes, while different
        // sizes give different contents.
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void getOSSClientIsKeptPerEndpointAndTakesItsTokenFromOptionsElseAuthUrl() throws Exception {
        String endpoint = server.getEndpoint();
        OSSClient viaAuthUrl = OSSHelper.getOSSClient(context, endpoint, server.getAuthUrl(), null);
        // Same endpoint and auth URL give back the identical client instance rather than a new
        // one.
        assertSame(viaAuthUrl, OSSHelper.getOSSClient(context, endpoint, server.getAuthUrl(), null));
        String path = file("a.txt", bytes(10)).getPath();
        OSSHelper.upload(viaAuthUrl, new OSSObjectBatchInfo.OSSObject(BUCKET, "by-url", path));
        assertEquals(10, server.getObject(BUCKET, "by-url").length);

        OSSFederationToken preset = new OSSFederationToken("ak", "sk", "token", System.currentTimeMillis() / 1000 + 3600);
        // Null auth URL but a preset token that is valid for an hour: the upload succeeding shows
        // the token is taken from the options.
        OSSClient withToken = OSSHelper.getOSSClient(context, endpoint, null, new OSSOptionsInfo(preset, null));
        OSSHelper.upload(withToken, new OSSObjectBatchInfo.OSSObject(BUCKET, "by-token", path));
        assertEquals(10, server.getObject(BUCKET, "by-token").length);

        // With neither an auth URL nor a token, building the client still succeeds; the failure
        // surfaces only at upload, as a ClientException.
        OSSClient withNone = OSSHelper.getOSSClient(context, endpoint, null, null);
        assertThrows(ClientException.class,
                () -> OSSHelper.upload(withNone, new OSSObjectBatchInfo.OSSObject(BUCKET, "none", path)));
    }

    @Test
    public void uploadThenDownloadIntoNewFolderGivesSameBytes() throws Exception {
        byte[] data = bytes(5000);
        OSSHelper.upload(client(), new OSSObjectBatchInfo.OSSObject(BUCKET, "dir/a.bin", file("a.bin", data).getPath()));

        // Neither new nor new/sub exists, so a byte-equal result shows that download created the
        // folders.
        File target = new File(tmp.getRoot(), "new/sub/b.bin");
        OSSHelper.download(client(), new OSSObjectBatchInfo.OSSObject(BUCKET, "dir/a.bin", target.getPath()));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void resumeUploadJoinsPartsAndKeepsRecords() throws Exception {
        // 300 KiB (307,200 bytes), large enough for the upload to go through parts that the server
        // must join back together.
        byte[] data = bytes(300 * 1024);
        File source = file("big.bin", data);
        OSSHelper.resumeUpload(context, client(),
                new OSSObjectInfo(BUCKET, "big.bin", source.getPath(), false, 0, 0), null);
        assertArrayEquals(data, server.getObject(BUCKET, "big.bin"));
        // resumeUpload keeps its records under filesDir/oss_record, which is why it takes a
        // Context.
        assertTrue(new File(context.getFilesDir(), "oss_record").isDirectory());
    }

    @Test
    public void resumeDownloadAppendsAfterBytesOnDiskOnlyWhenCheckpointing() throws Exception {
        byte[] data = bytes(3000);
        OSSHelper.upload(client(), new OSSObjectBatchInfo.OSSObject(BUCKET, "r.bin", file("r.bin", data).getPath()));
        // The local file already holds the first 1000 of the object's 3000 bytes.
        File local = file("local.bin", Arrays.copyOf(data, 1000));
        // Holds the last current and total values the progress callback reported.
        long[] last = new long[2];
        OSSProgressCallback<Object> callback = (request, current, total) -> {
            last[0] = current;
            last[1] = total;
        };

        // With checkpointing, the file grows from 1000 to 1501 bytes, so 501 bytes are appended.
        // It matches data's first 1501 bytes, and the callback's final current and total are both
        // 1501.
        OSSHelper.resumeDownload(client(), new OSSObjectInfo(BUCKET, "r.bin", local.getPath(), true, 500, 3000), callback);
        assertArrayEquals(Arrays.copyOf(data, 1501), Files.readAllBytes(local.toPath()));
        assertArrayEquals(new long[]{1501, 1501}, last);

        // Without checkpointing, the same 500 and 3000 values still give the whole 3000-byte
        // object, replacing the file's contents.
        OSSHelper.resumeDownload(client(), new OSSObjectInfo(BUCKET, "r.bin", local.getPath(), false, 500, 3000), callback);
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));

        // The documented null callback
        OSSHelper.resumeDownload(client(), new OSSObjectInfo(BUCKET, "r.bin", local.getPath(), false, 500, 3000), null);
        // A null callback must neither throw nor change the result.
        assertArrayEquals(data, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void headGivesMetadataAsJson() throws Exception {
        OSSHelper.upload(client(), new OSSObjectBatchInfo.OSSObject(BUCKET, "h.bin", file("h.bin", bytes(3000)).getPath()));
        JSONObject json = OSSHelper.head(client(), new OSSObjectInfo(BUCKET, "h.bin", null, false, 0, 0));
        // String.valueOf lets the check hold whether the JSON stores the length as a string or as
        // a number.
        assertEquals("3000", String.valueOf(json.get("Content-Length")));
    }
}
