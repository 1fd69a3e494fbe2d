/*
 * Shared constants that implementing classes inherit: a newline-style enum, integer codes for
 * nucleotide bases, option-type bit flags, masking and sizing values, a per-bit lookup table and a
 * table of twenty amino acids.
 */
package garritro.com.nibFrag.util;

public interface Constant {
	
	public enum nlType {
	    nlt_undet,
	    nlt_unix, // LF 
	    nlt_dos,  // CRLF
	    nlt_mac,  // CR
	};
	
	int T_BASE_VAL = 0;
	/**
	 * U gets the same code as T, so both map to 0.
	 */
	int U_BASE_VAL = T_BASE_VAL;
	int C_BASE_VAL = 1;
	int A_BASE_VAL = 2;
	int G_BASE_VAL = 3;
	int N_BASE_VAL = 4;
	int T = T_BASE_VAL;
	int C = C_BASE_VAL;
	int A = A_BASE_VAL;
	int G = G_BASE_VAL;
	int N = N_BASE_VAL;
	
	/**
	 * Each option flag sits in its own bit; no flag uses 1<<3.
	 */
	int OPTION_BOOLEAN = (1<<0);    /* no argument */
	int OPTION_STRING = (1<<1);
	int OPTION_INT = (1<<2);
	int OPTION_FLOAT = (1<<4);
	int OPTION_LONG_LONG = (1<<5);
	int OPTION_MULTI = (1<<6);
	int OPTION_DOUBLE = (1<<7);
	
	int SizeOfLmBlock = 32;
	/**
	 * Bit 3 is 8, above the largest base code N=4, so it can be set beside a base code without
	 * changing it.
	 */
	int MASKED_BASE_BIT = (1<<3);
	int maskBit = MASKED_BASE_BIT;
	int NIB_MASK_MIXED = (1<<0);
	int hashMaxSize = 24;
	
	/**
	 * oneBit[i] has only bit (7 - i) set, so index 0 is the highest bit of a byte; oneBit[2] is
	 * 0x20.
	 */
	char[] oneBit = new char[]{0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01};

	int MaxAlloc = (1024*1024*1024);   /* No single alloc can be this big. */

	/**
	 * Each entry's first argument equals its array index, 0 to 19; only three entries carry a
	 * non-empty short name.
	 */
	AminoAcid[] aminoAcidTable = new AminoAcid[]{
	  new AminoAcid(0, 'A',"" , "alanine") ,
	  new AminoAcid(1, 'C',"" , "cysteine") ,
	  new AminoAcid(2, 'D',"" , "aspartic acid") ,
	  new AminoAcid(3, 'E',"" , "glutamic acid") ,
	  new AminoAcid(4, 'F',"" , "phenylalanine") ,
	  new AminoAcid(5, 'G',"" , "glycine") ,
	  new AminoAcid(6, 'H',"his" , "histidine") ,
	  new AminoAcid(7, 'I',"" , "isoleucine"),
	  new AminoAcid(8, 'K',"" , "lysine"),
	  new AminoAcid(9, 'L',"" , "leucine"),
	  new AminoAcid(10, 'M',"" , "methionine"),
	  new AminoAcid(11, 'N',"" , "asparagine"),
	  new AminoAcid(12, 'P',"" , "proline"),
	  new AminoAcid(13, 'Q',"" , "glutamine"),
	  new AminoAcid(14, 'R',"arg" , "arginine"),
	  new AminoAcid(15, 'S',"" , "serine"),
	  new AminoAcid(16, 'T',"" , "threonine"),
	  new AminoAcid(17, 'V',"val" , "valine"),
	  new AminoAcid(18, 'W',"" , "tryptophan"),
	  new AminoAcid(19, 'Y',"" , "tyrosine")
	};
	
}
