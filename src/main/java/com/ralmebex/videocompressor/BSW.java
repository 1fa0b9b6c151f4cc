/*
 * Keeps one shared object with width 720 and height 1280, created on the first getInstance call.
 */
package com.ralmebex.videocompressor;

public class BSW
{
    public static BSW bsw;
    public int width=720;
    public int height=1280;
    public static BSW getInstance()
    {
        if(bsw==null)
        {
            bsw=new BSW();
        }

        return bsw;
    }
}
