package com.belvario.dnp3bean.internal.datalink;

import com.belvario.dnp3bean.internal.util.DecodingException;

import java.nio.ByteBuffer;

/**
 * The 10-byte link layer header: start bytes 0x05 0x64, length, control, destination, source (both
 * little-endian) and the CRC over the first 8 bytes. The length counts control, addresses and user
 * data, so it is 5 + the user data length (without CRCs).
 */
public final class DataLinkHeader {

  private static final int DIR = 0x80;
  private static final int PRM = 0x40;
  private static final int HEADER_SIZE_WITHOUT_CRC = 8;

  private final int length;
  private final boolean isMaster;
  private final FunctionCode fc;
  private final int destAddress;
  private final int srcAddress;

  /**
   * @param userDataLength the bytes that follow the header, transport header included, CRCs
   *     excluded
   * @param isMaster sets the DIR bit, marking a frame sent by the master
   */
  public DataLinkHeader(int userDataLength, boolean isMaster, FunctionCode fc, int destAddress,
      int srcAddress) {
    this.length = 5 + userDataLength;
    this.isMaster = isMaster;
    this.fc = fc;
    this.destAddress = destAddress;
    this.srcAddress = srcAddress;
  }

  /** Decodes and checks a header at the buffer's position and the CRC following it. */
  public DataLinkHeader(ByteBuffer buffer) throws DecodingException {
    if (buffer.get() != DataLinkAssociation.DATA_LINK_HEADER_START_BYTE1
        || buffer.get() != DataLinkAssociation.DATA_LINK_HEADER_START_BYTE2) {
      throw new DecodingException("Data link header does not start with 0x05 0x64.");
    }
    length = buffer.get() & 0xFF;
    int control = buffer.get() & 0xFF;
    destAddress = buffer.getShort() & 0xFFFF;
    srcAddress = buffer.getShort() & 0xFFFF;
    Crc16.checkCrc(buffer, HEADER_SIZE_WITHOUT_CRC);
    isMaster = (control & DIR) != 0;
    fc = FunctionCode.decode((control & PRM) != 0, control & 0x0F);
  }

  public void encode(ByteBuffer buffer) {
    buffer.put(DataLinkAssociation.DATA_LINK_HEADER_START_BYTE1);
    buffer.put(DataLinkAssociation.DATA_LINK_HEADER_START_BYTE2);
    buffer.put((byte) length);
    buffer.put((byte) ((isMaster ? DIR : 0) | (fc.primary ? PRM : 0) | fc.code));
    buffer.putShort((short) destAddress);
    buffer.putShort((short) srcAddress);
    Crc16.computeAndAppend(buffer, HEADER_SIZE_WITHOUT_CRC);
  }

  public FunctionCode getFc() {
    return fc;
  }

  public int getDestAddress() {
    return destAddress;
  }

  public int getSrcAddress() {
    return srcAddress;
  }
}
