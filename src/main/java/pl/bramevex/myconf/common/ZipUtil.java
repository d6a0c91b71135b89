package pl.bramevex.myconf.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {
	/** size of the buffer to read/write data */
	private static final int	STREAM_BUFFER_SIZE	= 1024;
	private static final int	ZIP_BUFFER_SIZE		= 50;

	/**
	 * Private CTOR
	 */
	private ZipUtil() {

	}

	/**
	 * Zips a byte array
	 * 
	 * @param data
	 *            the byte array to zip
	 * @return the zipped byte array
	 * @throws java.io.IOException
	 *             if something goes wrong while zipping
	 */
	public static byte[] zipByteArray(final byte[] data) throws IOException {
		// Level 8 with nowrap=false produces zlib-wrapped data, with the header and checksum that
		// unzipByteArray expects.
		Deflater compressor = new Deflater(8, false);
		/* Give the compressor the data to compress */
		compressor.setInput(data);
		// Calling finish() before the loop is what lets finished() become true. Without it,
		// deflate would wait for more input forever.
		compressor.finish();
		/* Create an expandable byte array to hold the compressed data. */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			/* Compress the data */
			byte[] buf = new byte[ZIP_BUFFER_SIZE];
			while (!compressor.finished()) {
				int count = compressor.deflate(buf);
				// Both branches write the first count bytes; a full buffer is written whole.
				if (count == ZIP_BUFFER_SIZE) {
					bos.write(buf);
				} else {
					bos.write(buf, 0, count);
				}
			}
			// end() frees native memory and is only reached when compression succeeds.
			compressor.end();
			return bos.toByteArray();
		} finally {
			bos.close();
		}
	}

	/**
	 * Unzip a byte array
	 * 
	 * @param data
	 *            the compressed byte array
	 * @return the unzipped byte array
	 * @throws java.io.IOException
	 *             if something goes wrong while decompressing
	 * @throws java.util.zip.DataFormatException
	 */
	public static byte[] unzipByteArray(final byte[] data) throws IOException,
			DataFormatException {

		// nowrap=false means the input must be zlib-wrapped, with a header and checksum.
		Inflater decompressor = new Inflater(false);

		/* Give the decompressor the data to decompress */
		decompressor.setInput(data);

		/* Create an expandable byte array bos. */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			while (!decompressor.finished()) { // might have multiple parts
				/* Decompress the data */
				byte[] buf = new byte[ZIP_BUFFER_SIZE];
				int count = decompressor.inflate(buf);
				if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
					throw new IOException("Compressed data is incomplete.");
				}
				/*
				 * count is the number of bytes decompressed from the data buffer
				 * these are transferred to the expandable byte array to return
				 * them
				 */
				if (count == ZIP_BUFFER_SIZE) {
					bos.write(buf);
				} else {
					bos.write(buf, 0, count);
				}
			}
			return bos.toByteArray();
		} catch (DataFormatException e) {// error if not zipped
			// DataFormatException is rethrown as a plain IOException without its cause, so callers
			// only ever see IOException from this method.
			throw new IOException("Attempting to unzip file that is not zipped.");
		} finally {
			decompressor.end();
			bos.close();
		}
	}

	/**
	 * Unzip a byte array
	 * 
	 * @param data
	 *            the compressed byte array
	 * @return the unzipped byte array
	 * @throws java.io.IOException
	 *             if something goes wrong while decompressing
	 * @throws java.util.zip.DataFormatException
	 */
	public static ByteArrayOutputStream unzipByteArrayToBAOS(final byte[] data)
			throws IOException, DataFormatException {

		Inflater decompressor = new Inflater(false);

		/* Give the decompressor the data to decompress */
		decompressor.setInput(data);

		/* Create an expandable byte array bos. */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			while (!decompressor.finished()) { // might have multiple parts
				/* Decompress the data */
				byte[] buf = new byte[ZIP_BUFFER_SIZE];
				int count = decompressor.inflate(buf);
				if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
					throw new IOException("Compressed data is incomplete.");
				}
				/*
				 * count is the number of bytes decompressed from the data buffer
				 * these are transferred to the expandable byte array to return
				 * them
				 */
				if (count == ZIP_BUFFER_SIZE) {
					bos.write(buf);
				} else {
					bos.write(buf, 0, count);
				}
			}
		} catch (DataFormatException e) {// error if not zipped
			throw new IOException("Attempting to unzip file that is not zipped.");
		} finally {
			// Closing a ByteArrayOutputStream has no effect, so the returned stream stays readable
			// and writable.
			decompressor.end();
			bos.close();
		}

		return bos;
	}

	/**
	 * Unzip compressed data.
	 * 
	 * @param zippedData
	 *            compressed data
	 * @return The uncompressed data of all file entries
	 * @throws IOException
	 *             if the data is not zipped
	 */
	public static ByteArrayOutputStream unzip(final byte[] zippedData)
			throws IOException {
		// Try to unzip the data, if there is an error report that the data is
		// not compressed.
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ByteArrayInputStream bais = new ByteArrayInputStream(zippedData);
		try {
			// Reads the ZIP archive format, not raw deflate. The contents of all file entries are
			// appended in archive order with no separator, and directory entries are skipped.
			ZipInputStream zipinputstream = new ZipInputStream(bais);
			// loop over entries, appending the content of each file entry
			ZipEntry zipentry;
			while ((zipentry = zipinputstream.getNextEntry()) != null) {
				if (!zipentry.isDirectory()) {
					// read in this entry
					int size;
					byte[] buffer = new byte[2048];
					while ((size = zipinputstream.read(buffer, 0,
							buffer.length)) != -1) {
						bout.write(buffer, 0, size);
					}
				}
				zipinputstream.closeEntry();
			}
			// The stream is closed only when every entry has been read.
			zipinputstream.close();

		} catch (IOException e) {
			// Any read failure, including a corrupt entry, is reported with this fixed message and
			// the original cause is dropped.
			throw new IOException(
					"Attempting to unzip file that is not zipped.");
		} finally {
			bout.close();
		}
		return bout;
	}
}
