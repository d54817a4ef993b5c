/*
 * Receives AWT mouse and mouse-motion events and passes only each event's x and y to overloaded
 * int methods. Those methods are empty by default, so a subclass overrides the ones it needs and
 * ignores the rest. Button, modifier and click-count data are dropped on the way.
 */
package com.solmelin.hdrc.interact;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * MouseMotionListener and MouseListener adapter that forwards the data to other functions
 * with easier to use signatures.
 */
public class hdrcAdaptor implements MouseMotionListener, MouseListener
{
    //mouse motion listener
    @Override
    public void mouseDragged(MouseEvent e)
    {
        // The coordinates come from MouseEvent.getX and getY, so they are relative to the
        // component that fired the event.
        mouseDragged(e.getX(), e.getY());
    }

    @Override
    public void mouseMoved(MouseEvent e)
    {
        mouseMoved(e.getX(), e.getY());
    }

    //mouse listener
    @Override
    public void mouseClicked(MouseEvent e)
    {
        mouseClicked(e.getX(), e.getY());
    }

    @Override
    public void mousePressed(MouseEvent e)
    {
        mousePressed(e.getX(), e.getY());
    }

    @Override
    public void mouseReleased(MouseEvent e)
    {
        mouseReleased(e.getX(), e.getY());
    }

    @Override
    public void mouseEntered(MouseEvent e)
    {
        mouseEntered(e.getX(), e.getY());
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
        mouseExited(e.getX(), e.getY());
    }

    /**
     * Each hook below does nothing unless a subclass overrides it.
     */
    public void mouseDragged(int x, int y)
    {
    }

    public void mouseMoved(int x, int y)
    {
    }

    public void mouseClicked(int x, int y)
    {
    }

    public void mousePressed(int x, int y)
    {
    }

    public void mouseReleased(int x, int y)
    {
    }

    public void mouseEntered(int x, int y)
    {
    }

    public void mouseExited(int x, int y)
    {
    }

    /**
     * Takes deltas rather than a position, and no listener method here calls it, so it runs only
     * when called directly.
     */
    public void mouseManuallyMoved(int deltaX, int deltaY)
    {
    }
}
