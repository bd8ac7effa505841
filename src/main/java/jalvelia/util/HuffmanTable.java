/*
 * Holds one Huffman table as a table id, sixteen per-length code counts and the symbols in code
 * order. encodeSymbol rebuilds a symbol's code from those counts and writes it through a
 * JpegEncoder, and writeTo emits the table bytes.
 */
package jalvelia.util;

import java.io.ByteArrayOutputStream;

class HuffmanTable
{
	HuffmanTable(int id, byte[] nb, byte[] sym)
	{
		this.id = id;
		num_list = nb;
		sym_list = sym;
	}

	int size()
	{
		int tot_sym = 0;
		for (int i = 0; i < 16; i++)
			tot_sym += num_list[i];
		// The size is the 16 count bytes, plus one byte for the id, plus one byte per symbol.
		return 16 + 1 + tot_sym;
	}

	void encodeSymbol(JpegEncoder en, byte sym)
	{
		int code = 0;
		int len = 0;
		int k = 0;

		int ret = 0;

		// Consecutive codes go to symbols in list order, and the code doubles at each new length;
		// with counts 0,2 the first two symbols get codes 00 and 01 of length 2.
		l1 : for (int l = 0; l < num_list.length; l++) {
			for (int m = 0; m < num_list[l]; m++) {
				if (sym_list[k++] == sym) {
					ret = code;
					len = l + 1;
					break l1;
				}
				++code;
			}
			code <<= 1;
		}

		en.writeBits(ret, len);
	}

	void writeTo(ByteArrayOutputStream os)
	{
		int tot_sym = 0;
		os.write(id);
		os.write(num_list, 0, 16);
		for (int i = 0; i < 16; i++)
			tot_sym += num_list[i];
		os.write(sym_list, 0, tot_sym);
	}

	private int id;
	private byte[] num_list;
	private byte[] sym_list;
}
