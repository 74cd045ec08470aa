/*
 * Runs AirTrafficUploader against a local FlightDataServer that keeps uploads in a temporary
 * folder. setUp writes random bytes, three 4096-byte chunks plus 1000, so an upload ends on a
 * partial chunk; seed 7 makes the bytes the same on every run. Some tests first recreate what the
 * server kept from an earlier attempt by writing its .part and .total files. Each test then checks
 * the result code and the bytes the server ends up holding.
 */
package com.renrinix.freeflight.core.airtraffic;

import com.renrinix.servers.FlightDataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AirTrafficUploaderTest {

    private File mFolder;
    private File mFile;
    private byte[] mBytes;
    private FlightDataServer mServer;

    @Before
    public void setUp() throws Exception {
        mFolder = Files.createTempDirectory("flight-data").toFile();
        mServer = new FlightDataServer(mFolder);
        mServer.start();
        mBytes = new byte[3 * 4096 + 1000];
        new Random(7).nextBytes(mBytes);
        mFile = File.createTempFile("run", ".airtraffic.gz");
        Files.write(mFile.toPath(), mBytes);
    }

    @After
    public void tearDown() {
        mServer.stop();
        mFile.delete();
    }

    @Test
    public void aRunIsSentInChunksOnceAndThenKnownAsUploaded() throws Exception {
        assertEquals(AirTrafficUploader.FILE_UPLOADED, new AirTrafficUploader(mFile, "run-1", AirTrafficUploader.TYPE_PUD).uploadFile());
        assertArrayEquals(mBytes, Files.readAllBytes(mServer.getUploadedFile("run-1", "pud").toPath()));

        // The server answers the second time that it has the file: nothing is sent again.
        mServer.getUploadedFile("run-1", "pud").setLastModified(0);
        assertEquals(AirTrafficUploader.FILE_UPLOADED, new AirTrafficUploader(mFile, "run-1", AirTrafficUploader.TYPE_PUD).uploadFile());
        assertEquals(0, mServer.getUploadedFile("run-1", "pud").lastModified());
    }

    @Test
    public void anInterruptedUploadResumesWhereTheServerStopped() throws Exception {
        // An earlier upload was cut after its first chunk.
        interruptedUpload(Arrays.copyOf(mBytes, 4096));
        assertEquals(AirTrafficUploader.FILE_UPLOADED, new AirTrafficUploader(mFile, "run-2", AirTrafficUploader.TYPE_PUD).uploadFile());
        assertArrayEquals(mBytes, Files.readAllBytes(mServer.getUploadedFile("run-2", "pud").toPath()));
    }

    @Test
    public void aFileThatDoesNotMatchItsChecksumIsDismissedAndAnUnreachableServerIsAnError() throws Exception {
        // The part kept from an earlier upload differs from the file now sent.
        byte[] stale = Arrays.copyOf(mBytes, 4096);
        // One changed byte in the kept part is enough for it not to match the file now sent; the
        // upload is dismissed and no stored file is left for that run.
        stale[0]++;
        interruptedUpload(stale);
        assertEquals(AirTrafficUploader.UPLOAD_ERROR_DISMISS, new AirTrafficUploader(mFile, "run-2", AirTrafficUploader.TYPE_PUD).uploadFile());
        assertNull(mServer.getUploadedFile("run-2", "pud"));

        // With the server stopped the upload cannot reach it, and the plain error code comes back
        // rather than the dismiss code.
        mServer.stop();
        assertEquals(AirTrafficUploader.UPLOAD_ERROR, new AirTrafficUploader(mFile, "run-3", AirTrafficUploader.TYPE_PUD).uploadFile());
    }

    /** What the flight-data server keeps of an upload that stopped after the given bytes. */
    private void interruptedUpload(byte[] received) throws Exception {
        // The kept bytes go in <run>.part and the expected total length, as decimal text, in
        // <run>.total; with 13288 bytes in all and 4096 kept, the upload has 9192 left to send.
        Files.write(new File(mFolder, "run-2.part").toPath(), received);
        Files.write(new File(mFolder, "run-2.total").toPath(), Integer.toString(mBytes.length).getBytes());
    }
}
