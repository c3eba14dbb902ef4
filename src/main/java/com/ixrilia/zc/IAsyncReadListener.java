package com.ixrilia.zc;

/**
 * Receives the data of a connector that reads asynchronously.
 */
public interface IAsyncReadListener {

  /**
   * Called with the bytes read, a size byte before each message.
   * 
   * @param buffer the buffer holding the bytes.
   * @param offset where the bytes start.
   * @param length how many bytes there are.
   * @return how many bytes were processed.
   */
  public int dataRead(byte[] buffer, int offset, int length);

  /**
   * Called when reading fails.
   * 
   * @param errorType -1 at the end of the stream, -2 for an I/O error.
   */
  public void readError(int errorType);
}
