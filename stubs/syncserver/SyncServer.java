package syncserver;

import com.milerel.kclientlibv60.MessageLink;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.tukaani.xz.LZMAInputStream;

/**
 * Stand-in: a small working replacement of the sync/data server that KClientSession talks to (the
 * maker's server can't be had). It speaks MessageLink's frames on one TCP port (TLS when given a
 * PKCS12 key store, AES256 and compression as the client's frames use them), takes a logon ("01",
 * answered "02") from the user it was started with, and answers every message type the client sends
 * from real work:
 * - database sessions and SQL on SQLite files of its folder (data source NAME is NAME.db), through
 *   sqlite-jdbc; "22"/"23" open and commit a transaction, "24" with no data reports the session's status,
 *   "24" with SQL runs it on the open database or else on the logon data path's NAME.db;
 * - server commands ("26", run in the data path's folder when there is one), processes ("28") and shell
 *   commands ("20", through sh), with their output; while one runs the client is pinged ("96");
 * - remote printing ("62", images as "04" blocks), kept by PrintDevice; finished documents in printed.
 *
 * Try it: java -cp CLASSPATH syncserver.SyncServer FOLDER PORT USER PASSWORD [MASTER_PASSWORD [KEYSTORE.p12 STORE_PASSWORD]]
 */
public class SyncServer implements Closeable
{
	public final List<PrintDevice> printed = Collections.synchronizedList(new ArrayList<>());
	public final AtomicInteger pings = new AtomicInteger();

	final File folder;
	final String user;
	final String password;
	final String masterPassword;
	final ServerSocket listener;
	final Set<Socket> clients = Collections.synchronizedSet(new HashSet<>());


	public SyncServer(File folder, int port, String user, String password, String masterPassword, SSLContext tls) throws Exception
	{
		Class.forName("org.sqlite.JDBC");
		this.folder = folder;
		this.user = user;
		this.password = password;
		this.masterPassword = masterPassword;
		listener = (tls == null) ? new ServerSocket(port) : tls.getServerSocketFactory().createServerSocket(port);
		Thread acceptor = new Thread(this::acceptLoop, "SyncServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}


	public int getPort()
	{
		return listener.getLocalPort();
	}


	/** A TLS context that presents the first key of a PKCS12 key store. */
	public static SSLContext tls(File keyStore, String storePassword) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keyStore))
		{
			store.load(in, storePassword.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, storePassword.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}


	/** Stops listening and drops every client link. */
	@Override
	public void close()
	{
		try
		{
			listener.close();
		}
		catch (Exception e)
		{
		}
		synchronized (clients)
		{
			for (Socket s : clients)
			{
				try
				{
					s.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}


	void acceptLoop()
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				clients.add(socket);
				Thread t = new Thread(() -> new Session(socket).serve(), "SyncServer client");
				t.setDaemon(true);
				t.start();
			}
			catch (Exception e)
			{
				// closed
			}
		}
	}


	static String[] fields(String data)
	{
		return data.split("\b", -1);
	}


	/** One client link: its logon, database session and device context. */
	class Session
	{
		final Socket socket;
		MessageLink link;
		String dataPath = "";
		Connection db;
		PrintDevice device;


		Session(Socket socket)
		{
			this.socket = socket;
		}


		void serve()
		{
			try
			{
				link = new MessageLink(socket.getInputStream(), socket.getOutputStream(), masterPassword);
				if (logon())
				{
					while (link.receiveMessage() && answer(link.getMessageType(), link.getMessageData(true)))
					{
					}
				}
			}
			catch (Exception e)
			{
				System.out.println("SyncServer: " + e);
			}
			closeDatabase();
			clients.remove(socket);
			try
			{
				socket.close();
			}
			catch (Exception e)
			{
			}
		}


		boolean logon()
		{
			if (!link.receiveMessage() || !link.getMessageType().equals("01"))
			{
				return false;
			}
			// product, version, protocol version, node, user, password, data path
			String[] f = fields(link.getMessageData(true));
			if (f.length < 7 || !f[4].equals(user) || !f[5].equals(password))
			{
				link.sendMessage("02", "NOTOKLogon refused: unknown user or wrong password!", 1);
				return false;
			}
			dataPath = new File(f[6]).getName();
			System.out.println("SyncServer: " + f[4] + " logged on from " + socket.getInetAddress() + " (" + f[0] + " " + f[1] + ")");
			return link.sendMessage("02", "OK", 1);
		}


		/** Answers one message; false ends the link. */
		boolean answer(String type, String data) throws Exception
		{
			switch (type)
			{
				case "96":
					pings.incrementAndGet();
					return true;
				case "90":
					return false;
				case "97":
					System.out.println("SyncServer: client error: " + data);
					return true;
				case "19":
					return link.sendMessage("12", openDatabase(fields(data)), 1);
				case "16":
					closeDatabase();
					return true;
				case "13":
					return query(data);
				case "22":
					return link.sendMessage("15", transaction(true), 1);
				case "23":
					return link.sendMessage("15", transaction(false), 1);
				case "24":
					if (data.isEmpty())
					{
						return link.sendMessage("15", (db == null) ? "NOTOKNo database session open!" : (db.isValid(5) ? "OK" : "NOTOKDatabase not answering!"), 1);
					}
					return link.sendMessage("25", execute(data), 1);
				case "26":
					File dir = new File(folder, dataPath);
					return link.sendMessage("27", command(new ArrayList<>(Arrays.asList(data.trim().split("\\s+"))), dir.isDirectory() ? dir : folder, true, 0, "1", "0"), 1);
				case "28":
					return link.sendMessage("29", process(fields(data)), 1);
				case "20":
					boolean wait = data.startsWith("1");
					return link.sendMessage("21", command(new ArrayList<>(Arrays.asList("sh", "-c", data.substring(11))), folder, wait, Integer.parseInt(data.substring(1, 11).trim()), "1", "0"), 1);
				case "62":
					String answer = print(fields(data));
					return (answer == null) || link.sendMessage("63", answer, 1);
				default:
					System.out.println("SyncServer: unknown message " + type);
					return true;
			}
		}


		/** "19": ODBC (type, data source, server, user, password, compress, encrypt) or OLEDB (type, provider, data source, port, ...). */
		String openDatabase(String[] f)
		{
			String source = (f.length >= 10) ? f[2] : f[1];
			File file = new File(folder, source + ".db");
			if (!file.isFile())
			{
				return "NOTOKData source " + source + " not found!";
			}
			closeDatabase();
			try
			{
				db = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
				return "OK";
			}
			catch (SQLException e)
			{
				return "NOTOK" + e.getMessage();
			}
		}


		void closeDatabase()
		{
			try
			{
				if (db != null)
				{
					db.close();
				}
			}
			catch (SQLException e)
			{
			}
			db = null;
		}


		/** "13": "15" OK and the row count, a "14" with the field names, one "14" per row, "17"; or "15" NOTOK and the error. */
		boolean query(String sql) throws SQLException
		{
			if (db == null)
			{
				return link.sendMessage("15", "NOTOKNo database session open!", 1);
			}
			List<String> rows = new ArrayList<>();
			try (Statement st = db.createStatement())
			{
				if (st.execute(sql))
				{
					ResultSet rs = st.getResultSet();
					int columns = rs.getMetaData().getColumnCount();
					String[] values = new String[columns];
					for (int i = 0; i < columns; i++)
					{
						values[i] = rs.getMetaData().getColumnName(i + 1);
					}
					rows.add(String.join("\u0005", values));
					while (rs.next())
					{
						for (int i = 0; i < columns; i++)
						{
							values[i] = (rs.getString(i + 1) == null) ? "" : rs.getString(i + 1);
						}
						rows.add(String.join("\u0005", values));
					}
				}
			}
			catch (SQLException e)
			{
				return link.sendMessage("15", "NOTOK" + e.getMessage(), 1);
			}
			boolean sent = link.sendMessage("15", "OK" + Math.max(rows.size() - 1, 0), 1);
			for (String row : rows)
			{
				sent = sent && link.sendMessage("14", row, 1);
			}
			return sent && link.sendMessage("17", "", 1);
		}


		String transaction(boolean open) throws SQLException
		{
			if (db == null)
			{
				return "NOTOKNo database session open!";
			}
			if (db.getAutoCommit() != open)
			{
				return open ? "NOTOKA session is already open!" : "NOTOKNo session open!";
			}
			if (!open)
			{
				db.commit();
			}
			db.setAutoCommit(!open);
			return "OK";
		}


		/** "24" with SQL: '1' and the count of changed rows, or '0' and the error. */
		String execute(String sql)
		{
			File file = new File(folder, dataPath + ".db");
			if (db == null && !file.isFile())
			{
				return "0Database " + dataPath + " not found!";
			}
			try (Connection own = (db == null) ? DriverManager.getConnection("jdbc:sqlite:" + file.getPath()) : null;
				Statement st = ((db == null) ? own : db).createStatement())
			{
				st.execute(sql);
				return "1" + Math.max(st.getUpdateCount(), 0);
			}
			catch (SQLException e)
			{
				return "0" + e.getMessage();
			}
		}


		/** "28": executable, parameters, profile, bitmap, wait, maximum wait: "OK\b" and the output, or "?\b" and the error. */
		String process(String[] f)
		{
			List<String> command = new ArrayList<>();
			command.add(f[0]);
			if (!f[1].trim().isEmpty())
			{
				command.addAll(Arrays.asList(f[1].trim().split("\\s+")));
			}
			String answer = command(command, folder, f[4].equals("1"), Integer.parseInt(f[5].trim()), "OK\b", "?\b");
			return answer.startsWith("2") ? "?\b" + answer.substring(1) : answer;
		}


		/**
		 * Runs a command; when waited for (up to maxWaitSeconds, 0 = no limit) answers ok and its output,
		 * pinging the client meanwhile. A command that can't start answers failed and why, one still
		 * running at the limit '2' and a note.
		 */
		String command(List<String> command, File dir, boolean wait, int maxWaitSeconds, String ok, String failed)
		{
			try
			{
				File output = File.createTempFile("syncserver", ".out");
				output.deleteOnExit();
				ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
				builder.redirectOutput(wait ? ProcessBuilder.Redirect.to(output) : ProcessBuilder.Redirect.DISCARD);
				Process p = builder.start();
				if (!wait)
				{
					return ok;
				}
				long deadline = System.currentTimeMillis() + maxWaitSeconds * 1000L;
				while (!p.waitFor(500, TimeUnit.MILLISECONDS))
				{
					if (maxWaitSeconds > 0 && System.currentTimeMillis() > deadline)
					{
						return "2" + command.get(command.size() - 1) + " did not finish in " + maxWaitSeconds + " s";
					}
					link.sendMessage("96", "", 1);
				}
				String text = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
				output.delete();
				return ok + text;
			}
			catch (Exception e)
			{
				return failed + e.getMessage();
			}
		}


		/** "62": a device context call by its sub-code; null when the call has no answer. */
		String print(String[] f) throws Exception
		{
			if (f[0].equals("0"))
			{
				device = null;
				return null;
			}
			if (f[0].equals("1"))
			{
				device = new PrintDevice(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]));
				return "OK";
			}
			if (device == null)
			{
				return "?\bNo device context open!";
			}
			switch (f[0])
			{
				case "2":
					device.finished = true;
					printed.add(device);
					System.out.println("SyncServer: printed on " + device.name + ": " + device.pages);
					device = null;
					return "OK";
				case "3":
					return "OK\b" + device.caps();
				case "4":
					device.newPage();
					return "OK";
				case "5":
					device.setFont(Double.parseDouble(f[1]), (f[2].equals("1") ? " bold" : "") + (f[3].equals("1") ? " italic" : "") + (f[4].equals("1") ? " underline" : ""), f[5]);
					return "OK";
				case "6":
					device.setFont(device.fontHeight, device.fontStyle, f[1]);
					return "OK";
				case "7":
				case "8":
					device.draw((f[0].equals("7") ? "frame " : "ellipse ") + f[1] + "," + f[2] + "-" + f[3] + "," + f[4]);
					return "OK";
				case "9":
					device.draw("line " + f[1] + "," + f[2] + "-" + f[3] + "," + f[4] + " width " + f[5]);
					return "OK";
				case "10":
					return "OK\b" + device.textHeight(f[1], Integer.parseInt(f[2]));
				case "13":
					return "OK\b" + device.textWidth(f[1], Integer.parseInt(f[2]));
				case "11":
					device.draw("text " + f[2] + "," + f[3] + "-" + f[4] + "," + f[5] + " " + f[1]);
					return "OK";
				case "12":
					return image(f);
				default:
					return "?\bUnknown device context call " + f[0] + "!";
			}
		}


		/**
		 * "62" sub-code 12 (name, size, x, y, width, height): the file follows as "04" blocks, then "05"
		 * and the block count, confirmed by "06" OK or refused by "37".
		 */
		String image(String[] f) throws Exception
		{
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			int blocks = 0;
			while (link.receiveMessage())
			{
				if (link.getMessageType().equals("04"))
				{
					file.write(link.getMessageData(false).getBytes(StandardCharsets.ISO_8859_1));
					blocks++;
				}
				else if (link.getMessageType().equals("05"))
				{
					if (Integer.parseInt(link.getMessageData(true)) != blocks)
					{
						link.sendMessage("37", "Received " + blocks + " blocks!", 1);
						return null;
					}
					// the client sends the file LZMA-compressed (CUtil.CompressFile method 2)
					byte[] image;
					try (LZMAInputStream in = new LZMAInputStream(new ByteArrayInputStream(file.toByteArray())))
					{
						image = in.readAllBytes();
					}
					catch (Exception e)
					{
						link.sendMessage("37", "Image not readable: " + e.getMessage(), 1);
						return null;
					}
					if (image.length != Long.parseLong(f[2]))
					{
						link.sendMessage("37", "Image of " + image.length + " bytes, not " + f[2] + "!", 1);
						return null;
					}
					link.sendMessage("06", "OK", 1);
					device.draw("image " + f[3] + "," + f[4] + " " + f[5] + "x" + f[6] + " " + new File(f[1]).getName() + " " + image.length + " bytes");
					return "OK";
				}
				else if (link.getMessageType().equals("97"))
				{
					break;
				}
			}
			// the client gave up and closes the link
			return null;
		}
	}


	public static void main(String[] args) throws Exception
	{
		SyncServer server = new SyncServer(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3], (args.length > 4) ? args[4] : "",
			(args.length > 6) ? tls(new File(args[5]), args[6]) : null);
		System.out.println("SyncServer: serving " + server.folder.getAbsolutePath() + " on port " + server.getPort());
		Thread.currentThread().join();
	}
}
