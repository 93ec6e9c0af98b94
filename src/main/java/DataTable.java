/*
 * Reads a table of byte blocks from a stream. It reads a flag byte whose low bit sets enabled,
 * then an entry count, then for each entry a code byte, a block count and length-prefixed blocks.
 * Each count and length is one byte, so it is at most 255.
 */
import java.io.InputStream;

public final class DataTable {
   public byte[] codes;
   public byte[][][] blocks;
   public short count = 0;
   public boolean enabled;

   public final void readFrom(InputStream stream) throws Exception {
      this.enabled = (stream.read() & 1) != 0;
      int entries = stream.read();
      this.count = (short)entries;
      this.codes = new byte[entries];
      this.blocks = new byte[entries][][];

      for(int i = 0; i < entries; ++i) {
         this.codes[i] = (byte)stream.read();
         int blockCount;
         byte[][] rows = new byte[blockCount = stream.read()][];

         for(int j = 0; j < blockCount; ++j) {
            byte[] block = new byte[stream.read()];
            int off = 0;
            // Reads repeat until the block is full, because one read may return fewer bytes; at
            // end of stream the remaining bytes stay zero.
            while(off < block.length) {
               int count = stream.read(block, off, block.length - off);
               if (count < 0) {
                  break;
               }
               off += count;
            }
            rows[j] = block;
         }

         this.blocks[i] = rows;
      }
   }
}
