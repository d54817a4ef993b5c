package com.solmelin.hdrc.utils.objloader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 * Holds what load() reads from an OBJ text file. Vertices, texture coordinates, normals and faces
 * each go into their own list, in file order.
 */
public class OBJFile
{
	public ArrayList<OBJVector3D> m_verts;
	public ArrayList<OBJVector3D> m_norms;
	public ArrayList<OBJVector3D> m_textureCoords;
	public ArrayList<OBJPolygon> m_polygons;
	
	public OBJFile()
	{
		m_verts = new ArrayList<OBJVector3D>();
		m_norms = new ArrayList<OBJVector3D>();
		m_textureCoords = new ArrayList<OBJVector3D>();
		m_polygons = new ArrayList<OBJPolygon>();
	}
	//fName is the path of the OBJ file to load. Returns true once the whole file has been read.
	public boolean load(String fName) throws IOException
	{
		Scanner scanner = new Scanner(new File(fName));
		
		try
		{
			while(true)
			{
				String lineStr = null;
			
				try
				{
					// nextLine throws at end of input, and that exception is the only way the loop
					// ends.
					lineStr = scanner.nextLine();
				}
				catch(NoSuchElementException e)
				{
					//that's the end of the file, we're done
					break;
				}
			
				//process a single line of the file
				Scanner lineScanner = new Scanner(lineStr);
			
				String token = null;
				try
				{
					//token should be v, vt, vn or f
					token = lineScanner.next();
				}
				catch(NoSuchElementException e)
				{
					//empty line - skip it
					continue;
				}
			
				//lines with anything else are skipped
				if(token.equals("v"))
				{
					// v, vt and vn lines all parse as up to three doubles. Missing or non-numeric
					// components stay 0.0.
					OBJVector3D vec = new OBJVector3D(lineScanner);
					m_verts.add(vec);
				}
				else if(token.equals("vt"))
				{
					OBJVector3D vec = new OBJVector3D(lineScanner);
					m_textureCoords.add(vec);
				}
				else if(token.equals("vn"))
				{
					OBJVector3D vec = new OBJVector3D(lineScanner);
					m_norms.add(vec);
				}
				else if(token.equals("f"))
				{
					// Face indices are kept exactly as written in the file. They are not shifted to
					// zero base here.
					OBJPolygon poly = new OBJPolygon(lineScanner);
					m_polygons.add(poly);
				}
			}
			// A read error, such as bytes that are not text in the platform charset, ends the lines
			// early; it is reported rather than taken for the end of the file.
			if(scanner.ioException() != null)
				throw scanner.ioException();
		}
		finally
		{
			scanner.close();
		}
		
		// This method always returns true. A missing file surfaces as an IOException from the
		// Scanner constructor instead, and a read error as the one the Scanner met.
		return true; 
	}
}
