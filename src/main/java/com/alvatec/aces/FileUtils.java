/*
 * Static helpers that read a file whole into a String or byte array, write a stream or rewritten
 * file contents to a path, delete the files under a directory tree, and check whether a file
 * starts with '{'. Both copy helpers split the input into chunks of MatchMGR.buffersize plus one
 * remainder chunk. Four of the helpers catch every exception and report it as an empty string or
 * false. getBytesFromFile throws IOException instead.
 */
package com.alvatec.aces;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils 
{
	static String fileToString(final String location)
	{
		DataInputStream in = null;
		String toReturn = null;
		try
		{
			File f = new File(location);
			// The array is sized from the file length, so readFully fills it exactly.
			byte[] data = new byte[(int)f.length()];
			in = new DataInputStream(new FileInputStream(f));
			in.readFully(data);
			toReturn = new String(data);
		}
		catch(Exception e)
		{
			// An empty string stands for any failure, so a caller cannot tell a missing file from
			// an empty one.
			toReturn = "";
		}
		finally
		{
			try
			{
				in.close();
			}
			catch(Exception e)
			{
			}
		}
		return toReturn;
	}
	static String getFileExtension(String filename)
	{
		// The result keeps the dot: "match.json" gives ".json". A name with no dot makes
		// lastIndexOf return -1, and substring then throws.
		return filename.substring(filename.lastIndexOf("."));
	}

	static boolean copyFileDataStream(final InputStream in, final String toLocation)
	{
		boolean success = false;
		try
		{
			File toFile = new File(toLocation);
			FileOutputStream out = new FileOutputStream(toFile);
			// The size comes from available() and is split into full chunks plus a remainder. With
			// a buffersize of 1024 and 2500 bytes, that is two full chunks and a last chunk of 452
			// bytes.
			int total = in.available();
			int loops = total/MatchMGR.buffersize;
			int residual = total%(MatchMGR.buffersize);
			byte[] buffer;
			for(int i=0;i<loops;i++)
			{
				buffer = new byte[MatchMGR.buffersize];
				new DataInputStream(in).readFully(buffer, 0, MatchMGR.buffersize);
				out.write(buffer);
			}
			buffer = new byte[residual];
			new DataInputStream(in).readFully(buffer, 0, residual);
			out.write(buffer);
			out.flush();
			out.close();
			// The caller's stream is closed here on success, so it cannot be read again
			// afterwards.
			in.close();
			success = true;
		}
		catch(Exception e)
		{
		}
		return success;
	}
	static boolean copyFile(final String from, final String to)
	{
		boolean success = false;
		try
		{
			File toFile = new File(to);
			FileWriter fw = new FileWriter(toFile);
			File fromFile = new File(from);
			// Chunk counts come from the source file's length, split into full chunks plus a
			// remainder in the same way as copyFileDataStream.
			int loops = (int)fromFile.length()/MatchMGR.buffersize;
			int residual = (int)fromFile.length()%(MatchMGR.buffersize);
			byte[] buffer;
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(fromFile.getPath()));
			ByteArrayOutputStream whole = new ByteArrayOutputStream();
			for(int i=0;i<loops;i++)
			{
				buffer = new byte[MatchMGR.buffersize];
				input.read(buffer, 0, MatchMGR.buffersize);
				whole.write(buffer);
			}
			buffer = new byte[residual];
			input.read(buffer, 0, residual);
			whole.write(buffer);
			// This is not a plain copy. The whole file is read first, so no field name or
			// character is cut at a chunk's end; then it is trimmed, spaces and newlines are
			// removed, and the long score field names are shortened to the abbreviations given.
			fw.write(new String(whole.toByteArray()).trim().replace(" ", "").replace("\n", "").replace("targetscore_numalphas", "a").replace("targetscore_numbravos", "b").replace("targetscore_numcharlies", "c").replace("targetscore_numdeltas", "d").replace("targetscore_numns", "ns").replace("targetscore_nummikes", "m").replace("targetscore_numnpm", "np").replace("targetscore_targetnum", "tg").replace("stagescore_modifieddate", "mod").replace("stagescore_stringtimes", "str").replace("stagescore_popperhits", "poph").replace("stagescore_poppermisses", "popm").replace("stagescore_procedurals", "proc").replace("stagescore_shooteruuid", "shtr").replace("stagescore_targetscores", "ts"));
			fw.close();
			input.close();
			success = true;
		}
		catch(Exception e)
		{
		}
		return success;
	}
	static void deleteAllFilesInDirectory(final String directory)
	{
		File file = new File(directory);
		// A directory that does not exist is left alone and nothing happens.
		if(file.exists())
		{
			String[] allFiles = file.list();
			File toDelete;
			// The method recurses into every entry that is not a file. Files at every depth are
			// deleted, but the directories themselves stay in place.
			for(int i=0;i<allFiles.length;i++)
			{
				toDelete = new File(directory + "/" + allFiles[i]);
				if(toDelete.isFile())
				{
					toDelete.delete();
				}
				else
				{
					deleteAllFilesInDirectory(directory + "/" + allFiles[i]);
				}
			}
		}
	}
	public static byte[] getBytesFromFile(File file) throws IOException 
	{
	    InputStream is = new FileInputStream(file);
	    // Get the size of the file
	    long length = file.length();
	    // Create the byte array to hold the data
	    byte[] bytes = new byte[(int)length];
	    // Read in the bytes
	    int offset = 0;
	    int numRead = 0;
	    // A read may return fewer bytes than asked for. The loop keeps reading from the advanced
	    // offset until the array is full or read returns -1 at the end of the stream.
	    while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) 
	    {
	        offset += numRead;
	    }
	    // Ensure all the bytes have been read in
	    if (offset < bytes.length) 
	    {
	        throw new IOException("Could not completely read file "+file.getName());
	    }
	    // Close the input stream and return bytes
	    is.close();
	    return bytes;
	}
	static boolean isValidJSONFile(String filename)
	{
		boolean success = false;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filename))))
		{
			char in = (char)reader.read();
			System.out.println(in);
			if(in == '{')
			{
				success = true;
			}
		}
		catch(Exception e)
		{
		}
		return success;
	
	}
}
