package com.solmelin.hdrc.interact;

import com.solmelin.hdrc.hdrcIRenderParamsReceiver;
import com.solmelin.hdrc.utils.hdrc3DHelpers;
import com.solmelin.hdrcsrv.MATRIX44D;
import com.solmelin.hdrcsrv.PLANEEQF;
import com.solmelin.hdrcsrv.POINT;
import com.solmelin.hdrcsrv.RENDER_PARAMS;
import com.solmelin.hdrcsrv.VECTOR3D;
import com.solmelin.hdrcsrv.hdrcDefines;

import java.io.IOException;

/**
 * Rotates the view, or the curved MPR path, by dragging the mouse around m_rotCenter.
 */
public class hdrcCPRotateAdapter extends hdrcAdaptor implements hdrcDefines {

    private hdrcIRenderParamsReceiver m_pRenderControl;
    private POINT m_prevEvent = null;
    private RENDER_PARAMS m_renderParms = null;
    private boolean m_bDragging = false;
    private boolean m_bInvertInPerspective = false;
    private boolean m_bMoveOffsetInPerspecive = false;
    private double m_sensitivity = 1;
    //The starting curved path setup
    private MATRIX44D[] m_curvedStart;
    private boolean m_bFlattenToScreenInCurved = false;
    private VECTOR3D[] m_curvedOriginals;
    private VECTOR3D m_curvedDirectionAxis;
    private VECTOR3D m_curvedAveLoc;
    private VECTOR3D m_curvedStartLookDir;
    private double m_startLen;
    private VECTOR3D m_rotCenter = new VECTOR3D(0, 0, 0);
    //Curve types used while dragging and after the mouse is released
    private int m_interactiveCurveType = 0;
    private int m_finalCurveType = 2;

    //Sets the speed at which the rotation occurs
    public void setSensitivity(double value) {
        // The internal value is value/26.67 + 0.25. For example, setSensitivity(20) stores 1.0,
        // and 0 stores 0.25. getSensitivity inverts this.
        m_sensitivity = (value / 26.666666666) + 0.25;
    }

    //Gets the speed at which the rotation occurs
    public double getSensitivity() {
        return (m_sensitivity - 0.25) * 26.666666666;
    }

    //Used to control whether in curved MPR arcs are rotated, or whether the curve view 
    //is tilted to the direction of the look axis.  
    public void setFlattenToScreenInCurved(boolean bFlattenToScreenInCurved, VECTOR3D[] curvedOriginals, VECTOR3D directionAxis, VECTOR3D aveLoc, VECTOR3D startLookDir) {
        m_bFlattenToScreenInCurved = bFlattenToScreenInCurved;
        m_curvedOriginals = curvedOriginals;
        m_curvedDirectionAxis = directionAxis;
        m_curvedAveLoc = aveLoc;
        m_curvedStartLookDir = startLookDir;
    }

    //Used to control whether in curved MPR rotation, the curve is rotated, or whether the curve view 
    //is tilted to the direction of the look axis.
    public boolean getFlattenToScreenInCurved() {
        return m_bFlattenToScreenInCurved;
    }

    //Sets center point that the rotation occurs around
    public void setCenterPoint(VECTOR3D ctrPoint) {
        m_rotCenter = ctrPoint;
    }

    //Gets center point that the rotation occurs around
    public VECTOR3D getCenterPoint() {
        return m_rotCenter;
    }

    //Sets the type of curved MPR image created while manipulating the curve path
    public void setInteractiveCurveType(int curveType) {
        m_interactiveCurveType = curveType;
    }

    //Gets the type of curved MPR image created while manipulating the curve path
    public int getInteractiveCurveType() {
        return m_interactiveCurveType;
    }

    //Sets the type of quality curved MPR image created after manipulating the curve path
    public void setFinalCurveType(int curveType) {
        m_finalCurveType = curveType;
    }

    //Gets the type of quality curved MPR image created after manipulating the curve path
    public int getFinalCurveType() {
        return m_finalCurveType;
    }

    //Sets whether motion should be reversed in perspective views
    public void setInvertInPerspective(boolean bInvert) {
        m_bInvertInPerspective = bInvert;
    }

    //Gets whether motion should be reversed in perspective views
    public boolean getInvertInPerspective() {
        return m_bInvertInPerspective;
    }

    public hdrcCPRotateAdapter(hdrcIRenderParamsReceiver pRenderControl) {
        m_pRenderControl = pRenderControl;
    }

    //Record the starting point
    @Override
    public void mousePressed(int x, int y) {
        m_prevEvent = new POINT(x, y);
        // These cached params are kept and changed in place for the whole drag.
        m_renderParms = m_pRenderControl.getRenderParamsCached();

        //make a copy of the starting curved path
        if (m_renderParms.RenderType == RT_MPR_CURVED) {
            // Curved rotations are always recomputed from this start path, so each angle is
            // absolute rather than added up.
            m_curvedStart = m_pRenderControl.getRenderEngineContext().getCurvedMPRPath();
        }

        //initialize the starting distance from the rotation center
        m_startLen = (m_renderParms.Transform.getOffsetVector().sub(m_rotCenter)).length();
        m_bDragging = true;
    }

    //Finish manipulating the object and create a slower, higher quality image.
    @Override
    public void mouseReleased(int x, int y) {
        //If no mousepress recorded
        if (!m_bDragging) {
            return;
        }
        if (m_renderParms.RenderType == RT_MPR_CURVED) {
            // In curved mode m_prevEvent stays at the press point, so this is the total drag. At
            // sensitivity 1, 100 px gives 1/3.
            double dy = ((double) (m_prevEvent.getY() - y)) / 100;
            double dx = -((double) (m_prevEvent.getX() - x)) / 100;

            dy *= (m_sensitivity / 3);
            dx *= (m_sensitivity / 3);

            double angle;
            // Curve types other than 0 and 2 swap the horizontal and vertical angles.
            if ((m_interactiveCurveType != 2) && (m_interactiveCurveType != 0)) {
                rotateCurved(dy, dx, m_finalCurveType);
                angle = dx;
            } else {
                rotateCurved(dx, dy, m_finalCurveType);
                angle = dy;
            }
            if (m_bFlattenToScreenInCurved) {
                //Spin the look direction around the curve axis
                hdrc3DHelpers.rotatePointAroundVector(m_curvedStartLookDir, m_curvedDirectionAxis, 3 * angle);
                m_curvedStartLookDir.normalize();
            }
        }
        m_bDragging = false;
        try {
            m_pRenderControl.renderFinal(true, 62);
        } catch (IOException ex) {
        }
    }

    //Manipulate the 3d object interactively
    @Override
    public void mouseDragged(int x, int y) {
        // A drag with no prior press does nothing.
        if (m_renderParms == null) {
            return;
        }
        double dy = ((double) (m_prevEvent.getY() - y)) / 100;
        double dx = -((double) (m_prevEvent.getX() - x)) / 100;

        dy *= (m_sensitivity / 3);
        dx *= (m_sensitivity / 3);

        if (m_bInvertInPerspective) {
            // These bits mark perspective render types, the same test rotateNormal uses.
            if ((m_renderParms.RenderType & 0x600100) != 0) {
                dx = -dx;
                dy = -dy;
            }
        }
        if (m_renderParms.RenderType == RT_MPR_CURVED) {
            if ((m_interactiveCurveType != 2) && (m_interactiveCurveType != 0)) {
                rotateCurved(dy, dx, m_interactiveCurveType);
            } else {
                rotateCurved(dx, dy, m_interactiveCurveType);
            }
        } else {
            // rotateNormal advances m_prevEvent, so normal rotation adds up per event, while
            // curved rotation is measured from the press.
            rotateNormal(x, y, dy, dx);
        }
    }

    private void rotateCurvedUnwrap(double dx, double dy, int curveType) {
        // A new array is built from m_curvedStart on every call, so repeated drags don't compound.
        MATRIX44D[] curved = new MATRIX44D[m_curvedStart.length];
        for (int i = 0; i < curved.length; i++) {
            VECTOR3D yrot = m_curvedStart[i].getXVector();
            VECTOR3D xrot = m_curvedStart[i].getYVector();
            // Only dy is used here. Each frame's X axis is spun around its Y axis, and Z and
            // offset are unchanged.
            hdrc3DHelpers.rotatePointAroundVector(yrot, xrot, 3 * dy);
            curved[i] = new MATRIX44D(yrot, xrot, m_curvedStart[i].getZVector(), m_curvedStart[i].getOffsetVector());
        }

        try {
            //Send our new params to CurvePath to apply them.
            this.m_pRenderControl.setCurvedMPRPath(curved.length, curved, curveType);
            this.m_pRenderControl.renderFinal();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void rotateCurvedFlatten(double dx, double dy, int curveType) {
        MATRIX44D[] curved = new MATRIX44D[m_curvedOriginals.length];
        VECTOR3D dir = new VECTOR3D(m_curvedStartLookDir);
        //Spin the look direction around the curve axis
        hdrc3DHelpers.rotatePointAroundVector(dir, m_curvedDirectionAxis, 3 * dy);
        // The plane passes through the average location and holds the curve axis and the rotated
        // look direction. Points are projected onto it.
        PLANEEQF planeEq = hdrc3DHelpers.getPlaneEquation(m_curvedAveLoc, m_curvedAveLoc.add(m_curvedDirectionAxis), m_curvedAveLoc.add(dir));
        VECTOR3D normal = planeEq.getNormal();
        normal.normalize();
        VECTOR3D[] snaps = new VECTOR3D[curved.length];
        for (int i = 0; i < curved.length; i++) {
            snaps[i] = new VECTOR3D(m_curvedOriginals[i]);
        }
        hdrc3DHelpers.snapPointsToPlane(planeEq, snaps);
        for (int i = 0; i < curved.length; i++) {
            // Only the first axis carries the plane normal. The other two are left as new VECTOR3D
            // instances.
            curved[i] = new MATRIX44D(normal, new VECTOR3D(), new VECTOR3D(), snaps[i]);
        }
        // The shared m_renderParms is changed here and resent with mask 2048.
        m_renderParms.Mask = 2048;
        try {
            //Send our new params to CurvePath to apply them.
            this.m_pRenderControl.setCurvedMPRPath(m_curvedOriginals.length, curved, curveType);
            this.m_pRenderControl.setRenderParams(m_renderParms);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void rotateCurved(double dx, double dy, int curveType) {
        if (m_bFlattenToScreenInCurved) {
            rotateCurvedFlatten(dx, dy, curveType);
        } else {
            rotateCurvedUnwrap(dx, dy, curveType);
        }
    }

    private void rotateNormal(int x, int y, double dy, double dx)
    {
        VECTOR3D xdir1 = m_renderParms.Transform.getXVector();
        VECTOR3D ydir1 = m_renderParms.Transform.getYVector();
        VECTOR3D zdir1 = m_renderParms.Transform.getZVector();

        VECTOR3D offset1 = m_renderParms.Transform.getOffsetVector();

        // The Z axis is turned around Y by the horizontal angle, then around X by the vertical
        // one.
        hdrc3DHelpers.rotatePointAroundVector(zdir1, ydir1, dx);
        hdrc3DHelpers.rotatePointAroundVector(zdir1, xdir1, dy);

        //apply same rotation things to offset
        VECTOR3D offsetFromCtrPoint = offset1.sub(m_rotCenter);
        // This is skipped when the camera sits exactly on the centre, because a zero vector has no
        // direction to normalize.
        if (offsetFromCtrPoint.x != 0 || offsetFromCtrPoint.y != 0 || offsetFromCtrPoint.z != 0) {
            hdrc3DHelpers.rotatePointAroundVector(offsetFromCtrPoint, ydir1, dx);
            hdrc3DHelpers.rotatePointAroundVector(offsetFromCtrPoint, xdir1, dy);
            offsetFromCtrPoint.normalize();
            // Rescaling to the distance taken at press keeps the orbit radius fixed, so repeated
            // steps don't drift.
            offsetFromCtrPoint = offsetFromCtrPoint.scale(m_startLen);
            offset1  = m_rotCenter.add(offsetFromCtrPoint);
        }

        // Remove z-axis component from horizontal and vertical axes
        VECTOR3D newZDir = zdir1;
        // The frame is rebuilt from the new Z and old X, so all three axes stay perpendicular
        // after Z moved.
        VECTOR3D newYDir = newZDir.cross(xdir1);
        VECTOR3D newXDir = newYDir.cross(newZDir);

        newXDir.normalize();
        newYDir.normalize();
        newZDir.normalize();

        //Create a new transform and set it.
        MATRIX44D m44d_rot = new MATRIX44D(newXDir, newYDir, newZDir, offset1);

        //Set the results in our common RENDER_PARAMS.
        m_renderParms.Transform = m44d_rot;

        //Create a smaller render parms just for the angle
        RENDER_PARAMS toSend = new RENDER_PARAMS();
        //In perspective views only the transform is sent unless offset movement is enabled
        if (((m_renderParms.RenderType & 0x600100) != 0) && !m_bMoveOffsetInPerspecive) {
            toSend.Mask = RPM_TRANSFORM_RSS;
        } else {
            toSend.Mask = RPM_TRANSFORM;
        }
        toSend.FlagsMask = 0;
        toSend.Transform = m44d_rot;
        try {
            //Send our results to the rendering engine.
            this.m_pRenderControl.setRenderParams(toSend);
        } catch (IOException ex) {
        }

        //Set the previous event as this offset
        m_prevEvent = new POINT(x, y);
    }

    @Override
    //Sets manually how far the user has moved the mouse
    public void mouseManuallyMoved(int xMoved, int yMoved) {
        //Set the previous event as this offset
        m_prevEvent.x += xMoved;
        m_prevEvent.y += yMoved;
    }

    //Whether perspective rotation sends the full parameter mask instead of only the transform
    public boolean getMoveOffsetInPerspecive() {
        return m_bMoveOffsetInPerspecive;
    }

    //Whether perspective rotation sends the full parameter mask instead of only the transform
    public void setMoveOffsetInPerspecive(boolean bMoveOffset) {
        m_bMoveOffsetInPerspecive = bMoveOffset;
    }
}
