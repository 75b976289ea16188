/*
 * Tracks open database transactions by ID in a static map guarded by transactionLock, each entry
 * wrapping its own connection with a transaction begun. beginTransaction starts the connection and
 * registers it under a random UUID. Every later call goes through acquireTransaction, which marks
 * the entry in use and polls while another caller holds it. Commit and rollback free the
 * connection and drop the entry; getConnection leaves the entry marked until releaseQuietly clears
 * it, and closeAll frees everything.
 */
package com.milerel.kclientlibv60;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import pelbero.util.IntRef;

public abstract class TransactionManager
{
	/**
	 * Raw map from ID string to QueryHolder; all reads and writes happen under transactionLock.
	 */
	static HashMap transactions = new HashMap();
	private static final Object transactionLock = new Object();
	/**
	 * Separate monitor used only to wake callers waiting in acquireTransaction.
	 */
	private static final Object waitLock = new Object();
	/**
	 * Lets the journal setup run only once until closeAll resets it.
	 */
	private static boolean journalInitialized = false;

	public static String beginTransaction(String dataPath, String credentials, IntRef errorCode) throws Exception
	{
		// For these credentials the shared journal connection is switched to WAL mode with a busy
		// timeout of 10000, once.
		if (credentials.equals("") || credentials.equals("0") || credentials.equals("-1"))
		{
			if (!journalInitialized)
			{
				DbQuery query = new DbQuery(CDadosCarregados.journalConnection);
				query.open("pragma journal_mode = WAL");
				CDadosCarregados.journalConnection.setBusyTimeout(10000);
				journalInitialized = true;
			}
		}

		DbConnection connection = new DbConnection();
		connection.initialize();

		// On failure the connection's code and text are passed to the caller and nothing is
		// registered.
		if (!connection.start(dataPath, credentials, "", true))
		{
			if (errorCode != null)
				errorCode.value = connection.errorCode;

			throw new Exception(connection.errorText);
		}

		if (!connection.begin(""))
		{
			if (errorCode != null)
				errorCode.value = connection.errorCode;

			try
			{
				// Errors while freeing are ignored so the begin error is the one thrown.
				connection.FreeConnection();
			}
			catch (Exception e2) { }

			throw new Exception(connection.errorText);
		}

		String transactionId = UUID.randomUUID().toString();

		QueryHolder holder = new QueryHolder(connection);

		synchronized (transactionLock)
		{
			transactions.put(transactionId, holder);
		}

		return transactionId;
	}

	public static DbConnection getConnection(String transactionId, IntRef errorCode) throws Exception
	{
		QueryHolder holder = acquireTransaction(transactionId, errorCode);

		// The entry stays marked in use, so other calls for this ID keep polling until
		// releaseQuietly or closeAll.
		return holder.query;
	}

	public static void commitTransaction(String transactionId, IntRef errorCode) throws Exception
	{
		QueryHolder holder = acquireTransaction(transactionId, errorCode);

		// On a failed commit the in-use mark is cleared but the entry stays registered.
		if (!holder.query.commit(""))
		{
			if (errorCode != null)
				errorCode.value = holder.query.errorCode;

			try
			{
				releaseTransaction(transactionId, null);
			}
			catch (Exception e2) { }

			throw new Exception(holder.query.errorText);
		}

		// On success the connection is freed and the entry removed.
		holder.query.FreeConnection();

		synchronized (transactionLock)
		{
			transactions.remove(transactionId);
		}
	}

	// Waits until the transaction is not in use by another caller and marks it as in use
	private static QueryHolder acquireTransaction(String transactionId, IntRef errorCode) throws Exception
	{
		QueryHolder holder = null;

		for (;;)
		{
			synchronized (transactionLock)
			{
				// The lookup repeats on each pass, so an entry removed while waiting ends in code
				// -17 and an exception.
				holder = (QueryHolder)transactions.get(transactionId);

				if (holder == null)
				{
					if (errorCode != null)
						errorCode.value = -17;

					throw new Exception("Transaction with ID (" + transactionId + ") not found!");
				}

				if (!holder.active)
				{
					holder.active = true;
					break;
				}
			}

			// Waiting happens outside transactionLock so releasers can take it; notify wakes one
			// waiter, and the 250 ms timeout lets the others retry.
			synchronized (waitLock)
			{
				waitLock.wait(250);
			}
		}

		return holder;
	}

	public static void closeAll()
	{
		synchronized (transactionLock)
		{
			Collection items = transactions.values();
			QueryHolder holder = null;
			Iterator iter = items.iterator();

			while (iter.hasNext())
			{
				holder = (QueryHolder)iter.next();

				try
				{
					// Non-pooled handles go back to the pool before freeing; errors per entry are
					// ignored so the rest are still closed.
					if (!holder.query.pooled)
						CDadosCarregados.connectionPool.release(holder.query.handle);

					holder.query.FreeConnection();
				}
				catch (Exception e) { }
			}

			// A new map makes any waiting acquire fail with not found.
			transactions = new HashMap();
		}

		// The next qualifying beginTransaction repeats the journal setup.
		journalInitialized = false;
	}

	public static void releaseQuietly(String transactionId)
	{
		try
		{
			releaseTransaction(transactionId, null);
		}
		catch (Exception e) { }
	}

	public static void rollbackTransaction(String transactionId, IntRef errorCode) throws Exception
	{
		QueryHolder holder = acquireTransaction(transactionId, errorCode);
		String errorText = "";

		// A failed rollback still frees the connection and removes the entry, then throws the text
		// captured first.
		if (!holder.query.rollback(""))
		{
			if (errorCode != null)
				errorCode.value = holder.query.errorCode;

			errorText = holder.query.errorText;

			try
			{
				holder.query.FreeConnection();

				synchronized (transactionLock)
				{
					transactions.remove(transactionId);
				}
			}
			catch (Exception e2) { }

			throw new Exception(errorText);
		}

		holder.query.FreeConnection();

		synchronized (transactionLock)
		{
			transactions.remove(transactionId);
		}
	}

	private static void releaseTransaction(String transactionId, IntRef errorCode) throws Exception
	{
		synchronized (transactionLock)
		{
			QueryHolder holder = (QueryHolder)transactions.get(transactionId);

			if (holder == null)
			{
				if (errorCode != null)
					errorCode.value = -17;

				throw new Exception("Transaction with ID (" + transactionId + ") not found!");
			}

			// Waiters are notified only when the entry was actually in use; a missing ID sets -17
			// and throws.
			if (holder.active)
			{
				holder.active = false;

				synchronized (waitLock)
				{
					waitLock.notify();
				}
			}
		}
	}
}
