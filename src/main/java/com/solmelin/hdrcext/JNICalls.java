/*
 * Loads the native hdrcext library once, from the static initializer, and declares its entry
 * points. g_bNativeAvailable records whether loading and setup succeeded. getTimeLong checks that
 * flag and uses the system clock when native code is missing.
 */
package com.solmelin.hdrcext;

import com.solmelin.hdrcsrv.HDRCCLIENT_CONFIGURATION_INFO;

public final class JNICalls
{
    public static boolean g_bNativeAvailable;
    private static final String HDRCEXT_LIB = "hdrcext";

    // milliseconds, from the native high precision timer when available
    public static long getTimeLong()
    {
        if (g_bNativeAvailable)
        {
            // Multiplying by 1000 gives milliseconds, so getHPTime counts seconds. The cast
            // truncates: 12.3456 becomes 12345.
            return (long) (getHPTime() * 1000.0);
        }
        return System.currentTimeMillis();
    }

    public static native double getHPTime();

    public static native void bicubicScale( long ulStretch, byte [] pInBytes, byte [] pOutBytes, int inWidth, int inHeight,
        int outWidth, int outHeight, float f2Zoom, int fxCenter, int fyCenter);
    public static native long createStretch( );
    public static native void destroyStretch( long ulStretch );
    public static native int configureClient( HDRCCLIENT_CONFIGURATION_INFO p_oInfo );
    public static native void decompressJPEG8(byte[] inBuffer, int inSize, byte[] outBuffer, int outWidth );
    private static native void initDataMarshalling();
    

    
    static
    {     
        initNativeCalls();
    }
    
    public static void initNativeCalls()
    {
        try
        {
           // The flag is set before initDataMarshalling runs. If that native call throws
           // UnsatisfiedLinkError, the catch resets the flag to false.
           System.loadLibrary ( HDRCEXT_LIB );

           g_bNativeAvailable = true;
           initDataMarshalling();

        }
        catch (java.lang.UnsatisfiedLinkError e)
        {
           System.out.println ( e.getMessage() );
           e.printStackTrace();
           

           g_bNativeAvailable = false;
        }
    }
    
}
