/*
 * Reads a 4-bit code from a BitPacker and skips the field that code announces, returning a block
 * size of 1. Code 9 instead goes to a WinRateEstimator, whose estimate is returned.
 */
package unnamed;

//**********************************************
public final class ValueDecoder
//**********************************************
{
  private WinRateEstimator estimator;
	
  //**************************************************
  public ValueDecoder(WinRateEstimator estimator)
  //**************************************************
  {
    this.estimator = estimator;
  }	

  //**************************************************
  public final int decodeValue(BitPacker reader)
  //**************************************************
  {
    int blockSize = 1;
    int codeValue;
    // Codes 0 and 1 skip 1 bit, 2 to 7 skip 4 bits, 8 skips 8, 10 and 11 skip 16, 12 and 13 skip
    // 32, and 14 and 15 skip 64. Example: code 12 reads 32 bits, discards them and returns 1.
    switch (codeValue = reader.readBits(4))
    {
      case 0:
	reader.readBits(1);
	break;
      case 1:
	reader.readBits(1);
	break;
      case 2:
	reader.readBits(4);
	break;
      case 3:
	reader.readBits(4);
	break;
      case 4:
	reader.readBits(4);
	break;
      case 5:
	reader.readBits(4);
	break;
      case 6:
	reader.readBits(4);
	break;
      case 7:
	reader.readBits(4);
	break;
      case 8:
	reader.readBits(8);
	break;
      case 9:
	// The only path whose result is not fixed at 1; the estimator reads what follows on its own.
	return estimator.estimate(reader);
      case 10:
	reader.readBits(16);
	break;
      case 11:
	reader.readBits(16);
	break;
      case 12:
	reader.readBits(32);
	break;
      case 13:
	reader.readBits(32);
	break;
      case 14:
	reader.readBits(64);
	break;
      case 15:
	reader.readBits(64);
	break;
    }
    return blockSize;
  }

  //**************************************************
  public final int skipValue(BitPacker reader)
  //**************************************************
  {
    // Reads no bits and always returns 1.
    int blockSize = 1;
    return blockSize;
  }
}
