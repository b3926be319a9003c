/*
 * Loads an ini-style resource, decodes it from UTF-8 and splits it into bracketed sections, each
 * kept in sections as an array of its non-blank raw lines. load calls readUtf8, which calls
 * readResource; the getters read only the sections table, so load must run first, directly or
 * through the two-argument constructor. Lookups report a missing entry or a failure as text
 * starting "null: ", "out: " or "error: " rather than as null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/* Reads a UTF-8 ini file from the resources into sections of lines and
 * gives access to the values by "section.key" or by section and index.
 */

public class IniFile
{
	/**
	 * Maps each section name to a String[] of its lines in file order; a repeated section name
	 * replaces the earlier one.
	 */
	public Hashtable sections	= new Hashtable();
	public StringBuffer buffer	= new StringBuffer();
	public String source		= null;
	
	public IniFile()
	{
	}

	public IniFile(MIDlet midlet, String filename) throws java.io.IOException
	{
		load(midlet, filename);
	}

	public void load(MIDlet midlet, String filename) throws java.io.IOException
	{
		int pos 		= 0, oldpos = 0;
		String temp 	= null, section = null;
		String[] values = null;
		Vector vector 	= new Vector();

		String buf = readUtf8(filename);

		while (true)
		{
			pos = buf.indexOf("\n", pos);
			// the line end is taken as "\r\n", so the character before '\n' is cut off
			temp = buf.substring(oldpos, (pos == -1) ? buf.length() : (pos - 1));

			// The last line has no '\n', so it is added here before the final flush below.
			if ((pos == -1) && (section != null) && (temp != null) && (temp.trim().length() > 0))
				vector.addElement(temp);

			if ((temp.startsWith("[") && temp.endsWith("]")) || (pos == -1))
			{
				// A section with no non-blank lines is never stored, so lookups in it report
				// "null: ".
				if ((section != null) && (vector.size() > 0))
				{
					values = new String[vector.size()];
					vector.copyInto(values);
					sections.put(section, values);
					vector = new Vector();
				}

				if (pos == -1)
					break;
				else
				{
					section = temp.substring(1, temp.length() - 1);
					vector = new Vector();
				}
			}
			else
			{
				if ((section != null) && (temp != null) && (temp.trim().length() > 0))
					vector.addElement(temp);
			}

			// Moves past the '\n' so the next line starts on the following character.
			pos++;
			oldpos = pos;
		}
	}

	public String readUtf8(String filename) throws java.io.IOException
	{
		byte[] buf = readResource(filename);
		if (buf == null)
		{
			throw new java.io.IOException("resource not found: " + filename);
		}
		// Each input byte yields at most one char, so buf.length is always enough room.
		char[] chars = new char[buf.length];
		int read = 0;
		int w = 0;
		
		while (read < buf.length)
		{
			int b = (buf[read]) & 0xff;
			switch (b >> 4)
			{
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// 0xxxxxxx
					read++;
					chars[w++] = (char)b;
					break;
				case 12:
				case 13:
					// 110x xxxx	10xx xxxx
					read += 2;
					// A sequence cut short at the end of the data, a bad continuation byte, or a
					// 4-byte or stray continuation byte (default case) makes the whole buffer
					// decode with the platform default charset instead, and the '['-skip below is
					// not applied.
					if (read > buf.length)
						return new String(buf, 0, buf.length);
					byte b2 = buf[read - 1];
					if ((b2 & 0xc0) != 0x80)
					{
						return new String(buf, 0, buf.length);
					}
					// Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9, the char 'é'.
					chars[w++] = (char)(((b & 0x1f) << 6) | ((b2 & 0x3f) << 0));
					break;
				case 14:
					// 1110 xxxx	10xx xxxx	10xx xxxx
					read += 3;
					if (read > buf.length)
						return new String(buf, 0, buf.length);
					byte bb2 = buf[read - 2];
					byte bb3 = buf[read - 1];
					if (((bb2 & 0xc0) != 0x80) || ((bb3 & 0xc0) != 0x80))
					{
						return new String(buf, 0, buf.length);
					}
					chars[w++] = (char)(((b & 0x0f) << 12) | ((bb2 & 0x3f) << 6) | (((bb3 & 0x3f) << 0)));
					break;
				default:
					// 10xx xxxx, 1111 xxxx
					return new String(buf, 0, buf.length);
			}
		}
		// skip everything before the first '['
		int ofs = 0;
		// Also drops a leading byte-order mark; if there is no '[', the result is empty.
		while (ofs < w)
		{
			if (chars[ofs] == '[')
				break;
			ofs++;
		}
		return new String(chars, ofs, w - ofs);
	}

	public byte[] readResource(String resource)
	{
		byte[] buf = null;
		InputStream in = null;
		ByteArrayOutputStream bout = null;

		try 
		{
			in = getClass().getResourceAsStream(resource);
			if (in != null) 
			{
				bout = new ByteArrayOutputStream();
				// Reads one byte at a time until read returns -1.
				int ch = in.read();
				while (ch >= 0)
				{
					bout.write(ch);
					ch = in.read();
				}
				buf = bout.toByteArray();
			}
		}
		catch (Exception ioe) {}
		finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {}
			try {
				if (bout != null)
					bout.close();
			} catch (Exception e) {}
		}
		// Null if the resource is missing or any read fails, since buf is set only after a
		// complete read.
		return buf;
	}

	public String getValue(String key)
	{
		try
		{
			if (key == null)
				throw new NullPointerException("key is null");

			// A key without '.' returns the first line of that section.
			if (key.indexOf(".") == -1)
				return getValueAt(key, 0);

			// Splits at the first '.', so "a.b.c" looks up key "b.c" in section "a".
			String section = key.substring(0, key.indexOf(".")),
				keyname = key.substring(key.indexOf(".") + 1, key.length());

			if (sections.get(section) == null)
				return "null: " + key;

			String[] temp = (String[])sections.get(section);

			for (int i = 0; i < temp.length; i++)
			{
				// Keys and values are trimmed; the first matching line wins.
				if ((temp[i].indexOf("=") != -1) && temp[i].substring(0, temp[i].indexOf("=")).trim().equals(keyname))
					return temp[i].substring(temp[i].indexOf("=") + 1, temp[i].length()).trim();
			}

			return "null: " + key;
		}
		catch (Exception e)
		{
			return "error: " + key;
    }
	}

	public String getValueAt(String section, int index)
	{
		try
		{
			if (section == null)
				throw new NullPointerException("key is null");

			if (sections.get(section) == null)
				return "null: " + section + "[" + index + "]";

			String[] temp = (String[])sections.get(section);

			if (index >= temp.length)
				return "out: " + section + "[" + index + "]";

			// A line without '=' comes back whole and untrimmed.
			if (temp[index].indexOf("=") == -1)
				return temp[index];

			// A negative index throws here and is reported as "error: ".
			return temp[index].substring(temp[index].indexOf("=") + 1, temp[index].length()).trim();
		}
		catch (Exception e)
		{
			return "error: " + section + "[" + index + "]";
    }
	}

	public String[] getValues(String section)
	{
		try
		{
			if (section == null)
				throw new NullPointerException("key is null");

			if (sections.get(section) == null)
			{
				String[] temp = {"null: " + section};
				return temp;
			}

			// Returns the stored array itself, so changes made by the caller alter later lookups.
			return (String[])sections.get(section);
		}
		catch (Exception e)
		{
			String[] temp = {"error: " + section};
			return temp;
    }
	}
}
