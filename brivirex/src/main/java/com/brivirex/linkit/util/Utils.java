package com.brivirex.linkit.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 *
 * <p>A collection of functions to encapsulate some process.
 * </p>
 *

 */
public class Utils {
  protected final static Category logger = Logger.getLogger(Utils.class);

  /**
   * Resources are resolved by this class's loader, so paths are classpath names without a leading
   * slash.
   */
  static private ClassLoader defaultClassLoader =
      Utils.class.getClassLoader();

  /**
   * Return a URL to a resource
   * @param path the absolute path from where the stream is opened.
   * @return the URL to the resource or null.
   */
  public static URL getURL(String path)
  {
      return defaultClassLoader.getResource(path);
  }

  /**
   * Return an url stream to a resource
   * @param path the absolute path from where the stream is opened.
   * @return a stream to the resource or null
   */
  public static InputStream getInputStream(String path)
  {
      // Null when the resource is missing or cannot be opened; the caller must close the returned
      // stream.
      URL url=getURL(path);
      if(url!=null)
      {
        try{
          return url.openStream();
        }catch(IOException ioe)
        {
          logger.error(Tracer.errorMsg(ioe, "can't get a stream to path: "+path), ioe);
          return null;
        }
      }
      return null;
  }

  /**
   * <p>dateToCalendarGMT.</p>
   *
   * @param d a {@link java.util.Date} object.
   * @return a {@link java.util.Calendar} object.
   */
  public static Calendar dateToCalendarGMT(Date d)
  {
    // Keeps only the calendar day as seen in the default time zone and fixes the time at
    // 06:00:00.000 GMT. A late-evening local time keeps its local day even if GMT has already
    // moved to the next day.
    Calendar cToRead=GregorianCalendar.getInstance();
    cToRead.setTime(d);
    // getInstance starts at the current time, so every field from year to millisecond is
    // overwritten below.
    Calendar cToWrite=GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"));
    cToWrite.set(Calendar.YEAR, cToRead.get(Calendar.YEAR));
    cToWrite.set(Calendar.MONTH, cToRead.get(Calendar.MONTH));
    cToWrite.set(Calendar.DATE, cToRead.get(Calendar.DATE));
    cToWrite.set(Calendar.HOUR_OF_DAY, 6);
    cToWrite.set(Calendar.MINUTE, 0);
    cToWrite.set(Calendar.SECOND, 0);
    cToWrite.set(Calendar.MILLISECOND, 0);
    return cToWrite;
  }
  /**
   * Transform the whole InputStream to a String
   * @param stream the stream to read
   * @param close specify if the stream should be close after being read
   * @return the String content of the stream
   * @throws IOException if can't read the stream
   */
  public static String readInputStream(InputStream stream, boolean close) throws IOException
  {
    // Bytes are decoded with the platform default charset.
    return new String(readInputStreamToByteArray(stream, close));
  }



  /**
   * Transform the whole InputStream to a byte[]
   * @param stream the stream to read
   * @param close specify if the stream should be close after being read
   * @return the byte[] content of the stream
   * @throws IOException if can't read the stream
   */
  public static byte[] readInputStreamToByteArray(InputStream stream, boolean close) throws IOException
  {
    int count;
    int BUFFER=2048;
    byte[] data;
    List datas=new ArrayList();
    try{
      BufferedInputStream bi=null;
      try{
        bi=new BufferedInputStream(stream, BUFFER);
        data=new byte[ BUFFER];
        // Each full buffer is stored as is, and a new one is allocated so stored chunks are never
        // overwritten. Short reads are stored as trimmed copies.
        while ((count = bi.read(data, 0, BUFFER)) != -1)
        {
            if (count < BUFFER)
            {
              byte[] data2 = new byte[count];
              System.arraycopy(data, 0, data2, 0, count);
              datas.add(data2);
            }else
            {
              datas.add(data);
            }
            data= new byte[ BUFFER];
          }
        }finally{
          // Closing the wrapper closes the stream too, so it is closed only when close is set.
          if(bi!=null && close)
            try{
              bi.close();
            }catch(IOException e){logger.error("can't close stream", e);}
        }
    }finally{
      if(close)
      {
        stream.close();
      }
    }
    // Total length is summed first so the result is allocated once. Reads of 2048, 2048 and 100
    // bytes give 4196.
    count=0;
    for(int i=0; i<datas.size(); i++)
    {
      count+=((byte[])datas.get(i)).length;
    }
    byte[] d=new byte[count];
    int c=0;
    for(int i=0; i<datas.size(); i++)
    {
      byte[] in=(byte[])datas.get(i);
      System.arraycopy(in, 0, d, c, in.length);
      c+=in.length;
    }
    return d;
  }

  public static String defaultEncoding=null;

  static{

    // The writer reports the platform encoding by its historical name. Only names without a hyphen
    // are rewritten: "ISO8859_1" becomes "ISO-8859-1" (substring(8) skips "ISO8859_") and "UTF8"
    // becomes "UTF-8". Others such as "Cp1252" stay unchanged.
    OutputStreamWriter w = new OutputStreamWriter(new ByteArrayOutputStream());
    defaultEncoding=w.getEncoding();
    if(defaultEncoding.indexOf('-')<0)
    {
      if(defaultEncoding.startsWith("ISO8859"))
        defaultEncoding="ISO-8859-"+defaultEncoding.substring(8);
      if(defaultEncoding.startsWith("UTF"))
        defaultEncoding="UTF-"+defaultEncoding.substring(3);
    }
  }
  /**
   * Change the encoding of the inputText according to ouput encoding
   * @param inputText the text to convert
   * @param inputEncoding can be null (default system encoding we be used)
   * @param outputEncoding can be null (default system encoding we be used)
   * @return the converted text, or the input text if it can't be converted
   */
  public static String convertEncoding(String inputText, String inputEncoding, String outputEncoding)
  {
    // When either charset is unsupported or conversion fails, the input is returned unchanged.
    boolean result = true;
    if(inputEncoding==null) inputEncoding=defaultEncoding;
    if(outputEncoding==null) outputEncoding=defaultEncoding;
    result = result && Charset.isSupported(inputEncoding);
    result = result && Charset.isSupported(outputEncoding);
    String outputText=null;
    if (result ) {
      try{
          Charset inputCharset=Charset.forName(inputEncoding);
          Charset outputCharset=Charset.forName(outputEncoding);
          CharsetDecoder decoder = inputCharset.newDecoder();
          CharsetEncoder encoder = outputCharset.newEncoder();
          // The text is encoded with the output charset and the bytes are decoded with the input
          // charset. "é" encoded as UTF-8 is two bytes, which ISO-8859-1 decodes as two
          // characters. Unmappable characters throw, so the input comes back unchanged.
          ByteBuffer byteBuffer = encoder.encode(CharBuffer.wrap(inputText));
          CharBuffer charBuffer=decoder.decode(byteBuffer);
          outputText = charBuffer.toString();
      }catch(CharacterCodingException e){
        result = false;
        logger.error("Method Utils.convertEncoding: Can't convert " + inputText
                     + " charset from " + inputEncoding + " to " + outputEncoding, e);
      }
    }
    if (result == false) outputText = inputText;
    return outputText;
   }

}
