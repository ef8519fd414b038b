/*
 * Computes the MD5 digest of a string and returns it as 32 lowercase hex digits. hash packs the
 * characters and padding into 16-word blocks and runs the four MD5 round functions over each block
 * through step. It then folds each block's result into the running a, b, c, d state. add supplies
 * 32-bit wraparound addition and toHex the byte order of the output.
 */
package unnamed;

public final class Md5 {
	private String hexDigits = "0123456789abcdef";

	/**
	 * Emits the four bytes lowest first, each as high then low nibble, so 0x12345678 becomes
	 * "78563412", the little-endian order MD5 output uses.
	 */
	private String toHex(int input) {
		String output = "";
		for (int i = 0; i <= 3; i++) {
			output = new StringBuffer(output).append(
					hexDigits.charAt(input >> i * 8 + 4 & 0xf)).append(
					hexDigits.charAt(input >> i * 8 & 0xf)).toString();
		}
		return output;
	}

	/**
	 * Adds modulo 2^32: the carry out of bit 30 lands in bit 31 of sum, and XOR with both top bits
	 * completes bit 31 while dropping any carry out of it, so add(0x80000000, 0x80000000) is 0.
	 */
	private static int add(int left, int right) {
		int leftLow31 = left & 0x7fffffff; // bits 0-30
		int rightLow31 = right & 0x7fffffff; // bits 0-30
		int leftTopBit = left & 0x80000000; // bit 31 state
		int rightTopBit = right & 0x80000000; // bit 31 state
		// add bits 0-30 using regular addition and store the result in sum variable
		int sum = leftLow31 + rightLow31;
		
		return sum ^ leftTopBit ^ rightTopBit;
	}
	
	
	/**
	 * One MD5 operation: state + input + value + extraHardcodedData, rotated left by shift, plus
	 * oldState. Callers pass the round function result as input, the register being replaced as
	 * state and the next register as oldState.
	 */
	private int step(int input, int state, int oldState, int value, int shift, int extraHardcodedData) {
		int sum = add(add(state, input), add(value, extraHardcodedData));
		// rotate left by shift bits
		return add(sum << shift | sum >>> 32 - shift, oldState);
	}
	

	private int roundF(int a, int b, int c, int d, int value, int shift, int extraHardcodedData) {
		return step(b & c | ~b & d, a, b, value, shift, extraHardcodedData);
	}

	private int roundG(int a, int b, int c, int d, int value, int shift, int extraHardcodedData) {
		return step(b & d | c & ~d, a, b, value, shift, extraHardcodedData);
	}

	private int roundH(int a, int b, int c, int d, int value, int shift, int extraHardcodedData) {
		return step(b ^ c ^ d, a, b, value, shift, extraHardcodedData);
	}

	private int roundI(int a, int b, int c, int d, int value, int shift, int extraHardcodedData) {
		return step(c ^ (b | ~d), a, b, value, shift, extraHardcodedData);
	}

	public final String hash(String input) {
		int[] integerBlocks;
		int blockCount;
		int i;
		int a,b,c,d, origA, origB, origC, origD;
		// Reserves room for the characters, the 0x80 marker byte and the 8-byte length, rounded up
		// to whole 16-word blocks: length 0 or 55 gives 16 words, and length 56 gives 32.
		blockCount = ((input.length() + 8 >> 6) + 1) * 16;
		integerBlocks = new int[blockCount];
		for (i = 0; i < blockCount; ++i) {
			integerBlocks[i] = 0;
		}

		// Each character fills one byte, packed little-endian four to a word, so "abc" puts 'a',
		// 'b' and 'c' in bytes 0, 1 and 2 of word 0.
		for (i = 0; i < input.length(); ++i) {
			integerBlocks[i >> 2] |= input.charAt(i) << i % 4 * 8;
		}
		// i now equals the length, so the marker goes in the byte right after the last character,
		// byte 3 of word 0 for "abc".
		integerBlocks[i >> 2] |= 128 << i % 4 * 8;
		// The message length in bits goes in the second-to-last word, 24 for "abc"; the last word,
		// the high half of the 64-bit length, stays zero.
		integerBlocks[blockCount - 2] = input.length() * 8;
		// Standard MD5 initial register values.
		a = 1732584193;
		b = -271733879;
		c = -1732584194;
		d = 271733878;
		// Each pass consumes one 16-word block; its 64 steps use each word once per round, in the
		// order MD5 fixes, rotating which register is replaced.
		for (i = 0; i < integerBlocks.length; i += 16) {
			origA = a;
			origB = b;
			origC = c;
			origD = d;
			a = roundF(a, b, c, d, integerBlocks[i + 0], 7, -680876936);
			d = roundF(d, a, b, c, integerBlocks[i + 1], 12, -389564586);
			c = roundF(c, d, a, b, integerBlocks[i + 2], 17, 606105819);
			b = roundF(b, c, d, a, integerBlocks[i + 3], 22, -1044525330);
			a = roundF(a, b, c, d, integerBlocks[i + 4], 7, -176418897);
			d = roundF(d, a, b, c, integerBlocks[i + 5], 12, 1200080426);
			c = roundF(c, d, a, b, integerBlocks[i + 6], 17, -1473231341);
			b = roundF(b, c, d, a, integerBlocks[i + 7], 22, -45705983);
			a = roundF(a, b, c, d, integerBlocks[i + 8], 7, 1770035416);
			d = roundF(d, a, b, c, integerBlocks[i + 9], 12, -1958414417);
			c = roundF(c, d, a, b, integerBlocks[i + 10], 17, -42063);
			b = roundF(b, c, d, a, integerBlocks[i + 11], 22, -1990404162);
			a = roundF(a, b, c, d, integerBlocks[i + 12], 7, 1804603682);
			d = roundF(d, a, b, c, integerBlocks[i + 13], 12, -40341101);
			c = roundF(c, d, a, b, integerBlocks[i + 14], 17, -1502002290);
			b = roundF(b, c, d, a, integerBlocks[i + 15], 22, 1236535329);
			a = roundG(a, b, c, d, integerBlocks[i + 1], 5, -165796510);
			d = roundG(d, a, b, c, integerBlocks[i + 6], 9, -1069501632);
			c = roundG(c, d, a, b, integerBlocks[i + 11], 14, 643717713);
			b = roundG(b, c, d, a, integerBlocks[i + 0], 20, -373897302);
			a = roundG(a, b, c, d, integerBlocks[i + 5], 5, -701558691);
			d = roundG(d, a, b, c, integerBlocks[i + 10], 9, 38016083);
			c = roundG(c, d, a, b, integerBlocks[i + 15], 14, -660478335);
			b = roundG(b, c, d, a, integerBlocks[i + 4], 20, -405537848);
			a = roundG(a, b, c, d, integerBlocks[i + 9], 5, 568446438);
			d = roundG(d, a, b, c, integerBlocks[i + 14], 9, -1019803690);
			c = roundG(c, d, a, b, integerBlocks[i + 3], 14, -187363961);
			b = roundG(b, c, d, a, integerBlocks[i + 8], 20, 1163531501);
			a = roundG(a, b, c, d, integerBlocks[i + 13], 5, -1444681467);
			d = roundG(d, a, b, c, integerBlocks[i + 2], 9, -51403784);
			c = roundG(c, d, a, b, integerBlocks[i + 7], 14, 1735328473);
			b = roundG(b, c, d, a, integerBlocks[i + 12], 20, -1926607734);
			a = roundH(a, b, c, d, integerBlocks[i + 5], 4, -378558);
			d = roundH(d, a, b, c, integerBlocks[i + 8], 11, -2022574463);
			c = roundH(c, d, a, b, integerBlocks[i + 11], 16, 1839030562);
			b = roundH(b, c, d, a, integerBlocks[i + 14], 23, -35309556);
			a = roundH(a, b, c, d, integerBlocks[i + 1], 4, -1530992060);
			d = roundH(d, a, b, c, integerBlocks[i + 4], 11, 1272893353);
			c = roundH(c, d, a, b, integerBlocks[i + 7], 16, -155497632);
			b = roundH(b, c, d, a, integerBlocks[i + 10], 23, -1094730640);
			a = roundH(a, b, c, d, integerBlocks[i + 13], 4, 681279174);
			d = roundH(d, a, b, c, integerBlocks[i + 0], 11, -358537222);
			c = roundH(c, d, a, b, integerBlocks[i + 3], 16, -722521979);
			b = roundH(b, c, d, a, integerBlocks[i + 6], 23, 76029189);
			a = roundH(a, b, c, d, integerBlocks[i + 9], 4, -640364487);
			d = roundH(d, a, b, c, integerBlocks[i + 12], 11, -421815835);
			c = roundH(c, d, a, b, integerBlocks[i + 15], 16, 530742520);
			b = roundH(b, c, d, a, integerBlocks[i + 2], 23, -995338651);
			a = roundI(a, b, c, d, integerBlocks[i + 0], 6, -198630844);
			d = roundI(d, a, b, c, integerBlocks[i + 7], 10, 1126891415);
			c = roundI(c, d, a, b, integerBlocks[i + 14], 15, -1416354905);
			b = roundI(b, c, d, a, integerBlocks[i + 5], 21, -57434055);
			a = roundI(a, b, c, d, integerBlocks[i + 12], 6, 1700485571);
			d = roundI(d, a, b, c, integerBlocks[i + 3], 10, -1894986606);
			c = roundI(c, d, a, b, integerBlocks[i + 10], 15, -1051523);
			b = roundI(b, c, d, a, integerBlocks[i + 1], 21, -2054922799);
			a = roundI(a, b, c, d, integerBlocks[i + 8], 6, 1873313359);
			d = roundI(d, a, b, c, integerBlocks[i + 15], 10, -30611744);
			c = roundI(c, d, a, b, integerBlocks[i + 6], 15, -1560198380);
			b = roundI(b, c, d, a, integerBlocks[i + 13], 21, 1309151649);
			a = roundI(a, b, c, d, integerBlocks[i + 4], 6, -145523070);
			d = roundI(d, a, b, c, integerBlocks[i + 11], 10, -1120210379);
			c = roundI(c, d, a, b, integerBlocks[i + 2], 15, 718787259);
			b = roundI(b, c, d, a, integerBlocks[i + 9], 21, -343485551);
			// Adding the registers saved before the block chains the blocks, so the final state
			// depends on every block.
			a = add(a, origA);
			b = add(b, origB);
			c = add(c, origC);
			d = add(d, origD);
		}

		return new StringBuffer(this.toHex(a)).append(
				this.toHex(b)).append(this.toHex(c)).append(this.toHex(d)).toString();
	}
}
