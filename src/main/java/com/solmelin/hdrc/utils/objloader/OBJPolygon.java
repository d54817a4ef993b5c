package com.solmelin.hdrc.utils.objloader;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 OBJPolygon class that stores values for a single OBJ polygon object.
 Polygon can have 3 or more vertices as well as have a reference to normals and texture coordinates.
 
 Each OBJPolygon contains three ArrayLists: one for vertex indices, one for normal indices, 
 and one for texture indices.
 */

public class OBJPolygon 
{
	 public ArrayList<Integer> m_indices;
	 public ArrayList<Integer> m_texIndices;
	 public ArrayList<Integer> m_normIndices;
	
	/**
	 * Reads tokens of the form v, v/vt, v//vn or v/vt/vn until the line runs out. Empty parts are
	 * skipped, so the three lists can differ in length. For example, "3//5" splits to {"3","","5"}
	 * and adds only a vertex and a normal index.
	 */
	public OBJPolygon(Scanner scanner)
	{
		m_indices = new ArrayList<Integer>(3);
		m_texIndices = new ArrayList<Integer>(3);
		m_normIndices = new ArrayList<Integer>(3);
		try
		{
			while(true)
			{
				String vertStr = scanner.next();
				String[] vertIndices = vertStr.split("/");
				
				// A non-numeric index throws NumberFormatException out of the constructor, which
				// the catch below does not handle.
				m_indices.add(new Integer(Integer.parseInt(vertIndices[0])));
				
				if(vertIndices.length >= 2)
				{
					if(vertIndices[1].length() > 0)
					{
						m_texIndices.add(new Integer(Integer.parseInt(vertIndices[1])));
					}
				}
				
				if(vertIndices.length >= 3)
				{
					if(vertIndices[2].length() > 0)
					{
						m_normIndices.add(new Integer(Integer.parseInt(vertIndices[2])));
					}
				}
			}
		}
		catch(NoSuchElementException e)
		{
			//reached end of line, so bail
			return;
		}
	}
	 
	 
}
