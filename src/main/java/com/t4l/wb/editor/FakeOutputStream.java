/*
 * Counts the bytes written to it without storing them, so an encoder can be run only to learn how
 * large its output would be. close and flush do nothing.
 */
package com.t4l.wb.editor;

import java.io.OutputStream;

class FakeOutputStream extends OutputStream
{
    long length = 0L;

    
    public FakeOutputStream() 
    {
    }
    
    public void close()
    {
    }
    
    public void flush()
    {
    }
    
    public void write( byte[] b, int offset, int len )
    {
        this.length += len;
    }

    public void write( byte[] b )
    {
        this.length += b.length;
    }
    
    public void write( int i )
    {
        this.length += 1;
    }

    public long getLength()
    {
        return this.length;
    }
}
