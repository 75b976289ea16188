package com.milerel.kclientlibv60;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;

import pelbero.util.IntRef;
import pelbero.util.StringHolder;

public class KClientSession
{
	public static String cryptKey = "";

	String dataSource;
	String serverName;
	String userId;
	String password;
	int providerCode;
	String oledbDataSource;
	int oledbPort;
	String clientVersion;
	CDadosCarregados.DatabaseType dbType;

	String rows[];
	int rowCount;
	int rowIndex;
	boolean endOfRows;
	String lastAnswer;
	boolean compressFlag;
	boolean encryptFlag;

	ServerConnection connection = null;		// currently open connection
	StringHolder answerBuffer = new StringHolder("");
	SyncConfig connectionSettings = null;

	volatile boolean stopRequested = true;
	volatile boolean workerRunning;
	long lastActivityTime;

	boolean sqlInjectionCheck;


	public KClientSession()
	{
		answerBuffer.value = "";
		workerRunning = false;
		connectionSettings = null;
		sqlInjectionCheck = false;
	}


	boolean matchesSettings(SyncConfig connSettings,
			CDadosCarregados.DatabaseType dbType, String dataSource, String serverName, String userId, String password,
			int providerCode, String oledbDataSource, int oledbPort, String clientVersion)
	{

		if (connectionSettings.ip != connSettings.ip)
			return false;

		if (this.dbType != dbType)
			return false;

		if (!this.userId.equals(userId))
			return false;

		if (!this.password.equals(password))
			return false;

		if (!this.serverName.equals(serverName))
			return false;

		if (dbType == CDadosCarregados.DatabaseType.OLEDB)
		{
			if (this.providerCode != providerCode)
				return false;
			if (!this.oledbDataSource.equals(oledbDataSource))
				return false;
			if (this.oledbPort != oledbPort)
				return false;
			if (!this.clientVersion.equals(clientVersion))
				return false;
		}
		else
		{
			if (!this.dataSource.equals(dataSource))
				return false;
		}

		if (!connectionSettings.masterPassword.equals(connSettings.masterPassword))
			return false;

		if (connSettings.ip == 1)
		{
			if (connectionSettings.port != connSettings.port)
				return false;
			if (connectionSettings.timeout != connSettings.timeout)
				return false;
			if (connectionSettings.retries != connSettings.retries)
				return false;
			if (connectionSettings.waitTimeout != connSettings.waitTimeout)
				return false;
			if (connectionSettings.baudRate != connSettings.baudRate)
				return false;
			if (!connectionSettings.parity.equals(connSettings.parity))
				return false;
			if (connectionSettings.dataBits != connSettings.dataBits)
				return false;
			if (connectionSettings.stopBits != connSettings.stopBits)
				return false;
			if (!connectionSettings.errorText.equals(connSettings.errorText))
				return false;
		}
		else if (connSettings.ip == 2)
		{
			if (connectionSettings.port != connSettings.port)
				return false;
			if (!connectionSettings.telephone.equals(connSettings.telephone))
				return false;
			if (connectionSettings.timeout != connSettings.timeout)
				return false;
			if (connectionSettings.retries != connSettings.retries)
				return false;
			if (connectionSettings.waitTimeout != connSettings.waitTimeout)
				return false;
			if (connectionSettings.baudRate != connSettings.baudRate)
				return false;
			if (!connectionSettings.parity.equals(connSettings.parity))
				return false;
			if (connectionSettings.dataBits != connSettings.dataBits)
				return false;
			if (connectionSettings.stopBits != connSettings.stopBits)
				return false;
			if (!connectionSettings.errorText.equals(connSettings.errorText))
				return false;
		}
		else
		{
			if (connectionSettings.port != connSettings.port)
				return false;
			if (!connectionSettings.server.equals(connSettings.server))
				return false;
			if (connectionSettings.timeout != connSettings.timeout)
				return false;
			if (connectionSettings.retries != connSettings.retries)
				return false;
			if (connectionSettings.waitTimeout != connSettings.waitTimeout)
				return false;
			if (!connectionSettings.errorText.equals(connSettings.errorText))
				return false;
		}
		return true;
	}


	boolean waitForWorker()
	{
		stopRequested = true;
		for (int i = 0; i < 4000; i++)
		{
			CUtil.Sleep(connectionSettings.timeout * 1000 / 3000);
			if (!workerRunning)
			{
				if ((CUtil.GetTickCount() - lastActivityTime) > connectionSettings.timeout * 1000)
				{
					sendPing();
				}
				return true;
			}
		}
		return false;
	}


	int connect(SyncConfig connSettings,
			CDadosCarregados.DatabaseType dbType, String dataSource, String serverName, String userId, String password,
			int providerCode, String oledbDataSource, int oledbPort, String clientVersion,
			boolean compressFlag, boolean encryptFlag, StringHolder errorMessage)
	{
		int errorCode;

		lastAnswer = "";
		answerBuffer.value = "";
		this.connectionSettings = connSettings;

		this.dbType = dbType;
		this.dataSource = dataSource;
		this.serverName = serverName;
		this.userId = userId;
		this.password = password;
		this.providerCode = providerCode;
		this.oledbDataSource = oledbDataSource;
		this.oledbPort = oledbPort;
		this.clientVersion = clientVersion;
		this.compressFlag = compressFlag;
		this.encryptFlag = encryptFlag;

		connection = new ServerConnection(connSettings, "", null, answerBuffer);
		errorCode = connection.open();
		if (errorCode != 0)
		{
			errorMessage.value = answerBuffer.value;
			return errorCode;
		}

		errorCode = sendConnectRequest(dbType, dataSource, serverName, userId, password, providerCode, oledbDataSource, oledbPort, clientVersion, compressFlag, encryptFlag);
		if (errorCode != 0)
		{
			errorMessage.value = answerBuffer.value;
			connection.connected = false;
			return errorCode;
		}

		connection.connected = true;

		startWatchdog();

		return 0;
	}


	int sendConnectRequest(CDadosCarregados.DatabaseType dbType, String dataSource, String serverName, String userId, String password,
			int providerCode, String oledbDataSource, int oledbPort, String clientVersion,
			boolean compressFlag, boolean encryptFlag)
	{
		String sData;
		String compress = "0";
		String encrypt = "0";

		compress = (compressFlag)?"1":"0";
		encrypt = (encryptFlag)?"1":"0";
		char Colon = '\b';

		sData = "";
		if (dbType == CDadosCarregados.DatabaseType.OLEDB)
		{
			sData = CUtil.IntToString(CDadosCarregados.DatabaseType.OLEDB.ordinal()) + Colon;
			sData += CUtil.IntToString(providerCode) + Colon;
			sData += oledbDataSource + Colon;
			sData += CUtil.IntToString(oledbPort) + Colon;
			sData += serverName + Colon + userId + Colon + CUtil.EncryptString(password, cryptKey, true) + Colon + CUtil.EncryptString(clientVersion, cryptKey, true) + Colon + compress + Colon + encrypt;
		}
		else
		{
			sData = CUtil.IntToString(CDadosCarregados.DatabaseType.ODBC.ordinal()) + Colon + dataSource + Colon + serverName + Colon + userId + Colon + CUtil.EncryptString(password, cryptKey, true) + Colon + compress + Colon + encrypt;
		}

		if (!connection.sendMessage("19", sData, 1))
		{
			closeConnection();
			answerBuffer.value = "Error sending ODBC connection request!";
			return 51;
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			answerBuffer.value = "Error receiving ODBC connection request answer or timeout occurred!";
			return 52;
		}

		if (!connection.getMessageType().equals("12"))
		{
			closeConnection();
			answerBuffer.value = "Invalid answer received to ODBC connection request!";
			return 53;
		}

		String answer;
		answer = connection.getMessageData(true);

		if (answer.equals("OK"))
		{
			return 0;
		}
		if (CUtil.Left(answer, 5).equals("NOTOK"))
		{
			closeConnection();
			answerBuffer.value = CUtil.Mid(answer, 5);
			return 54;
		}
		else
		{
			closeConnection();
			return 55;
		}
	}


	boolean sendPing()
	{

		return connection.sendMessage("96", "", 1);

	}
	boolean hasCurrentRow()
	{
		if (rowIndex < 0) return false;
		return true;
	}
	boolean isEndOfRows()
	{
		return endOfRows;
	}
	boolean moveToFirstRow()
	{
		if (rowCount <= 0)
		{
			rowIndex = -1;
			endOfRows = true;
			return false;
		}
		else
		{
			endOfRows = false;
			rowIndex = 0;
			return true;
		}
	}
	boolean moveNextRow()
	{
		if (rowCount <= 0)
		{
			rowIndex = -1;
			endOfRows = true;
			return false;
		}
		if (rowIndex < (rowCount-1))
		{
			rowIndex++;
			endOfRows = false;
			return true;
		}
		else
		{
			endOfRows = true;
			return false;
		}
	}


	int reconnect(StringHolder errorMessage)
	{
		if (isReady())
		{
			disconnect();
		}
		return connect(connectionSettings, dbType, dataSource, serverName, userId, password, providerCode, oledbDataSource, oledbPort, clientVersion, compressFlag, encryptFlag, errorMessage);
	}


	boolean isReady()
	{
		return connection.connected;
	}


	int runServerCommand(SyncConfig connSettings, String serverCommand, StringHolder errorMessage)
	{
		// runs a server-side command

		lastAnswer = "";
		answerBuffer.value = "";
		connectionSettings = connSettings;
		connectionSettings.dataPath = CDadosCarregados.currentDataPath;
		if (CUtil.StartsWith(connectionSettings.dataPath, "M"))
		{
			connectionSettings.dataPath = "KC60";
		}
		connection = new ServerConnection(connectionSettings, "", null, answerBuffer);

		int errorCode;
		errorCode = connection.open();
		if (errorCode != 0)
		{
			return errorCode;
		}

		// execute server command

		if (!connection.sendMessage("26", serverCommand, 1))
		{
			closeConnection();
			return -1;
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			return -2;
		}
		// discard ping messages
		while (connection.getMessageType().equals("96"))
		{
			if (!connection.receiveMessage())
			{
				closeConnection();
				return -2;
			}
		}
		if (!connection.getMessageType().equals("27"))
		{
			closeConnection();
			return -3;
		}

		String answer;
		answer = connection.getMessageData(true);
		if (CUtil.Left(answer, 1).equals("0"))
		{
			errorMessage.value = CUtil.Mid(answer, 1);
			closeConnection();
			return -4;
		}
		errorMessage.value = CUtil.Mid(answer, 1);

		connection.sendMessage("90", "", 1);
		CUtil.Sleep(500);

		closeConnection();

		return 0;
	}


	int executeNonQuery(SyncConfig connSettings, String SQLCommand, StringHolder errorMessage)
	{
		// executes an SQL command

		lastAnswer = "";
		answerBuffer.value = "";
		connectionSettings = connSettings;
		connection = new ServerConnection(connSettings, "", null, answerBuffer);

		int errorCode;
		errorCode = connection.open();
		if (errorCode != 0)
		{
			return errorCode;
		}

		// execute SQL command

		if (!connection.sendMessage("24", SQLCommand, 1))
		{
			closeConnection();
			return -1;
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			return -2;
		}
		// discard ping messages
		while (connection.getMessageType().equals("96"))
		{
			if (!connection.receiveMessage())
			{
				closeConnection();
				return -2;
			}
		}
		if (!connection.getMessageType().equals("25"))
		{
			closeConnection();
			return -3;
		}

		String answer;
		answer = connection.getMessageData(true);
		if (CUtil.Left(answer, 1).equals("0"))
		{
			errorMessage.value = CUtil.Mid(answer, 1);
			closeConnection();
			return -4;
		}
		errorMessage.value = "";

		connection.sendMessage("90", "", 1);
		CUtil.Sleep(500);

		closeConnection();

		return 0;
	}


	String getFieldValue(int index)
	{
		return CUtil.GetField(lastAnswer, index, '\u0005');
	}
	int getFieldCount()
	{
		int fieldCount = CUtil.CountChar(lastAnswer, '\u0005');
		if (fieldCount == 0 && lastAnswer.equals(""))
		{
			fieldCount = 0;
		}
		else
		{
			fieldCount = fieldCount+1;
		}
		return fieldCount;
	}
	String getRowValue(int index)
	{
		if (!hasCurrentRow())
		{
			return "";
		}
		return CUtil.GetField(rows[rowIndex], index, '\u0005');
	}
	String[] getRows()
	{
		return rows;
	}
	int getRowCount()
	{
		return rowCount;
	}
	String getAnswer()
	{
		return answerBuffer.value;
	}


	int openHdcConnection(String DeviceName, int PrintDPI, int PageHeight, StringHolder ErrorMessage)
	{
		// open HDC device

		String sData;

		char colonChar = '\b';
		sData = "1" + colonChar + DeviceName + colonChar + CUtil.IntToString(PrintDPI) + colonChar + CUtil.IntToString(PageHeight);

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC connection request!";
			return 51;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC connection request answer or timeout occurred!";
			return 52;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC connection request!";
			return 53;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (answerBuffer.value.equals("OK"))
		{
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 54;							// error opening device
	}


	int selectFont(String FontName , StringHolder ErrorMessage)
	{
		// set HDC font

		String sData;

		char colonChar = '\b';

		sData = "6" + colonChar + FontName;

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC SetFont request!";
			return 101;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC SetFont request answer or timeout occurred!";
			return 102;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC SetFont request!";
			return 103;						// invalid message type
		}

		answerBuffer.value  = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 104;							// error at HDC level
	}


	int setFont(double FontHeight, boolean FontBold, boolean FontItalic, boolean FontUnderline , String FontName , StringHolder ErrorMessage)
	{
		// set HDC font and parameters

		String sData;

		char colonChar = '\b';

		sData = "5" + colonChar + CUtil.DoubleToString(FontHeight, 12, 3) + colonChar + CUtil.BoolToString(FontBold) + colonChar + CUtil.BoolToString(FontItalic) + colonChar + CUtil.BoolToString(FontUnderline) + colonChar + FontName;

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC SetFont request!";
			return 91;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC SetFont request answer or timeout occurred!";
			return 92;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC SetFont request!";
			return 93;						// invalid message type
		}

		answerBuffer.value  = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 94;							// error at HDC level
	}


	int resetDevice()
	{
		if (!connection.sendMessage("62", "0", 1))
		{
			closeConnection();
			return -1;						// send error
		}

		if (!connection.sendMessage("90", "", 1))
		{
			closeConnection();
			return -2;						// send error
		}

		CUtil.Sleep(500);

		closeConnection();

		return 0;
	}


	int newPage(StringHolder ErrorMessage)
	{
		// HDC new page

		String sData;

		char colonChar = '\b';

		sData = "4";

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC NewPage request!";
			return 81;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC NewPage request answer or timeout occurred!";
			return 82;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC NewPage request!";
			return 83;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 84;							// error at HDC level
	}


	int getDeviceCaps(IntRef hResolutionDPI,
						IntRef verticalResolutionDPI,
						IntRef horizontalWidthMM,
						IntRef verticalWidthMM,
						StringHolder ErrorMessage)
	{
		// HDC get device capabilities

		String sData;

		char colonChar = '\b';

		sData = "3";

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC GetDeviceCaps request!";
			return 71;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC GetDeviceCaps request answer or timeout occurred!";
			return 72;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC GetDeviceCaps request!";
			return 73;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			hResolutionDPI.value = CUtil.StringToInt(CUtil.GetField(answerBuffer.value, 1, colonChar));
			verticalResolutionDPI.value = CUtil.StringToInt(CUtil.GetField(answerBuffer.value, 2, colonChar));
			horizontalWidthMM.value = CUtil.StringToInt(CUtil.GetField(answerBuffer.value, 3, colonChar));
			verticalWidthMM.value = CUtil.StringToInt(CUtil.GetField(answerBuffer.value, 4, colonChar));
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 74;							// error at HDC level
	}


	int getTextHeight(String Text, int FontSizeInPoints, IntRef textHeightDPI, StringHolder ErrorMessage)
	{
		// HDC get text height

		String sData;

		char colonChar = '\b';

		sData = "10" + colonChar + Text + colonChar + CUtil.IntToString(FontSizeInPoints);

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC GetTextHeight request!";
			return 101;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC GetTextHeight request answer or timeout occurred!";
			return 102;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC GetTextHeight request!";
			return 103;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			textHeightDPI.value = CUtil.StringToInt(CUtil.GetField(answerBuffer.value, 1, colonChar));
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 104;							// error at HDC level
	}


	int getTextWidth(String Text, int FontSizeInPoints, IntRef textWidthDPI, StringHolder ErrorMessage)
	{
		// HDC get text width

		String sData;

		char colonChar = '\b';

		sData = "13" + colonChar + Text + colonChar + CUtil.IntToString(FontSizeInPoints);

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC GetTextWidth request!";
			return 101;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC GetTextWidth request answer or timeout occurred!";
			return 102;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC GetTextWidth request!";
			return 103;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			textWidthDPI.value = CUtil.StringToInt(CUtil.GetField(answerBuffer.value, 1, colonChar));
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 104;							// error at HDC level
	}


	int drawLine(int x1, int y1, int x2, int y2, int Width, StringHolder ErrorMessage)
	{
		// HDC draw line

		String sData;

		char colonChar = '\b';

		sData = "9" + colonChar + CUtil.IntToString(x1) + colonChar + CUtil.IntToString(y1) + colonChar + CUtil.IntToString(x2) + colonChar + CUtil.IntToString(y2) + colonChar + CUtil.IntToString(Width);

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC DrawLine request!";
			return 101;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC DrawLine request answer or timeout occurred!";
			return 102;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC DrawLine request!";
			return 103;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 104;							// error at HDC level
	}


	int drawFrameRect(FieldSlot fieldSlot, StringHolder ErrorMessage)
	{
		// HDC draw frame rectangle

		String sData;

		char colonChar = '\b';

		sData = "7" + colonChar + CUtil.IntToString(fieldSlot.getLeft()) + colonChar + CUtil.IntToString(fieldSlot.getTop()) + colonChar + CUtil.IntToString(fieldSlot.getRight()) + colonChar + CUtil.IntToString(fieldSlot.getBottom());

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC FramRect request!";
			return 101;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC FramRect request answer or timeout occurred!";
			return 102;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC FramRect request!";
			return 103;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 104;							// error at HDC level
	}


	int drawEllipse(FieldSlot fieldSlot, StringHolder ErrorMessage)
	{
		// HDC draw ellipse

		String sData;

		char colonChar = '\b';

		sData = "8" + colonChar + CUtil.IntToString(fieldSlot.getLeft()) + colonChar + CUtil.IntToString(fieldSlot.getTop()) + colonChar + CUtil.IntToString(fieldSlot.getRight()) + colonChar + CUtil.IntToString(fieldSlot.getBottom());

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC Ellipse request!";
			return 101;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC Ellipse request answer or timeout occurred!";
			return 102;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC Ellipse request!";
			return 103;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 104;							// error at HDC level
	}


	int drawImage(String ImageFileName , int x , int y , int width , int height , StringHolder ErrorMessage)
	{
		// HDC draw image

		String sData;

		int errorCode;
		char colonChar = '\b';
		int attemptsLeft;

		attemptsLeft = connectionSettings.retries;
		errorCode = -1;
		ErrorMessage.value = "";

		while (attemptsLeft >= 0)
		{
			// send HDC drawimage message

			sData = "12" + colonChar +  ImageFileName + colonChar + CUtil.LongToString(CUtil.GetFileSize(ImageFileName)) + colonChar +  CUtil.LongToString(x) + colonChar + CUtil.LongToString(y) + colonChar + CUtil.LongToString(width) + colonChar + CUtil.LongToString(height);

			if (!connection.sendMessage("62", sData, 1))
			{
				closeConnection();
				ErrorMessage.value = "Error sending HDC DrawImage request!";
				return 101;						// send error
			}

			// send image file
			errorCode = sendImageFile(ImageFileName, ErrorMessage);
			if (errorCode < 0)
			{
				attemptsLeft--;
				continue;
			}
			if (errorCode > 0)
			{
				closeConnection();
				ErrorMessage.value = "Error sending HDC DrawImage request!" + "\r\n" + ErrorMessage.value;
				return 102;	// error sending image file
			}
			break;
		}

		if (errorCode != 0)
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC DrawImage request!" + "\r\n" + ErrorMessage.value;
			return 103;
		}

		ErrorMessage.value = "";

		// wait for answer

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC DrawImage request answer or timeout occurred!";
			return 104;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC DrawImage request!";
			return 105;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 106;							// error at HDC level
	}


	int drawText(String Text, FieldSlot fieldSlot, long DataBufferPointer, StringHolder ErrorMessage)
	{
		// HDC draw text

		String sData;

		char colonChar = '\b';

		sData = "11" + colonChar + Text + colonChar + CUtil.IntToString(fieldSlot.getLeft()) + colonChar + CUtil.IntToString(fieldSlot.getTop()) + colonChar + CUtil.IntToString(fieldSlot.getRight()) + colonChar + CUtil.IntToString(fieldSlot.getBottom()) + colonChar + CUtil.LongToString(DataBufferPointer);

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC DrawText request!";
			return 101;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC DrawText request answer or timeout occurred!";
			return 102;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC DrawText request!";
			return 103;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 104;							// error at HDC level
	}


	int finishDocument(StringHolder ErrorMessage)
	{
		// HDC finish document

		String sData;

		char colonChar = '\b';

		sData = "2";

		if (!connection.sendMessage("62", sData, 1))
		{
			closeConnection();
			ErrorMessage.value = "Error sending HDC FinishDocument request!";
			return 61;						// send error
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			ErrorMessage.value = "Error receiving HDC FinishDocument request answer or timeout occurred!";
			return 62;						// receive error
		}

		if (!connection.getMessageType().equals("63"))
		{
			ErrorMessage.value = "Invalid answer received to HDC FinishDocument request!";
			return 63;						// invalid message type
		}

		answerBuffer.value = connection.getMessageData(true);
		if (CUtil.GetField(answerBuffer.value, 0, colonChar).equals("OK"))
		{
			return 0;
		}
		ErrorMessage.value = CUtil.GetField(answerBuffer.value, 1, colonChar);
		return 64;							// error at HDC level
	}


	int sendImageFile(String ImageFileName, StringHolder ErrorMessage)
	{
		// HDC send image file

		String compFileName = ImageFileName + ".LZM";

		startWatchdog();
		ErrorMessage.value = CUtil.CompressFile(2, ImageFileName, compFileName);
		if (!ErrorMessage.value.equals(""))
		{
			waitForWorker();
			connection.sendMessage("97", "Error compressing file! " + ErrorMessage.value, 1);
			File f = new File(compFileName);
			f.delete();
			return 211;
		}

		waitForWorker();
		CUtil.GetFileSize(ImageFileName+".LZM");
		FileInputStream fis;
		try
		{
			fis = new FileInputStream(ImageFileName+".LZM");
		}
		catch (Exception f)
		{
			ErrorMessage.value = "Error opening image file to send to server!" + "\r\n" + f.toString();
			File fi = new File(compFileName);
			fi.delete();
			return 201;
		}
		byte[] b = new byte[1000];
		int read;
		int blockCount = 0;
		try
		{
			read = fis.read(b, 0, 1000);
		}
		catch (Exception e)
		{
			ErrorMessage.value = "Error reading image file to send to server!" + "\r\n" + e.toString();
			try
			{
				fis.close();
			}
			catch (Exception x)
			{
			}
			File f = new File(compFileName);
			f.delete();

			return 211;
		}
		while (read > 0)
		{
			try
			{
				if (!connection.sendData("04", b, read, connectionSettings.retries))
				{
					connection.sendMessage("97", "Error sending data to server!", 1);
					fis.close();
					ErrorMessage.value = "Error sending image file to server!";
					File f = new File(compFileName);
					f.delete();

					return 204;
				}
				blockCount++;
				read = fis.read(b, 0, 1000);
			}
			catch (Exception e)
			{
				ErrorMessage.value = "Error reading image file to send to server!" + "\r\n" + e.toString();
				try
				{
					fis.close();
				}
				catch (Exception x)
				{
				}
				File f = new File(compFileName);
				f.delete();

				return 211;
			}
			CUtil.Sleep(10 * connectionSettings.waitTimeout);
		}
		try
		{
			fis.close();
		}
		catch (Exception e)
		{
			ErrorMessage.value = "Error reading image file to send to server!" + "\r\n" + e.toString();
			try
			{
				fis.close();
			}
			catch (Exception x)
			{
			}
			File f = new File(compFileName);
			f.delete();

			return 211;
		}

		File f = new File(compFileName);
		f.delete();

		if (!connection.sendMessage("05", CUtil.IntToString(blockCount), 1))
		{
			connection.sendMessage("97", "Error sending data to server!", 1);
			ErrorMessage.value = "Error sending image file to server!";
			return 205;
		}

		if (!connection.receiveMessage())
		{
			connection.sendMessage("97", "Error receiving answer from server!", 1);
			ErrorMessage.value = "Error sending image file to server!";
			return 206;
		}

		if (connection.getMessageType().equals("37"))
		{
			ErrorMessage.value = "Error sending image file to server!" + "\r\n" + connection.getMessageData(true);
			connection.sendMessage("97", "Server replied with an error!", 1);
			return 207;
		}
		if (!connection.getMessageType().equals("06"))
		{
			connection.sendMessage("97", "Error receiving confirmation from server!", 1);
			ErrorMessage.value = "Error sending image file to server!" + "\r\n" + "Didn't receive confirmation!";
			return 208;							// invalid message type
		}

		if (CUtil.Left(connection.getMessageData(true), connection.getDataLength()).equals("OK"))
		{
			return 0;
		}
		connection.sendMessage("97", "Server replied with an error!", 1);
		ErrorMessage.value = "Error sending image file to server!";
		return -1;
	}


	int initConnection(SyncConfig connSettings, StringHolder errorMessage)
	{

		lastAnswer = "";
		answerBuffer.value = "";
		connectionSettings = connSettings;

		connection = new ServerConnection(connSettings, "", null, answerBuffer);

		int errorCode;
		errorCode = connection.open();
		if (errorCode != 0)
		{
			errorMessage.value = answerBuffer.value;
			return errorCode;
		}
	
		return 0;
	}


	int executeSql(String SQLCommand, boolean allowReconnect)
	{

		int errorCode = 0;
		if (!waitForWorker() && allowReconnect)
		{
			closeConnection();
			errorCode = reconnect(new StringHolder(""));
			if (errorCode == 0)
			{
				waitForWorker();
			}
			else
			{
				return errorCode;
			}
		}

		// executes an SQL command

		lastAnswer = "";
		answerBuffer.value = "";
		rowIndex = -1;
		rowCount = -1;
		endOfRows = true;

		if (sqlInjectionCheck)
		{
			int i1 = SQLCommand.indexOf(';');
			String sCommand = SQLCommand;
			while (i1 >= 0)
			{
				String sString = CUtil.Left(sCommand, i1);
				int quoteCount = CUtil.CountChar(sString, '\'');
				if ((quoteCount % 2) == 0)
				{					
					answerBuffer.value = "Unauthorized SQL Injection detected!";
					return 2;
				}
				i1 += 1;
				sCommand = CUtil.Mid(sCommand, i1);
				i1 = sCommand.indexOf('\'');
				if (i1 >= 0)
				{
					i1 += 1;
					sCommand = CUtil.Mid(sCommand, i1);
					i1 = sCommand.indexOf(';');
				}
			}
		}

		if (!connection.sendMessage("13", SQLCommand, 1))
		{
			if (!allowReconnect)
			{
				closeConnection();
				return -1;
			}
			closeConnection();
			errorCode = reconnect(new StringHolder(""));
			if (errorCode != 0)
			{
				return errorCode;
			}
			waitForWorker();
			if (!connection.sendMessage("13", SQLCommand, 1))
			{				
				closeConnection();
				return -1;
			}
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			return -2;
		}
		if (!connection.getMessageType().equals("15"))
		{
			resumeWatchdog();
			return -3;
		}

		String answer;
		answer = connection.getMessageData(true);
		if (CUtil.Left(answer, 5).equals("NOTOK"))
		{
			answerBuffer.value = CUtil.Mid(answer, 5);
			resumeWatchdog();
			return 1;
		}
		if (!CUtil.Left(answer, 2).equals("OK"))
		{
			resumeWatchdog();
			return -4;
		}
		answer = CUtil.Mid(answer, 2);
		rowCount = CUtil.StringToInt(answer);
		endOfRows = (!(rowCount > 0));

		rows = new String[rowCount];

		int i = 0; // starts at field names
		// receive field names and rows
		if (!connection.receiveMessage())
		{
			closeConnection();
			return -5;
		}
		int iCommandGroup = 0;
		while (true)
		{
			if (!connection.getMessageType().equals("14"))
			{
				if (!connection.getMessageType().equals("17"))
				{
					resumeWatchdog();
					return -6;
				}
				else
				{
					moveToFirstRow();
					resumeWatchdog();
					return 0;
				}
			}

			if (i < (rowCount+1))
			{
				if (i == 0)
				{
					lastAnswer = connection.getMessageData(true);
				}
				else
				{
					rows[i-1] = connection.getMessageData(true);
				}
			}
			iCommandGroup++;
			if (iCommandGroup > 500)
			{
				iCommandGroup = 0;
			}

			i++;
			if (!connection.receiveMessage())
			{
				closeConnection();

				return -5;
			}
		}
	}


	int closeSession()
	{
		waitForWorker();

		lastAnswer = "";
		answerBuffer.value = "";
		rowIndex = -1;
		rowCount = -1;
		endOfRows = true;

		if (!connection.sendMessage("23", "", 1))
		{
			closeConnection();
			return -1;
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			return -2;
		}
		if (!connection.getMessageType().equals("15"))
		{
			resumeWatchdog();
			return -3;
		}

		String answer;
		answer = connection.getMessageData(true);
		if (CUtil.Left(answer, 5).equals("NOTOK"))
		{
			answerBuffer.value = CUtil.Mid(answer, 5);
			resumeWatchdog();
			return 1;
		}
		if (!CUtil.Left(answer, 2).equals("OK"))
		{
			resumeWatchdog();
			return -4;
		}

		resumeWatchdog();
		return 0;
	}


	int openSession()
	{

		int errorCode = 0;
		if (!waitForWorker())
		{
			closeConnection();
			errorCode = reconnect(new StringHolder(""));
			if (errorCode == 0)
			{
				waitForWorker();
			}
			else
			{
				return errorCode;
			}
		}

		lastAnswer = "";
		answerBuffer.value = "";

		rowIndex = -1;
		rowCount = -1;
		endOfRows = true;

		if (!connection.sendMessage("22", "", 1))
		{
			closeConnection();
			errorCode = reconnect(new StringHolder(""));
			if (errorCode != 0)
			{
				return errorCode;
			}				
			waitForWorker();		
			if (!connection.sendMessage("22", "", 1))
			{				
				closeConnection();
				return -1;
			}
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			return -2;
		}
		if (!connection.getMessageType().equals("15"))
		{
			resumeWatchdog();
			return -3;
		}

		String answer;
		answer = connection.getMessageData(true);
		if (CUtil.Left(answer, 5).equals("NOTOK"))
		{
			answerBuffer.value = CUtil.Mid(answer, 5);
			resumeWatchdog();
			return 1;
		}
		if (!CUtil.Left(answer, 2).equals("OK"))
		{
			resumeWatchdog();
			return -4;
		}

		resumeWatchdog();
		return 0;
	}


	boolean resumeWatchdog()
	{
		return startWatchdog();
	}


	boolean startWatchdog()
	{
		stopRequested = false;
		workerRunning = true;
		lastActivityTime = CUtil.GetTickCount();

		KClientSession session = this;
		Thread thread;
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				watchdogLoop(session);
			}
		});

		thread.start();
		try
		{
			thread.setPriority(thread.getPriority()+1);
		}
		catch (IllegalArgumentException e)
		{
		}

		return true;
	}


	void watchdogLoop(KClientSession session)
	{
		int i;
		int status;

		status = 0;
		for (i = 0; i < 1000; i++)
		{
			if (session.stopRequested)
			{
				session.workerRunning = false;
				return;
			}
			CUtil.Sleep(1000*session.connectionSettings.timeout/4000);
		}

		while (status == 0)
		{
			if (session.sendPing())
			{
				for (i = 0; i < 10; i++)
				{
					if (session.stopRequested)
					{
						status = 1;
						break;
					}
					CUtil.Sleep(1000*session.connectionSettings.timeout/40);
				}
			}
			else
			{
				// ping connection failed
				session.connection.close();
				break;
			}
		}

		session.workerRunning = false;
	}


	int fetchStatus()
	{

		waitForWorker();

		lastAnswer = "";
		answerBuffer.value = "";
		rowIndex = -1;
		rowCount = -1;
		endOfRows = true;

		if (!connection.sendMessage("24", "", 1))
		{
			closeConnection();
			return -1;
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			return -2;
		}
		if (!connection.getMessageType().equals("15"))
		{
			resumeWatchdog();
			return -3;
		}

		String answer;
		answer = connection.getMessageData(true);
		if (CUtil.Left(answer, 5).equals("NOTOK"))
		{
			answerBuffer.value = CUtil.Mid(answer, 5);
			resumeWatchdog();
			return 1;
		}
		if (!CUtil.Left(answer, 2).equals("OK"))
		{
			resumeWatchdog();
			return -4;
		}

		resumeWatchdog();
		return 0;
	}


	void closeConnection()
	{
		waitForWorker();
		connection.close();
	}


	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (workerRunning)
			{
				waitForWorker();
			}
		}
		finally
		{
			super.finalize();
		}
	}


	int disconnect()
	{
		if (connection.connected == false)
		{
			return 0;
		}

		waitForWorker();

		if (!connection.sendMessage("16", "", 1))
		{
			closeConnection();
			return -1;
		}

		// send forced close to make sure

		if (!connection.sendMessage("90", "", 1))
		{
			closeConnection();
			return -2;
		}
		CUtil.Sleep(500);

		closeConnection();

		return 0;
	}


	int executeProcess(SyncConfig connSettings, String executableName, String parameters, String profileName, String bitmapName, boolean waitToFinish, int maxWaitTimeInSeconds, StringHolder errorMessage, Context owner)
	{
		// executes a server-side system command

		lastAnswer = "";
		answerBuffer.value = "";
		connectionSettings = connSettings;

		int errorCode;

		PowerManager.WakeLock mWakeLock = null;

		connection = new ServerConnection(connSettings, "", null, answerBuffer);

		if (owner != null)
		{
			PowerManager pm = (PowerManager) owner.getSystemService(Context.POWER_SERVICE);
			// PowerManager can be null, check to be safe.
			if (null != pm)
			{
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ExecuteShellCommand");
				try
				{
					mWakeLock.acquire();
				}
				catch (Exception x)
				{
				}
			}
		}

		errorCode = connection.open();
		if (errorCode != 0)
		{
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return errorCode;
		}

		// execute server shell command

		String CommandData;

		char colonChar = (char)8;

		CommandData = executableName + colonChar + parameters + colonChar + profileName + colonChar + bitmapName + colonChar + (waitToFinish?"1":"0") + colonChar + CUtil.IntToString(maxWaitTimeInSeconds);

		if (!connection.sendMessage("28", CommandData, 1))
		{
			closeConnection();
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return -1;
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return -2;
		}
		// discard ping messages
		while (connection.getMessageType().equals("96"))
		{
			if (!connection.receiveMessage())
			{
				closeConnection();
				if (mWakeLock != null)
				{
					mWakeLock.release();
				}
				return -2;
			}
		}
		if (!connection.getMessageType().equals("29"))
		{
			closeConnection();
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return -3;
		}

		String answer;
		answer = connection.getMessageData(true);
		if (CUtil.GetField(answer, 0, colonChar).equals("OK"))
		{
			errorMessage.value = CUtil.GetField(answer, 1, colonChar);
		}
		else
		{
			errorMessage.value = CUtil.GetField(answer, 1, colonChar);
			closeConnection();
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return -4;
		}

		connection.sendMessage("90", "", 1);
		CUtil.Sleep(500);

		closeConnection();

		if (mWakeLock != null)
		{
			mWakeLock.release();
		}

		return 0;
	}


	int executeShellCommand(SyncConfig connSettings, boolean waitToFinish, int maxWaitTimeInSeconds, String Command, StringHolder errorMessage, Context owner)
	{
		// executes a server-side system command

		lastAnswer = "";
		answerBuffer.value = "";
		connectionSettings = connSettings;

		int errorCode;
		PowerManager.WakeLock mWakeLock = null;

		if (owner != null)
		{
			PowerManager pm = (PowerManager) owner.getSystemService(Context.POWER_SERVICE);
			// PowerManager can be null, check to be safe.
			if (null != pm)
			{
				mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "ExecuteShellCommand");
				try
				{
					mWakeLock.acquire();
				}
				catch (Exception x)
				{
				}
			}
		}

		connection = new ServerConnection(connSettings, "", null, answerBuffer);
		errorCode = connection.open();
		if (errorCode != 0)
		{
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return errorCode;
		}

		// execute server shell command

		String CommandData;

		CommandData = (waitToFinish?"1":"0") + CUtil.IntToPaddedString(maxWaitTimeInSeconds, 10) + Command;

		if (!connection.sendMessage("20", CommandData, 1))
		{
			closeConnection();
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return -1;
		}

		if (!connection.receiveMessage())
		{
			closeConnection();
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return -2;
		}
		// discard ping messages
		while (connection.getMessageType().equals("96"))
		{
			if (!connection.receiveMessage())
			{
				closeConnection();
				if (mWakeLock != null)
				{
					mWakeLock.release();
				}
				return -2;
			}
		}
		if (!connection.getMessageType().equals("21"))
		{
			closeConnection();
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return -3;
		}

		String answer;
		answer = connection.getMessageData(true);
		if (CUtil.Left(answer, 1).equals("0"))
		{
			errorMessage.value = CUtil.Mid(answer, 1);
			closeConnection();
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return -4;
		}
		if (CUtil.Left(answer, 1).equals("2"))
		{
			errorMessage.value = CUtil.Mid(answer, 1);
			closeConnection();
			if (mWakeLock != null)
			{
				mWakeLock.release();
			}
			return -5;
		}
		if (waitToFinish)
		{
			errorMessage.value = CUtil.Mid(answer, 1);
		}

		connection.sendMessage("90", "", 1);
		CUtil.Sleep(500);

		closeConnection();

		if (mWakeLock != null)
		{
			mWakeLock.release();
		}

		return 0;
	}

}
