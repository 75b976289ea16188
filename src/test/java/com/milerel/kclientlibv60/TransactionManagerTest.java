package com.milerel.kclientlibv60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelbero.util.IntRef;

@RunWith(RobolectricTestRunner.class)
public class TransactionManagerTest
{
	static int count(String value)
	{
		DbQuery query = new DbQuery(CDadosCarregados.database);
		query.execute("Select Count(*) From ITEMS Where NAME = ?", value);
		query.moveFirst();
		return CUtil.StringToInt(query.getString(0));
	}

	static String insert(String value, IntRef error) throws Exception
	{
		String id = TransactionManager.beginTransaction("", "", error);
		TransactionManager.getConnection(id, error).handle.execSQL("Insert Into ITEMS Values (?)", new Object[] { value });
		TransactionManager.releaseQuietly(id);
		return id;
	}

	@Test
	public void committedWorkStaysAndRolledBackWorkGoes() throws Exception
	{
		FormScreen.start();
		CDadosCarregados.database.handle.execSQL("Create Table ITEMS (NAME Text)");
		IntRef error = new IntRef(0);

		TransactionManager.commitTransaction(insert("kept", error), error);
		String id = insert("dropped", error);
		TransactionManager.rollbackTransaction(id, error);
		assertEquals(1, count("kept"));
		assertEquals(0, count("dropped"));

		// Both ended their transaction: the id is unknown now
		try
		{
			TransactionManager.commitTransaction(id, error);
			fail();
		}
		catch (Exception e)
		{
			assertEquals(-17, error.value);
		}

		// closeAll frees what is left open and forgets it
		id = insert("open", error);
		TransactionManager.closeAll();
		assertEquals(0, count("open"));
		error.value = 0;
		try
		{
			TransactionManager.getConnection(id, error);
			fail();
		}
		catch (Exception e)
		{
			assertEquals(-17, error.value);
		}
	}
}
