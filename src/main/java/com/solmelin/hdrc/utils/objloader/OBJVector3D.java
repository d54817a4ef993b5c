package com.solmelin.hdrc.utils.objloader;

import java.util.NoSuchElementException;
import java.util.Scanner;

/**
 OBJVector3D class that stores values for a single OBJ file vertex, normal, or texture coordinate.
 */

public class OBJVector3D{

	public double x, y, z;
	
	/**
	 * A short line or a non-numeric token ends parsing, leaving the remaining components at 0.0.
	 */
	public OBJVector3D(Scanner scanner)
	{
		try
		{
			x = scanner.nextDouble();
			y = scanner.nextDouble();
			z = scanner.nextDouble();
		}
		catch(NoSuchElementException e)
		{
			//end of line, nothing to do
		}
	}
		
}
