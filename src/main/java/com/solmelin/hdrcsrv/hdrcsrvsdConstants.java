package com.solmelin.hdrcsrv;

/**
 * Constants of the server SDK; the classes that implement it use none of them yet.
 */
public interface hdrcsrvsdConstants
{
}
