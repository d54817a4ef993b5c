package com.solmelin.hdrcsrv;

/**
 * Client configuration constants; the classes that implement it use none of them yet.
 */
public interface clientConfig
{
}
