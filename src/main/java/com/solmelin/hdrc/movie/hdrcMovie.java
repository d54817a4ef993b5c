/*
 * Keeps an ordered list of key frames and derives a timeline from them: each key frame gets a
 * start time, a cumulative path distance and an index, recomputed after each insert or removal and
 * whenever frameModified is called. Playback methods map a time to the segment that holds it and
 * interpolate render parameters between that segment's end frames and their neighbours, either
 * linearly or along a Catmull-Rom curve, then rescale zoom to the target window width.
 * setConstantVelocity rewrites segment lengths in proportion to distance. load and save stream the
 * name, the cached distance and time, and every frame in order.
 */
package com.solmelin.hdrc.movie;

import com.solmelin.hdrc.utils.interpolation.hdrcInterpolation;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.RENDER_RANGE_PARAMS;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class hdrcMovie implements hdrcDefines {
	public hdrcMovie()
	{
		m_movieName = "";
		m_frames = new Vector<hdrcMovieMakerKeyFrame>();
		m_positionalDist = 0;
		m_totalTime = 0;
		
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return m_movieName;
	}

	// getNumFrames: return the number of keyframes in the movie
	public int getNumFrames()
	{
		return m_frames.size();
	}

	// insertFrame: insert a frame into the movie
	public void insertFrame(int pos, hdrcMovieMakerKeyFrame newFrame)
	{
		m_frames.add(pos,newFrame);
		updateDistances();
	}

	// getFrameAt: return the ith keyframe
	public hdrcMovieMakerKeyFrame getFrameAt(int pos)
	{
		return m_frames.get(pos);
	}

	// removeFrame: delete the given keyframe from the list
	public boolean removeFrame(hdrcMovieMakerKeyFrame item)
	{
		boolean res = m_frames.remove(item);
		updateDistances();
		return res;
	}
	public void frameModified()
	{
		updateDistances();
	}

	// removeFrame: return the ith keyframe (and delete it from the list)
	public hdrcMovieMakerKeyFrame removeFrame(int pos)
	{
		hdrcMovieMakerKeyFrame pFrame = m_frames.remove(pos);
		updateDistances();
		return pFrame;
	}

	/**
	 * Walks each consecutive pair (n, n+1), so with 0 or 1 frames the totals become 0 and no frame
	 * is touched. The start frame of each pair records the distance and time reached so far. The
	 * last frame is never a start, so the final iteration stamps it. Example: three frames with
	 * segment lengths 2 and 3 get starts 0, 2 and 5, and m_totalTime is 5 because the last frame's
	 * own length is not added.
	 */
	private void updateDistances()
	{
		double totalDist = 0;
		m_totalTime = 0.0;
		for (int n=0; n<m_frames.size()-1; n++)
		{
			hdrcMovieMakerKeyFrame p0 = getPrev(n);
			hdrcMovieMakerKeyFrame p1 = getStart(n);
			hdrcMovieMakerKeyFrame p2 = getFinish(n);
			hdrcMovieMakerKeyFrame p3 = getNext(n);

			p1.m_actualDist = totalDist;

			if (p1.m_interpType == hdrcMovieMakerKeyFrame.MMKF_INTERP_LINEAR) {
				p1.m_travelDist = p1.m_parms1.Transform.getOffsetVector().sub(p2.m_parms1.Transform.getOffsetVector()).length();
				// For window types other than 4D and standard, the second parameter set's offset
				// replaces the first one's as the travel distance.
				if ((p1.m_windowType != WINDOW_TYPE_4D) && (p1.m_windowType != WINDOW_TYPE_STANDARD)) 
					p1.m_travelDist = p1.m_parms2.Transform.getOffsetVector().sub(p2.m_parms2.Transform.getOffsetVector()).length();		
				totalDist += p1.m_travelDist;
			}
			else
			{
				// Neighbours come from the clamped getters, so at either end of the list the end
				// frame stands in for the missing one.
				p1.m_travelDist = hdrcInterpolation.catmullRom3DDistance(p0.m_parms1.Transform.getOffsetVector(), p1.m_parms1.Transform.getOffsetVector(), p2.m_parms1.Transform.getOffsetVector(), p3.m_parms1.Transform.getOffsetVector(), 1000);
				if ((p1.m_windowType != WINDOW_TYPE_4D) && (p1.m_windowType != WINDOW_TYPE_STANDARD)) 
					p1.m_travelDist = hdrcInterpolation.catmullRom3DDistance(p0.m_parms2.Transform.getOffsetVector(), p1.m_parms2.Transform.getOffsetVector(), p2.m_parms2.Transform.getOffsetVector(), p3.m_parms2.Transform.getOffsetVector(), 1000);		
				totalDist += p1.m_travelDist;
			}

			p1.m_segmentStart = m_totalTime;
			m_totalTime += p1.m_segmentLength;

			p1.m_frameIdx = n;
			if (n==m_frames.size()-2)
			{
				p2.m_actualDist = totalDist;
				p2.m_segmentStart = m_totalTime;
				p2.m_frameIdx = n+1;
			}
		}
		m_positionalDist = totalDist;
	}

	/**
	 * The four getters clamp the index into 0..size-1, so the result repeats an end frame instead
	 * of going out of range; with 3 frames and n=1, getNext gives min(2, 3) = 2.
	 */
	private hdrcMovieMakerKeyFrame getPrev(int n) 
	{
	    return m_frames.get(Math.min(m_frames.size()-1,Math.max(0,n-1)));
	}
	
	private hdrcMovieMakerKeyFrame getStart(int n) 
	{
	    return m_frames.get(Math.min(m_frames.size()-1,Math.max(0,n)));
	}
	
	private hdrcMovieMakerKeyFrame getFinish(int n) 
	{
	    return m_frames.get(Math.min(m_frames.size()-1,Math.max(0,n+1)));
	}
	
	private hdrcMovieMakerKeyFrame getNext(int n) 
	{
	    return m_frames.get(Math.min(m_frames.size()-1,Math.max(0,n+2)));
	}

	// setConstantVelocity: spread the segment lengths so that the path is travelled at the given velocity
	public void setConstantVelocity(double velocity)
	{
		if (m_frames.size()==0) return;
		// Relies on m_actualDist and m_positionalDist from the last updateDistances run.
		double totalTime = m_positionalDist / velocity;

		if (m_frames.size()==1) 
		{
			m_frames.get(0).m_segmentLength = totalTime;
		}
		// Key frames that share one position (a turn on the spot) give no distance to spread, so
		// their lengths stay as they are.
		if (m_positionalDist == 0) return;
		// Each segment's length becomes its share of the distance times the total time. For
		// example, distances 0, 4 and 10 at velocity 2 give a total time of 5, so the segments get
		// 4/10*5 = 2 and 6/10*5 = 3. The last frame's length is left unchanged.
		for (int n=1; n< m_frames.size(); n++)
		{
			hdrcMovieMakerKeyFrame pFrame = m_frames.get(n-1);
			double segmentDistI = pFrame.m_actualDist;
			double segmentDistJ = m_frames.get(n).m_actualDist;
			double segmentDist = (segmentDistJ-segmentDistI);
			pFrame.m_segmentLength = (segmentDist / m_positionalDist) * totalTime;
		}
		// Recomputes segment starts and m_totalTime from the new lengths.
		updateDistances();
	}

	public double getTotalTime()
	{
		return m_totalTime;
	}
	/**
	 * Returns -1 when empty, 0 for time <= 0, and the last index past the end. Otherwise it
	 * returns one less than the first n whose preceding length sum exceeds time. With lengths 2, 3
	 * and time 2.5, the sum first exceeds 2.5 at n=2, giving 1. A time of exactly 2 also gives 1,
	 * so a boundary belongs to the later segment.
	 */
	public int getStartIdx(double time)
	{
		if (m_frames.size()==0) return -1;
		if (time<=0) return (0);
		if (time>m_totalTime) return (m_frames.size()-1);
		double sumTime=0;
		for (int n=0; n<m_frames.size(); n++)
		{
			hdrcMovieMakerKeyFrame pFrame = m_frames.get(n);
			if (sumTime> time)
			{
				return n-1;
			}
			sumTime+= pFrame.m_segmentLength;
		}
		return m_frames.size()-1;
	}
	public int getStartIdx(int type, double time)
	{
		if (m_frames.size()==0) return -1;
		if (time<=0) return (0);
		if (time>m_totalTime) return (m_frames.size()-1);
		
		double sumTime=0;
		for (int n=0; n<m_frames.size(); n++)
		{
			hdrcMovieMakerKeyFrame pFrame = m_frames.get(n);
			if (sumTime> time)
			{
				return n-1;
			}
			sumTime+= pFrame.m_segmentLength;
		}
		return m_frames.size()-1;
	}

	/**
	 * normTime is the fraction of the way through the found segment; a start of 2, a length of 3
	 * and a time of 2.5 give about 0.167. At the last index, the start and finish frames are the
	 * same frame.
	 */
	public RENDER_PARAMS getFrame(double time, int winW)
	{
		int n = this.getStartIdx(time);
		hdrcMovieMakerKeyFrame p0 = getPrev(n);
		hdrcMovieMakerKeyFrame p1 = getStart(n);
		hdrcMovieMakerKeyFrame p2 = getFinish(n);
		hdrcMovieMakerKeyFrame p3 = getNext(n);

		double normTime = (time-p1.m_segmentStart)/ p1.m_segmentLength;
		// Any interpolation type other than Catmull-Rom is passed as false.
		boolean bInterp = (p1.m_interpType == hdrcMovieMakerKeyFrame.MMKF_INTERP_CATMULL_ROM);
		RENDER_PARAMS params = hdrcInterpolation.interpolate(p0.m_parms1, p1.m_parms1, p2.m_parms1, p3.m_parms1, normTime, bInterp);

		//Scale zoom factor
		int imgWidth = params.RenderImageSize.cx;
		if (imgWidth==0) imgWidth = DEFAULT_RENDER_IMAGE_WIDTH;
		// Zoom scales by the window-to-image width ratio; a zoom of 1 with winW 512 and an image
		// width of 256 gives 2 before clamping.
		float scaledZoom = params.Zoom * winW / imgWidth;

		scaledZoom = Math.max(scaledZoom, MIN_RENDER_ZOOM);
		scaledZoom = Math.min(scaledZoom, MAX_RENDER_ZOOM);
		
		params.Zoom = scaledZoom;

		return params;
	}

	/**
	 * Linearly blends the start and finish frames' upper transfer functions, and gives null when
	 * either frame lacks them.
	 */
	public RENDER_RANGE_PARAMS[][] getFrameUpperTFs(double time)
	{
		int n = this.getStartIdx(time);
		hdrcMovieMakerKeyFrame p1 = getStart(n);
		hdrcMovieMakerKeyFrame p2 = getFinish(n);

		if ((p1.m_upperTFs1== null) || (p2.m_upperTFs1 == null))
			return null;
		double normTime = (time-p1.m_segmentStart)/ p1.m_segmentLength;

		return hdrcInterpolation.lerp(p1.m_upperTFs1, p2.m_upperTFs1, normTime);
	}
	/**
	 * Fills params and returns the start frame's window type, so the caller knows whether m_param2
	 * was set. m_param2 is filled only for types other than 4D and standard.
	 */
	public int getFrameEx(double time, int winW, hdrcBlendParams params)
	{
		int n = this.getStartIdx(time);
		hdrcMovieMakerKeyFrame p0 = getPrev(n);
		hdrcMovieMakerKeyFrame p1 = getStart(n);
		hdrcMovieMakerKeyFrame p2 = getFinish(n);
		hdrcMovieMakerKeyFrame p3 = getNext(n);

		double normTime = (time-p1.m_segmentStart)/ p1.m_segmentLength;
		int windowType = p1.m_windowType;
		boolean bInterp = (p1.m_interpType == hdrcMovieMakerKeyFrame.MMKF_INTERP_CATMULL_ROM);

		if ((p1.m_windowType == WINDOW_TYPE_4D) || (p1.m_windowType == WINDOW_TYPE_STANDARD))
		{
			params.m_param1 = hdrcInterpolation.interpolate(p0.m_parms1, p1.m_parms1, p2.m_parms1, p3.m_parms1, normTime, bInterp);
		}
		else
		{
			params.m_param1 = hdrcInterpolation.interpolate(p0.m_parms1, p1.m_parms1, p2.m_parms1, p3.m_parms1, normTime, bInterp);
			params.m_param2 = hdrcInterpolation.interpolate(p0.m_parms2, p1.m_parms2, p2.m_parms2, p3.m_parms2, normTime, bInterp);		
		}

		//Scale zoom factor
		int imgWidth = params.m_param1.RenderImageSize.cx;
		if (imgWidth==0) imgWidth = DEFAULT_RENDER_IMAGE_WIDTH;
		float scaledZoom = params.m_param1.Zoom * winW / imgWidth;
		scaledZoom = Math.max(scaledZoom, MIN_RENDER_ZOOM);
		scaledZoom = Math.min(scaledZoom, MAX_RENDER_ZOOM);
		params.m_param1.Zoom = scaledZoom;

		if ((p1.m_windowType != WINDOW_TYPE_4D) && (p1.m_windowType != WINDOW_TYPE_STANDARD))
		{
			//Scale zoom factor
			float scaledZoom2 = params.m_param2.Zoom * winW / imgWidth;
			scaledZoom2 = Math.max(scaledZoom2, MIN_RENDER_ZOOM);
			scaledZoom2 = Math.min(scaledZoom2, MAX_RENDER_ZOOM);
			params.m_param2.Zoom = scaledZoom2;
		}
		
		return windowType;
	}
	
	/**
	 * The cached distance and time are read from the stream, not recomputed. The frames are
	 * appended to whatever the list already holds, and the stream's version is passed to each
	 * frame's load.
	 */
	public void load(DataInputStream dis) throws IOException
	{
		int version = dis.readInt();
		m_movieName = dis.readUTF();
		m_positionalDist = dis.readDouble();
		m_totalTime = dis.readDouble();
		int frames = dis.readInt();
		for (int i=0; i<frames; i++)
		{
			hdrcMovieMakerKeyFrame kf = new hdrcMovieMakerKeyFrame(null,0.0,0);
			kf.load(dis,version);
			m_frames.add(kf);
		}
	}
	public void save(DataOutputStream dos) throws IOException
	{
		// Always writes the current VERSION, with fields in the order load reads them.
		dos.writeInt(VERSION);
		dos.writeUTF(m_movieName);
		dos.writeDouble( m_positionalDist);
		dos.writeDouble(m_totalTime);
		dos.writeInt(m_frames.size());
		for (int i=0; i<m_frames.size(); i++)
		{
			hdrcMovieMakerKeyFrame kf = m_frames.get(i);
			kf.save(dos,VERSION);
		}
	}

	private void jbInit() throws Exception 
	{
	}

	/**
	 * Window types; only 4D and standard use a single parameter set.
	 */
	public static final int WINDOW_TYPE_STANDARD = 0;
	public static final int WINDOW_TYPE_RED_BLUE = 1;
	public static final int WINDOW_TYPE_FUSION_ADD = 2;
	public static final int WINDOW_TYPE_FUSION_AVE = 3;
	public static final int WINDOW_TYPE_FUSION_MAX = 4;
	public static final int WINDOW_TYPE_WINDOW = 5;
	public static final int WINDOW_TYPE_4D = 6;
	public static final int VERSION = 23;
	public String m_movieName;
	private Vector<hdrcMovieMakerKeyFrame> m_frames; 		
	private double m_positionalDist;
	private double m_totalTime;
}
