/*
 * Stand-in for JAI's TIFFDecodeParam (Java Advanced Imaging is served by no registry here):
 * the default decoding parameters, which hold nothing to set.
 */
package com.sun.media.jai.codec;

public class TIFFDecodeParam
{
}
