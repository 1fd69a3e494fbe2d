package garritro.com.nibFrag.util;

import java.math.BigInteger;

public class Lm {
	LmBlock blocks;
	int blockSize;	/* Size of a block. */
	BigInteger alignMask;	/* Mask for address alignment. */
	int alignAdd;	/* Bytes to add to guarantee alignment of buffer start. */
	
	public LmBlock getBlocks() {
		return blocks;
	}
	public void setBlocks(LmBlock blocks) {
		this.blocks = blocks;
	}
	
	public int getBlockSize() {
		return blockSize;
	}
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
	
	public BigInteger getAlignMask() {
		return alignMask;
	}
	public void setAlignMask(BigInteger alignMask) {
		this.alignMask = alignMask;
	}
	
	public int getAlignAdd() {
		return alignAdd;
	}
	public void setAlignAdd(int alignAdd) {
		this.alignAdd = alignAdd;
	}
}
