/*
 * Reads an input stream to its end in 1024-byte chunks and returns all bytes read; the stream is
 * closed even when a read throws.
 */
package com.example.ozs.zkdm102;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class StreamTool {
    public static byte[] readInputStream(InputStream inStream) throws Exception{
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while((len=inStream.read(buffer))!=-1){
                outStream.write(buffer, 0, len);
            }
        } finally {
            inStream.close();
        }
        return outStream.toByteArray();
    }
}
