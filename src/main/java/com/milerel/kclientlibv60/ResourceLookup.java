package com.milerel.kclientlibv60;

/**
 * The project's resources: RESOURCE(n) stands for the text of resource n in the design database
 * (table MFRES of the project prefix). Other text is its own value.
 */
public class ResourceLookup
{
	public static String getResource(String reference, String prefix)
	{
		String id = CUtil.extractArguments("RESOURCE(", reference, ")");
		DbQuery query = new DbQuery(CDadosCarregados.database);
		String value = "";
		if (query.execute("Select RESVAL From " + ((prefix == null) ? "" : prefix) + "MFRES Where RESIDR = ?", CUtil.trim(id)))
		{
			query.moveFirst();
			value = query.getString(0);
		}
		query.close();
		return value;
	}

	public static String resolve(String text, String prefix)
	{
		if (text == null)
			return "";
		if (CUtil.startsWith(CUtil.trim(text).toUpperCase(), "RESOURCE(") && CDadosCarregados.database != null)
			return getResource(CUtil.trim(text), prefix);
		return text;
	}

	public static String resolveName(String text, String prefix) { return resolve(text, prefix); }
}
