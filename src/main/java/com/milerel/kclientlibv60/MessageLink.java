package com.milerel.kclientlibv60;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The framed messages of the sync/data server protocol, one side of a link: ServerConnection is the
 * client's, and the replacement server uses the same frames.
 * A frame is the 2-character message type, a flags byte (1 compressed, 2 AES256-encrypted), the length
 * of the payload (4 bytes, big-endian) and the payload. Text data is UTF-8; fields are separated by
 * char 8 and row columns by char 5.
 * Compression is Deflate; AES256 is AES/GCM with a random 12-byte IV before the cipher text and the key
 * the SHA-256 of the master password. A link answers in the modes of the last frame it received.
 */
public class MessageLink
{
	public boolean compress;
	public boolean encrypt;
	SecretKeySpec key;

	DataInputStream input;
	DataOutputStream output;

	String messageType = "";
	byte[] messageData = new byte[0];


	public MessageLink(InputStream in, OutputStream out, String masterPassword)
	{
		attach(in, out, masterPassword);
	}


	void attach(InputStream in, OutputStream out, String masterPassword)
	{
		input = (in == null) ? null : new DataInputStream(in);
		output = (out == null) ? null : new DataOutputStream(out);
		try
		{
			key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(masterPassword.getBytes(StandardCharsets.UTF_8)), "AES");
		}
		catch (Exception e)
		{
			key = null;
		}
	}


	public boolean sendMessage(String type, String data, int attempts)
	{
		// a TCP link delivers or breaks: one write, whatever the attempts
		byte[] b = data.getBytes(StandardCharsets.UTF_8);
		return sendData(type, b, b.length, attempts);
	}


	public synchronized boolean sendData(String type, byte[] buf, int len, int retries)
	{
		try
		{
			byte[] payload = Arrays.copyOf(buf, len);
			int flags = 0;
			if (compress)
			{
				Deflater deflater = new Deflater();
				deflater.setInput(payload);
				deflater.finish();
				ByteArrayOutputStream packed = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				while (!deflater.finished())
				{
					packed.write(chunk, 0, deflater.deflate(chunk));
				}
				deflater.end();
				payload = packed.toByteArray();
				flags |= 1;
			}
			if (encrypt)
			{
				byte[] iv = new byte[12];
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
				byte[] sealed = cipher.doFinal(payload);
				payload = Arrays.copyOf(iv, 12 + sealed.length);
				System.arraycopy(sealed, 0, payload, 12, sealed.length);
				flags |= 2;
			}
			output.write(type.getBytes(StandardCharsets.US_ASCII), 0, 2);
			output.writeByte(flags);
			output.writeInt(payload.length);
			output.write(payload);
			output.flush();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}


	/** Waits for the next frame, up to the link's timeout. */
	public boolean receiveMessage()
	{
		try
		{
			byte[] type = new byte[2];
			input.readFully(type);
			int flags = input.readUnsignedByte();
			byte[] payload = new byte[input.readInt()];
			input.readFully(payload);
			encrypt = (flags & 2) != 0;
			compress = (flags & 1) != 0;
			if (encrypt)
			{
				Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, payload, 0, 12));
				payload = cipher.doFinal(payload, 12, payload.length - 12);
			}
			if (compress)
			{
				Inflater inflater = new Inflater();
				inflater.setInput(payload);
				ByteArrayOutputStream unpacked = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				while (!inflater.finished())
				{
					int n = inflater.inflate(chunk);
					if (n == 0 && !inflater.finished() && (inflater.needsInput() || inflater.needsDictionary()))
					{
						throw new java.util.zip.DataFormatException("truncated frame");
					}
					unpacked.write(chunk, 0, n);
				}
				inflater.end();
				payload = unpacked.toByteArray();
			}
			messageType = new String(type, StandardCharsets.US_ASCII);
			messageData = payload;
			return true;
		}
		catch (Exception e)
		{
			messageType = "";
			messageData = new byte[0];
			return false;
		}
	}


	public String getMessageType()
	{
		return messageType;
	}


	/** The data as text, or with asText false one char per byte (binary blocks). */
	public String getMessageData(boolean asText)
	{
		return new String(messageData, asText ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
	}


	public int getDataLength()
	{
		return messageData.length;
	}
}
