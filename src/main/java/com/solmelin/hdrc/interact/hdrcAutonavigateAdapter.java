package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * mouse interactions to navigate inside the volume like 'go inside'/sticky cam
 */
public class hdrcAutonavigateAdapter extends hdrcAdaptor implements Runnable, hdrcDefines {

    private hdrcIRenderParamsReceiver m_pRenderControl;
    private volatile boolean m_bRun = false;
    private Thread m_thread;
    private RENDER_PARAMS m_params;
    //Whether the field of view can be adjusted inside the endoscope
    private boolean m_bNudgeable = false;
    private volatile VECTOR3D m_mouseOffset = new VECTOR3D(0, 0, 0);
    //The overall speed of navigation
    private double m_speed = 1;

    //Gets the navigation speed
    public double getSpeed() {
        // The stored speed is the public value divided by 25. For example, setSpeed(50) stores 2
        // and getSpeed then returns 50.
        return m_speed * 25;
    }

    //Sets the navigation speed
    public void setSpeed(double speed) {
        m_speed = speed / 25;
    }

    public hdrcAutonavigateAdapter(hdrcIRenderParamsReceiver pRenderControl) {
        m_pRenderControl = pRenderControl;
    }

    //Sets whether the field of view can be adjusted inside the endoscope
    public void setNudgeable(boolean m_bNudgeable) {
        this.m_bNudgeable = m_bNudgeable;
    }

    //Gets whether the field of view can be adjusted inside the endoscope
    public boolean getNudgeable() {
        return m_bNudgeable;
    }

    protected void updateMouseOffset(int x, int y) {
        //set it so the center of the screen is (0, 0), and the directions are in pixels from there
        int newX = x - (m_params.RenderImageSize.cx >> 1);
        int newY = y - (m_params.RenderImageSize.cy >> 1);
        // The offset is relative to the image centre. For example, a press at (300, 100) on a
        // 512x512 image gives (44, -156).
        m_mouseOffset = new VECTOR3D(newX, newY, 0);
    }

    @Override
    public void mousePressed(int x, int y) {
        m_params = m_pRenderControl.getRenderParamsCached();
        // Only RT_PERSPECTIVE starts navigation. Otherwise no thread runs, but m_params still
        // holds the fetched values.
        if (m_params.RenderType != RT_PERSPECTIVE)
        {
            return;
        }

        //set the data needed to synchronize writing of params and the rendering of them
        m_pRenderControl.setAutonavigating(true, m_speed);
        // The flag must be set before the thread starts, or run() would see false and exit at
        // once.
        m_bRun = true;
        // This must come after m_params is fetched, because the offset reads the image size from
        // it.
        updateMouseOffset(x, y);

        //run the method below as a thread
        m_thread = new Thread(this);
        m_thread.start();
    }

    @Override
    public void mouseReleased(int x, int y) {
        //stop the navigation thread and wait for its last pass, so nothing it sends follows the
        //final params and a new press starts on its own thread
        m_bRun = false;
        try {
            if (m_thread != null)
                m_thread.join();
            RENDER_PARAMS params = m_pRenderControl.getRenderParams(false);
            params.FlagsMask = 0;
            params.Mask = RPM_TRANSFORM;
            m_pRenderControl.setRenderParams(params);
            m_pRenderControl.renderFinal();
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
        m_pRenderControl.setAutonavigating(false, m_speed);
    }

    @Override
    public void mouseDragged(int x, int y) {
        // A drag only updates the offset. The running thread picks it up on its next pass.
        updateMouseOffset(x, y);
    }

    //Synchronize with the autonavigating rendering
    @Override
    public void run() {
        while (m_bRun) {
            try {
                m_params.FlagsMask = 0;
                // Each pass resends the same m_params with RPM_CROP_BOX. The mouse offset travels
                // in CropBox.xr Min/Max.
                m_params.Mask = RPM_CROP_BOX;
                //if nudging (tweaking) the view direction is allowed
                if (m_bNudgeable) {
                    //set x as horizontal offset direction and y as vertical
                    m_params.CropBox.xr.Min = (int) (m_mouseOffset.x);
                    // X goes into Min and Y into Max, both truncated to int.
                    m_params.CropBox.xr.Max = (int) (m_mouseOffset.y);
                } else {
                    //just always face forward by making the offset a zero vector
                    m_params.CropBox.xr.Min = 0;
                    m_params.CropBox.xr.Max = 0;
                }
                m_pRenderControl.setRenderParams(m_params);
            } catch (IOException ex) {
            }
            //sleep for a 100th of a second unless interrupted (then just carry on)
            try {
                // The loop resends about every 10 ms.
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
    }
}
