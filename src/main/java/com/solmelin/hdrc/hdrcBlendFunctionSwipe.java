package com.solmelin.hdrc;

/**
 * Used by hdrcBlendedRenderControl to combine the bytes of images
 */
public class hdrcBlendFunctionSwipe implements hdrcIBlendedRCFunction
{
	/**
	 * True if swiping takes place along the screen's vertical axis...
	 */
	protected boolean m_bVertical = false;
	
	/**
	 * From 0 - 100; percentage of control object whose images gets shown
	 */
	protected double m_percent = 50;
	
	@Override
	public void blend(int width, int height, byte[] target, byte[] controlled, byte[] driver)
	{
		if (target == null || controlled == null || driver == null)
			return;
		if (controlled.length != driver.length || target.length != controlled.length)
			return;
		
		int len = target.length;
		// Derived from the buffer size: 921600 bytes at 640x480 gives 3.
		int bytesPerPixel = len / (width * height);
		if (m_bVertical)
		{
			// Split in bytes within each row, on whole pixels. At 30%, width 640 and 3 bytes per
			// pixel, that is 192 pixels or 576 bytes from controlled, and the rest of the row from
			// driver.
			int split = bytesPerPixel * (int)((m_percent * .01) * width);
			for (int i=0; i<height; i++)
			{
				// Row by row
				System.arraycopy(controlled, i*bytesPerPixel*width, target, i*bytesPerPixel*width, split);
				System.arraycopy(driver, i*bytesPerPixel*width+split, target, 
						i*bytesPerPixel*width+split, bytesPerPixel*width-split);
			}
		}
		else
		{
			// Split in rows: at 30% of 480, the top 144 rows come from controlled. The driver copy
			// runs to the end of target, including any bytes beyond width * height pixels.
			int split = (int)((m_percent * .01) * height);
			System.arraycopy(controlled, 0, target, 0, split*bytesPerPixel*width);
			System.arraycopy(driver, split*bytesPerPixel*width, target, 
					split*bytesPerPixel*width,
					target.length - bytesPerPixel*split*width);
		}
	}
	
	/**
	 * @param bVertical True if swiping occurs along the vertical screen axis; horizontal otherwise
	 */
	public void setDirection(boolean bVertical)
	{
		m_bVertical = bVertical;
	}
	
	/**
	 * Returns true of swipe takes place along the vertical screen axis; horizontal otherwise
	 *
	 * @return whether or not swipe direction is vertical
	 */
	public boolean getDirection()
	{
		return m_bVertical;
	}
	
	/**
	 * @param val The value (0-100), set to be percentage of control object in swiped image
	 */
	public void setPercentage(double val)
	{
		m_percent = val;
	}
	
	/**
	 * Returns value (0-100) determining percentage of control object in swiped image;
	 * remainder 100 - val is driver.
	 * 
	 * @return percentage of controlled object in swiped image  (0 - 100)
	 */
	public double getPercentage()
	{
		return m_percent;
	}
}
