package com.milerel.kclientlibv60;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import pelbero.util.StringHolder;

/**
 * The client's link to the sync/data server, with the settings of one SyncConfig row: TCP to its
 * server and port, receive timeout of its timeout, compression and AES256 (key from the master
 * password) or TLS as it selects, then a logon ("01": product, version, protocol version, node, user,
 * password, data path), answered "02" OK or NOTOK and why.
 */
public class ServerConnection extends MessageLink
{
	/** A database session is open on the link: KClientSession sets it, close() clears it. */
	public boolean connected;

	SyncConfig settings;
	StringHolder answerBuffer;
	Socket socket;


	/** name and owner: every caller passes "" and null, and the link uses neither. */
	public ServerConnection(SyncConfig settings, String name, Object owner, StringHolder answerBuffer)
	{
		super(null, null, "");
		this.settings = settings;
		this.answerBuffer = answerBuffer;
	}


	/** 0 when logged on; else 41 no link, 42 logon not sent, 43 no answer in time, 44 another answer, 45 refused; the text in answerBuffer. */
	public int open()
	{
		connected = false;
		if (settings.ip == 1 || settings.ip == 2)
		{
			answerBuffer.value = "No serial or telephone line on this device!";
			return 41;
		}
		try
		{
			socket = new Socket();
			socket.connect(new InetSocketAddress(settings.server, settings.port), settings.timeout * 1000);
			socket.setSoTimeout(settings.timeout * 1000);
			if (settings.encryption == SyncConfig.EncryptionMode.TLS)
			{
				socket = tlsContext().getSocketFactory().createSocket(socket, settings.server, settings.port, true);
				((SSLSocket) socket).startHandshake();
				if (settings.serverCertFingerprints == null && settings.serverPublicKeys == null && !settings.ignoreInvalidCert
					&& !HttpsURLConnection.getDefaultHostnameVerifier().verify(settings.server, ((SSLSocket) socket).getSession()))
				{
					throw new SSLPeerUnverifiedException("Server certificate does not match " + settings.server + "!");
				}
			}
			attach(socket.getInputStream(), socket.getOutputStream(), settings.masterPassword);
		}
		catch (Exception e)
		{
			close();
			answerBuffer.value = "Error connecting to server " + settings.server + ":" + settings.port + "!\r\n" + e;
			return 41;
		}
		compress = settings.compressionEnabled;
		encrypt = (settings.encryption == SyncConfig.EncryptionMode.AES256);

		char colonChar = '\b';
		if (!sendMessage("01", settings.product + colonChar + settings.version + colonChar + settings.protocolVersion + colonChar + settings.node
			+ colonChar + settings.user + colonChar + settings.password + colonChar + settings.dataPath, 1))
		{
			close();
			answerBuffer.value = "Error sending logon request!";
			return 42;
		}
		if (!receiveMessage())
		{
			close();
			answerBuffer.value = "Error receiving logon answer or timeout occurred!";
			return 43;
		}
		if (!getMessageType().equals("02"))
		{
			close();
			answerBuffer.value = "Invalid answer received to logon request!";
			return 44;
		}
		String answer = getMessageData(true);
		if (!answer.equals("OK"))
		{
			close();
			answerBuffer.value = answer.startsWith("NOTOK") ? answer.substring(5) : answer;
			return 45;
		}
		return 0;
	}


	public void close()
	{
		connected = false;
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * The client certificate (PKCS12) when useClientCert; the server's certificate is accepted when its
	 * SHA-1 or SHA-256 fingerprint or the SHA-256 of its public key is pinned, or when invalid
	 * certificates are ignored; with neither, the system's trust decides.
	 */
	SSLContext tlsContext() throws Exception
	{
		KeyManager[] keys = null;
		if (settings.useClientCert && settings.clientCertificate != null)
		{
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(settings.clientCertificate), settings.clientCertPassword.toCharArray());
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(store, settings.clientCertPassword.toCharArray());
			keys = factory.getKeyManagers();
		}
		TrustManager[] trust = null;
		if (settings.serverCertFingerprints != null || settings.serverPublicKeys != null || settings.ignoreInvalidCert)
		{
			trust = new TrustManager[] { new X509TrustManager()
			{
				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					if (settings.serverCertFingerprints == null && settings.serverPublicKeys == null)
					{
						return;
					}
					byte[] cert = chain[0].getEncoded();
					if (settings.serverCertFingerprints != null && (Arrays.asList(settings.serverCertFingerprints).contains(hex("SHA-1", cert))
						|| Arrays.asList(settings.serverCertFingerprints).contains(hex("SHA-256", cert))))
					{
						return;
					}
					if (settings.serverPublicKeys != null && Arrays.asList(settings.serverPublicKeys).contains(hex("SHA-256", chain[0].getPublicKey().getEncoded())))
					{
						return;
					}
					throw new CertificateException("Server certificate is not the pinned one!");
				}

				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
				{
					throw new CertificateException("Client side only");
				}

				@Override
				public X509Certificate[] getAcceptedIssuers()
				{
					return new X509Certificate[0];
				}
			} };
		}
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys, trust, null);
		return context;
	}


	static String hex(String algorithm, byte[] data) throws CertificateException
	{
		try
		{
			return CUtil.bytesToHex(MessageDigest.getInstance(algorithm).digest(data));
		}
		catch (Exception e)
		{
			throw new CertificateException(e);
		}
	}
}
