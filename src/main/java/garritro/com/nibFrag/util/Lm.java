package garritro.com.nibFrag.util;

import java.math.BigInteger;

public class Lm {
	LmBlock blocks;
	int blockSize;	/* Size of a block. */
	BigInteger allignMask;	/* Mask for address alignment. */
	int allignAdd;	/* Bytes to add to guarantee alignment of buffer start. */
	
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
	
	public BigInteger getAllignMask() {
		return allignMask;
	}
	public void setAllignMask(BigInteger allignMask) {
		this.allignMask = allignMask;
	}
	
	public int getAllignAdd() {
		return allignAdd;
	}
	public void setAllignAdd(int allignAdd) {
		this.allignAdd = allignAdd;
	}
}
