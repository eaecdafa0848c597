/*
 * Helpers that read a whole stream into memory and strip Unicode whitespace from one end of a
 * string.
 */
package com.fenlemex.client.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * When a chunk read returns 0, readFully falls back to a single-byte read, which blocks for data
 * or end of stream, so the loop does not spin. The trims step by code point using
 * Character.isWhitespace, unlike String.trim.
 */
final class PcJavaCompat{private PcJavaCompat(){}static byte[]readFully(InputStream input)throws IOException{ByteArrayOutputStream output=new ByteArrayOutputStream();byte[]chunk=new byte[8192];while(true){int count=input.read(chunk);if(count==-1)return output.toByteArray();if(count==0){count=input.read();if(count==-1)return output.toByteArray();output.write(count);continue;}output.write(chunk,0,count);}}static String trimStart(String value){int index=0;while(index<value.length()){int code=value.codePointAt(index);if(!Character.isWhitespace(code))break;index+=Character.charCount(code);}return value.substring(index);}static String trimEnd(String value){int end=value.length();while(end>0){int code=value.codePointBefore(end);if(!Character.isWhitespace(code))break;end-=Character.charCount(code);}return value.substring(0,end);}}
