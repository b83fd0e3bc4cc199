package com.calravia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Iterator;

import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * An {@code OutputStream} that encrypts data sent to it using PGP before
 * writing it to its underlying stream.
 */
public class EncryptedOutputStream extends OutputStream {

	private final static String SECURITY_PROVIDER = "BC";
	
	private final static int SYMMETRIC_ALGORITHM = SymmetricKeyAlgorithmTags.AES_128;
	private final static int COMPRESSION_ALGORITHM = CompressionAlgorithmTags.UNCOMPRESSED;
	private final static char DATA_FORMAT = PGPLiteralData.BINARY;
	
	private final static int BUFFER_SIZE = 64 * 1024;
	
	static
	{
		// Registers the provider under the name "BC" used by SECURITY_PROVIDER. This must happen
		// before any builder asks for that provider.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	private static OutputStream createEncryptedStream(OutputStream out,
			String provider, int algorithm, PGPPublicKey key)
					throws IOException, PGPException
	{
		PGPEncryptedDataGenerator encrypter = new PGPEncryptedDataGenerator(
				new JcePGPDataEncryptorBuilder(algorithm)
				.setWithIntegrityPacket(true)
				.setSecureRandom(new SecureRandom())
				.setProvider(provider)
				);
		encrypter.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(key)
				.setProvider(provider));
		// Supplying a buffer makes the generator write partial-length packets, so the total data
		// length never has to be known in advance.
		return encrypter.open(out, new byte [BUFFER_SIZE]);
	}
	
	private static OutputStream createCompressedStream(OutputStream out, int algorithm)
			throws IOException
	{
		// Returning the stream itself means no compressed-data packet is written at all.
		if (algorithm == CompressionAlgorithmTags.UNCOMPRESSED) {
			return out;
		}
		PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(algorithm);
		return compressor.open(out);
	}
	
	private static OutputStream createLiteralDataStream(OutputStream out, char format)
			throws IOException
	{
		PGPLiteralDataGenerator ldg = new PGPLiteralDataGenerator();
		// The literal packet carries an empty file name and the current time. It uses a buffer for
		// the same reason as the encrypted layer: the length is unknown.
		return ldg.open(out, format, "", PGPLiteralData.NOW, new byte [BUFFER_SIZE]);
	}
	
	private static PGPPublicKey getKey(InputStream input) throws IOException, PGPException
	{
		PGPPublicKeyRingCollection keyrings = new PGPPublicKeyRingCollection(input);
		for (final Iterator<?> i = keyrings.getKeyRings(); i.hasNext();) {
			PGPPublicKeyRing keyring = (PGPPublicKeyRing)i.next();
			for (final Iterator<?> j = keyring.getPublicKeys(); j.hasNext();) {
				PGPPublicKey key = (PGPPublicKey)j.next();
				// The first encryption-capable key wins, across all rings in file order. A ring
				// whose primary key only signs still yields its encryption subkey.
				if (key.isEncryptionKey()) {
					return key;
				}
			}
		}
		// Also reached when the input holds no key rings at all.
		throw new PGPException("Could not find encryption key in " + input);
	}
	
	private static PGPPublicKey getKey(URL url) throws IOException, PGPException
	{
		InputStream input = url.openStream();
		try {
			return getKey(input);
		} finally {
			// Only a stream this method opened is closed; getKey(InputStream) leaves its argument
			// open.
			input.close();
		}
	}
	
	
	private final OutputStream underlying;
	private final OutputStream encrypted;
	private final OutputStream compressed;
	private final OutputStream output;
	
	/**
	 * Constructs an output stream that encrypts data using PGP and forwards
	 * it to an underlying stream.
	 * 
	 * @param out The underlying output stream.
	 * @param key The location of the public key.
	 * @throws IOException if the stream could not be initialised.
	 * @throws PGPException if there was a problem initialising the encrypted stream.
	 */
	public EncryptedOutputStream(OutputStream out, URL key) throws IOException, PGPException
	{
		// The key is read fully before any layer is created, so a missing key leaves out
		// untouched.
		this(out, getKey(key));
	}
	
	/**
	 * Constructs an output stream that encrypts data using PGP and forwards
	 * it to an underlying stream.
	 * 
	 * @param out The underlying output stream.
	 * @param key An input stream that reads the public key.
	 * @throws IOException if the stream could not be initialised.
	 * @throws PGPException if there was a problem initialising the encrypted stream.
	 */
	public EncryptedOutputStream(OutputStream out, InputStream key) throws IOException, PGPException
	{
		this(out, getKey(key));
	}
	
	/**
	 * Constructs an output stream that encrypts data using PGP and forwards
	 * it to an underlying stream.
	 * 
	 * @param out The underlying output stream.
	 * @param key The public key.
	 * @throws IOException if the stream could not be initialised.
	 * @throws PGPException if there was a problem initialising the encrypted stream.
	 */
	public EncryptedOutputStream(OutputStream out, PGPPublicKey key) throws IOException, PGPException
	{
		this.underlying = out;
		// The layers stack outwards in this order: encryption over the caller's stream, optional
		// compression over that, then literal data on top. Every write goes to the outermost
		// layer, output.
		this.encrypted = createEncryptedStream(underlying, SECURITY_PROVIDER, SYMMETRIC_ALGORITHM, key);
		this.compressed = createCompressedStream(encrypted, COMPRESSION_ALGORITHM);
		this.output = createLiteralDataStream(compressed, DATA_FORMAT);
	}
	
	
	@Override
	public void write(int b) throws IOException
	{
		output.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		output.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		output.write(b, off, len);
	}

	@Override
	public void flush() throws IOException
	{
		output.flush();
	}

	@Override
	public void close() throws IOException
	{
		//close each layer from the innermost outwards
		output.close();
		compressed.close();
		// With UNCOMPRESSED this is the same object as encrypted, since createCompressedStream
		// then adds no layer of its own.
		encrypted.close();
		// Closing the generator layers finishes their packets and, for the encrypted layer, writes
		// the integrity check. The caller's stream is only closed here.
		underlying.close();
	}
	
}
