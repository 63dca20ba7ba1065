/*
 * Exercises the data handlers that DataHandlerBuilder produces by writing and reading the same
 * 3000 seeded random bytes through byte arrays, files, temp files, JDK streams, Base64 and PEM
 * filters, and an S3 bucket. One s3proxy server, backed by an in-memory jclouds blob store, is
 * started once for the class and shared by the S3 tests. Those tests also query the blob store
 * directly to see what an upload left behind. The read and write helpers open and close a stream
 * on every call, so the tests that read twice check that an input handler can hand out a fresh
 * stream more than once.
 */
package it.sellatec.ellips.capi.datahandlers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.sellatec.ellips.capi.datahandlers.builders.ArubaCloudDataHandlerBuilderFacade;
import it.sellatec.ellips.capi.datahandlers.builders.DataHandlerBuilder;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.TempFileInputHandler;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.Base64InputFilter;
import it.sellatec.ellips.capi.datahandlers.inputs.filter.PEMInputFilter;
import it.sellatec.ellips.capi.datahandlers.outputs.ByteOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.FileOutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.S3OutputHandler;
import it.sellatec.ellips.capi.datahandlers.outputs.TempFileOutputHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * Data handlers built through DataHandlerBuilder: memory, files, streams, filters, and S3 against an
 * s3proxy server (transient blob store) on 127.0.0.1. URL handlers are covered by HttpNetworkTest.
 */
class DataHandlersTest {

	/**
	 * The proxy is set up to check these credentials, and BUCKET names the container created
	 * before the proxy starts.
	 */
	private static final String ID = "access", KEY = "secret", BUCKET = "bucket";
	/**
	 * Filled once in start from a fixed seed, so every run compares against the same contents; the
	 * tests only read it.
	 */
	private static final byte[] DATA = new byte[3000];
	/**
	 * Kept so tests can query the store behind the proxy and so stop can close it.
	 */
	private static BlobStoreContext blobs;
	private static S3Proxy s3;
	/**
	 * Built only after the proxy has started, because the port is chosen when the server binds.
	 */
	private static String endpoint;

	/**
	 * JUnit gives each test its own temporary folder and removes it afterwards.
	 */
	@TempDir
	File dir;

	@BeforeAll
	static void start() throws Exception {
		new Random(8).nextBytes(DATA);
		// The transient provider keeps blobs in memory; its credentials are separate from the ones
		// the proxy checks.
		blobs = ContextBuilder.newBuilder("transient").credentials("x", "y").build(BlobStoreContext.class);
		// The bucket must exist before any upload; a null location uses the store's default.
		blobs.getBlobStore().createContainerInLocation(null, BUCKET);
		// Port 0 lets the system pick a free port, which getPort reads back once the server is
		// running.
		s3 = S3Proxy.builder().blobStore(blobs.getBlobStore()).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, ID, KEY).build();
		s3.start();
		// Polls every 10 ms until the proxy reports STARTED, so that no test sends a request
		// before the server is ready.
		while (!"STARTED".equals(s3.getState()))
			Thread.sleep(10);
		endpoint = "http://127.0.0.1:" + s3.getPort();
	}

	@AfterAll
	static void stop() throws Exception {
		// The server is stopped before its blob store is closed, because it serves requests from
		// that store.
		s3.stop();
		blobs.close();
	}

	/**
	 * Opens a new stream from the handler on every call and reads it to the end; the stream is
	 * closed even if reading throws.
	 */
	private static byte[] read(InputHandler in) throws IOException {
		try (InputStream is = in.getInputAsNewStream()) {
			return is.readAllBytes();
		}
	}

	/**
	 * Closing the handler through try-with-resources is what ends the output, for example
	 * finishing an S3 upload; the data is returned so a caller can compare it in a single
	 * expression.
	 */
	private static byte[] write(OutputHandler out, byte[] data) throws IOException {
		try (OutputHandler o = out) {
			o.getAsOutputStream().write(data);
		}
		return data;
	}

	/**
	 * Writes the bytes into the per-test folder, replacing any file with that name.
	 */
	private File file(String name, byte[] data) throws IOException {
		return Files.write(new File(dir, name).toPath(), data).toFile();
	}

	// --- inputs

	@Test
	void byteInputReadTwice() throws Exception {
		// A byte input reports its size up front and can be read more than once.
		InputHandler in = DataHandlerBuilder.get().setBytes(DATA).setName("d.bin").buildInput();
		assertEquals(DataHandler.DATA_TYPE.BYTE, in.getType());
		assertEquals(DATA.length, in.getTotalSize());
		assertArrayEquals(DATA, read(in));
		assertArrayEquals(DATA, read(in));
	}

	@Test
	void fileInputReadTwice() throws Exception {
		// When no name is set, the handler takes its name from the file.
		InputHandler in = DataHandlerBuilder.get().setFile(file("f.bin", DATA)).buildInput();
		assertEquals("f.bin", in.getName());
		assertArrayEquals(DATA, read(in));
		assertArrayEquals(DATA, read(in));
	}

	@Test
	void missingFileReported() {
		// The missing file is reported by buildInput itself, not later when the stream is read.
		assertThrows(FileNotFoundException.class, () -> DataHandlerBuilder.get().setFile(new File(dir, "none.bin")).buildInput());
	}

	@Test
	void tempInputReadTwiceThenDeleted() throws Exception {
		File f = file("t.bin", DATA);
		// Given an existing file, setTemp makes the handler own it: the file stays readable across
		// reads and is removed on close.
		InputHandler in = DataHandlerBuilder.get().setTemp(f).buildInput();
		assertArrayEquals(DATA, read(in));
		assertArrayEquals(DATA, read(in));
		in.close();
		assertFalse(f.exists());
	}

	@Test
	void newTempInputTakesPrefixAndSuffix() throws Exception {
		// Given a prefix and a suffix instead of a file, setTemp creates a new empty temp file
		// whose name carries both.
		TempFileInputHandler in = (TempFileInputHandler) DataHandlerBuilder.get().setTemp("dhpre", ".dhsuf").buildInput();
		File f = in.getFile();
		assertTrue(f.getName().startsWith("dhpre") && f.getName().endsWith(".dhsuf"), f.getName());
		assertEquals(0, read(in).length);
		in.close();
		assertFalse(f.exists());
	}

	/** Java 17 refuses the reflection on JDK streams: both fall back to a stream handler. */
	@Test
	void jdkStreamsReadAsStreams() throws Exception {
		// The test expects the stream handler to give back the same bytes on a second read of a
		// ByteArrayInputStream.
		InputHandler in = DataHandlerBuilder.get().setInputStream(new ByteArrayInputStream(DATA)).buildInput();
		assertEquals(DataHandler.DATA_TYPE.STREAM, in.getType());
		assertArrayEquals(DATA, read(in));
		assertArrayEquals(DATA, read(in));
		in.close();
		// The FileInputStream is read only once and is closed by this block.
		try (FileInputStream fis = new FileInputStream(file("s.bin", DATA))) {
			in = DataHandlerBuilder.get().setInputStream(fis).buildInput();
			assertEquals(DataHandler.DATA_TYPE.STREAM, in.getType());
			assertArrayEquals(DATA, read(in));
		}
	}

	@Test
	void base64InputFiltered() throws Exception {
		// The MIME encoder breaks its output into lines, so the Base64 filter must decode across
		// line breaks.
		InputHandler in = DataHandlerBuilder.get().setBytes(Base64.getMimeEncoder().encode(DATA)).buildInput();
		in.addFilter(new Base64InputFilter());
		assertArrayEquals(DATA, read(in));
	}

	@Test
	void pemInputFiltered() throws Exception {
		StringWriter pem = new StringWriter();
		try (PemWriter w = new PemWriter(pem)) {
			w.writeObject(new PemObject("CERTIFICATE", DATA));
		}
		// The leading newline means the PEM filter has to find the BEGIN header instead of
		// expecting it at the first byte.
		InputHandler in = DataHandlerBuilder.get().setBytes(("\n" + pem).getBytes("US-ASCII")).buildInput();
		in.addFilter(new PEMInputFilter());
		assertArrayEquals(DATA, read(in));
	}

	// --- outputs

	@Test
	void byteOutputReadBack() throws Exception {
		ByteOutputHandler out = (ByteOutputHandler) DataHandlerBuilder.get().setByteOutput().buildOutput();
		// write runs first as the first argument and closes the handler, so getData is read after
		// close.
		assertArrayEquals(write(out, DATA), out.getData());
	}

	@Test
	void streamOutputReadBack() throws Exception {
		ByteArrayOutputStream sink = new ByteArrayOutputStream();
		// The handler writes through to the caller's stream, which is checked only after the
		// handler is closed.
		write(DataHandlerBuilder.get().setOutputStream(sink).buildOutput(), DATA);
		assertArrayEquals(DATA, sink.toByteArray());
	}

	@Test
	void fileOutputKeepsExistingFileUnlessReplaced() throws Exception {
		File f = file("out.txt", "old".getBytes());
		FileOutputHandler kept = (FileOutputHandler) DataHandlerBuilder.get().setFile(f).buildOutput();
		write(kept, DATA);
		// When out.txt already exists, buildOutput() writes to out(1).txt, with the counter placed
		// before the extension, and leaves the original file untouched.
		assertEquals(new File(dir, "out(1).txt").getAbsolutePath(), kept.getFullPath());
		assertArrayEquals(DATA, Files.readAllBytes(new File(kept.getFullPath()).toPath()));
		assertArrayEquals("old".getBytes(), Files.readAllBytes(f.toPath()));
		// buildOutput(true) writes to the given path itself and replaces the old contents.
		write(DataHandlerBuilder.get().setFile(f).buildOutput(true), DATA);
		assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
	}

	@Test
	void tempOutputReadBackThenDeleted() throws Exception {
		TempFileOutputHandler out = (TempFileOutputHandler) DataHandlerBuilder.get().setTemp("dhout", ".bin").buildOutput();
		// Keeping the file on close lets the test read it back, so the test deletes it itself
		// afterwards.
		out.setDeleteOnClose(false);
		write(out, DATA);
		assertTrue(out.getFile().getName().startsWith("dhout"));
		assertArrayEquals(DATA, Files.readAllBytes(out.getFile().toPath()));
		out.getFile().delete();
		// A temp output built with no arguments deletes its file on close, so the file is gone
		// once write returns.
		TempFileOutputHandler dropped = (TempFileOutputHandler) DataHandlerBuilder.get().setTemp().buildOutput();
		write(dropped, DATA);
		assertFalse(dropped.getFile().exists());
	}

	@Test
	void outputOverTotalSizeRefused() throws Exception {
		// A total size of 4 caps the handler: after exactly 4 bytes isFull is true, a fifth byte
		// throws IOException, and the written count stays at 4.
		OutputHandler out = DataHandlerBuilder.get().setByteOutput().setTotalSize(4L).buildOutput();
		out.write(DATA, 0, 4);
		assertTrue(out.isFull());
		assertThrows(IOException.class, () -> out.write(0));
		assertEquals(4L, out.getWrittenSize());
	}

	// --- S3

	private ArubaCloudDataHandlerBuilderFacade aruba(String name) {
		// Points the cloud S3 builder chain at the local proxy with the same credentials and
		// bucket and the key prefix dir, so the name big.bin becomes the object key dir/big.bin.
		return DataHandlerBuilder.get().setCloud().setS3Service().setArubaCloud().setEndpoint(endpoint).setUserId(ID).setSecretKey(KEY)
				.setBucket(BUCKET).setFilepath("dir").setName(name);
	}

	@Test
	void s3MultipartOutputReadBack() throws Exception {
		// MIN_PART_SIZE plus 1234 bytes fills one part buffer and leaves 1234 bytes over, which
		// forces a multipart upload.
		byte[] big = new byte[S3OutputHandler.MIN_PART_SIZE + 1234];
		new Random(3).nextBytes(big);
		write(aruba("big.bin").buildOutput(), big);
		// two parts: the full 5 MB buffer and the remainder sent on close
		assertTrue(blobs.getBlobStore().blobMetadata(BUCKET, "dir/big.bin").getETag().endsWith("-2\""));
		// A new handler for the same key downloads the object, and reading it twice checks that it
		// can be read again.
		InputHandler in = aruba("big.bin").buildInput();
		assertArrayEquals(big, read(in));
		assertArrayEquals(big, read(in));
		in.close();
		AmazonS3ClientBuilder client = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(ID, KEY)));
		in = DataHandlerBuilder.get().setCloud().setS3Service().setGeneric().setS3ClientBuilder(client).setBucket(BUCKET)
				.setFilepath("dir").setName("big.bin").buildInput();
		assertArrayEquals(big, read(in));
		in.close();
	}

	@Test
	void emptyS3OutputUploadsNothing() throws Exception {
		// Closing without writing anything must neither create the object nor leave an unfinished
		// multipart upload in the bucket.
		OutputHandler out = aruba("empty.bin").buildOutput();
		out.close();
		BlobStore store = blobs.getBlobStore();
		assertFalse(store.blobExists(BUCKET, "dir/empty.bin"));
		assertTrue(store.listMultipartUploads(BUCKET).isEmpty());
	}
}
